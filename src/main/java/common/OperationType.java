package common;

/** Add or edit. The ordinal travels through intents and bundles, and a missing extra reads as ADD_OPERATION. */
public enum OperationType {
    ADD_OPERATION,
    EDIT_OPERATION
}
