package tasks;

import com.google.android.gms.tasks.CancellationTokenSource;

/** Cancels a running job: a play-services CancellationTokenSource whose token is getState(). */
public class CancellationToken {
    private final CancellationTokenSource source = new CancellationTokenSource();

    public com.google.android.gms.tasks.CancellationToken getState() {
        return source.getToken();
    }

    public void cancel() {
        source.cancel();
    }
}
