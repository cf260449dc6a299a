package app.model;

import app.garage.ServiceInterval;
import app.talnora.model.CarInfo;

/** A service of the catalogue: a category with a default interval per vehicle type. */
public class ServiceEntry extends CarInfo {
    private static final double KM_PER_MILE = 1.609344;

    private final ServiceInterval[] intervals;

    public ServiceEntry(String key, ServiceInterval[] intervals) {
        super(key);
        this.intervals = intervals;
    }

    public ServiceInterval[] getIntervals() {
        return intervals;
    }

    /**
     * The default interval for a vehicle type: its months, or its mileage in the given unit
     * (kilometres unless the unit is "miles"). -1 when the type has no interval or no value.
     */
    public int getDefaultInterval(String vehicleType, String units, boolean months) {
        for (ServiceInterval interval : intervals) {
            if (interval.getName().equals(vehicleType)) {
                if (months) {
                    return interval.getMonths();
                }
                int mileage = interval.getMaxKm();
                return mileage != -1 && "miles".equals(units) ? (int) Math.round(mileage / KM_PER_MILE) : mileage;
            }
        }
        return -1;
    }
}
