package app.talnora.model;

import android.content.Context;
import android.content.res.Resources;

/**
 * A service or paper category. The key (for example "service_oil" or "paper_tax") is also the
 * name of its title string and of its icon drawable.
 */
public class CarInfo {
    private final String key;
    private int titleRes;
    private int iconRes;
    private String name;

    public CarInfo(String key, Context context) {
        this.key = key;
        init(context);
    }

    protected CarInfo(String key) {
        this.key = key;
    }

    /** Looks up the title and the icon by the key's name. */
    public void init(Context context) {
        Resources resources = context.getResources();
        titleRes = resources.getIdentifier(key, "string", context.getPackageName());
        iconRes = resources.getIdentifier(key, "drawable", context.getPackageName());
        name = context.getString(titleRes);
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public int getIconRes() {
        return iconRes;
    }
}
