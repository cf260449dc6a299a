/*
 * Converts between the vehicle-type keys car, bike and other and their vehicle_type_ strings. A
 * name matching none of them, or null, gives an empty string.
 */
package app.garage;

import android.content.Context;

public class VehicleTypes extends StringResources {
    public static final String [] vehicleTypeKeys = {"car", "bike", "other"};

    public static String getVehicleTypeName(Context context, String key) {
        return getStringByName(context, key, "vehicle_type_");
    }

    public static String findVehicleType(Context context, String name) {
        String vehicleTypeKey = findMatchingKey(
                context,
                name,
                VehicleTypes.vehicleTypeKeys,
                "vehicle_type_"
        );

        return vehicleTypeKey;
    }
}
