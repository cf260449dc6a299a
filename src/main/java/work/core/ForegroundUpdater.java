package work.core;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.UUID;

import future.ResultFuture;

/**
 * Used to set the {@link ForegroundInfo} of a unit of work.
 */
public interface ForegroundUpdater {

    /**
     * Sets the foreground {@link ForegroundInfo} associated with the work indicated by
     * {@code id}.
     *
     * @param context Application {@link Context}
     * @param id      {@link UUID} identifier for the work
     * @param foregroundInfo {@link ForegroundInfo} to run
     * @return A {@link ResultFuture} for tracking completion
     */
    @NonNull
    ResultFuture<Void> setForeground(
            @NonNull Context context,
            @NonNull UUID id,
            @NonNull ForegroundInfo foregroundInfo);
}
