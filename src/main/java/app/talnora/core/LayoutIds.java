package app.talnora.core;

/** Resource ids under the names these files use: each is the id that aapt writes into talnora.R. */
public final class LayoutIds {
    private LayoutIds() {}

    public static final int garageCarList = talnora.R.layout.garage_car_list;
    public static final int papersEditor = talnora.R.layout.papers_editor;
    public static final int photoViewer = talnora.R.layout.photo_viewer;
    public static final int repairsEditor = talnora.R.layout.repairs_editor;
}
