package app.common;

/** Resource ids under the names these files use: each is the id that aapt writes into talnora.R. */
public final class LayoutIds {
    private LayoutIds() {}

    public static final int reminderEditFragment = talnora.R.layout.reminder_edit_fragment;
}
