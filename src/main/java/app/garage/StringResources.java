/*
 * Resolves strings by resource name, built as prefix plus key, and maps a displayed name back to
 * the first key whose string equals it. It gives an empty string for a null name or no match.
 */
package app.garage;

import android.content.Context;
import android.content.res.Resources;

public class StringResources {
    public static String getStringByName(Context context, String key, String type) {
        Resources resources = context.getResources();
        // Prefix vehicle_type_ and key car give vehicle_type_car. A missing name yields id 0,
        // which getString rejects with an exception.
        int id = resources.getIdentifier(type + key, "string", context.getPackageName());
        return context.getString(id);
    }

    public static String findMatchingKey(Context context, String name, String[] keys, String type) {
        if (name == null) {
            return "";
        }

        String result = "";
        for (String key : keys) {
            String keyName = getStringByName(context, key, type);
            if (keyName.equals(name)) {
                result = key;
                break;
            }
        }

        return result;
    }
}
