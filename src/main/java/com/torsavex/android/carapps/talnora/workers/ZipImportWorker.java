/*
 * Imports a ZIP archive on WorkManager's background thread, reading its Uri from the worker input
 * data, and reports the outcome to local listeners. doWork and onStopped share a cancellation
 * token: a stop cancels it and broadcasts once, and doWork broadcasts its own result only if the
 * token was not cancelled by then. The stopped and error extras use the same keys as the export
 * worker, so a receiver reads them the same way for both jobs.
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
 * Imports the ZIP file named by ZIP_IMPORT_FILE_NAME. It broadcasts ZIP_IMPORT_RESULT_ACTION with
 * RESULT_OK (and the error text on failure), or STOPPED=true when stopped.
 */
public class ZipImportWorker extends Worker {
    private final Context context;
    private final CancellationTokenSource cancellationTokenSource = new CancellationTokenSource();

    public ZipImportWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        this.context = context;
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        // The input value is a Uri string, parsed back into a Uri here.
        Uri importUri = Uri.parse(getInputData().getString("com.torsavex.android.carapps.talnora.action.ZIP_IMPORT_FILE_NAME"));
        ZipExporter exporter = new ZipExporter(context);
        // Blocks until the import ends or the token is cancelled; false means it failed.
        boolean ok = exporter.importZip(importUri, cancellationTokenSource.getToken());
        // If stopped mid-import, onStopped has already broadcast.
        if (!cancellationTokenSource.getToken().isCancellationRequested()) {
            Intent intent = new Intent("com.torsavex.android.carapps.talnora.action.ZIP_IMPORT_RESULT_ACTION");
            // Listeners read success from this flag, with the error text beside it when it is
            // false.
            intent.putExtra("com.torsavex.android.carapps.talnora.action.ZIP_IMPORT_RESULT_OK", ok);
            intent.putExtra("com.torsavex.android.carapps.talnora.action.ZIP_EXPORT_IMPORT_STOPPED", false);
            intent.putExtra("com.torsavex.android.carapps.talnora.action.ZIP_EXPORT_IMPORT_ERROR", exporter.getErrorMessage());
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
        // The work result mirrors the import flag.
        return ok ? ListenableWorker.Result.success() : ListenableWorker.Result.failure();
    }

    @Override
    public void onStopped() {
        // Cancelled before broadcasting so the later check in doWork skips a second result.
        cancellationTokenSource.cancel();

        Intent intent = new Intent("com.torsavex.android.carapps.talnora.action.ZIP_IMPORT_RESULT_ACTION");
        intent.putExtra("com.torsavex.android.carapps.talnora.action.ZIP_EXPORT_IMPORT_STOPPED", true);
        // The stop broadcast carries no RESULT_OK flag and no error text.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }
}
