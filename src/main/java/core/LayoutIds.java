package core;

/** Resource ids under the names these files use: each is the id that aapt writes into talnora.R. */
public final class LayoutIds {
    private LayoutIds() {}

    public static final int activityAddReminder = talnora.R.layout.activity_add_reminder;
    public static final int activity_preferences = talnora.R.layout.activity_preferences;
    public static final int activity_preferences_with_ad = talnora.R.layout.activity_preferences_with_ad;
    public static final int activity_purchase = talnora.R.layout.activity_purchase;
}
