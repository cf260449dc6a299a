/*
 * Reads the auto-backup preference and ends with success, without any upload, when it is off or
 * when the last recorded backup is too recent. With no signed-in account or no Drive permissions,
 * it shows a notification and fails. Otherwise it runs a Drive upload in the foreground and blocks
 * until the upload ends. A successful upload records the current time and broadcasts
 * LAST_BACKUP_DATE_RESULT locally. doWork, the task listeners and onStopped share
 * cancellationTokenSource, and every user-facing notification is skipped once cancellation has
 * been requested.
 */
package com.torsavex.android.carapps.talnora.workers;

import com.google.android.gms.tasks.CancellationTokenSource;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.Calendar;
import java.util.concurrent.ExecutionException;

import common.ActionType;
import constants.StringRes;

import app.drive.DriveSyncManager;

import app.data.TalnoRaDatabase;

import app.export.ReminderNotifier;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import androidx.work.ForegroundInfo;
import androidx.work.WorkManager;

/**
 * Creates a backup on Google Drive if the backup is on and it's time for it
 */
public class AutoBackupWorker extends Worker {
    public static final String TAG = AutoBackupWorker.class.getSimpleName();
    private final Context context;
    /**
     * Created per worker instance. onStopped cancels it, and the sync and every listener below
     * read its token.
     */
    private CancellationTokenSource cancellationTokenSource;

    public AutoBackupWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        this.context = context;
        this.cancellationTokenSource = new CancellationTokenSource();
    }

    private ForegroundInfo createForegroundInfo() {
        // Tapping Cancel on the notification asks WorkManager to stop this work, which in turn
        // calls onStopped.
        PendingIntent pendingIntent = WorkManager.getInstance(context).createCancelPendingIntent(this.getId());
        ReminderNotifier.createChannels(context, false);
        Notification notification = ReminderNotifier.buildNotification(context, context.getString(StringRes.UPLOADING_TITLE), context.getString(android.R.string.cancel), pendingIntent, NotificationCompat.PRIORITY_LOW);
        int notificationId = (int) SystemClock.uptimeMillis();
        // On Android Q and above the foreground info carries the data-sync service type; older
        // versions use the two-argument constructor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new ForegroundInfo(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            return new ForegroundInfo(notificationId, notification);
        }
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // The value "off" is also the default when the preference was never set.
        String autoBackupOffDailyWeekly = sharedPref.getString("auto_backup_off_daily_weekly", "off");
        if (autoBackupOffDailyWeekly.equals("off")) {
            Log.i(TAG, "Auto backup is off. Abort");

            return ListenableWorker.Result.success();
        }

        GoogleSignInAccount account = DriveSyncManager.getSignedInAccount(context);
        if (account == null) {
            // Stays quiet when the work was already stopped, so a cancelled run posts no error.
            if (!cancellationTokenSource.getToken().isCancellationRequested()) {
                ReminderNotifier.showAutobackupNotification(context);
            }
            return ListenableWorker.Result.failure();
        }
        if (!DriveSyncManager.hasDrivePermissions(account)) {
            if (!cancellationTokenSource.getToken().isCancellationRequested()) {
                ReminderNotifier.showAutobackupNotification(context);
            }
            return ListenableWorker.Result.failure();
        }
        TalnoRaDatabase dbHelper = new TalnoRaDatabase(context);
        long lastBackupDate = dbHelper.getLastBackupDate();

        // With -1 the date check is skipped and the backup runs right away.
        if (lastBackupDate != -1) {
            // Both dates are cut to local midnight, so the interval is counted in whole calendar
            // days, not hours.
            Calendar todayDate = Calendar.getInstance();
            todayDate.set(Calendar.HOUR_OF_DAY, 0);
            todayDate.set(Calendar.MINUTE, 0);
            todayDate.set(Calendar.SECOND, 0);
            todayDate.set(Calendar.MILLISECOND, 0);

            Calendar lastBackupDateCal = Calendar.getInstance();
            lastBackupDateCal.setTimeInMillis(lastBackupDate);
            lastBackupDateCal.set(Calendar.HOUR_OF_DAY, 0);
            lastBackupDateCal.set(Calendar.MINUTE, 0);
            lastBackupDateCal.set(Calendar.SECOND, 0);
            lastBackupDateCal.set(Calendar.MILLISECOND, 0);
            if (autoBackupOffDailyWeekly.equals("daily")) {
                // Example: last backup Tuesday 23:50 becomes Tuesday 00:00, plus one day gives
                // Wednesday 00:00. A run on Wednesday at 00:05 has today equal to that value, not
                // earlier, so the backup proceeds.
                lastBackupDateCal.add(Calendar.DAY_OF_MONTH, 1); //add day
                if (todayDate.getTimeInMillis() < lastBackupDateCal.getTimeInMillis()) {
                    Log.i(TAG, "Last backup was less then a day ago. Abort");

                    return ListenableWorker.Result.success();
                }
            } else if (autoBackupOffDailyWeekly.equals("weekly")) {
                // Example: last backup on a Monday allows the next one from the following Monday's
                // midnight onward.
                lastBackupDateCal.add(Calendar.DAY_OF_MONTH, 7); //add week
                if (todayDate.getTimeInMillis() < lastBackupDateCal.getTimeInMillis()) {
                    Log.i(TAG, "This week already has been a backup. Abort");

                    return ListenableWorker.Result.success();
                }
            } else {
                // Any preference value other than "daily" or "weekly" ends the run with success
                // and no backup.
                return ListenableWorker.Result.success();
            }
        }

        // The work is promoted to the foreground with its notification before the long-running
        // upload starts.
        setForegroundAsync(createForegroundInfo());

        Task<Void> backupTask = new DriveSyncManager(account, context).performSync(context, ActionType.CLOUD_UPLOAD, cancellationTokenSource.getToken(), false)
                .addOnSuccessListener(result -> {
                    if (!cancellationTokenSource.getToken().isCancellationRequested()) {
                        // Stores the time of the finished upload and tells listening screens,
                        // through a local broadcast, to refresh their last-backup display.
                        new TalnoRaDatabase(context).insertSuccessBackup(System.currentTimeMillis());

                        Intent intent = new Intent();
                        intent.setAction("com.torsavex.android.carapps.talnora.action.LAST_BACKUP_DATE_RESULT");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                })
                .addOnFailureListener(exception -> {
                    if (!cancellationTokenSource.getToken().isCancellationRequested()) {
                        ReminderNotifier.showAutobackupNotification(context);
                    }
                });

        try {
            // Blocks this worker thread until the upload task completes; doWork runs on a
            // background thread, where Tasks.await is allowed.
            Tasks.await(backupTask);
        } catch (ExecutionException | InterruptedException e) {
            // A failed or interrupted wait also shows the notification unless the work was
            // stopped, and ends in failure.
            if (!cancellationTokenSource.getToken().isCancellationRequested()) {
                ReminderNotifier.showAutobackupNotification(context);
            }
            return ListenableWorker.Result.failure();
        }

        return ListenableWorker.Result.success();
    }

    @Override
    public void onStopped() {
        // The running sync sees the cancel through cancellationTokenSource.getToken().
        cancellationTokenSource.cancel();
    }
}
