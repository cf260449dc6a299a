/*
 * Keeps string resource ids in a holder that cannot be instantiated, for code that refers to them
 * as StringRes constants. Each field copies the talnora.R.string field of the identical upper-case
 * name, so renaming or deleting a string resource makes this class fail to compile until the
 * matching line changes.
 */
package constants;

/** Resource ids under the names these files use: each is the id that aapt writes into talnora.R. */
public final class StringRes {
    /**
     * With the only constructor private, the class has no instances and its fields are reached
     * statically.
     */
    private StringRes() {}

    public static final int ADD_CAR_TITLE = talnora.R.string.ADD_CAR_TITLE;
    public static final int CLEANUP_TITLE = talnora.R.string.CLEANUP_TITLE;
    public static final int DELETE_MESSAGE = talnora.R.string.DELETE_MESSAGE;
    public static final int DELETE_TITLE = talnora.R.string.DELETE_TITLE;
    public static final int DOWNLOADING_TITLE = talnora.R.string.DOWNLOADING_TITLE;
    public static final int DRIVE_ERROR_MESSAGE = talnora.R.string.DRIVE_ERROR_MESSAGE;
    public static final int DUPLICATE_NAME = talnora.R.string.DUPLICATE_NAME;
    public static final int EDIT_CAR_TITLE = talnora.R.string.EDIT_CAR_TITLE;
    public static final int ERROR_MESSAGE = talnora.R.string.ERROR_MESSAGE;
    public static final int ERROR_TITLE = talnora.R.string.ERROR_TITLE;
    public static final int EXPORTING_TITLE = talnora.R.string.EXPORTING_TITLE;
    public static final int NAME_REQUIRED = talnora.R.string.NAME_REQUIRED;
    public static final int UPLOADING_TITLE = talnora.R.string.UPLOADING_TITLE;
    public static final int VALIDATION_MESSAGE = talnora.R.string.VALIDATION_MESSAGE;
    public static final int VALIDATION_TITLE = talnora.R.string.VALIDATION_TITLE;
}
