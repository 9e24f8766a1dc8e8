/*
 * Abstract logging interface with leveled messages, plain or with a Throwable, and a create
 * factory that returns a Log4jLogger. levelFromName maps level names to numbers from 1 (fatal) to
 * 5 (debug) in order of increasing verbosity, the same scale setLevel takes.
 */
package unnamed;

public abstract class Logger {
    //~ Static fields/initializers -------------------------------------------

    public static boolean quiet = false;
    public static boolean debugFlag;
    /**
     * Working directory plus "logs" and a trailing separator, e.g. "/srv/app/logs/".
     */
    static String logDir = System.getProperty("user.dir") + System.getProperty("file.separator") + "logs" + System.getProperty("file.separator");

    //~ Instance fields ------------------------------------------------------

    public int level = 0;
    boolean enabled = false;

    //~ Methods --------------------------------------------------------------

    public static Logger create(String logName) {
        return new Log4jLogger(logName);
    }

    public abstract void setEnabled(boolean enabled);

    /**
     * UpdateChecker calls this with ("updatechecker", 10 * 1024, 0).
     */
    public abstract void configure(String filename, int maxLogSize, int maxOldFiles);

    public abstract void setProperty(String name, String value);

    public abstract void setLevel(int level);

    public abstract void error(String message);

    public abstract void warn(String message);

    public abstract void info(String message);

    public abstract void debug(String message);

    public abstract void fatal(String message);

    public abstract void fatal(String message, Throwable error);

    // log and exception (error, warn, info, and debug)
    public abstract void error(String message, Throwable error);

    public abstract void warn(String message, Throwable error);

    public abstract void info(String message, Throwable error);

    public abstract void debug(String message, Throwable error);

    /**
     * Matching is exact and case-sensitive: "INFO" or any unknown name returns 0, and a null name
     * throws NullPointerException.
     */
    public static int levelFromName(String name) {
        if (name.equals("fatal")) {
            return 1;
        } else if (name.equals("error")) {
            return 2;
        } else if (name.equals("warn")) {
            return 3;
        } else if (name.equals("info")) {
            return 4;
        } else if (name.equals("debug")) {
            return 5;
        }

        return 0;
    }
}
