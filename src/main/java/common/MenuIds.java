package common;

/** Resource ids under the names these files use: each is the id that aapt writes into talnora.R. */
public final class MenuIds {
    private MenuIds() {}

    public static final int MENU_ADD_INFO = talnora.R.menu.menu_add_info;
}
