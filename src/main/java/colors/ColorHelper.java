package colors;

import android.content.Context;

import com.google.android.material.color.MaterialColors;

/**
 * Colours of the current theme, looked up by attribute, with a default when the theme lacks it.
 */
public final class ColorHelper {
    private ColorHelper() {
    }

    public static int getColor(Context context, int attr, int defaultColor) {
        return MaterialColors.getColor(context, attr, defaultColor);
    }

    public static int getThemeColor(Context context, int attr, int defaultColor) {
        return getColor(context, attr, defaultColor);
    }

    public static int resolveColor(Context context, int attr, int defaultColor) {
        return getColor(context, attr, defaultColor);
    }
}
