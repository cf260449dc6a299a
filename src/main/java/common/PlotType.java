package common;

/** The four plots of the stats screen; StatsFragment.configurePlot sets each one up by its type. */
public enum PlotType {
    COSTS_LINE_PLOT,
    COSTS_BAR_PLOT,
    AVERAGE_FUEL_CONSUMPTION_PLOT,
    AVERAGE_FUEL_CONSUMPTION_KM_PER_L_PLOT
}
