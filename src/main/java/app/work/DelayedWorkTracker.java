package app.work;

import work.impl.Processor;

import work.model.WorkSpec;

import java.util.HashMap;
import java.util.Map;

import work.core.Clock;
import work.core.Logger;
import work.core.TaskExecutor;

/**
 * Tracks work scheduled for a later time and hands it to the processor when that time comes.
 */
public class DelayedWorkTracker {

    static final String TAG = Logger.formatTag("DelayedWorkTracker");

    final Processor processor;
    private final TaskExecutor scheduler;
    private final Clock clock;

    /**
     * Keeps track of runnable associated with each pending WorkSpec based on id so we can cancel it
     * later if needed.
     */
    private final Map<String, Runnable> pendingRunnables;

    public DelayedWorkTracker(
            Processor processor,
            TaskExecutor scheduler,
            Clock clock
    ) {
        this.processor = processor;
        this.scheduler = scheduler;
        this.clock = clock;
        pendingRunnables = new HashMap<>();
    }

    /**
     * Keeps one pending entry per work id; the runnable hands the spec to the processor.
     */
    public void schedule(final WorkSpec workSpec, long triggerAt) {
        // Any earlier entry for the same id is taken out first, so a new schedule replaces it in
        // the map.
        Runnable runnable = pendingRunnables.remove(workSpec.id);
        if (runnable != null) {
            scheduler.cancel(runnable);
        }

        runnable = new Runnable() {
            @Override
            public void run() {
                Logger.getInstance().debug(TAG, "Scheduling work " + workSpec.id);
                processor.schedule(workSpec);
            }
        };

        // The entry stays after the runnable runs, until cancel or another schedule with this id
        // removes it.
        pendingRunnables.put(workSpec.id, runnable);
        // Compute the delay.
        final long now = clock.currentTimeMillis();
        // Delay is relative to the clock, e.g. triggerAt 5000 and now 3000 give 2000 ms; a past
        // triggerAt gives a negative value.
        final long diff = triggerAt - now;

        scheduler.postDelayed(diff, runnable);
    }

    public void cancel(String workSpecId) {
        // An unknown id finds nothing and leaves the map unchanged.
        Runnable runnable = pendingRunnables.remove(workSpecId);
        if (runnable != null) {
            scheduler.cancel(runnable);
        }
    }
}
