package mellevex.taskd;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/** taskd's settings, read from taskd.properties on the class path, and its shared database connection. */
public class TaskdEnv {

    private static final Properties settings = new Properties();
    private static Connection db;

    static {
        try (InputStream in = TaskdEnv.class.getResourceAsStream("/taskd.properties")) {
            settings.load(in);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public static String getEnv(String name) {
        return settings.getProperty(name);
    }

    /** The connection that all of taskd shares; callers don't close it. */
    public static synchronized Connection getDB() throws SQLException {
        if (db == null || db.isClosed()) {
            db = DriverManager.getConnection(getEnv("DBURL"), getEnv("DBUSER"), getEnv("DBPASSWORD"));
        }
        return db;
    }
}
