/*
 * Stand-in for the platform's SmartPreparedStatement, which can't be had here: it runs its
 * statement once over JDBC, with no retry, and is its own result.
 */
package com.erad.pacs.store;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SmartPreparedStatement implements AutoCloseable {

    private final PreparedStatement ps;
    private ResultSet rs;
    private int rownum;

    SmartPreparedStatement(PreparedStatement ps) {
        this.ps = ps;
    }

    public SmartPreparedStatement executeQueryOrUpdateUnlimitedTry(boolean isQuery) throws SQLException {
        if (isQuery) {
            rs = ps.executeQuery();
        } else {
            rownum = ps.executeUpdate();
        }
        return this;
    }

    public ResultSet getRs() {
        return rs;
    }

    public int getRownum() {
        return rownum;
    }

    @Override
    public void close() throws SQLException {
        ps.close(); // closes its result set too
    }
}
