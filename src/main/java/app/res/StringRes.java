package app.res;

/** Resource ids under the names these files use: each is the id that aapt writes into talnora.R. */
public final class StringRes {
    private StringRes() {}

    public static final int defaultDistanceUnit = talnora.R.string.defaultDistanceUnit;
    public static final int distanceUnitMiles = talnora.R.string.distanceUnitMiles;
}
