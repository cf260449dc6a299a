package tasks;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

/** A play-services Task with the app's names for its listeners. */
public class Task<T> {
    private final com.google.android.gms.tasks.Task<T> task;

    public Task(com.google.android.gms.tasks.Task<T> task) {
        this.task = task;
    }

    public Task<T> onSuccess(OnSuccessListener<? super T> listener) {
        task.addOnSuccessListener(listener);
        return this;
    }

    public Task<T> onFailure(OnFailureListener listener) {
        task.addOnFailureListener(listener);
        return this;
    }

    com.google.android.gms.tasks.Task<T> getTask() {
        return task;
    }
}
