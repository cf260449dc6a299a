package model;

/** Resource ids under the names these files use: each is the id that aapt writes into talnora.R. */
public final class StringRes {
    private StringRes() {}

    public static final int add_reminder_message = talnora.R.string.add_reminder_message;
    public static final int add_reminder_title = talnora.R.string.add_reminder_title;
    public static final int no_cars = talnora.R.string.no_cars;
    public static final int no_fuel_entries = talnora.R.string.no_fuel_entries;
    public static final int no_papers = talnora.R.string.no_papers;
    public static final int no_reminders = talnora.R.string.no_reminders;
    public static final int no_repairs = talnora.R.string.no_repairs;
    public static final int selected = talnora.R.string.selected;
}
