/*
 * Integration tests that drive MySQLStorage against the database set in taskd.properties, in the
 * table named by TASKQUEUETBL. The table is built once from taskqueue.sql and emptied before each
 * test, so every test starts with no rows; rows go in through add and are checked through storage
 * calls or raw SQL via sql. The InfoCollector and the IMMessage map are static and outlive each
 * test, so the fillInfoObjects tests use their own name prefixes and test with contains or
 * noneMatch rather than equality.
 */
package mellevex.taskd;

import mellevex.util.IMMessage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.*;

class MySQLStorageTest {

    private static final String TABLE = TaskdEnv.getEnv("TASKQUEUETBL");

    private MySQLStorage storage;

    @BeforeAll
    static void createTable() throws Exception {
        // The whole script runs as one statement, with every "TaskQueue" in it replaced by the
        // configured table name; countsAndDeletesTasksByStudy calls this again after dropping the
        // table.
        sql(new String(MySQLStorage.class.getResourceAsStream("/taskqueue.sql").readAllBytes(), StandardCharsets.UTF_8).replace("TaskQueue", TABLE));
    }

    @AfterAll
    static void leaveTableEmpty() throws Exception {
        // Empties the table but keeps it, so it stays usable after the run.
        sql("DELETE FROM " + TABLE);
    }

    @BeforeEach
    void emptyTable() throws Exception {
        sql("DELETE FROM " + TABLE);
        // A new storage per test, so no test depends on another's storage object.
        storage = new MySQLStorage();
    }

    private void add(Queue q, String name, String study, String script, String job, String subjob, String taskid, int pri) {
        // Content is "content of " plus the name, which later assertions compare against; peer,
        // patient fields and a relative priority of 0 are fixed.
        assertTrue(storage.addTask(q, name, "content of " + name, script, study, "PEER", job, subjob, taskid, "DOE^J", "P1", "A1", pri, 0));
    }

    /**
     * Returns the first column of the first row, or null for statements without a result set or
     * with no rows; the shared connection stays open, only the statement is closed.
     */
    private static String sql(String query) throws Exception {
        try (Statement st = TaskdEnv.getDB().createStatement()) {
            if (!st.execute(query)) {
                return null;
            }
            ResultSet rs = st.getResultSet();
            return rs.next() ? rs.getString(1) : null;
        }
    }

    private List<String> names(Queue q) {
        return List.of(storage.getTaskNamesFromQueue(q));
    }

    @Test
    void addTaskStoresNullsAsEmptyAndContentVerbatim() throws Exception {
        // An apostrophe, backslashes and double quotes must come back unchanged; the task name and
        // patient name carry apostrophes too.
        String content = "it's C:\\dir\\ and \"quoted\"";
        assertTrue(storage.addTask(Queue.SCHEDULED, "t'1", content, null, null, null, "j", "s", "1", "O'NEIL", "p", "a", 1, 0));
        assertEquals(content, storage.readTask(Queue.SCHEDULED, "t'1"));
        // CONCAT_WS skips NULLs, so three NULL columns would give "" while three empty strings
        // give "||": null arguments must be stored as empty strings.
        assertEquals("||", sql("SELECT CONCAT_WS('|', TQSCRIPTNAME, STYIUID, TQPEER) FROM " + TABLE));
    }

    @Test
    void listsAQueueByPriorityWithLimit() {
        add(Queue.SCHEDULED, "low", "st", "sc", "j", "1", "1", 9);
        add(Queue.SCHEDULED, "high", "st", "sc", "j", "1", "2", 1);
        add(Queue.DELAY, "other", "st", "sc", "j", "1", "3", 0);
        // "high" (pri 1) comes before "low" (pri 9), so a lower value sorts first; limit 0 returns
        // all names and limit 1 only the first, and "other" in DELAY never appears here.
        assertEquals(List.of("high", "low"), List.of(storage.getTaskNamesFromQueue(Queue.SCHEDULED, 0, true)));
        assertEquals(List.of("high"), List.of(storage.getTaskNamesFromQueue(Queue.SCHEDULED, 1, true)));
        assertEquals(List.of("other"), names(Queue.DELAY));
    }

