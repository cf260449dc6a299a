/*
 * Collects forty-one string resource ids as static int fields. Each is read from the
 * talnora.R.string entry of the same name when the class is initialized. Callers pass these ids on
 * to whatever loads or formats the text, and the class holds no other state or logic.
 */
package app.common;

/** Resource ids under the names these files use: each is the id that aapt writes into talnora.R. */
public final class StringRes {
    /**
     * The private constructor keeps the class from being instantiated, so all access goes through
     * the static fields.
     */
    private StringRes() {}

    /**
     * Fields are in alphabetical order by name, and that order has no effect on their values. If a
     * string resource is renamed, the talnora.R reference on the right must change for the build
     * to resolve it, while callers keep using the field name on the left.
     */
    public static final int autobackupNotificationText = talnora.R.string.autobackupNotificationText;
    public static final int autobackupNotificationTitle = talnora.R.string.autobackupNotificationTitle;
    public static final int backgroundChannelDescription = talnora.R.string.backgroundChannelDescription;
    public static final int backgroundChannelName = talnora.R.string.backgroundChannelName;
    public static final int carDateLabel = talnora.R.string.carDateLabel;
    public static final int confirmDeleteMessage = talnora.R.string.confirmDeleteMessage;
    public static final int costLabel = talnora.R.string.costLabel;
    public static final int dateLabel = talnora.R.string.dateLabel;
    public static final int deleteAction = talnora.R.string.deleteAction;
    public static final int descriptionLabel = talnora.R.string.descriptionLabel;
    public static final int fuelCostLabel = talnora.R.string.fuelCostLabel;
    public static final int fuelLabel = talnora.R.string.fuelLabel;
    public static final int fuelStationLabel = talnora.R.string.fuelStationLabel;
    public static final int missingMileageOrDateMessage = talnora.R.string.missingMileageOrDateMessage;
    public static final int missingMileageOrDateTitle = talnora.R.string.missingMileageOrDateTitle;
    public static final int notesLabel = talnora.R.string.notesLabel;
    public static final int odometerLabel = talnora.R.string.odometerLabel;
    public static final int papersLabel = talnora.R.string.papersLabel;
    public static final int partsPriceLabel = talnora.R.string.partsPriceLabel;
    public static final int periodAllTime = talnora.R.string.periodAllTime;
    public static final int periodCurrent = talnora.R.string.periodCurrent;
    /**
     * The four reminderDue fields and the four serviceDue fields point at distinct string
     * resources. Editing the text of one group leaves the other group unchanged, even where the
     * wording is alike.
     */
    public static final int reminderDueInDays = talnora.R.string.reminderDueInDays;
    public static final int reminderDueInDistance = talnora.R.string.reminderDueInDistance;
    public static final int reminderDueToday = talnora.R.string.reminderDueToday;
    public static final int reminderDueTomorrow = talnora.R.string.reminderDueTomorrow;
    public static final int reminderTitleFormat = talnora.R.string.reminderTitleFormat;
    /**
     * This name and description pair is stored as two separate ids, as is the background pair
     * above, so each text is read on its own.
     */
    public static final int remindersChannelDescription = talnora.R.string.remindersChannelDescription;
    public static final int remindersChannelName = talnora.R.string.remindersChannelName;
    public static final int repairsLabel = talnora.R.string.repairsLabel;
    public static final int serviceDueInDays = talnora.R.string.serviceDueInDays;
    public static final int serviceDueInDistance = talnora.R.string.serviceDueInDistance;
    public static final int serviceDueToday = talnora.R.string.serviceDueToday;
    public static final int serviceDueTomorrow = talnora.R.string.serviceDueTomorrow;
    public static final int serviceStationLabel = talnora.R.string.serviceStationLabel;
    public static final int shareExcelTitle = talnora.R.string.shareExcelTitle;
    public static final int unitPriceLabel = talnora.R.string.unitPriceLabel;
    public static final int unitsLabel = talnora.R.string.unitsLabel;
    public static final int vehicleTypeLabel = talnora.R.string.vehicleTypeLabel;
    public static final int volumeLabel = talnora.R.string.volumeLabel;
    public static final int workPriceLabel = talnora.R.string.workPriceLabel;
    /**
     * Its value is copied when the class is initialized, like every other field here.
     */
    public static final int yearLabelSuffix = talnora.R.string.yearLabelSuffix;
}
