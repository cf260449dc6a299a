package app.talnora.model;

/** One option of a menu sheet: a title and an icon. */
public class MenuEvent {
    private final String title;
    private final int iconRes;

    public MenuEvent(String title, int iconRes) {
        this.title = title;
        this.iconRes = iconRes;
    }

    public String getTitle() {
        return title;
    }

    public int getIconRes() {
        return iconRes;
    }
}
