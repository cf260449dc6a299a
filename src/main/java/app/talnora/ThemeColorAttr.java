package app.talnora;

/** Resource ids under the names these files use: each is the id that aapt writes into talnora.R. */
public final class ThemeColorAttr {
    private ThemeColorAttr() {}

    public static final int addItemBackground = talnora.R.attr.addItemBackground;
    public static final int fileBackground = talnora.R.attr.fileBackground;
    public static final int itemBackground = talnora.R.attr.itemBackground;
    public static final int selectedBackground = talnora.R.attr.selectedBackground;
}
