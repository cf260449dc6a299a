/*
 * Handles result broadcasts for both archive export and archive import started from the settings
 * screen, choosing the branch by the intent action. Each branch first marks its own ActionType as
 * finished in the hosting PreferencesActivity. Then, unless the run was stopped, it shows a
 * dialog: export success offers to open the file after passing it to the media-scan helper, and
 * import success confirms. Each failure appends the error text sent with the broadcast. Export and
 * import share the stopped and error extra keys.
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

import app.export.ZipExporter;

public class ZipExportReceiver extends BroadcastReceiver {
    public static final String TAG = ZipExportReceiver.class.getSimpleName();

    private final SettingsFragment host;

    public ZipExportReceiver(SettingsFragment host) {
        this.host = host;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Unlike the other receivers there is no null check here, so this relies on each delivered
        // intent having an action. Other actions fall through both branches with no effect.
        if (action.equals("com.torsavex.android.carapps.talnora.action.ZIP_EXPORT_RESULT_ACTION")) {
            boolean stopped = intent.getBooleanExtra("com.torsavex.android.carapps.talnora.action.ZIP_EXPORT_IMPORT_STOPPED", false);
            ((PreferencesActivity) host.requireActivity()).updateActionState(true, ActionType.EXPORT_TO_ZIP);
            if (!stopped) {
                Uri resultFile = intent.getParcelableExtra("com.torsavex.android.carapps.talnora.action.ZIP_EXPORT_RESULT_FILE");
                // Read up front but only used when no file Uri arrives. A missing error leaves the
                // word "null" after the failure text.
                String exportError = intent.getStringExtra("com.torsavex.android.carapps.talnora.action.ZIP_EXPORT_IMPORT_ERROR");

                // As in the spreadsheet flow, a null Uri alone decides failure, even if an error
                // string was also sent.
                if (resultFile != null) {
                    TalnoRaUtil.scanMediaFile(context, resultFile);

                    new MaterialAlertDialogBuilder(host.requireContext())
                            .setTitle(host.getString(StringRes.ZIP_EXPORT_TITLE))
                            .setMessage(host.getString(StringRes.XLS_EXPORT_MESSAGE))
                            .setPositiveButton(StringRes.OPEN_FILE, (dialog, which) -> ZipExporter.shareZipFile(host.requireContext(), resultFile))
                            .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                            })
                            .show();
                } else {
                    new MaterialAlertDialogBuilder(host.requireContext())
                            .setTitle(host.getString(StringRes.ZIP_EXPORT_TITLE))
                            .setMessage(host.getString(StringRes.XLS_EXPORT_FAILED_MESSAGE) + " " + exportError)
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            })
                            .setIcon(DrawableIds.ERROR)
                            .show();
                }
            }
        } else if (action.equals("com.torsavex.android.carapps.talnora.action.ZIP_IMPORT_RESULT_ACTION")) {
            // Same stopped key as the export branch, so one extra signals a stop for either run.
            boolean stopped = intent.getBooleanExtra("com.torsavex.android.carapps.talnora.action.ZIP_EXPORT_IMPORT_STOPPED", false);
            // Import success comes from its own OK extra, unlike export, which infers it from the
            // file Uri. A missing extra counts as failure.
            boolean success = intent.getBooleanExtra("com.torsavex.android.carapps.talnora.action.ZIP_IMPORT_RESULT_OK", false);

            ((PreferencesActivity) host.requireActivity()).updateActionState(true, ActionType.IMPORT_FROM_ZIP);
            if (!stopped) {
                if (success) {
                    new MaterialAlertDialogBuilder(host.requireContext())
                            .setTitle(host.getString(StringRes.ZIP_IMPORT_TITLE))
                            .setMessage(host.getString(StringRes.ZIP_IMPORT_SUCCESS_MESSAGE))
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            })
                            .show();
                } else {
                    // Appended after a space; null when the sender omits it.
                    String importError = intent.getStringExtra("com.torsavex.android.carapps.talnora.action.ZIP_EXPORT_IMPORT_ERROR");
                    new MaterialAlertDialogBuilder(host.requireContext())
                            .setTitle(host.getString(StringRes.ZIP_IMPORT_TITLE))
                            .setMessage(host.getString(StringRes.ZIP_IMPORT_FAILED_MESSAGE) + " " + importError)
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            })
                            .setIcon(DrawableIds.ERROR)
                            .show();
                }
            }
        }
    }
}
