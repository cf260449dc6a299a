/*
 * Names distance units and picks which unit applies, taken from a car's own setting, the app
 * database or the distance preference. Unit names come from vehicle_unit_ and vehicle_unit_short_
 * string resources through StringResources.
 */
package app.garage;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import app.data.TalnoRaDatabase;

import app.res.StringRes;

import com.torsavex.android.carapps.talnora.data.GarageCar;

public class VehicleUnits extends StringResources {
    public static final String [] unitKeys = {"km", "miles", "mh"};

    public static String getShortUnitName(Context context, String key) {
        return getStringByName(context, key, "vehicle_unit_short_");
    }

    public static String getUnitName(Context context, String key) {
        String unitName = getStringByName(context, key, "vehicle_unit_");
        return unitName;
    }

    public static String getDefaultUnit(Context context) {
        // Never returns mh; the preference decides only between km and miles.
        return isMetric(context) ? "km" : "miles";
    }

    public static String findUnitKey(Context context, String name) {
        String unitKey = findMatchingKey(
                context,
                name,
                VehicleUnits.unitKeys,
                "vehicle_unit_"
        );

        return unitKey;
    }

    public static String getCurrentUnitShortName(Context context) {
        // Opens a new TalnoRaDatabase on each call and passes its unit key straight to the
        // short-name lookup.
        TalnoRaDatabase database = new TalnoRaDatabase(context);
        String vehicleUnits = database.getVehicleUnits(context);
        return getShortUnitName(context, vehicleUnits);
    }

    public static String getCarUnitName(Context context, GarageCar car, boolean full) {
        String vehicleUnits;
        // A null car or an empty unit string falls back to the preference-based default, so a car
        // with no saved unit shows km or miles.
        if (car != null && !car.getVehicleUnits().isEmpty()) {
            vehicleUnits = car.getVehicleUnits();
        } else {
            vehicleUnits = getDefaultUnit(context);
        }

        return full ? getUnitName(context, vehicleUnits) : getShortUnitName(context, vehicleUnits);
    }

    public static boolean isMetric(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String distanceUnit = sharedPreferences.getString(
                "distance_unit",
                context.getString(StringRes.defaultDistanceUnit)
        );
        // Only a value equal to the miles string counts as non-metric. A missing preference takes
        // the default string, and any other stored value is treated as metric.
        return !distanceUnit.equals(context.getString(StringRes.distanceUnitMiles));
    }
}
