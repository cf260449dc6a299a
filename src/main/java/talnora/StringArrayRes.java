package talnora;

/** Resource ids under the names these files use: each is the id that aapt writes into talnora.R. */
public final class StringArrayRes {
    private StringArrayRes() {}

    public static final int FUEL_TYPES = talnora.R.array.fuel_types;
}
