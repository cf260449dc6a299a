package app.talnora;

/** Resource ids under the names these files use: each is the id that aapt writes into talnora.R. */
public final class LayoutIds {
    private LayoutIds() {}

    public static final int addInfoSheet = talnora.R.layout.add_info_sheet;
    public static final int carInfoSheet = talnora.R.layout.car_info_sheet;
}