    @Test
    void readsAndModifiesATask() {
        add(Queue.SCHEDULED, "t", "st", "sc", "j", "1", "1", 0);
        assertTrue(storage.isTaskExists(Queue.SCHEDULED, "t"));
        assertFalse(storage.isTaskExists(Queue.DELAY, "t"));
        assertTrue(storage.modifyContent("t", "new"));
        assertEquals("new", storage.readTask(Queue.SCHEDULED, "t"));
    }

    @Test
    void aMissingTaskIsReportedAsSuch() {
        assertFalse(storage.isTaskExists(Queue.SCHEDULED, "none"));
        // A missing task reads as "", not null.
        assertEquals("", storage.readTask(Queue.SCHEDULED, "none"));
        assertFalse(storage.deleteTask(Queue.SCHEDULED, "none"));
        assertFalse(storage.moveTask(Queue.SCHEDULED, "none", Queue.FAILED, "none"));
        assertFalse(storage.renameTask("none", "other"));
        assertFalse(storage.modifyContent("none", "x"));
    }

    @Test
    void moveTaskChangesLastChangeOnlyWithTheQueue() throws Exception {
        add(Queue.SCHEDULED, "a", "st", "sc", "j", "1", "1", 0);
        // A known old timestamp lets the next checks tell whether a move touched TQLASTCHANGE.
        sql("UPDATE " + TABLE + " SET TQLASTCHANGE='2000-01-01'");
        // A rename inside the same queue must leave TQLASTCHANGE as it was; the change of queue
        // below must update it.
        assertTrue(storage.moveTask(Queue.SCHEDULED, "a", Queue.SCHEDULED, "b"));
        assertEquals("2000-01-01 00:00:00", sql("SELECT TQLASTCHANGE FROM " + TABLE));
        assertTrue(storage.moveTask(Queue.SCHEDULED, "b", Queue.FAILED, "b"));
        assertNotEquals("2000-01-01 00:00:00", sql("SELECT TQLASTCHANGE FROM " + TABLE));
        assertEquals(List.of("b"), names(Queue.FAILED));
        assertTrue(storage.renameTask("b", "c"));
        // The content survives two moves and a rename.
        assertEquals("content of a", storage.readTask(Queue.FAILED, "c"));
        assertTrue(storage.deleteTask(Queue.FAILED, "c"));
        assertEquals(List.of(), names(Queue.FAILED));
    }

    @Test
    void deletesAJobExceptSomeTasks() {
        add(Queue.SCHEDULED, "a", "st", "sc", "j", "1", "1", 0);
        add(Queue.SCHEDULED, "b", "st", "sc", "j", "1", "2", 0);
        add(Queue.SCHEDULED, "c", "st", "sc", "j", "2", "3", 0);
        add(Queue.SCHEDULED, "d", "st", "sc", "k", "1", "4", 0);
        // Job j, subjob 1 matches a (task id 1) and b (task id 2); the quoted list "'2'" spares b,
        // while c (subjob 2) and d (job k) don't match, leaving b, c and d.
        assertTrue(storage.delete("j", "1", null, "'2'"));
        assertEquals(List.of("b", "c", "d"), names(Queue.SCHEDULED));
        // A null subjob matches any subjob, so only c, with task id 3, goes.
        assertTrue(storage.delete("j", null, "3", null));
        assertEquals(List.of("b", "d"), names(Queue.SCHEDULED));
    }

