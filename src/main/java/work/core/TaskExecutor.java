package work.core;

import androidx.annotation.NonNull;

/**
 * Schedules {@link Runnable}s.
 */
public interface TaskExecutor {

    void executeOnBackground(@NonNull Runnable runnable);

    /**
     * Posts a {@link Runnable} to run after {@code delay} milliseconds.
     */
    void postDelayed(long delay, @NonNull Runnable runnable);

    /**
     * Cancels a {@link Runnable} posted with {@link #postDelayed} that has not run yet.
     */
    void cancel(@NonNull Runnable runnable);
}
