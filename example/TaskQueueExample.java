/*
 * Clears an earlier run's rows of one job, adds three scheduled tasks, lists them by priority,
 * then moves the last one to the delay queue and reads its content there.
 */
import mellevex.taskd.MySQLStorage;
import mellevex.taskd.Queue;

import java.util.Arrays;

/** Keeps three tasks of one job in taskd's queue, moves one and reads it back. */
public class TaskQueueExample {

    public static void main(String[] args) throws Exception {
        MySQLStorage storage = new MySQLStorage();
        // Null subjob, task id and exception list leave those fields unfiltered, so every row of
        // this job goes, whatever its queue.
        storage.delete("example-job", null, null, null); // what an earlier run left

        String name = null;
        for (int i = 1; i <= 3; i++) {
            String taskid = "20261216120000" + i;
            // For i = 2 this gives "202612161200002.example-job.1.2.send.R0000"; its sixth field
            // is the relative priority that TaskObject reads.
            name = taskid + ".example-job.1." + i + ".send.R0000";
            storage.addTask(Queue.SCHEDULED, name, "send study " + i + " to PEER1", "send", "1.2.3." + i, "PEER1",
                    "example-job", "1", taskid, "DOE^JOHN", "PID1", "ACC1", 10 - i, 0);
            System.out.println("added " + name);
        }
        System.out.println("scheduled, by priority: " + Arrays.toString(storage.getTaskNamesFromQueue(Queue.SCHEDULED, 0, true)));

        storage.moveTask(Queue.SCHEDULED, name, Queue.DELAY, name);
        System.out.println("moved " + name + " to " + Queue.DELAY.getName());
        System.out.println("delay: " + Arrays.toString(storage.getTaskNamesFromQueue(Queue.DELAY)));
        System.out.println("its content: " + storage.readTask(Queue.DELAY, name));
    }
}
