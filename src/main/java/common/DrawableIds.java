package common;

/** Resource ids under the names these files use: each is the id that aapt writes into talnora.R. */
public final class DrawableIds {
    private DrawableIds() {}

    public static final int ERROR = talnora.R.drawable.error;
    public static final int bike = talnora.R.drawable.bike;
    public static final int car = talnora.R.drawable.car;
    public static final int ic_dialog = talnora.R.drawable.ic_dialog;
    public static final int vehicle = talnora.R.drawable.vehicle;
}
