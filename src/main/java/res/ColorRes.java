package res;

/** Resource ids under the names these files use: each is the id that aapt writes into talnora.R. */
public final class ColorRes {
    private ColorRes() {}

    public static final int progressHigh = talnora.R.color.progressHigh;
    public static final int progressLow = talnora.R.color.progressLow;
    public static final int progressMedium = talnora.R.color.progressMedium;
    public static final int progressUnknownDark = talnora.R.color.progressUnknownDark;
    public static final int progressUnknownLight = talnora.R.color.progressUnknownLight;
}
