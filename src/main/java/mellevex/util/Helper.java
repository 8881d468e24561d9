package mellevex.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

/** taskd's logging and SQL helpers. DEBUG lines are logged at FINE, which a default run doesn't show. */
public class Helper {

    private static final Logger log = Logger.getLogger("taskd");

    public static void DEBUG(String message) {
        log.fine(message);
    }

    public static void ERRORLOG(String message) {
        log.severe(message);
    }

    public static void ERRORLOG(String source, String message) {
        log.severe(source + ": " + message);
    }

    public static String toString(Exception ex) {
        return throwable2String(ex);
    }

    public static String throwable2String(Throwable th) {
        StringWriter out = new StringWriter();
        th.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    public static void defaultCatch(Throwable th) {
        log.log(Level.SEVERE, "unexpected error", th);
    }

    /** Makes a value safe inside a quoted MariaDB string literal; null gives "". */
    public static String sqlEncode(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("'", "''").replace("\0", "\\0");
    }
}
