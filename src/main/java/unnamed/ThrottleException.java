package unnamed;

/**
 * Marks a connection closed for exceeding its traffic allowance; Connection.handleError tags it.
 */
public class ThrottleException extends Exception {
}
