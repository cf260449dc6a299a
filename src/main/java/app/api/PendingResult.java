package app.api;

import com.google.android.gms.common.api.Status;
import com.google.errorprone.annotations.ResultIgnorabilityUnspecified;

import java.util.concurrent.TimeUnit;

/**
 * Handle to the result of an operation.
 */
public abstract class PendingResult<R extends Result>
{

    /**
     * Receives a {@link Status}.
     */
    public interface ResultCallback
    {
        /**
         * The callback receives only a Status, not the result type R.
         */
        void onResult(Status status);
    }

    /**
     * @param timeout The amount of time to wait.
     * @param units The unit to use for timeout.
     */
    @ResultIgnorabilityUnspecified
    public abstract R await(long timeout,
                            TimeUnit units);

    /**
     * Only the Status reaches the callback; the typed result comes from await.
     */
    public abstract void setResultCallback(ResultCallback callback);

}
