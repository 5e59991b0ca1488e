/*
 * Unchecked, so Rx callbacks can throw it without a throws clause; the two-argument form keeps the
 * underlying error as the cause.
 */
package fennevio.apps.undelete.util.ads.api;

/**
 * An ad could not be loaded or shown; the message may be null (an ad SDK's own error text).
 */
public class AdsException extends RuntimeException {
    public AdsException(String message) {
        super(message);
    }

    public AdsException(String message, Throwable cause) {
        super(message, cause);
    }
}
