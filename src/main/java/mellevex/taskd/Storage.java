/*
 * Declares the task store: checks, reads, moves and deletes of one named task in a queue, bulk
 * deletes and moves chosen by job, subjob and task id with tasks to spare, and adding a task with
 * its study, patient and priority data.
 */
package mellevex.taskd;

/** Where taskd keeps its tasks. */
public interface Storage {

    String[] getTaskNamesFromQueue(Queue queue);

    boolean isTaskExists(Queue queue, String name);

    boolean moveTask(Queue fromQueue, String fromName, Queue toQueue, String toName);

    boolean deleteTask(Queue fromQueue, String taskName);

    boolean delete(String jobid, String subjobid, String taskid, String exceptTasks);

    /**
     * fromQueues is a single string while toQueue is one Queue, so one call can gather tasks from
     * several queues into one.
     */
    boolean move(String jobid, String subjobid, String taskid, String exceptTasks, String fromQueues, Queue toQueue);

    String readTask(Queue fromQueue, String taskName);

    boolean addTask(Queue queue, String taskName, String content, String scriptName, String studyUID, String peer, String jobid, String subjobid, String taskid, String pname, String pid, String accno, int pri, int relpri);

    boolean modifyContent(String taskName, String content);
}
