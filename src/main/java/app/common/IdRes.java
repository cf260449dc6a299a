/*
 * Holds ten view ids as static int fields. Each is copied from the talnora.R.id entry of the same
 * name when the class is initialized, so callers can reach them through this class.
 */
package app.common;

/** Resource ids under the names these files use: each is the id that aapt writes into talnora.R. */
public final class IdRes {
    /**
     * The private constructor keeps the class from being instantiated, so callers only read its
     * static fields.
     */
    private IdRes() {}

    public static final int reminderClearLayout = talnora.R.id.reminderClearLayout;
    public static final int reminderDateEdit = talnora.R.id.reminderDateEdit;
    public static final int reminderDateLayout = talnora.R.id.reminderDateLayout;
    public static final int reminderDistanceEdit = talnora.R.id.reminderDistanceEdit;
    public static final int reminderDistanceLayout = talnora.R.id.reminderDistanceLayout;
    public static final int reminderMileageEdit = talnora.R.id.reminderMileageEdit;
    public static final int reminderMileageLayout = talnora.R.id.reminderMileageLayout;
    public static final int reminderMonthsEdit = talnora.R.id.reminderMonthsEdit;
    public static final int reminderMonthsLayout = talnora.R.id.reminderMonthsLayout;
    public static final int reminderRootLayout = talnora.R.id.reminderRootLayout;
}
