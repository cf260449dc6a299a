/*
 * Maps view ids to int constants whose names match the id names in talnora.R, with one exception;
 * an id removed from the resources makes this class fail to compile.
 */
package constants;

/** Resource ids under the names these files use: each is the id that aapt writes into talnora.R. */
public final class IdRes {
    /**
     * No instances; the class only holds static constants.
     */
    private IdRes() {}

    /**
     * Constants are listed alphabetically; since values come from R, two constants are equal only
     * when they name the same id.
     */
    public static final int ADD_BUTTON = talnora.R.id.ADD_BUTTON;
    public static final int ATTACHMENTS_LIST = talnora.R.id.ATTACHMENTS_LIST;
    public static final int CAR_IMAGE = talnora.R.id.CAR_IMAGE;
    public static final int CAR_TITLE = talnora.R.id.CAR_TITLE;
    public static final int DATE_INPUT = talnora.R.id.DATE_INPUT;
    public static final int DAYS_LAYOUT = talnora.R.id.DAYS_LAYOUT;
    public static final int DELETE_ITEM = talnora.R.id.DELETE_ITEM;
    public static final int EMPTY_VIEW = talnora.R.id.EMPTY_VIEW;
    public static final int FUEL_BUTTON = talnora.R.id.FUEL_BUTTON;
    public static final int INTERVAL_DAYS_INPUT = talnora.R.id.INTERVAL_DAYS_INPUT;
    public static final int INTERVAL_INPUT = talnora.R.id.INTERVAL_INPUT;
    public static final int INTERVAL_VALUE_INPUT = talnora.R.id.INTERVAL_VALUE_INPUT;
    /**
     * The only constant whose name differs from its resource id: code uses LIST_VIEW, while the id
     * itself is named listview.
     */
    public static final int LIST_VIEW = talnora.R.id.listview;
    public static final int NAME_INPUT = talnora.R.id.NAME_INPUT;
    public static final int NAME_LAYOUT = talnora.R.id.NAME_LAYOUT;
    public static final int NOTE_INPUT = talnora.R.id.NOTE_INPUT;
    public static final int PAPERS_BUTTON = talnora.R.id.PAPERS_BUTTON;
    public static final int PLATE_INPUT = talnora.R.id.PLATE_INPUT;
    public static final int REMINDERS_BUTTON = talnora.R.id.REMINDERS_BUTTON;
    public static final int REPAIRS_BUTTON = talnora.R.id.REPAIRS_BUTTON;
    public static final int SAVE_AND_OPEN_ITEM = talnora.R.id.SAVE_AND_OPEN_ITEM;
    public static final int SAVE_ITEM = talnora.R.id.SAVE_ITEM;
    public static final int SCROLL_VIEW = talnora.R.id.SCROLL_VIEW;
    public static final int SERVICE_LAYOUT = talnora.R.id.SERVICE_LAYOUT;
    public static final int SUBMIT_BUTTON = talnora.R.id.SUBMIT_BUTTON;
    public static final int TOOLBAR = talnora.R.id.TOOLBAR;
    public static final int UNITS_GROUP = talnora.R.id.UNITS_GROUP;
    public static final int UNIT_LAYOUT = talnora.R.id.UNIT_LAYOUT;
    public static final int VEHICLE_TYPE_GROUP = talnora.R.id.VEHICLE_TYPE_GROUP;
}
