package unnamed;

/**
 * Checked application exception that carries only a message.
 */
public class AppException extends Exception {
    //~ Static fields/initializers -------------------------------------------

    public static boolean failFast = false;

    //~ Methods --------------------------------------------------------------

    /**
     *  Creates a new instance of AppException
     *
     */
    public AppException(String msg) {
        super(msg);
    }
}
