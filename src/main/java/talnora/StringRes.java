package talnora;

/** Resource ids under the names these files use: each is the id that aapt writes into talnora.R. */
public final class StringRes {
    private StringRes() {}

    public static final int DEFAULT_FUEL_TYPE = talnora.R.string.DEFAULT_FUEL_TYPE;
    public static final int FIRST_REFUEL_HINT = talnora.R.string.FIRST_REFUEL_HINT;
    public static final int RESOURCE_FLOAT_LITERS_FORMAT = talnora.R.string.RESOURCE_FLOAT_LITERS_FORMAT;
}
