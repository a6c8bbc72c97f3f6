/*
 * Wraps a Status in a checked exception whose message joins its code and message, and keeps the
 * Status itself.
 */
package api;

import com.google.android.gms.common.api.Status;

/**
 * A failure that carries the Status it was made from.
 */
public class StatusException extends Exception {
    public final Status status;

    public StatusException(Status status) {
        super(status.getStatusCode() + ": " + status.getStatusMessage());
        this.status = status;
    }
}
