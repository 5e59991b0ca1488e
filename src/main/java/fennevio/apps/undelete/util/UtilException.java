/*
 * Unchecked exception for utility failures, built from a message or a cause.
 */
package fennevio.apps.undelete.util;

public final class UtilException extends RuntimeException {
    public UtilException(String message) {
        super(message);
    }

    public UtilException(Throwable cause) {
        super(cause);
    }
}
