package core;

/** Resource ids under the names these files use: each is the id that aapt writes into talnora.R. */
public final class DrawableIds {
    private DrawableIds() {}

    public static final int dialog_icon = talnora.R.drawable.dialog_icon;
}
