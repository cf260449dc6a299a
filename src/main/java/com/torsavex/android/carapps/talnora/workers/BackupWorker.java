/*
 * Runs the Drive operation chosen by the input data and reports its outcome through local
 * GOOGLE_DRIVE_OPERATION_RESULT_ACTION broadcasts. Each broadcast carries the operation type, a
 * stopped flag, an ok flag and, on failure, an error text. doWork sets operationType first, and
 * both createForegroundInfo and onStopped read it. A successful upload records the backup time and
 * a successful cleanup clears the stored backup info; both then also send LAST_BACKUP_DATE_RESULT.
 * onStopped cancels the shared token and sends a stopped=true result. The listeners stay silent
 * after cancellation, so the stopped result is the only outcome reported for a stopped run.
 */
package com.torsavex.android.carapps.talnora.workers;

import com.google.android.gms.tasks.Tasks;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.concurrent.ExecutionException;

import common.ActionType;
import constants.StringRes;

import app.drive.DriveSyncManager;

import app.data.TalnoRaDatabase;

import app.export.ReminderNotifier;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.Task;

import androidx.work.ForegroundInfo;
import androidx.work.WorkManager;

public class BackupWorker extends Worker {
    public static final String TAG = BackupWorker.class.getSimpleName();
    private final Context context;
    private CancellationTokenSource cancellationTokenSource;
    /**
     * Assigned at the start of doWork from the input data; until then it is null.
     */
    private ActionType operationType;

