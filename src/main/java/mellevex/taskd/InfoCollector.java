/*
 * Holds one reported object per task name in each queue, in nested concurrent maps; a later report
 * of the same name in the same queue replaces the earlier one.
 */
package mellevex.taskd;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps the tasks that taskd reports, by queue and task name. */
public class InfoCollector {

    private final Map<Queue, Map<String, TaskObject>> tasks = new ConcurrentHashMap<>();

    public void addTask(TaskObject task, Queue queue) {
        tasks.computeIfAbsent(queue, q -> new ConcurrentHashMap<>()).put(task.getActFileName(), task);
    }

    public List<TaskObject> getTasks(Queue queue) {
        // Returns a copy, and an empty list for a queue never reported.
        return new ArrayList<>(tasks.getOrDefault(queue, Map.of()).values());
    }
}
