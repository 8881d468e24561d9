/*
 * Keeps task-queue entries as rows of one database table whose name is read from the TASKQUEUETBL
 * setting, one row per task with its queue, name, content, script, study, job, subjob and task
 * ids, patient data and priorities. Every method builds its SQL as a string and runs it either
 * through EPDBConnector's non-cached statement or through a plain statement on the TaskdEnv
 * connection. Results come back as booleans, arrays, counts or maps. Failures are logged and
 * turned into false, null, "" or -1, except in deleteByStudy, which rethrows.
 */
package mellevex.taskd;

import com.erad.pacs.modules.gwt.session.user.Group;
import com.erad.pacs.store.EPDBConnector;
import com.erad.pacs.store.SmartPreparedStatement;

import mellevex.util.Helper;
import mellevex.util.IMMessage;
import mellevex.util.LocalizedMessage;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MySQLStorage implements Storage {

    /**
     * Read once by the constructor and pasted unquoted into every query, so all methods of one
     * instance work on the same table.
     */
    private String tableName;

    public MySQLStorage() throws SQLException {
        tableName = TaskdEnv.getEnv("TASKQUEUETBL");
    }

    /**
     * Uses limit 0 and no ordering, which returns every name in the queue in whatever order the
     * database yields.
     */
    @Override
    public String[] getTaskNamesFromQueue(Queue queue) {
        return getTaskNamesFromQueue(queue, 0, false);
    }

    /**
     * A limit of 0 adds no LIMIT clause, and orderByPriority sorts by TQPRI ascending, so the
     * lowest value comes first. For example, limit 5 with ordering appends " order by TQPRI  limit
     * 5". The result is an empty array when the queue has no rows and null when the query fails.
     */
    public String[] getTaskNamesFromQueue(Queue queue, int limit, boolean orderByPriority) {
        String query = "SELECT TQNAME FROM " + tableName + " WHERE TQQUEUE='" + queue.getName() + "'";
        if (orderByPriority) {
            query += " order by TQPRI ";
        }
        if (limit != 0) {
            query += " limit " + limit;
        }
        // Stays null if opening or reading the result throws, so callers must treat null
        // differently from an empty queue.
        String result[] = null;
        try (SmartPreparedStatement sps = EPDBConnector.getLocalNonCachedSps(query, true);
             ResultSet rs = sps.executeQueryOrUpdateUnlimitedTry(true).getRs();) {
            ArrayList<String> names = new ArrayList<String>();
            while (rs.next()) {
                names.add(rs.getString("TQNAME"));
            }
            result = names.toArray(new String[names.size()]);
        } catch (Exception ex) {
            Helper.ERRORLOG("NewTaskd.MySQLStorage", Helper.toString(ex));
        }
        return result;
    }

    @Override
    public boolean isTaskExists(Queue queue, String name) {
        String query = "SELECT 1 FROM " + tableName + " WHERE TQQUEUE='" + queue.getName() + "'"
                + " AND TQNAME='" + Helper.sqlEncode(name) + "'";
        Helper.DEBUG("taskexists query:" + query);
        try (SmartPreparedStatement sps = EPDBConnector.getLocalNonCachedSps(query, true);
             ResultSet rs = sps.executeQueryOrUpdateUnlimitedTry(true).getRs();) {
            boolean ret = rs.next();
            Helper.DEBUG("returns:" + ret);
            return ret;
        } catch (Exception ex) {
            Helper.ERRORLOG("NewTaskd.MySQLStorage", Helper.toString(ex));
        }
        return false;
    }

    @Override
    public boolean moveTask(Queue fromQueue, String fromName, Queue toQueue, String toName) {
        String query = "UPDATE " + tableName
                + " SET TQQUEUE='" + toQueue.getName() + "',"
                + " TQNAME='" + Helper.sqlEncode(toName) + "' ";
        // This compares Queue references. The change time is refreshed only when the task really
        // changes queue, so a rename inside one queue keeps the previous TQLASTCHANGE.
        if (fromQueue != toQueue) {
            query += " , TQLASTCHANGE=NOW() ";
        }
        query += " WHERE TQQUEUE='" + fromQueue.getName() + "'"
                + " AND TQNAME='" + Helper.sqlEncode(fromName) + "'";
        Helper.DEBUG("query:" + query);
        try (SmartPreparedStatement sps = EPDBConnector.getLocalNonCachedSps(query, true);) {
            return sps.executeQueryOrUpdateUnlimitedTry(false).getRownum() == 1;
        } catch (Exception ex) {
            Helper.ERRORLOG("NewTaskd.MySQLStorage", Helper.toString(ex));
        }
        return false;
    }

    @Override
    public boolean deleteTask(Queue fromQueue, String taskName) {
        if (isTaskExists(fromQueue, taskName)) {
            String query = "DELETE FROM " + tableName
                    + " WHERE TQQUEUE='" + fromQueue.getName() + "'"
                    + " AND TQNAME='" + Helper.sqlEncode(taskName) + "'";
            Helper.DEBUG("deletetask query:" + query);
            try (SmartPreparedStatement sps = EPDBConnector.getLocalNonCachedSps(query, true);) {
                sps.executeQueryOrUpdateUnlimitedTry(false);
                Helper.DEBUG("deletetask query returns true");
                return true;
            } catch (Exception ex) {
                Helper.ERRORLOG("NewTaskd.MySQLStorage", Helper.toString(ex));
            }
        }
        Helper.DEBUG("deletetask query returns false");
        return false;
    }

    @Override
    public boolean delete(String jobid, String subjobid, String taskid, String exceptTasks) {
        String query = "DELETE FROM " + tableName + " WHERE TQJOBID='" + Helper.sqlEncode(jobid) + "'";
        if (subjobid != null) {
            query += " AND TQSUBJOBID='" + Helper.sqlEncode(subjobid) + "'";
        }
        if (taskid != null) {
            query += " AND TQTASKID='" + Helper.sqlEncode(taskid) + "'";
        } else if (exceptTasks != null) {
            query += " AND TQTASKID NOT IN( " + exceptTasks + " )";
        }
        Helper.DEBUG("storage delete query:" + query);
        try (SmartPreparedStatement sps = EPDBConnector.getLocalNonCachedSps(query, true);) {
            sps.executeQueryOrUpdateUnlimitedTry(false);
            return true;
        } catch (Exception ex) {
            Helper.ERRORLOG("NewTaskd.MySQLStorage", Helper.toString(ex));
            return false;
        }
    }

    @Override
    public boolean move(String jobid, String subjobid, String taskid, String exceptTasks, String fromQueues, Queue toQueue) {
        String query = "UPDATE " + tableName + " SET TQQUEUE='" + toQueue.getName() + "' , TQLASTCHANGE=NOW() ";
        String where = "";
        if (jobid != null) {
            where += " AND TQJOBID='" + Helper.sqlEncode(jobid) + "'";
        }
        if (subjobid != null) {
            where += " AND TQSUBJOBID='" + Helper.sqlEncode(subjobid) + "'";
        }
        if (taskid != null) {
            where += " AND TQTASKID='" + Helper.sqlEncode(taskid) + "'";
        } else if (exceptTasks != null) {
            where += " AND TQTASKID NOT IN( " + exceptTasks + " )";
        }
        if (fromQueues != null) {
            where += " AND TQQUEUE IN( " + fromQueues + " )";
        }
        // For example, where = " AND TQJOBID='j1' AND TQQUEUE IN( 'a' )" becomes " TQJOBID='j1'
        // AND TQQUEUE IN( 'a' )" after skipping its first four characters.
        if (where.length() > 0) {
            // drop the leading " AND"
            query += " WHERE " + where.substring(4);
        }
        Helper.DEBUG("dbase move query:" + query);
        try (SmartPreparedStatement sps = EPDBConnector.getLocalNonCachedSps(query, true);) {
            sps.executeQueryOrUpdateUnlimitedTry(false);
            return true;
        } catch (Exception ex) {
            Helper.defaultCatch(ex);
            return false;
        }
    }

    @Override
    public String readTask(Queue fromQueue, String taskName) {
        String query = "SELECT TQCONTENT FROM " + tableName
                + " WHERE TQQUEUE='" + fromQueue.getName() + "'"
                + " AND TQNAME='" + Helper.sqlEncode(taskName) + "'";

        try (SmartPreparedStatement sps = EPDBConnector.getLocalNonCachedSps(query, true);
             ResultSet rs = sps.executeQueryOrUpdateUnlimitedTry(true).getRs();) {
            if (rs.next()) {
                return rs.getString("TQCONTENT");
            }
        } catch (Exception ex) {
            Helper.ERRORLOG("NewTaskd.MySQLStorage", Helper.toString(ex));
        }
        Helper.ERRORLOG("Content is empty for task (orig):" + taskName + " Q:" + fromQueue);
        return "";
    }

    @Override
    public boolean addTask(Queue queue, String taskName, String content, String scriptName, String studyUID, String peer, String jobid, String subjobid, String taskid, String pname, String pid, String accno, int pri, int relpri) {
        if (scriptName == null) {
            scriptName = "";
        }
        if (studyUID == null) {
            studyUID = "";
        }
        if (peer == null) {
            peer = "";
        }
        String query = "INSERT INTO " + tableName + " (TQQUEUE, TQNAME, TQCONTENT, TQSCRIPTNAME, STYIUID, TQPEER, TQJOBID, TQSUBJOBID, TQTASKID, TQPATIENTNAME, TQPATIENTID, TQACCNO, TQPRI, TQRELPRI, TQLASTCHANGE)"
                + " VALUES ('" + queue.getName() + "', '" + Helper.sqlEncode(taskName) + "',"
                + " '" + Helper.sqlEncode(content) + "', '" + Helper.sqlEncode(scriptName) + "', '" + Helper.sqlEncode(studyUID) + "',"
                + " '" + Helper.sqlEncode(peer) + "', '" + Helper.sqlEncode(jobid) + "', '" + Helper.sqlEncode(subjobid) + "',"
                + " '" + Helper.sqlEncode(taskid) + "', '" + Helper.sqlEncode(pname) + "', '" + Helper.sqlEncode(pid) + "',"
                + " '" + Helper.sqlEncode(accno) + "', " + pri + ", " + relpri + " , NOW() )";

        Helper.DEBUG("addTask insert query:" + query);
        try (SmartPreparedStatement sps = EPDBConnector.getLocalNonCachedSps(query, true);) {
            sps.executeQueryOrUpdateUnlimitedTry(false);
            return true;
        } catch (Exception ex) {
            Helper.ERRORLOG("NewTaskd.MySQLStorage", Helper.toString(ex));
        }
        return false;
    }

    @Override
    public boolean modifyContent(String taskName, String content) {
        String query = "UPDATE " + tableName + " SET TQCONTENT='" + Helper.sqlEncode(content) + "' WHERE TQNAME='" + Helper.sqlEncode(taskName) + "'";
        Helper.DEBUG("query:" + query);
        try (SmartPreparedStatement sps = EPDBConnector.getLocalNonCachedSps(query, true);) {
            return sps.executeQueryOrUpdateUnlimitedTry(false).getRownum() == 1;
        } catch (Exception ex) {
            Helper.ERRORLOG("NewTaskd.MySQLStorage(modifyContent-new)", Helper.toString(ex));
            return false;
        }
    }

    /**
     * Counts the suspended rows first, then loads failed tasks, and loads suspended tasks as well
     * only when the count is at most suspendedLimit. With a limit of 100, 150 suspended rows mean
     * only failed tasks are loaded and an admin message is raised. At exactly 100 the suspended
     * tasks are loaded and the message is removed.
     */
    public boolean fillInfoObjects(int suspendedLimit) {
        try {
            final String mesName = "taskd-suspended-gui";
            int actSuspended = 0;
            String countQuery = "SELECT count(*) FROM " + tableName + " WHERE TQQUEUE='" + Queue.SUSPENDED + "' ";

            Helper.DEBUG("countQuery:" + countQuery);
            try (SmartPreparedStatement sps = EPDBConnector.getLocalNonCachedSps(countQuery, false);
                 ResultSet rs = sps.executeQueryOrUpdateUnlimitedTry(true).getRs();) {

                // count(*) without GROUP BY yields a single row, so this loop just reads that one
                // value.
                while (rs.next()) {
                    actSuspended = rs.getInt(1);
                }

            }

            Helper.DEBUG("actsuspended: " + actSuspended);

            String query = "SELECT * FROM " + tableName + " WHERE TQQUEUE='" + Queue.FAILED + "' ";

            if (actSuspended <= suspendedLimit) {
                query += " OR TQQUEUE='" + Queue.SUSPENDED + "'";
                // Clears a warning left over from an earlier run now that the suspended count is
                // back within the limit.
                IMMessage.delete(mesName);
            } else {
                // too many suspended tasks: warn the admins instead of loading them
                List<String> mes = new ArrayList<String>();
                mes.add(LocalizedMessage.getCompoundMessage("TASKD_TOO_MUCH_SUSPENDED", new Format[]{null}, new Object[]{actSuspended}, false));
                IMMessage.createMessage(mesName, mes, null, new String[]{Group.ADMIN_GROUP_ID}, 10000000, 0, false);
            }


            Helper.DEBUG("query:" + query);
            try (SmartPreparedStatement sps = EPDBConnector.getLocalNonCachedSps(query, true);
                 ResultSet rs = sps.executeQueryOrUpdateUnlimitedTry(true).getRs();) {
                while (rs.next()) {

                    String taskName = rs.getString("TQNAME");
                    String content = rs.getString("TQCONTENT");
                    String queue = rs.getString("TQQUEUE");
                    // Rows missing a name, content or queue are logged and skipped. The remaining
                    // rows still get processed.
                    if (taskName != null && content != null && queue != null) {

                        // A failure while loading content or generating task data is only logged.
                        // The object still goes to the info collector afterwards, possibly only
                        // partly filled.
                        TaskObject taskObj = Taskd.createTaskObjectFromName(taskName);
                        try {
                            taskObj.loadFromTaskContent(content);
                            taskObj.generateTaskSpecificData();

                        } catch (Throwable ex) {
                            Helper.defaultCatch(ex);
                        }
                        try {
                            // The stored queue text is upper-cased to match a Queue constant. An
                            // unknown value throws inside this try, so that task is logged and
                            // left out.
                            Taskd.getInfoCollector().addTask(taskObj, Queue.valueOf(queue.toUpperCase()));
                        } catch (Throwable th) {
                            Helper.ERRORLOG("Couldn't add to infocollector this task:" + taskObj.getActFileName() + " error was:" + Helper.throwable2String(th));
                        }
                    } else {
                        Helper.ERRORLOG("something is null! taskName: " + taskName + " content: " + content + " queue: " + queue);
                    }
                }
            }
            // Returns true even when single rows were skipped. It returns false only when a query
            // or the message handling throws.
            return true;
        } catch (Throwable ex) {
            Helper.defaultCatch(ex);
            return false;
        }
    }

    /**
     * In a MySQL single-table UPDATE the assignments run left to right, so TQPRI is increased by
     * the new TQRELPRI. For example, TQPRI 10 with relpri 3 gives TQRELPRI 3 and TQPRI 13, and
     * calling again with 3 gives 16.
     */
    public boolean changeRelPri(int relpri, String jobid, String subjobid, String taskid, String queues) {
        String query = "UPDATE " + tableName + " SET TQRELPRI=" + relpri + ",TQPRI=TQPRI+TQRELPRI, ";
        // replace the relative priority field of the task name with the new value
        query += "TQNAME=replace( TQNAME, substring_index( substring_index(TQNAME, '.', 6), '.', -1), 'R" + String.format("%04d", relpri) + "') ";
        // As in move, leaving every filter null produces no WHERE clause, so every row in the
        // table is changed.
        String where = "";
        if (jobid != null) {
            where += " AND TQJOBID='" + Helper.sqlEncode(jobid) + "'";
        }
        if (subjobid != null) {
            where += " AND TQSUBJOBID='" + Helper.sqlEncode(subjobid) + "'";
        }
        if (taskid != null) {
            where += " AND TQTASKID='" + Helper.sqlEncode(taskid) + "'";
        }
        if (queues != null) {
            where += " AND TQQUEUE IN( " + queues + " )";
        }
        if (where.length() > 0) {
            query += " WHERE " + where.substring(4);
        }
        Helper.DEBUG("changerelpri query:" + query);
        try (SmartPreparedStatement sps = EPDBConnector.getLocalNonCachedSps(query, true);) {
            sps.executeQueryOrUpdateUnlimitedTry(false);
            return true;
        } catch (Exception ex) {
            Helper.defaultCatch(ex);
            return false;
        }
    }

    public boolean renameTask(String fromName, String toName) {
        // Matches on the name in any queue and leaves the queue unchanged. It is true only when
        // exactly one row was renamed.
        String query = "UPDATE " + tableName + " SET TQNAME='" + Helper.sqlEncode(toName)
                + "' WHERE TQNAME='" + Helper.sqlEncode(fromName) + "'";
        Helper.DEBUG("renameTask query:" + query);
        try (SmartPreparedStatement sps = EPDBConnector.getLocalNonCachedSps(query, true);) {
            return sps.executeQueryOrUpdateUnlimitedTry(false).getRownum() == 1;
        } catch (Exception ex) {
            Helper.ERRORLOG("NewTaskd.MySQLStorage", Helper.toString(ex));
        }
        return false;
    }

    public void logSimilarTaskInfo(String taskID) {
        // A diagnostic helper. It writes the query and the first row with this task id to the
        // error log and returns nothing. It uses the TaskdEnv connection and closes only its own
        // statement and result set.
        String query = "SELECT TQNAME, TQQUEUE FROM " + tableName + " WHERE TQTASKID='" + Helper.sqlEncode(taskID) + "'";
        Helper.ERRORLOG("similar task query:" + query);
        try {
            Connection db = TaskdEnv.getDB();
            try (Statement stmt = db.createStatement(); ResultSet rs = stmt.executeQuery(query)) {
                if (rs.next()) {
                    String name = rs.getString("TQNAME");
                    String q = rs.getString("TQQUEUE");
                    Helper.ERRORLOG("similar task name:" + name + " queue:" + q);
                }
            }
        } catch (Exception ex) {
            Helper.ERRORLOG("NewTaskd.MySQLStorage", Helper.toString(ex));
        }
    }

    public int deleteByStudy(String studyUID, String exceptTasks) throws SQLException {
        // Returns the number of rows removed for the study, optionally keeping the ids in the raw
        // exceptTasks list. Unlike the other writers, it logs a failure and rethrows it to the
        // caller.
        String query = "DELETE FROM " + tableName + " WHERE STYIUID='" + Helper.sqlEncode(studyUID) + "'";
        if (exceptTasks != null) {
            query += " AND TQTASKID NOT IN( " + exceptTasks + " )";
        }
        Helper.DEBUG("storage delete by study query:" + query);
        int deleted = 0;
        try (SmartPreparedStatement sps = EPDBConnector.getLocalNonCachedSps(query, true);) {
            deleted = sps.executeQueryOrUpdateUnlimitedTry(false).getRownum();
            Helper.DEBUG("Number of deleted tasks:" + deleted);
        } catch (Exception ex) {
            Helper.ERRORLOG("NewTaskd.MySQLStorage", Helper.toString(ex));
            throw ex;
        }
        return deleted;
    }

    public Map<String, Integer> liveTasksByStudies(List<String> studyUIDs, String filter) {
        // Counts tasks per study in the SCHEDULED, DELAY and FUTURE queues, optionally limited to
        // the script names in the raw filter list. Studies without such tasks are absent from the
        // map. Null or empty input gives an empty map, and a query failure gives null.
        Map<String, Integer> res = new HashMap<>();
        if (studyUIDs == null || studyUIDs.isEmpty()) {
            return res;
        }
        StringBuilder query = new StringBuilder("SELECT STYIUID, COUNT(*) AS ALLLIVE FROM ").append(tableName)
                .append(" WHERE STYIUID in ('").append(Helper.sqlEncode(studyUIDs.get(0))).append("'");
        for (int i = 1; i < studyUIDs.size(); i++) {
            query.append(", '").append(Helper.sqlEncode(studyUIDs.get(i))).append("'");
        }
        query.append(") AND TQQUEUE IN ('" + Queue.SCHEDULED.getName()).append("','").append(Queue.DELAY.getName()).append("','").append(Queue.FUTURE.getName()).append("')");
        if (filter != null) {
            query.append(" AND TQSCRIPTNAME IN (").append(filter).append(")");
        }
        query.append(" GROUP BY STYIUID");
        Helper.DEBUG("liveTasks query:" + query);
        try {
            Connection db = TaskdEnv.getDB();
            try (Statement stmt = db.createStatement(); ResultSet rs = stmt.executeQuery(query.toString())) {
                while (rs.next()) {
                    String studyUID = rs.getString("STYIUID");
                    int allLive = rs.getInt("ALLLIVE");
                    res.put(studyUID, allLive);
                    Helper.DEBUG("liveTasks for " + studyUID + ":" + allLive);
                }
            }
            return res;
        } catch (Exception ex) {
            Helper.ERRORLOG("NewTasd.MySQLStorage", Helper.toString(ex));
        }
        return null;
    }

    public int liveTasksByStudy(String studyUID, String filter) {
        // A study missing from the map and a failed query, which gives a null map, both count as 0
        // live tasks.
        Map<String, Integer> resMap = liveTasksByStudies(Arrays.asList(studyUID), filter);
        return resMap != null && resMap.containsKey(studyUID) ? resMap.get(studyUID) : 0;
    }

    // task IDs start with a timestamp in this format
    private SimpleDateFormat taskIDDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

    /**
     * Counts live tasks of the study whose id sorts above a cutoff of now minus ageSeconds in the
     * id's timestamp format. Since that prefix has a fixed width, string order follows time. For
     * example, with a cutoff ending in 115500, an id starting with that timestamp plus one second
     * is counted. The method returns -1 on error, and unlike liveTasksByStudies it always appends
     * the filter.
     */
    public int liveTasksYoungerThan(String study, String filter, int ageSeconds) {
        Calendar now = Calendar.getInstance();
        now.add(Calendar.SECOND, -1 * ageSeconds);
        String thresholdTime = taskIDDateFormat.format(now.getTime());
        StringBuilder query = new StringBuilder("SELECT COUNT(*) AS ALLLIVE FROM ").append(tableName)
                .append(" WHERE STYIUID='").append(Helper.sqlEncode(study)).append("'")
                .append(" AND TQQUEUE IN ('" + Queue.SCHEDULED.getName()).append("','").append(Queue.DELAY.getName()).append("','").append(Queue.FUTURE.getName()).append("')")
                .append(" AND TQSCRIPTNAME IN (").append(filter).append(")")
                .append(" AND TQTASKID>'").append(thresholdTime).append("'");
        Helper.DEBUG("liveTasksYoungerThan query:" + query);
        try {
            Connection db = TaskdEnv.getDB();
            try (Statement stmt = db.createStatement(); ResultSet rs = stmt.executeQuery(query.toString())) {
                if (rs.next()) {
                    int allLive = rs.getInt("ALLLIVE");
                    Helper.DEBUG("liveTasks younger than " + ageSeconds + " for " + study + ":" + allLive);
                    return allLive;
                }
                return 0;
            }
        } catch (Exception ex) {
            Helper.ERRORLOG("NewTasd.MySQLStorage", Helper.toString(ex));
        }
        return -1;
    }

    private long getTaskAgeSeconds(String taskID) {
        // The first 14 characters are parsed in the default time zone, and the difference from now
        // is truncated to whole seconds. A task created 90.7 seconds ago gives 90. Unparseable
        // text gives -1.
        Calendar taskDateTime = Calendar.getInstance();
        try {
            taskDateTime.setTime(taskIDDateFormat.parse(taskID.substring(0, 14)));
        } catch (ParseException e) {
            return -1;
        }
        Calendar now = Calendar.getInstance();
        return (now.getTimeInMillis() - taskDateTime.getTimeInMillis())/1000;
    }

    public long oldestTask(String study, String filter){
        // MIN over the string ids picks the earliest timestamp prefix among the study's live tasks
        // for the filtered scripts. The method returns that task's age in seconds, or -1 when
        // nothing matches or the query fails.
        StringBuilder query = new StringBuilder("SELECT MIN(TQTASKID) AS OLDEST FROM ").append(tableName)
                .append(" WHERE STYIUID='").append(Helper.sqlEncode(study)).append("'")
                .append(" AND TQQUEUE IN ('" + Queue.SCHEDULED.getName()).append("','").append(Queue.DELAY.getName()).append("','").append(Queue.FUTURE.getName()).append("')")
                .append(" AND TQSCRIPTNAME IN (").append(filter).append(")");
        Helper.DEBUG("oldestTask query:" + query);
        try {
            Connection db = TaskdEnv.getDB();
            try (Statement stmt = db.createStatement(); ResultSet rs = stmt.executeQuery(query.toString())) {
                if (rs.next()) {
                    String oldestID = rs.getString("OLDEST");
                    // MIN without GROUP BY always returns one row, with NULL when no task matches,
                    // so this null check is what detects the empty case.
                    if(oldestID == null){
                        Helper.DEBUG("oldestTask for " + study + " not found");
                        return -1;
                    } else {
                        long oldestAge = getTaskAgeSeconds(oldestID);
                        Helper.DEBUG("oldestTask for " + study + ":" + oldestAge);
                        return oldestAge;
                    }
                }
                return -1;
            }
        } catch (Exception ex) {
            Helper.ERRORLOG("NewTasd.MySQLStorage", Helper.toString(ex));
        }
        return -1;
    }
}
