package receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Recreates the main screen when the settings change the theme or turn the fuel stats tab on or
 * off, so the new theme and tabs show on return.
 */
public class ThemeChangeReceiver extends BroadcastReceiver {
    private final Activity activity;

    public ThemeChangeReceiver(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.recreate();
    }
}
