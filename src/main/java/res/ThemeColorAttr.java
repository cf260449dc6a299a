package res;

/** Resource ids under the names these files use: each is the id that aapt writes into talnora.R. */
public final class ThemeColorAttr {
    private ThemeColorAttr() {}

    public static final int itemBackground = talnora.R.attr.itemBackground;
    public static final int selectedItemBackground = talnora.R.attr.selectedItemBackground;
}
