package unnamed;

/**
 * Reports errors that the caller goes on after.
 */
public final class Log {
    /**
     * Prints the message, a space and the exception to standard output; nothing is rethrown.
     */
    public static final void log(Exception e, String message) {
        System.out.println(message + " " + e);
    }
}
