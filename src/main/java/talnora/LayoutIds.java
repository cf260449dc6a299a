package talnora;

/** Resource ids under the names these files use: each is the id that aapt writes into talnora.R. */
public final class LayoutIds {
    private LayoutIds() {}

    public static final int DROPDOWN_ITEM = talnora.R.layout.dropdown_item;
    public static final int FRAGMENT_FUEL_EVENT_EDITOR = talnora.R.layout.fragment_fuel_event_editor;
}
