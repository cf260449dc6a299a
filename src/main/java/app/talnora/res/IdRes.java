package app.talnora.res;

/** Resource ids under the names these files use: each is the id that aapt writes into talnora.R. */
public final class IdRes {
    private IdRes() {}

    public static final int reminderCategory = talnora.R.id.reminderCategory;
    public static final int reminderDate = talnora.R.id.reminderDate;
    public static final int reminderIcon = talnora.R.id.reminderIcon;
    public static final int reminderItem = talnora.R.id.reminderItem;
    public static final int reminderMileage = talnora.R.id.reminderMileage;
    public static final int reminderProgress = talnora.R.id.reminderProgress;
    public static final int reminderProgressPercent = talnora.R.id.reminderProgressPercent;
}
