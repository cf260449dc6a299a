package work.core;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.UUID;

import future.ResultFuture;

/**
 * Used to update the progress of a unit of work.
 */
public interface ProgressUpdater {

    /**
     * Updates the progress of the work identified by {@code workObjectId} to
     * {@code data}.
     *
     * @param context      Application {@link Context}
     * @param workObjectId {@link UUID} identifier for the work
     * @param data         Progress {@link androidx.work.Data}
     * @return A {@link ResultFuture} for tracking completion
     */
    @NonNull
    ResultFuture<Void> updateProgress(
            @NonNull Context context,
            @NonNull UUID workObjectId,
            @NonNull androidx.work.Data data);
}
