package core;

/** Resource ids under the names these files use: each is the id that aapt writes into talnora.R. */
public final class DialogResourceIds {
    private DialogResourceIds() {}

    public static final int alertIcon = talnora.R.drawable.alert_icon;
}
