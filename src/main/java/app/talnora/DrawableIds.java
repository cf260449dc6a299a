package app.talnora;

/** Resource ids under the names these files use: each is the id that aapt writes into talnora.R. */
public final class DrawableIds {
    private DrawableIds() {}

    public static final int addInfoFirstIcon = talnora.R.drawable.add_info_first_icon;
    public static final int addInfoSecondIcon = talnora.R.drawable.add_info_second_icon;
    public static final int addInfoThirdIcon = talnora.R.drawable.add_info_third_icon;
    public static final int alertIcon = talnora.R.drawable.alert_icon;
    public static final int dialog_icon = talnora.R.drawable.dialog_icon;
}
