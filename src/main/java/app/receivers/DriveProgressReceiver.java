/*
 * Forwards Drive progress broadcasts to the hosting PreferencesActivity, either switching its
 * loading indicator or passing a numeric progress value.
 */
package app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torsavex.android.carapps.talnora.activities.PreferencesActivity;

import app.talnora.screens.SettingsFragment;

public class DriveProgressReceiver extends BroadcastReceiver {
    private final SettingsFragment host;

    public DriveProgressReceiver(SettingsFragment host) {
        this.host = host;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Any other or null action is ignored.
        if (action == null || !action.equals("com.torsavex.android.carapps.talnora.action.GOOGLE_DRIVE_PROGRESS_RESULT_ACTION")) {
            return;
        }
        // The indeterminate extra is checked first, so a broadcast carrying both extras only
        // toggles loading and its value is dropped. A broadcast with neither extra does nothing.
        if (intent.hasExtra("com.torsavex.android.carapps.talnora.action.GOOGLE_DRIVE_PROGRESS_INDETERMINATE")) {
            boolean indeterminate = intent.getBooleanExtra("com.torsavex.android.carapps.talnora.action.GOOGLE_DRIVE_PROGRESS_INDETERMINATE", false);
            ((PreferencesActivity) host.requireActivity()).setLoading(indeterminate);

        } else if (intent.hasExtra("com.torsavex.android.carapps.talnora.action.GOOGLE_DRIVE_PROGRESS_VALUE")) {
            // Only reached when the extra exists, so the default 0 applies only if the value was
            // stored as another type.
            int value = intent.getIntExtra("com.torsavex.android.carapps.talnora.action.GOOGLE_DRIVE_PROGRESS_VALUE", 0);
            ((PreferencesActivity) host.requireActivity()).updateProgress(value);
        }
    }
}
