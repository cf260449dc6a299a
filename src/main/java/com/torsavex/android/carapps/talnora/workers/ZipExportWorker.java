/*
 * Runs a ZIP export on WorkManager's background thread and reports it to local listeners through a
 * single result action. doWork and onStopped share one cancellation token: onStopped cancels it
 * and broadcasts the stop, and doWork checks the same token after the export so it broadcasts its
 * result only when no stop came first.
 */
package com.torsavex.android.carapps.talnora.workers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.export.ZipExporter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.CancellationTokenSource;

/**
 * Exports the tables and attachments to a ZIP file. It broadcasts ZIP_EXPORT_RESULT_ACTION with the
 * file Uri (null on error, with the error text), or STOPPED=true when stopped.
 */
public class ZipExportWorker extends Worker {
    private final Context context;
    /**
     * One source per worker run; its token is passed into the exporter so a stop can cut the
     * export short.
     */
    private final CancellationTokenSource cancellationTokenSource = new CancellationTokenSource();

    public ZipExportWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        this.context = context;
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        ZipExporter exporter = new ZipExporter(context);
        // Blocks this worker thread until the export ends or the token is cancelled.
        Uri outputUri = exporter.exportZip(cancellationTokenSource.getToken());
        // If stopped mid-export, onStopped has already broadcast.
        if (!cancellationTokenSource.getToken().isCancellationRequested()) {
            Intent intent = new Intent("com.torsavex.android.carapps.talnora.action.ZIP_EXPORT_RESULT_ACTION");
            intent.putExtra("com.torsavex.android.carapps.talnora.action.ZIP_EXPORT_RESULT_FILE", outputUri);
            intent.putExtra("com.torsavex.android.carapps.talnora.action.ZIP_EXPORT_IMPORT_STOPPED", false);
            intent.putExtra("com.torsavex.android.carapps.talnora.action.ZIP_EXPORT_IMPORT_ERROR", exporter.getErrorMessage());
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
        // WorkManager sees success only when a file Uri came back, whether or not the result was
        // broadcast.
        return outputUri != null ? ListenableWorker.Result.success() : ListenableWorker.Result.failure();
    }

    @Override
    public void onStopped() {
        // Cancelling first lets the later check in doWork see the stop and skip its own result
        // broadcast.
        cancellationTokenSource.cancel();

        Intent intent = new Intent("com.torsavex.android.carapps.talnora.action.ZIP_EXPORT_RESULT_ACTION");
        // The stop broadcast carries neither a file nor an error text.
        intent.putExtra("com.torsavex.android.carapps.talnora.action.ZIP_EXPORT_IMPORT_STOPPED", true);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }
}
