/*
 * Stores one catalog row for a vehicle-type name, set once by the constructor and read only
 * through getters, with -1 kept as given.
 */
package app.garage;

public class ServiceInterval {
    private int maxKm;
    private int minKm;
    private int cost;
    private int months;
    private String name;

    /**
     * Arguments run name, maxKm, minKm, cost, months, so oil for car stores maxKm 15000 and minKm
     * 10000.
     */
    public ServiceInterval (String name, int maxKm, int minKm, int cost, int months) {
        this.name = name;
        this.maxKm = maxKm;
        this.minKm = minKm;
        this.cost = cost;
        this.months = months;
    }

    public int getMaxKm() {
        return maxKm;
    }

    public int getCost() {
        return cost;
    }

    public int getMinKm() {
        return minKm;
    }

    public int getMonths() {
        return months;
    }

    public String getName() {
        return name;
    }
}
