package app.talnora.core;

/** Resource ids under the names these files use: each is the id that aapt writes into talnora.R. */
public final class DrawableIds {
    private DrawableIds() {}

    public static final int warningIcon = talnora.R.drawable.warning_icon;
}
