package mellevex.taskd;

/** taskd's queues; getName() is what TQQUEUE holds, and toString() gives the same. */
public enum Queue {
    SCHEDULED, DELAY, FUTURE, FAILED, SUSPENDED;

    public String getName() {
        return name().toLowerCase();
    }

    @Override
    public String toString() {
        return getName();
    }
}
