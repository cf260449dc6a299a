package constants;

/** Resource ids under the names these files use: each is the id that aapt writes into talnora.R. */
public final class DrawableIds {
    private DrawableIds() {}

    public static final int ALERT_ICON = talnora.R.drawable.alert_icon;
    public static final int PLACEHOLDER_IMAGE = talnora.R.drawable.placeholder_image;
}
