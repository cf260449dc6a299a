/*
 * Names view ids for code in the core package, each copied from the talnora.R.id field of the same
 * name into a class that has no instances.
 */
package core;

/** Resource ids under the names these files use: each is the id that aapt writes into talnora.R. */
public final class ViewIds {
    private ViewIds() {}

    public static final int actionMarkDone = talnora.R.id.actionMarkDone;
    public static final int actionSave = talnora.R.id.actionSave;
    /**
     * Inputs and layouts pair up by prefix for currentMileage, date, mileageInterval and
     * monthsInterval; dueDateLayout has no matching Input id in this class.
     */
    public static final int currentMileageInput = talnora.R.id.currentMileageInput;
    public static final int currentMileageLayout = talnora.R.id.currentMileageLayout;
    public static final int dateInput = talnora.R.id.dateInput;
    public static final int dateLayout = talnora.R.id.dateLayout;
    public static final int dueDateLayout = talnora.R.id.dueDateLayout;
    public static final int mileageIntervalInput = talnora.R.id.mileageIntervalInput;
    public static final int mileageIntervalLayout = talnora.R.id.mileageIntervalLayout;
    public static final int monthsIntervalInput = talnora.R.id.monthsIntervalInput;
    public static final int monthsIntervalLayout = talnora.R.id.monthsIntervalLayout;
    public static final int rootLayout = talnora.R.id.rootLayout;
}
