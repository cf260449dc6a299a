/*
 * Accumulates the costs of one chart period into three running totals, tied to a start time that
 * never changes.
 */
package app.model;

/** The costs of one period of the statistics chart, summed by kind. */
public class CostBucket {
    private final long startMillis;
    /**
     * The totals start at 0.0 and change only through the add methods, with nothing to reset them.
     * For example, calling addFuel(40.5) twice makes getFuelTotal() return 81.0.
     */
    private double repairTotal;
    private double fuelTotal;
    private double otherTotal;

    public CostBucket(long startMillis) {
        this.startMillis = startMillis;
    }

    public long getStartMillis() {
        return startMillis;
    }

    public void addRepair(double cost) {
        repairTotal += cost;
    }

    public void addFuel(double cost) {
        fuelTotal += cost;
    }

    public void addOther(double cost) {
        otherTotal += cost;
    }

    public double getRepairTotal() {
        return repairTotal;
    }

    public double getFuelTotal() {
        return fuelTotal;
    }

    public double getOtherTotal() {
        return otherTotal;
    }
}
