package res;

/** Resource ids under the names these files use: each is the id that aapt writes into talnora.R. */
public final class StyleIds {
    private StyleIds() {}

    public static final int themeDark = talnora.R.style.themeDark;
    public static final int themeLight = talnora.R.style.themeLight;
}
