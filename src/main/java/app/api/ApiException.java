package app.api;

import com.google.android.gms.common.api.Status;

/**
 * Exception carrying a {@link Status}.
 */
public class ApiException extends Exception {
    @Deprecated protected final Status status;

    public ApiException(Status status) {
        // Message is "code: text", with empty text for a null message; code 8 with no text gives
        // "8: ".
        super(status.getStatusCode() + ": " + (status.getStatusMessage() != null ? status.getStatusMessage() : ""));
        this.status = status;
    }

    /** Returns the {@link Status} which caused this exception. */
    public Status getStatus() {
        return status;
    }

    /** Returns the status code of the {@link Status} which caused this exception. */
    public int getStatusCode() {
        return status.getStatusCode();
    }
}
