package res;

/** Resource ids under the names these files use: each is the id that aapt writes into talnora.R. */
public final class MenuIds {
    private MenuIds() {}

    public static final int garageMenu = talnora.R.menu.garage_menu;
}
