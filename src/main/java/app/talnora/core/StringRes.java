package app.talnora.core;

/** Resource ids under the names these files use: each is the id that aapt writes into talnora.R. */
public final class StringRes {
    private StringRes() {}

    public static final int errorTitle = talnora.R.string.errorTitle;
    public static final int mileageTooHigh = talnora.R.string.mileageTooHigh;
    public static final int mileageTooLow = talnora.R.string.mileageTooLow;
}
