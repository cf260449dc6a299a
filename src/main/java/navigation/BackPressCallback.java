package navigation;

import androidx.activity.OnBackPressedCallback;

/** A back-press handler: androidx OnBackPressedCallback under the app's method name. */
public abstract class BackPressCallback extends OnBackPressedCallback {
    public BackPressCallback(boolean enabled) {
        super(enabled);
    }

    public abstract void handleBackPressed();

    @Override
    public void handleOnBackPressed() {
        handleBackPressed();
    }
}