    public BackupWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        this.context = context;
        this.cancellationTokenSource = new CancellationTokenSource();
    }

    private ForegroundInfo createForegroundInfo() {
        PendingIntent pendingIntent = WorkManager.getInstance(context).createCancelPendingIntent(this.getId());
        ReminderNotifier.createChannels(context, false);

        String message;
        // The default branch covers upload and any other type, so each of these shows the
        // uploading title.
        switch (operationType) {
            case CLOUD_DOWNLOAD:
                message = context.getString(StringRes.DOWNLOADING_TITLE);
                break;
            case CLOUD_CLEANUP:
                message = context.getString(StringRes.CLEANUP_TITLE);
                break;
            case CLOUD_UPLOAD:
            default:
                message = context.getString(StringRes.UPLOADING_TITLE);
                break;
        }

        Notification notification = ReminderNotifier.buildNotification(context, message, context.getString(android.R.string.cancel), pendingIntent, NotificationCompat.PRIORITY_HIGH);
        int notificationId = (int) SystemClock.uptimeMillis();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new ForegroundInfo(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            return new ForegroundInfo(notificationId, notification);
        }
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        Data data = getInputData();
        GoogleSignInAccount account = DriveSyncManager.getSignedInAccount(context);

        // When the key is missing, the work runs as an upload. An ordinal outside
        // ActionType.values() makes the array lookup below throw.
        int operationTypeOrdinal = data.getInt("com.torsavex.android.carapps.talnora.action.GOOGLE_DRIVE_OPERATION_TYPE", ActionType.CLOUD_UPLOAD.ordinal());
        // Must be set before createForegroundInfo, whose switch reads it.
        operationType = ActionType.values()[operationTypeOrdinal];

        // Without an account, the run ends before going to the foreground. The broadcast reports
        // ok=false with the generic Drive error text instead of an exception message.
        if (account == null) {
            Intent intent = new Intent();
            intent.setAction("com.torsavex.android.carapps.talnora.action.GOOGLE_DRIVE_OPERATION_RESULT_ACTION");
            intent.putExtra("com.torsavex.android.carapps.talnora.action.GOOGLE_DRIVE_OPERATION_TYPE", operationType.ordinal());
            intent.putExtra("com.torsavex.android.carapps.talnora.action.GOOGLE_DRIVE_OPERATION_STOPPED", false);
            intent.putExtra("com.torsavex.android.carapps.talnora.action.GOOGLE_DRIVE_OPERATION_OK", false);
            intent.putExtra("com.torsavex.android.carapps.talnora.action.GOOGLE_DRIVE_EXCEPTION", context.getString(StringRes.DRIVE_ERROR_MESSAGE));
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            return ListenableWorker.Result.failure();
        }

        setForegroundAsync(createForegroundInfo());

        // The sync gets the operation chosen above and the shared token, so a stop request reaches
        // the running transfer.
        Task<Void> backupTask = new DriveSyncManager(account, context).performSync(context, operationType, cancellationTokenSource.getToken(), true)
                .addOnSuccessListener(result -> {
                    if (!cancellationTokenSource.getToken().isCancellationRequested()) {
                        // Only upload and cleanup change the stored backup date; a download
                        // changes neither.
                        if (operationType == ActionType.CLOUD_UPLOAD) {
                            TalnoRaDatabase dbHelper = new TalnoRaDatabase(context);
                            dbHelper.insertSuccessBackup(System.currentTimeMillis());

                            Intent intent = new Intent();
                            intent.setAction("com.torsavex.android.carapps.talnora.action.LAST_BACKUP_DATE_RESULT");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        } else if (operationType == ActionType.CLOUD_CLEANUP) {
                            TalnoRaDatabase dbHelper = new TalnoRaDatabase(context);
                            dbHelper.clearBackupInfo();

                            Intent intent = new Intent();
                            intent.setAction("com.torsavex.android.carapps.talnora.action.LAST_BACKUP_DATE_RESULT");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        }

                        // Every operation type, including download, gets this general ok=true
                        // result after any type-specific broadcast.
                        Intent intent = new Intent();
                        intent.setAction("com.torsavex.android.carapps.talnora.action.GOOGLE_DRIVE_OPERATION_RESULT_ACTION");
                        intent.putExtra("com.torsavex.android.carapps.talnora.action.GOOGLE_DRIVE_OPERATION_TYPE", operationType.ordinal());
                        intent.putExtra("com.torsavex.android.carapps.talnora.action.GOOGLE_DRIVE_OPERATION_STOPPED", false);
                        intent.putExtra("com.torsavex.android.carapps.talnora.action.GOOGLE_DRIVE_OPERATION_OK", true);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    }
                })
                .addOnFailureListener(exception -> {
                    if (!cancellationTokenSource.getToken().isCancellationRequested()) {
                        Intent intent = new Intent();
                        intent.setAction("com.torsavex.android.carapps.talnora.action.GOOGLE_DRIVE_OPERATION_RESULT_ACTION");
                        intent.putExtra("com.torsavex.android.carapps.talnora.action.GOOGLE_DRIVE_OPERATION_TYPE", operationType.ordinal());
                        intent.putExtra("com.torsavex.android.carapps.talnora.action.GOOGLE_DRIVE_OPERATION_STOPPED", false);
                        intent.putExtra("com.torsavex.android.carapps.talnora.action.GOOGLE_DRIVE_OPERATION_OK", false);
                        // The error text is the exception's localized message, which may be null.
                        intent.putExtra("com.torsavex.android.carapps.talnora.action.GOOGLE_DRIVE_EXCEPTION", exception.getLocalizedMessage());
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    }
                });

        try {
            // Blocks this background thread until the task completes.
            Tasks.await(backupTask);
        } catch (ExecutionException | InterruptedException e) {
            // No broadcast is sent here: for a failed task, the failure listener above is the one
            // that reports it.
            return ListenableWorker.Result.failure();
        }

        return ListenableWorker.Result.success();
    }

    @Override
    public void onStopped() {
        // Cancelling first lets listeners that run later see the request and skip their own
        // broadcasts, so receivers see only the stopped result.
        cancellationTokenSource.cancel();

        Intent intent = new Intent();
        intent.setAction("com.torsavex.android.carapps.talnora.action.GOOGLE_DRIVE_OPERATION_RESULT_ACTION");
        // Uses the type set in doWork.
        intent.putExtra("com.torsavex.android.carapps.talnora.action.GOOGLE_DRIVE_OPERATION_TYPE", operationType.ordinal());
        intent.putExtra("com.torsavex.android.carapps.talnora.action.GOOGLE_DRIVE_OPERATION_STOPPED", true);
        intent.putExtra("com.torsavex.android.carapps.talnora.action.GOOGLE_DRIVE_OPERATION_OK", false);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }
}
