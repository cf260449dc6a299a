/*
 * Listens for one broadcast action and, on each match, logs it and asks the owning
 * SettingsFragment to refresh its last-backup summary. Broadcasts with any other action are
 * ignored.
 */
package app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.talnora.screens.SettingsFragment;

public class BackupDateReceiver extends BroadcastReceiver {
    public static final String TAG = BackupDateReceiver.class.getSimpleName();

    /**
     * Fixed at construction; every matching broadcast calls back into this fragment.
     */
    private final SettingsFragment host;

    public BackupDateReceiver(SettingsFragment host) {
        this.host = host;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.torsavex.android.carapps.talnora.action.LAST_BACKUP_DATE_RESULT")) {
            Log.i(TAG, "Received backup date");
            host.updateLastBackupSummary();
        }
    }
}
