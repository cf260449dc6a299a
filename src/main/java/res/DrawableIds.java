package res;

/** Resource ids under the names these files use: each is the id that aapt writes into talnora.R. */
public final class DrawableIds {
    private DrawableIds() {}

    public static final int alertIcon = talnora.R.drawable.alert_icon;
    public static final int car_accel_dark = talnora.R.drawable.car_accel_dark;
    public static final int car_locator_dark = talnora.R.drawable.car_locator_dark;
    public static final int dialog_icon = talnora.R.drawable.dialog_icon;
    public static final int pill_tracker_dark = talnora.R.drawable.pill_tracker_dark;
    public static final int thanks_dark = talnora.R.drawable.thanks_dark;
}