    @Test
    void movesAJobFromSomeQueues() {
        add(Queue.SCHEDULED, "a", "st", "sc", "j", "1", "1", 0);
        add(Queue.DELAY, "b", "st", "sc", "j", "1", "2", 0);
        add(Queue.FUTURE, "c", "st", "sc", "j", "1", "3", 0);
        add(Queue.SCHEDULED, "d", "st", "sc", "k", "1", "4", 0);
        // From delay and future only, b and c move; a is spared by its task id '1' and sits in
        // scheduled anyway, and d belongs to job k.
        assertTrue(storage.move("j", null, null, "'1'", "'delay','future'", Queue.SUSPENDED));
        assertEquals(List.of("b", "c"), names(Queue.SUSPENDED));
        // Null fromQueues doesn't restrict the source queue, so d moves from scheduled.
        assertTrue(storage.move(null, null, "4", null, null, Queue.FAILED));
        assertEquals(List.of("d"), names(Queue.FAILED));
    }

    @Test
    void changeRelPriRenamesAndReprioritises() {
        // Before the change t1 (pri 5) sorts ahead of t2 (pri 6).
        add(Queue.SCHEDULED, "t1.j.1.1.sc.R0000.x", "st", "sc", "j", "1", "1", 5);
        add(Queue.SCHEDULED, "t2.k.1.2.sc.R0000.x", "st", "sc", "k", "1", "2", 6);
        // Only job k is touched: t2's sixth field becomes "R-003", which TaskObject would parse
        // back as -3, and t2 now sorts ahead of t1, so its ordering changed as well as its name.
        assertTrue(storage.changeRelPri(-3, "k", null, null, "'scheduled'"));
        assertEquals(List.of("t2.k.1.2.sc.R-003.x", "t1.j.1.1.sc.R0000.x"),
                List.of(storage.getTaskNamesFromQueue(Queue.SCHEDULED, 0, true)));
    }

