package constants;

/** Resource ids under the names these files use: each is the id that aapt writes into talnora.R. */
public final class LayoutIds {
    private LayoutIds() {}

    public static final int ACTIVITY_ADD_CAR = talnora.R.layout.activity_add_car;
    public static final int WIDGET = talnora.R.layout.widget;
}
