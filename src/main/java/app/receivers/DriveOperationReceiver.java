/*
 * Reacts to the result broadcast of a Drive operation shown in the settings screen. It first tells
 * the hosting PreferencesActivity that the operation, identified by its ActionType, has ended.
 * Then, unless the operation was stopped, it shows either a success dialog or an error dialog
 * carrying the reported exception text.
 */
package app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torsavex.android.carapps.talnora.activities.PreferencesActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import common.ActionType;
import common.DrawableIds;
import common.StringRes;

import app.talnora.screens.SettingsFragment;

public class DriveOperationReceiver extends BroadcastReceiver {
    private final SettingsFragment host;

    public DriveOperationReceiver(SettingsFragment host) {
        this.host = host;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // A null or different action returns before any extra is read, so the activity state is
        // left untouched.
        if (action == null || !action.equals("com.torsavex.android.carapps.talnora.action.GOOGLE_DRIVE_OPERATION_RESULT_ACTION")) {
            return;
        }
        boolean stopped = intent.getBooleanExtra("com.torsavex.android.carapps.talnora.action.GOOGLE_DRIVE_OPERATION_STOPPED", false);
        boolean ok = intent.getBooleanExtra("com.torsavex.android.carapps.talnora.action.GOOGLE_DRIVE_OPERATION_OK", false);
        // The type arrives as an ordinal into ActionType.values(). A missing extra defaults to 0,
        // the first constant, and a value outside the array's bounds throws.
        ActionType actionType = ActionType.values()[intent.getIntExtra("com.torsavex.android.carapps.talnora.action.GOOGLE_DRIVE_OPERATION_TYPE", 0)];
        ((PreferencesActivity) host.requireActivity()).updateActionState(true, actionType);
        // A stopped operation gets no dialog, only the state update above.
        if (!stopped) {
            if (ok) {
                new MaterialAlertDialogBuilder(host.requireContext())
                        .setTitle(context.getString(StringRes.DRIVE_SUCCESS_TITLE))
                        .setMessage(context.getString(StringRes.DRIVE_SUCCESS_MESSAGE))
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        })
                        .show();
            } else {
                // If the extra is absent this is null, and the message then ends in the text
                // "null".
                String exception = intent.getStringExtra("com.torsavex.android.carapps.talnora.action.GOOGLE_DRIVE_EXCEPTION");
                new MaterialAlertDialogBuilder(host.requireContext())
                        .setTitle(context.getString(StringRes.DRIVE_ERROR_TITLE))
                        .setMessage(context.getString(StringRes.DRIVE_ERROR_MESSAGE) + ": " + exception)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        })
                        .setIcon(DrawableIds.ERROR)
                        .show();
            }
        }
    }
}
