package work;

/** What happens to queued work of the same unique name: androidx.work.ExistingWorkPolicy. */
public enum UniqueWorkPolicy {
    REPLACE
}
