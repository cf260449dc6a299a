/*
 * Handles the result broadcast of a spreadsheet export started from the settings screen. It marks
 * the export action as finished in the hosting PreferencesActivity. Unless the export was stopped,
 * it either passes the produced file to the media-scan helper and offers to open it, or shows a
 * failure dialog when no file Uri came back.
 */
package app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.torsavex.android.carapps.talnora.activities.PreferencesActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import common.ActionType;
import common.DrawableIds;
import common.StringRes;

import app.talnora.screens.SettingsFragment;

import app.talnora.util.TalnoRaUtil;

import app.export.ExcelExporter;

public class XlsExportReceiver extends BroadcastReceiver {
    private final SettingsFragment host;

    public XlsExportReceiver(SettingsFragment host) {
        this.host = host;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action == null || !action.equals("com.torsavex.android.carapps.talnora.action.XLS_EXPORT_RESULT_ACTION")) {
            return;
        }
        // Defaults to false, so a broadcast without this extra is treated as a completed run that
        // needs a dialog.
        boolean stopped = intent.getBooleanExtra("com.torsavex.android.carapps.talnora.action.XLS_EXPORT_STOPPED", false);

        ((PreferencesActivity) host.requireActivity()).updateActionState(true, ActionType.EXPORT_TO_XLS);
        if (!stopped) {
            // A null Uri, whether the extra is absent or explicitly null, is the only failure
            // signal this receiver reads.
            Uri resultFile = intent.getParcelableExtra("com.torsavex.android.carapps.talnora.action.XLS_EXPORT_RESULT_FILE");

            ((PreferencesActivity) host.requireActivity()).updateActionState(true, ActionType.EXPORT_TO_XLS);
            if (resultFile != null) {
                // Passed to the media-scan helper before the dialog appears, whatever the user
                // then chooses.
                TalnoRaUtil.scanMediaFile(context, resultFile);

                // The positive button hands the same Uri to ExcelExporter.shareExcelFile; cancel
                // just dismisses.
                new MaterialAlertDialogBuilder(host.requireContext())
                        .setTitle(host.getString(StringRes.XLS_EXPORT_TITLE))
                        .setMessage(host.getString(StringRes.XLS_EXPORT_MESSAGE))
                        .setPositiveButton(StringRes.OPEN_FILE, (dialog, which) -> ExcelExporter.shareExcelFile(host.requireContext(), resultFile))
                        .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                        })
                        .show();
            } else {
                new MaterialAlertDialogBuilder(host.requireContext())
                        .setTitle(host.getString(StringRes.XLS_EXPORT_TITLE))
                        .setMessage(host.getString(StringRes.XLS_EXPORT_FAILED_MESSAGE))
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        })
                        .setIcon(DrawableIds.ERROR)
                        .show();
            }
        }
    }
}
