package app.common;

/** Resource ids under the names these files use: each is the id that aapt writes into talnora.R. */
public final class DrawableIds {
    private DrawableIds() {}

    public static final int alertIcon = talnora.R.drawable.alert_icon;
    public static final int notificationLargeIcon = talnora.R.drawable.notification_large_icon;
    public static final int notificationSmallIcon = talnora.R.drawable.notification_small_icon;
}
