package app.talnora.res;

/** Resource ids under the names these files use: each is the id that aapt writes into talnora.R. */
public final class LayoutIds {
    private LayoutIds() {}

    public static final int widgetReminderItem = talnora.R.layout.widget_reminder_item;
}
