/*
 * Holds view ids for code in the talnora package, the same package as R, each copied from the
 * talnora.R.id field of the identical ID_ name into a class with no instances.
 */
package talnora;

/** Resource ids under the names these files use: each is the id that aapt writes into talnora.R. */
public final class IdRes {
    private IdRes() {}

    /**
     * Most ids pair an _EDIT with a _LAYOUT: date, fuel distance, fuel liters, fuel per liter,
     * mileage and time.
     */
    public static final int ID_DATE_EDIT = talnora.R.id.ID_DATE_EDIT;
    public static final int ID_DATE_LAYOUT = talnora.R.id.ID_DATE_LAYOUT;
    public static final int ID_FUEL_DISTANCE_EDIT = talnora.R.id.ID_FUEL_DISTANCE_EDIT;
    public static final int ID_FUEL_DISTANCE_LAYOUT = talnora.R.id.ID_FUEL_DISTANCE_LAYOUT;
    public static final int ID_FUEL_ICON = talnora.R.id.ID_FUEL_ICON;
    public static final int ID_FUEL_LITERS_EDIT = talnora.R.id.ID_FUEL_LITERS_EDIT;
    public static final int ID_FUEL_LITERS_LAYOUT = talnora.R.id.ID_FUEL_LITERS_LAYOUT;
    public static final int ID_FUEL_PER_LITER_EDIT = talnora.R.id.ID_FUEL_PER_LITER_EDIT;
    public static final int ID_FUEL_PER_LITER_LAYOUT = talnora.R.id.ID_FUEL_PER_LITER_LAYOUT;
    /**
     * The three fuel summary ids are an AD_VIEW, a CARD and a TEXT.
     */
    public static final int ID_FUEL_SUMMARY_AD_VIEW = talnora.R.id.ID_FUEL_SUMMARY_AD_VIEW;
    public static final int ID_FUEL_SUMMARY_CARD = talnora.R.id.ID_FUEL_SUMMARY_CARD;
    public static final int ID_FUEL_SUMMARY_TEXT = talnora.R.id.ID_FUEL_SUMMARY_TEXT;
    /**
     * The fuel type pair uses a DROPDOWN id in place of an _EDIT one.
     */
    public static final int ID_FUEL_TYPE_DROPDOWN = talnora.R.id.ID_FUEL_TYPE_DROPDOWN;
    public static final int ID_FUEL_TYPE_LAYOUT = talnora.R.id.ID_FUEL_TYPE_LAYOUT;
    public static final int ID_FULL_TANK_SWITCH = talnora.R.id.ID_FULL_TANK_SWITCH;
    public static final int ID_IMAGE_LIST = talnora.R.id.ID_IMAGE_LIST;
    public static final int ID_MILEAGE_EDIT = talnora.R.id.ID_MILEAGE_EDIT;
    public static final int ID_MILEAGE_LAYOUT = talnora.R.id.ID_MILEAGE_LAYOUT;
    /**
     * ID_NOTES_EDIT has no _LAYOUT partner, unlike the other _EDIT ids.
     */
    public static final int ID_NOTES_EDIT = talnora.R.id.ID_NOTES_EDIT;
    public static final int ID_ROOT_LAYOUT = talnora.R.id.ID_ROOT_LAYOUT;
    public static final int ID_SAVE_BUTTON = talnora.R.id.ID_SAVE_BUTTON;
    public static final int ID_TIME_EDIT = talnora.R.id.ID_TIME_EDIT;
    public static final int ID_TIME_LAYOUT = talnora.R.id.ID_TIME_LAYOUT;
}
