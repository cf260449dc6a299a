/*
 * Runs ExcelExporter.exportToExcel as foreground work and reports the outcome through local
 * XLS_EXPORT_RESULT_ACTION broadcasts. On success the broadcast carries the output Uri with
 * stopped=false. A thrown exception gives a null file with stopped=false and a failure result.
 * onStopped sends stopped=true. The exporter and onStopped share the cancellation token, so the
 * notification's Cancel action can interrupt an export, and a cancelled export sends no success
 * broadcast.
 */
package com.torsavex.android.carapps.talnora.workers;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import constants.StringRes;

import app.export.ExcelExporter;
import app.export.ReminderNotifier;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.CancellationTokenSource;

import androidx.work.ForegroundInfo;
import androidx.work.WorkManager;

public class XLSExportWorker extends Worker {
    private final Context context;
    /**
     * Created per worker instance. Its token is passed to the exporter, and both onStopped and the
     * exception path cancel it.
     */
    private CancellationTokenSource cancellationTokenSource;

    public XLSExportWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        this.context = context;
        this.cancellationTokenSource = new CancellationTokenSource();
    }

    private ForegroundInfo createForegroundInfo() {
        // Cancel on the notification stops this work through WorkManager, which leads to
        // onStopped.
        PendingIntent pendingIntent = WorkManager.getInstance(context).createCancelPendingIntent(this.getId());
        ReminderNotifier.createChannels(context, false);
        Notification notification = ReminderNotifier.buildNotification(context, context.getString(StringRes.EXPORTING_TITLE), context.getString(android.R.string.cancel), pendingIntent, NotificationCompat.PRIORITY_HIGH);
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
        // The work goes to the foreground with its notification before the export starts.
        setForegroundAsync(createForegroundInfo());

        ExcelExporter exporter = new ExcelExporter(context);
        Uri outputUri = null;
        try {
            // The token lets a cancel from onStopped reach the running export.
            outputUri = exporter.exportToExcel(cancellationTokenSource.getToken());
        } catch (Exception e) {
            // Marks the token cancelled before reporting the failure.
            cancellationTokenSource.cancel();

            Intent intent = new Intent();
            intent.setAction("com.torsavex.android.carapps.talnora.action.XLS_EXPORT_RESULT_ACTION");
            // The cast selects the putExtra(String, Parcelable) overload, since a bare null would
            // match several overloads. Receivers read the null as a failed export.
            intent.putExtra("com.torsavex.android.carapps.talnora.action.XLS_EXPORT_RESULT_FILE", (Parcelable) null);
            intent.putExtra("com.torsavex.android.carapps.talnora.action.XLS_EXPORT_STOPPED", false);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

            return ListenableWorker.Result.failure();
        }

        // Skipped after cancellation, because onStopped has already sent the stopped=true result.
        if (!cancellationTokenSource.getToken().isCancellationRequested()) {
            Intent intent = new Intent();
            intent.setAction("com.torsavex.android.carapps.talnora.action.XLS_EXPORT_RESULT_ACTION");
            intent.putExtra("com.torsavex.android.carapps.talnora.action.XLS_EXPORT_RESULT_FILE", outputUri);
            intent.putExtra("com.torsavex.android.carapps.talnora.action.XLS_EXPORT_STOPPED", false);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }

        // A cancelled export that returned without throwing still ends with success.
        return ListenableWorker.Result.success();
    }

    @Override
    public void onStopped() {
        cancellationTokenSource.cancel();

        Intent intent = new Intent();
        intent.setAction("com.torsavex.android.carapps.talnora.action.XLS_EXPORT_RESULT_ACTION");
        // The stopped result carries no file extra, only the stopped flag.
        intent.putExtra("com.torsavex.android.carapps.talnora.action.XLS_EXPORT_STOPPED", true);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }
}
