/*
 * Gathers string resource ids as int constants so other code can name them outside talnora.R; each
 * constant copies its resource name exactly, and a resource renamed or removed makes this class
 * fail to compile.
 */
package common;

/** Resource ids under the names these files use: each is the id that aapt writes into talnora.R. */
public final class StringRes {
    /**
     * Only static fields live here, so no instance is ever needed.
     */
    private StringRes() {}

    /**
     * Drive results come as a title and message pair for each outcome, success and error.
     */
    public static final int DRIVE_ERROR_MESSAGE = talnora.R.string.DRIVE_ERROR_MESSAGE;
    public static final int DRIVE_ERROR_TITLE = talnora.R.string.DRIVE_ERROR_TITLE;
    public static final int DRIVE_SUCCESS_MESSAGE = talnora.R.string.DRIVE_SUCCESS_MESSAGE;
    public static final int DRIVE_SUCCESS_TITLE = talnora.R.string.DRIVE_SUCCESS_TITLE;
    public static final int OPEN_FILE = talnora.R.string.OPEN_FILE;
    /**
     * Screen titles come in ADD and EDIT pairs for REPAIRS, PAPERS and FUEL; DEFAULT has only ADD,
     * OTHER only EDIT, and TITLE_NOTE stands alone.
     */
    public static final int TITLE_DEFAULT_ADD = talnora.R.string.TITLE_DEFAULT_ADD;
    public static final int TITLE_FUEL_ADD = talnora.R.string.TITLE_FUEL_ADD;
    public static final int TITLE_FUEL_EDIT = talnora.R.string.TITLE_FUEL_EDIT;
    public static final int TITLE_NOTE = talnora.R.string.TITLE_NOTE;
    public static final int TITLE_OTHER_EDIT = talnora.R.string.TITLE_OTHER_EDIT;
    public static final int TITLE_PAPERS_ADD = talnora.R.string.TITLE_PAPERS_ADD;
    public static final int TITLE_PAPERS_EDIT = talnora.R.string.TITLE_PAPERS_EDIT;
    public static final int TITLE_REPAIRS_ADD = talnora.R.string.TITLE_REPAIRS_ADD;
    public static final int TITLE_REPAIRS_EDIT = talnora.R.string.TITLE_REPAIRS_EDIT;
    /**
     * The XLS export has a title, a message and a failure message, the ZIP import a title with
     * success and failure messages, and the ZIP export only a title.
     */
    public static final int XLS_EXPORT_FAILED_MESSAGE = talnora.R.string.XLS_EXPORT_FAILED_MESSAGE;
    public static final int XLS_EXPORT_MESSAGE = talnora.R.string.XLS_EXPORT_MESSAGE;
    public static final int XLS_EXPORT_TITLE = talnora.R.string.XLS_EXPORT_TITLE;
    public static final int ZIP_EXPORT_TITLE = talnora.R.string.ZIP_EXPORT_TITLE;
    public static final int ZIP_IMPORT_FAILED_MESSAGE = talnora.R.string.ZIP_IMPORT_FAILED_MESSAGE;
    public static final int ZIP_IMPORT_SUCCESS_MESSAGE = talnora.R.string.ZIP_IMPORT_SUCCESS_MESSAGE;
    public static final int ZIP_IMPORT_TITLE = talnora.R.string.ZIP_IMPORT_TITLE;
    /**
     * From here on the names are lower case, still identical to their resource names.
     */
    public static final int default_car_name = talnora.R.string.default_car_name;
    public static final int dialog_no_buy_date_message = talnora.R.string.dialog_no_buy_date_message;
    public static final int dialog_no_buy_date_title = talnora.R.string.dialog_no_buy_date_title;
    public static final int event_at_mileage = talnora.R.string.event_at_mileage;
    public static final int fixed_period_label = talnora.R.string.fixed_period_label;
    public static final int fuel_event_at_mileage = talnora.R.string.fuel_event_at_mileage;
    public static final int label_year = talnora.R.string.label_year;
    public static final int no_event_at_mileage = talnora.R.string.no_event_at_mileage;
    /**
     * Three range titles, one each for costs, fuel consumption and distance per volume;
     * plot_km_per_volume_title is the plain title of the last.
     */
    public static final int plot_costs_range_title = talnora.R.string.plot_costs_range_title;
    public static final int plot_fuel_consumption_range_title = talnora.R.string.plot_fuel_consumption_range_title;
    public static final int plot_km_per_volume_range_title = talnora.R.string.plot_km_per_volume_range_title;
    public static final int plot_km_per_volume_title = talnora.R.string.plot_km_per_volume_title;
    public static final int second_fixed_period_label = talnora.R.string.second_fixed_period_label;
    public static final int series_costs = talnora.R.string.series_costs;
    public static final int series_fuel_consumption = talnora.R.string.series_fuel_consumption;
    public static final int series_fuel_costs = talnora.R.string.series_fuel_costs;
    public static final int series_stack_bottom = talnora.R.string.series_stack_bottom;
    public static final int series_stack_middle = talnora.R.string.series_stack_middle;
}
