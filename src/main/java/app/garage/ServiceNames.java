/*
 * Keeps three fixed lists of service keys, one per vehicle type. A list's order sets the order of
 * the CarInfo list that getServicesForVehicle builds for that type. isKnownService accepts a key
 * found in any of the three lists.
 */
package app.garage;

import android.content.Context;

import app.talnora.model.CarInfo;

import java.util.ArrayList;

public class ServiceNames {
    public static final String [] carServiceKeys = {
            "service_to",
            "service_tires_change",
            "service_oil",
            "service_engine_air_filter",
            "service_ac_filter",
            "service_brake_pads",
            "service_brake_disks_and_pads",
            "service_brake_fluid",
            "service_spark_plugs",
            "service_wiper",
            "service_wheels",
            "service_engine",
            "service_suspension",
            "service_gearbox",
            "service_fluid",
            "service_fuel_filter",
            "service_antifreeze",
            "service_car_wash",
            "service_tire_no_pressure",
            "service_accum",
            "service_paint",
            "service_evacuation",
            "service_mileage_actualization",
            "service_general"
    };

    /**
     * Differs from the car list by adding service_chain and service_fork and by leaving out
     * service_tires_change, service_ac_filter, service_wiper and service_car_wash.
     */
    public static final String [] bikeServiceKeys = {
            "service_to",
            "service_oil",
            "service_chain",
            "service_fork",
            "service_engine_air_filter",
            "service_brake_pads",
            "service_brake_disks_and_pads",
            "service_brake_fluid",
            "service_spark_plugs",
            "service_wheels",
            "service_engine",
            "service_suspension",
            "service_gearbox",
            "service_fluid",
            "service_fuel_filter",
            "service_antifreeze",
            "service_tire_no_pressure",
            "service_accum",
            "service_paint",
            "service_evacuation",
            "service_mileage_actualization",
            "service_general"
    };

    /**
     * Matches the car list in the same order, minus service_tires_change.
     */
    public static final String [] otherServiceKeys = {
            "service_to",
            "service_oil",
            "service_engine_air_filter",
            "service_ac_filter",
            "service_brake_pads",
            "service_brake_disks_and_pads",
            "service_brake_fluid",
            "service_spark_plugs",
            "service_wiper",
            "service_wheels",
            "service_engine",
            "service_suspension",
            "service_gearbox",
            "service_fluid",
            "service_fuel_filter",
            "service_antifreeze",
            "service_car_wash",
            "service_tire_no_pressure",
            "service_accum",
            "service_paint",
            "service_evacuation",
            "service_mileage_actualization",
            "service_general"
    };

    /**
     * Builds a new list with one new CarInfo per key on each call, so callers never share the
     * returned list.
     */
    public static ArrayList<CarInfo> getServicesForVehicle(Context context, String vehicle) {
        ArrayList<CarInfo> serviceList = new ArrayList<>();

        String [] serviceKeys;
        // Only other and bike are matched by name. Any other string, such as truck, gets the car
        // list, whereas findEntriesForVehicle returns nothing for it. A null vehicle throws
        // NullPointerException here.
        if (vehicle.equals("other")) {
            serviceKeys = otherServiceKeys;
        } else if (vehicle.equals("bike")) {
            serviceKeys = bikeServiceKeys;
        } else {
            serviceKeys = carServiceKeys;
        }
        for (String key : serviceKeys) {
            serviceList.add(new CarInfo(key, context));
        }

        return serviceList;
    }

    /**
     * Checks the car, bike and other lists in that order and stops at the first hit, so
     * service_chain is found only through the bike list. A null key matches nothing and gives
     * false. Keys such as service_car_wash and service_evacuation pass here, though ServiceCatalog
     * has no entry for them.
     */
    public static boolean isKnownService(String key) {
        for (String knownKey : carServiceKeys) {
            if (knownKey.equals(key)) {
                return true;
            }
        }
        for (String knownKey : bikeServiceKeys) {
            if (knownKey.equals(key)) {
                return true;
            }
        }
        for (String knownKey : otherServiceKeys) {
            if (knownKey.equals(key)) {
                return true;
            }
        }
        return false;
    }
}
