package res;

/** Resource ids under the names these files use: each is the id that aapt writes into talnora.R. */
public final class LayoutIds {
    private LayoutIds() {}

    public static final int activityFirstShowWidgetInfo = talnora.R.layout.activity_first_show_widget_info;
    public static final int activityGarage = talnora.R.layout.activity_garage;
    public static final int activityImageView = talnora.R.layout.activity_image_view;
    public static final int eventTypeItem = talnora.R.layout.event_type_item;
    public static final int reminderItem = talnora.R.layout.reminder_item;
}
