package common;

/** Resource ids under the names these files use: each is the id that aapt writes into talnora.R. */
public final class LayoutIds {
    private LayoutIds() {}

    public static final int ACTIVITY_ADD_INFO = talnora.R.layout.activity_add_info;
    public static final int ACTIVITY_APP_NOTE = talnora.R.layout.activity_app_note;
    public static final int ACTIVITY_WIDGET_CONFIGURE = talnora.R.layout.activity_widget_configure;
    public static final int chip_period = talnora.R.layout.chip_period;
    public static final int fragment_stats = talnora.R.layout.fragment_stats;
    public static final int fuelEventItem = talnora.R.layout.fuel_event_item;
    public static final int garageCarItem = talnora.R.layout.garage_car_item;
    public static final int menuItem = talnora.R.layout.menu_item;
}
