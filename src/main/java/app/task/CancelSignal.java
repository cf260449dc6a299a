package app.task;

import com.google.android.gms.tasks.CancellationToken;

/** The cancel state that long jobs poll: a play-services CancellationToken. */
public abstract class CancelSignal extends CancellationToken {
    public boolean isCancelled() {
        return isCancellationRequested();
    }
}
