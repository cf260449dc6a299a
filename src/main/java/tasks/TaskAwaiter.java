package tasks;

import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.ExecutionException;

/** Blocks the calling (non-main) thread until a task completes: play-services Tasks.await. */
public final class TaskAwaiter {
    private TaskAwaiter() {}

    public static <T> T await(Task<T> task) throws ExecutionException, InterruptedException {
        return Tasks.await(task.getTask());
    }
}
