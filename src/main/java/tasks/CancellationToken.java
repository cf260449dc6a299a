package tasks;

import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnTokenCanceledListener;

import app.task.CancelSignal;

/** Cancels a running job: a play-services CancellationTokenSource whose token is getState(). */
public class CancellationToken {
    private final CancellationTokenSource source = new CancellationTokenSource();
    private final CancelSignal state = new CancelSignal() {
        @Override
        public boolean isCancellationRequested() {
            return source.getToken().isCancellationRequested();
        }

        @Override
        public com.google.android.gms.tasks.CancellationToken onCanceledRequested(OnTokenCanceledListener listener) {
            return source.getToken().onCanceledRequested(listener);
        }
    };

    public CancelSignal getState() {
        return state;
    }

    public void cancel() {
        source.cancel();
    }
}
