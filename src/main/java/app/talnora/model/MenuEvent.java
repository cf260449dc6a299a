package app.talnora.model;

/** One option of a menu sheet: a label and an icon. */
public class MenuEvent {
    private final String label;
    private final int iconRes;

    public MenuEvent(String label, int iconRes) {
        this.label = label;
        this.iconRes = iconRes;
    }

    public String getLabel() {
        return label;
    }

    public String getTitle() {
        return label;
    }

    public int getIconRes() {
        return iconRes;
    }
}
