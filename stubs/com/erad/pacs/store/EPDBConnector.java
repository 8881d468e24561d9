/*
 * Stand-in for the platform's EPDBConnector, which can't be had here: it prepares statements
 * on taskd's own connection (TaskdEnv.getDB()), so taskd.properties sets the database for both.
 */
package com.erad.pacs.store;

import mellevex.taskd.TaskdEnv;

import java.sql.SQLException;

public class EPDBConnector {

    /** The second argument is the platform's; the stand-in has one local database and ignores it. */
    public static SmartPreparedStatement getLocalNonCachedSps(String query, boolean cached) throws SQLException {
        return new SmartPreparedStatement(TaskdEnv.getDB().prepareStatement(query));
    }
}