    @Test
    void countsAndDeletesTasksByStudy() throws Exception {
        // Task ids start with a timestamp 100 seconds in the past, then one digit; b instead gets
        // a timestamp from 2000.
        String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() - 100_000));
        add(Queue.SCHEDULED, "a", "s1", "send", "j", "1", now + "1", 0);
        add(Queue.DELAY, "b", "s1", "send", "j", "1", "20000101000000", 0);
        add(Queue.FUTURE, "c", "s1", "other", "j", "1", now + "3", 0);
        add(Queue.FAILED, "d", "s1", "send", "j", "1", now + "4", 0);
        add(Queue.SCHEDULED, "e", "s2", "send", "j", "1", now + "5", 0);

        // s1 counts a, b and c but not d in FAILED, so failed tasks aren't live; c's script
        // "other" counts because null sets no script filter, and s3 gets no entry at all.
        assertEquals(Map.of("s1", 3, "s2", 1), storage.liveTasksByStudies(List.of("s1", "s2", "s3"), null));
        // Only a and b are live with script send.
        assertEquals(2, storage.liveTasksByStudy("s1", "'send'"));
        assertEquals(0, storage.liveTasksByStudy("s3", null));
        // a and b were added moments apart, so only their task ids differ in age: a's is 100
        // seconds old and counts, b's from 2000 doesn't.
        assertEquals(1, storage.liveTasksYoungerThan("s1", "'send'", 3600));
        long age = storage.oldestTask("s1", "'other'");
        // The age is in seconds; c's is 100, and the upper bound allows for the test's run time.
        assertTrue(age >= 100 && age < 200, "age " + age);
        // -1 when the study has no task of that script.
        assertEquals(-1, storage.oldestTask("s3", "'send'"));
        // Spares a through its task id and deletes b, c and d, failed d included, returning the
        // count 3; e has another study.
        assertEquals(3, storage.deleteByStudy("s1", "'" + now + "1'"));
        assertEquals(List.of("a", "e"), names(Queue.SCHEDULED));
        // Dropping the table makes the next call fail, and its SQLException must reach the caller;
        // the table is rebuilt in finally so later tests and leaveTableEmpty still find it.
        sql("DROP TABLE " + TABLE);
        try {
            assertThrows(SQLException.class, () -> storage.deleteByStudy("s1", null));
        } finally {
            createTable();
        }
    }

    @Test
    void logSimilarTaskInfoLogsTheTaskOfThatID() {
        add(Queue.DELAY, "a", "st", "sc", "j", "1", "42", 0);
        List<String> logged = new ArrayList<>();
        // Collects the raw message text of each record on the "taskd" logger; it is removed in
        // finally so later tests log as usual.
        Handler handler = new Handler() {
            public void publish(LogRecord r) { logged.add(r.getMessage()); }
            public void flush() { }
            public void close() { }
        };
        Logger.getLogger("taskd").addHandler(handler);
        try {
            // Looks the task up by its task id, 42, which is a in DELAY.
            storage.logSimilarTaskInfo("42");
        } finally {
            Logger.getLogger("taskd").removeHandler(handler);
        }
        assertTrue(logged.contains("similar task name:a queue:delay"), logged.toString());
    }

    private static List<String> collected(Queue q) {
        // Gives "name=content" strings so one check covers both the name and the loaded content.
        return Taskd.getInfoCollector().getTasks(q).stream().map(t -> t.getActFileName() + "=" + t.getContent()).toList();
    }

    @Test
    void fillInfoObjectsLoadsFailedAndSuspendedWithinTheLimit() {
        // With limit 1 there is one failed and one suspended task, both within it; the scheduled
        // task must not be loaded.
        add(Queue.FAILED, "in-f.j.1.1.sc.R0004", "st", "sc", "j", "1", "1", 0);
        add(Queue.SUSPENDED, "in-s", "st", "sc", "j", "1", "2", 0);
        add(Queue.SCHEDULED, "in-x", "st", "sc", "j", "1", "3", 0);
        assertTrue(storage.fillInfoObjects(1));
        assertTrue(collected(Queue.FAILED).contains("in-f.j.1.1.sc.R0004=content of in-f.j.1.1.sc.R0004"));
        // The relative priority 4 comes from "R0004" in the name.
        assertEquals(4, Taskd.getInfoCollector().getTasks(Queue.FAILED).stream()
                .filter(t -> t.getActFileName().startsWith("in-f")).findFirst().orElseThrow().getRelPri());
        assertTrue(collected(Queue.SUSPENDED).contains("in-s=content of in-s"));
        assertTrue(collected(Queue.SCHEDULED).isEmpty());
        assertNull(IMMessage.get("taskd-suspended-gui"));
    }

    @Test
    void fillInfoObjectsWarnsTheAdminsOverTheLimit() throws Exception {
        // Two suspended tasks exceed limit 1 while one failed task doesn't, so failed loads and
        // suspended doesn't.
        add(Queue.FAILED, "over-f", "st", "sc", "j", "1", "1", 0);
        add(Queue.SUSPENDED, "over-s1", "st", "sc", "j", "1", "2", 0);
        add(Queue.SUSPENDED, "over-s2", "st", "sc", "j", "1", "3", 0);
        assertTrue(storage.fillInfoObjects(1));
        assertTrue(collected(Queue.FAILED).contains("over-f=content of over-f"));
        assertTrue(collected(Queue.SUSPENDED).stream().noneMatch(t -> t.startsWith("over-")));
        IMMessage.Message message = IMMessage.get("taskd-suspended-gui");
        // The warning gives the suspended count, 2, and goes to the admin group.
        assertEquals(List.of("Too many tasks are suspended: 2"), message.lines());
        assertArrayEquals(new String[]{"admin"}, message.groups());

        // With one suspended task left the count is within the limit, so the next fill must remove
        // the warning.
        sql("DELETE FROM " + TABLE + " WHERE TQNAME='over-s2'");
        assertTrue(storage.fillInfoObjects(1));
        assertNull(IMMessage.get("taskd-suspended-gui"));
    }
}
