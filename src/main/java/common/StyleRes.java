package common;

/** Resource ids under the names these files use: each is the id that aapt writes into talnora.R. */
public final class StyleRes {
    private StyleRes() {}

    public static final int LineFormatter_Costs = talnora.R.xml.line_formatter_costs;
    public static final int LineFormatter_Fuel = talnora.R.xml.line_formatter_fuel;
    public static final int LineFormatter_FuelKm = talnora.R.xml.line_formatter_fuel_km;
}
