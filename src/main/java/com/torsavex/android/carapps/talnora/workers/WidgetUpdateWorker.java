/*
 * Calls MainActivity.refreshWidgets with the worker's context on WorkManager's background thread,
 * and reports success once that call returns.
 */
package com.torsavex.android.carapps.talnora.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.torsavex.android.carapps.talnora.activities.MainActivity;

public class WidgetUpdateWorker extends Worker {
    private final Context context;

    public WidgetUpdateWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        this.context = context;
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        MainActivity.refreshWidgets(context);

        return ListenableWorker.Result.success();
    }
}
