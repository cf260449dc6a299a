package tasks;

/** The cancel handle of a job started from the settings screen. */
public class CancelHandle extends CancellationToken {
}
