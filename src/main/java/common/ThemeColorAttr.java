package common;

/** Resource ids under the names these files use: each is the id that aapt writes into talnora.R. */
public final class ThemeColorAttr {
    private ThemeColorAttr() {}

    public static final int colorFuelBar = talnora.R.attr.colorFuelBar;
    public static final int colorPlotBackground = talnora.R.attr.colorPlotBackground;
    public static final int colorPlotHighlight = talnora.R.attr.colorPlotHighlight;
    public static final int itemBackgroundColor = talnora.R.attr.itemBackgroundColor;
    public static final int selectedItemColor = talnora.R.attr.selectedItemColor;
}
