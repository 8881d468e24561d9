package mellevex.taskd;

/** The task daemon's entry points that the storage uses. */
public class Taskd {

    private static final InfoCollector infoCollector = new InfoCollector();

    public static TaskObject createTaskObjectFromName(String taskName) {
        return new TaskObject(taskName);
    }

    public static InfoCollector getInfoCollector() {
        return infoCollector;
    }
}
