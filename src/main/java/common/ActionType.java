package common;

/** The long-running jobs of the settings screen. The ordinal travels to BackupWorker and back in its broadcast. */
public enum ActionType {
    EXPORT_TO_XLS,
    EXPORT_TO_ZIP,
    IMPORT_FROM_ZIP,
    CLOUD_UPLOAD,
    CLOUD_DOWNLOAD,
    CLOUD_CLEANUP
}
