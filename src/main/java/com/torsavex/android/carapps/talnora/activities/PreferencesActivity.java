package com.torsavex.android.carapps.talnora.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.work.Data;

import callbacks.ActionCallback;

import com.torsavex.android.carapps.talnora.workers.BackupWorker;
import com.torsavex.android.carapps.talnora.workers.XLSExportWorker;
import com.torsavex.android.carapps.talnora.workers.ZipExportWorker;
import com.torsavex.android.carapps.talnora.workers.ZipImportWorker;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;

import common.ActionType;
import core.DrawableIds;
import core.IdRes;
import core.LayoutIds;
import core.StringRes;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.drive.DriveSyncManager;

import app.ui.NativeAdPresenter;

import androidx.activity.result.ActivityResultLauncher;

import androidx.activity.OnBackPressedCallback;

import app.talnora.screens.SettingsFragment;

import com.google.android.gms.tasks.CancellationTokenSource;

import app.talnora.util.TalnoRaUtil;

import androidx.work.OneTimeWorkRequest;
import androidx.work.ExistingWorkPolicy;
import androidx.work.WorkManager;

/**
 * Shows the Preferences UI and runs the export, import and cloud jobs
 * requested from it, showing their progress while they run.
 *
 * @see SettingsFragment
 */

public class PreferencesActivity extends AppCompatActivity
        implements
        ActionCallback,
        NativeAdPresenter
{
    public static final String TAG = PreferencesActivity.class.getSimpleName();
    /** The log tag of the storage permission requests made from the settings. */
    public static final String STORAGE_PERMISSION = TAG;
    private LinearProgressIndicator progressIndicator;
    private TextView statusText;
    private FrameLayout contentFrame;
    private Button actionButton;
    private ConstraintLayout mainLayout;
    private ConstraintLayout adContainer;
    private NativeAdView adView;
    private ActivityResultLauncher<Intent> signInLauncher;
    private ActivityResultLauncher<Intent> importLauncher;
    /**
     * Set while a job started from this screen is running. Back and Up ask for confirmation
     * instead of finishing while it is non-null, and only updateActionState(true, ...) clears it.
     */
    private CancellationTokenSource pendingWork;
    /**
     * The last type passed to updateActionState. It picks the cancel dialog text and which unique
     * work the action button and the dialog cancel. It may be null after an action ends.
     */
    private ActionType pendingAction;

    /**
     * Asks the user to confirm cancelling the running operation.
     */
    private void confirmAction(ActionType pendingAction)
    {
        String title;
        String message;
        // The three cloud actions share one dialog text, just as they share one unique work name
        // in cancelAction.
        if (pendingAction == ActionType.CLOUD_CLEANUP ||
                pendingAction == ActionType.CLOUD_UPLOAD ||
                pendingAction == ActionType.CLOUD_DOWNLOAD) {
            title = getString(StringRes.cloud_cancel_title);
            message = getString(StringRes.cloud_cancel_message);
        }
        else
        switch (pendingAction) {
            case EXPORT_TO_XLS:
                title = getString(StringRes.xls_export_cancel_title);
                message = getString(StringRes.xls_export_cancel_message);
                break;
            case EXPORT_TO_ZIP:
                title = getString(StringRes.zip_export_cancel_title);
                message = getString(StringRes.zip_export_cancel_message);
                break;
            case IMPORT_FROM_ZIP:
                title = getString(StringRes.zip_import_cancel_title);
                message = getString(StringRes.zip_import_cancel_message);
                break;
            default:
                title = "";
                message = "";
                break;
        }
        new MaterialAlertDialogBuilder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(
                        android.R.string.ok,
                        (dialog, which) -> {
                            // OK cancels the job. The negative button only closes the dialog, and
                            // the job keeps running.
                            cancelAction(pendingAction);
                        })
                .setNegativeButton(android.R.string.cancel, (dialog, id) -> { })
                .setIcon(DrawableIds.dialog_icon)
                .show();
    }

    /**
     * Cancels the running job that belongs to the given action type.
     */
    private void cancelAction(ActionType actionType) {
        // Both the in-process handle and the scheduled unique work are cancelled. pendingWork
        // itself stays set until updateActionState(true, ...) runs.
        if (pendingWork != null)
            pendingWork.cancel();
        String uniqueWorkName = "";
        // These names must match the ones passed to enqueueUniqueWork in startXlsExport,
        // startZipExport, startZipImport and startDriveOperation, or the cancel reaches no work.
        switch(actionType) {
            case EXPORT_TO_XLS:
                uniqueWorkName = "com.torsavex.android.carapps.talnora.action.XLS_EXPORT_JOB_NAME";
                break;
            case EXPORT_TO_ZIP:
                uniqueWorkName = "com.torsavex.android.carapps.talnora.action.ZIP_EXPORT_JOB_NAME";
                break;
            case IMPORT_FROM_ZIP:
                uniqueWorkName = "com.torsavex.android.carapps.talnora.action.ZIP_IMPORT_JOB_NAME";
                break;
            case CLOUD_UPLOAD:
            case CLOUD_DOWNLOAD:
            case CLOUD_CLEANUP:
                uniqueWorkName = "com.torsavex.android.carapps.talnora.action.GOOGLE_DRIVE_JOB_NAME";
                break;
        }
        WorkManager.getInstance(this).cancelUniqueWork(uniqueWorkName);
    }

    /**
     * Returns the failure text; if intent is not null and has extras,
     * appends their contents.
     * @param intent the Intent returned with the sign-in result
     * @return a string telling you what happened
     */
    private String describeResult(Intent intent) {
        String result = getString(StringRes.sign_in_result_failed);
        if (intent != null) {
            Bundle b = intent.getExtras();
            if (b != null) {
                // The failure text is followed by ": " and the bundle contents, so a result with
                // no extras gives the bare failure text.
                result += ": " + TalnoRaUtil.bundleToString(b);
            }
        }
        return result;
    }

    /**
     * implementation of {@link ActionCallback#startZipExport()} callback
     */
    @Override
    public void startZipExport() {
        // Switching to the progress view comes first so pendingAction is set before the job
        // exists. updateActionState(false, ...) does not touch pendingWork, which is set on the
        // next line.
        updateActionState(false, ActionType.EXPORT_TO_ZIP);

        setPendingWork(new CancellationTokenSource());
        OneTimeWorkRequest oneTimeWorkRequest =
                new OneTimeWorkRequest.Builder(ZipExportWorker.class).build();
        // The name must stay equal to the one cancelAction cancels for EXPORT_TO_ZIP.
        WorkManager.getInstance(this)
                .enqueueUniqueWork("com.torsavex.android.carapps.talnora.action.ZIP_EXPORT_JOB_NAME", ExistingWorkPolicy.REPLACE, oneTimeWorkRequest);
    }

    /**
     * implementation of {@link ActionCallback#startDriveOperation(ActionType)} callback
     */
    @Override
    public void startDriveOperation(ActionType operationType) {
        updateActionState(false, operationType);

        setPendingWork(new CancellationTokenSource());
        // The worker reads the operation type from its input data
        Data argData = new Data.Builder()
                .putInt("com.torsavex.android.carapps.talnora.action.GOOGLE_DRIVE_OPERATION_TYPE", operationType.ordinal())
                .build();
        OneTimeWorkRequest oneTimeWorkRequest =
                new OneTimeWorkRequest.Builder(BackupWorker.class)
                        .setInputData(argData)
                        .build();
        // All three cloud operations are queued under one unique name, and cancelAction cancels any
        // of them by that name.
        WorkManager.getInstance(this)
                .enqueueUniqueWork("com.torsavex.android.carapps.talnora.action.GOOGLE_DRIVE_JOB_NAME", ExistingWorkPolicy.REPLACE, oneTimeWorkRequest);
    }

    /**
     * implementation of {@link ActionCallback#startZipImport(Uri)} callback
     */
    @Override
    public void startZipImport(Uri uri) {
        updateActionState(false, ActionType.IMPORT_FROM_ZIP);

        setPendingWork(new CancellationTokenSource());

        // The URI of the selected zip file is the arg we pass
        Data argData = new Data.Builder()
                .putString("com.torsavex.android.carapps.talnora.action.ZIP_IMPORT_FILE_NAME", uri.toString())
                .build();

        OneTimeWorkRequest oneTimeWorkRequest =
                new OneTimeWorkRequest.Builder(ZipImportWorker.class)
                        .setInputData(argData)
                        .build();
        WorkManager.getInstance(this)
                .enqueueUniqueWork("com.torsavex.android.carapps.talnora.action.ZIP_IMPORT_JOB_NAME", ExistingWorkPolicy.REPLACE, oneTimeWorkRequest);
    }

    /**
     * implementation of {@link ActionCallback#openZipPicker()} callback
     */
    @Override
    public void openZipPicker() {
        // A single zip file is chosen. The result comes back through importLauncher, which starts
        // the import.
        Intent intent =new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("application/zip");
        intent.putExtra( Intent.EXTRA_ALLOW_MULTIPLE, false);
        getImportLauncher().launch(intent);
    }

    @Override
    public void finish() {
        // Every way out of this screen returns RESULT_OK with this action, whether or not a job
        // ran.
        Intent sqIntent = new Intent();
        sqIntent.setAction("com.torsavex.android.carapps.talnora.action_REFRESH_FRAGMENT");
        setResult(RESULT_OK, sqIntent);
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This is called before super.onCreate. The inset listeners below then keep the views
        // clear of the system bars.
        TalnoRaUtil.setEdgeToEdge(this, true);
        super.onCreate(savedInstanceState);
        // The layout is chosen once. adContainer and adView are looked up only in the ad layout
        // and stay null when ads are off.
        boolean shouldShowAds = TalnoRaUtil.shouldShowAds(this);
        if (shouldShowAds) {
            setContentView(LayoutIds.activity_preferences_with_ad);
        } else {
            setContentView(LayoutIds.activity_preferences);
        }
        // Set up the action bar.
        final ActionBar actionBar = getSupportActionBar();
        // Display the back arrow in the action bar
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(StringRes.preferences_title));
        progressIndicator = findViewById(IdRes.progress_circular);
        statusText = findViewById(IdRes.actionStatusTextView);
        contentFrame = findViewById(IdRes.root_frame);
        actionButton = findViewById(IdRes.actionButton);
        mainLayout = findViewById(IdRes.main_layout);

        if (shouldShowAds) {
            adContainer = findViewById(IdRes.ad_container);
            adView = findViewById(IdRes.native_ad_view);
            loadAndShowNativeAd(
                    this,
                    null,
                    adContainer,
                    adView,
                    null
            );
        }

        // The settings frame and the progress layout get the same margins, since updateActionState
        // shows only one of them at a time.
        ViewCompat.setOnApplyWindowInsetsListener(contentFrame, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            // Apply the insets paddings to the view. Here we're simply applying
            // absolute margins. Alternatively, we could store the default paddings
            // and add to them when applying the insets to their default values.
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.leftMargin = insets.left;
            mlp.rightMargin = insets.right;
            mlp.bottomMargin = insets.bottom;
            mlp.topMargin = insets.top;

            v.setLayoutParams(mlp);

            // Return CONSUMED if we don't want the window insets to keep being
            // passed down to descendant views.
            return WindowInsetsCompat.CONSUMED;
        });
        ViewCompat.setOnApplyWindowInsetsListener(mainLayout, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            // Apply the insets paddings to the view. Here we're simply applying
            // absolute margins. Alternatively, we could store the default paddings
            // and add to them when applying the insets to their default values.
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.leftMargin = insets.left;
            mlp.rightMargin = insets.right;
            mlp.bottomMargin = insets.bottom;
            mlp.topMargin = insets.top;

            v.setLayoutParams(mlp);

            // Return CONSUMED if we don't want the window insets to keep being
            // passed down to descendant views.
            return WindowInsetsCompat.CONSUMED;
        });

        // Worked example: if 15dp comes to 30px, a 48px bottom inset gives the button a 78px
        // bottom margin. The button's top margin is never changed.
        int margin15 = (int) TalnoRaUtil.dpToPx(15, this);

        ViewCompat.setOnApplyWindowInsetsListener(actionButton, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(
                    WindowInsetsCompat.Type.systemBars() |
                    WindowInsetsCompat.Type.displayCutout());
            // Apply the insets paddings to the view. Here we're simply applying
            // absolute margins. Alternatively, we could store the default paddings
            // and add to them when applying the insets to their default values.
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.leftMargin = insets.left;
            // stays inside the safe zone, with 15dp of extra margin
            mlp.rightMargin = insets.right + margin15;
            mlp.bottomMargin = insets.bottom + margin15;

            v.setLayoutParams(mlp);

            // Return CONSUMED if we don't want the window insets to keep being
            // passed down to descendant views.
            return WindowInsetsCompat.CONSUMED;
        });

        TalnoRaUtil.shouldShowAds(this);

        // This cancels whatever pendingAction names, with no confirmation dialog.
        actionButton.setOnClickListener(view -> {
            cancelAction(pendingAction);
        });

        SettingsFragment fragment = new SettingsFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(IdRes.root_frame, fragment)
                .commit();

        if (actionBar != null) {
            actionBar.setElevation(0f);
        }

        // While a job is pending, back opens the cancel dialog; finish() is reached only when no
        // job is set.
        OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (pendingWork != null) {
                    confirmAction(pendingAction);
                } else {
                    finish();
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(this, backPressedCallback);

        signInLauncher = registerForActivityResult(
                new StartActivityForResult(),
                activityResult -> {
                    Intent resultData = activityResult.getData();
                    // A result with no intent is ignored. No dialog is shown and the stored
                    // account email is left unchanged.
                    if (resultData == null) {
                        return;
                    }
                    if (activityResult.getResultCode() == RESULT_OK) {
                        GoogleSignIn.getSignedInAccountFromIntent(resultData)
                                .addOnSuccessListener(account -> {
                                    // An account without Drive permissions starts sign-in again,
                                    // and no email is stored for it.
                                    if (!DriveSyncManager.hasDrivePermissions(account)) {
                                        DriveSyncManager.signIn(this, false);
                                        return;
                                    }
                                    TalnoRaUtil.setAccountEmail(this, account.getEmail());
                                })
                                .addOnFailureListener(e -> {
                                    new MaterialAlertDialogBuilder(PreferencesActivity.this)
                                            .setTitle(getString(StringRes.sign_in_error_title))
                                            .setMessage(
                                                    describeResult(resultData) + ", " + e.getLocalizedMessage()
                                            )
                                            .setPositiveButton(android.R.string.ok, (dialog, which) -> { })
                                            .setIcon(DrawableIds.dialog_icon)
                                            .show();
                                    // On failure the stored email is cleared. The same happens for
                                    // any non-OK result below.
                                    TalnoRaUtil.setAccountEmail(this, "");
                                });
                        return;
                    }
                    // Any result code other than RESULT_OK ends here, with the extras shown in the
                    // dialog.
                    new MaterialAlertDialogBuilder(PreferencesActivity.this)
                            .setTitle(getString(StringRes.sign_in_error_title))
                            .setMessage(describeResult(resultData))
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> { })
                            .setIcon(DrawableIds.dialog_icon)
                            .show();
                    TalnoRaUtil.setAccountEmail(this, "");

                });

        importLauncher = registerForActivityResult(
                new StartActivityForResult(),
                activityResult -> {
                    Intent resultData = activityResult.getData();
                    // Nothing happens when the picker returns no intent.
                    if (resultData != null) {
                        startZipImport(resultData.getData());
                    }
                });

    }

    @Override
    protected void onDestroy() {
        // Only the in-process handle is cancelled here. The scheduled unique work is left queued
        // or running.
        if (pendingWork != null)
            pendingWork.cancel();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemID = item.getItemId();

        if (itemID == android.R.id.home) {
            if (pendingWork != null) {
                confirmAction(pendingAction);
            } else {
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // request codes of the XLS export, ZIP export and ZIP import permission requests
        switch (requestCode) {
            // Codes 35 and 36 lead to XLS export, 37 and 38 to zip export, and 39 to the zip
            // picker. Each runs only when the first grant result is granted.
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            {
                if (grantResults.length <= 0) {
                    // If user interaction was interrupted, the permission request
                    // is cancelled and you receive empty arrays.
                    Log.i(TAG, "User interaction was cancelled.");
                } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    switch (requestCode) {
                        case 35:
                        case 36:
                            startXlsExport();
                            break;
                        case 37:
                        case 38:
                            startZipExport();
                            break;
                        case 39:
                            openZipPicker();
                            break;
                    }
                } else {
                    new MaterialAlertDialogBuilder(this)
                            .setTitle(getString(StringRes.permission_denied_title))
                            .setMessage(getString(StringRes.permission_denied_message))
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> { })
                            .setIcon(DrawableIds.dialog_icon)
                            .show();
                }
                break;
            }
            default:
                // Other request codes return here and never reach super.
                return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public ActivityResultLauncher<Intent> getSignInLauncher() {
        return signInLauncher;
    }

    public ActivityResultLauncher<Intent> getImportLauncher() {
        return importLauncher;
    }

    public void setPendingWork(CancellationTokenSource work) {
        pendingWork = work;
    }

    public void setLoading(boolean loading) {
        // Only loading = true hides and reshows the indicator. loading = false just turns
        // indeterminate mode off and leaves visibility as it is.
        if (loading) {
            // hidden while the indicator switches mode, shown again below
            progressIndicator.setVisibility(View.GONE);
        }
        progressIndicator.setIndeterminate(loading);  // turn on or off based on loading
        if (loading) {
            progressIndicator.setVisibility(View.VISIBLE);
        }

    }

    public void updateProgress(int val) {
        // The change is animated. The value shows as a bar only after setLoading(false) has left
        // indeterminate mode.
        progressIndicator.setProgressCompat(val, true);
    }

    /**
     * Call it first when starting a new action, with {@code idle} = {@code false}
     * and when an action finishes, with {@code idle} = {@code true}
     * @param idle should be true iff the state is idle (not running an action)
     * @param actionType when {@code idle} is {@code true}, type of action is ignored,
     *                   may be passed as {@code null}
     */
    public void updateActionState(boolean idle, ActionType actionType) {
        // This is stored even when idle, so after an action ends pendingAction holds whatever was
        // passed here, possibly null.
        pendingAction = actionType;
        if (idle) {
            mainLayout.setVisibility(View.GONE);
            contentFrame.setVisibility(View.VISIBLE);
            // Clearing pendingWork lets back and Up finish the screen again.
            if (pendingWork != null) {
                pendingWork = null;
            }
            getSupportActionBar().setTitle(getString(StringRes.preferences_title));
        } else {
            // actionType must be non-null here, because a switch on a null enum throws
            // NullPointerException.
            switch (actionType) {
                case EXPORT_TO_XLS:
                    getSupportActionBar().setTitle(getString(StringRes.xls_export_title));
                    break;
                case EXPORT_TO_ZIP:
                    getSupportActionBar().setTitle(getString(StringRes.zip_export_title));
                    break;
                case IMPORT_FROM_ZIP:
                    getSupportActionBar().setTitle(getString(StringRes.zip_import_title));
                    break;
                // Every type not listed above, which includes the three cloud ones, gets the cloud
                // title.
                default:
                    getSupportActionBar().setTitle(getString(StringRes.cloud_title));
                    break;
            }
            setLoading(true); // indeterminate until progress is reported
            mainLayout.setVisibility(View.VISIBLE);
            contentFrame.setVisibility(View.GONE);
            switch (actionType) {
                case EXPORT_TO_XLS:
                    statusText.setText(getString(StringRes.xls_export_status));
                    break;
                case EXPORT_TO_ZIP:
                    statusText.setText(getString(StringRes.zip_export_status));
                    break;
                case IMPORT_FROM_ZIP:
                    statusText.setText(getString(StringRes.zip_import_status));
                    break;
                case CLOUD_UPLOAD:
                    statusText.setText(getString(StringRes.cloud_upload_status));
                    break;
                case CLOUD_DOWNLOAD:
                    statusText.setText(getString(StringRes.cloud_download_status));
                    break;
                case CLOUD_CLEANUP:
                    statusText.setText(getString(StringRes.cloud_cleanup_status));
                    break;
                // Any other type leaves the previous status text in place.
                default:
            }
        }
    }


    @Override
    public void startXlsExport() {
        updateActionState(false, ActionType.EXPORT_TO_XLS);

        setPendingWork(new CancellationTokenSource());
        OneTimeWorkRequest oneTimeWorkRequest =
                new OneTimeWorkRequest.Builder(XLSExportWorker.class).build();
        WorkManager.getInstance(this)
                .enqueueUniqueWork("com.torsavex.android.carapps.talnora.action.XLS_EXPORT_JOB_NAME", ExistingWorkPolicy.REPLACE, oneTimeWorkRequest);
    }


}
