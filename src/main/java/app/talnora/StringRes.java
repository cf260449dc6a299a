/*
 * Exposes seventeen string resource ids as static int fields. Each is taken from talnora.R.string
 * under the same name as its resource and copied when the class is initialized.
 */
package app.talnora;

/** Resource ids under the names these files use: each is the id that aapt writes into talnora.R. */
public final class StringRes {
    /**
     * The private constructor keeps the class from being instantiated, so callers only read the
     * static fields.
     */
    private StringRes() {}

    public static final int addCarSheetTitle = talnora.R.string.addCarSheetTitle;
    public static final int addInfoFirstItem = talnora.R.string.addInfoFirstItem;
    public static final int addInfoSecondItem = talnora.R.string.addInfoSecondItem;
    public static final int addInfoSheetTitle = talnora.R.string.addInfoSheetTitle;
    public static final int addInfoThirdItem = talnora.R.string.addInfoThirdItem;
    public static final int imageErrorMessage = talnora.R.string.imageErrorMessage;
    public static final int imageErrorTitle = talnora.R.string.imageErrorTitle;
    public static final int papersSheetTitle = talnora.R.string.papersSheetTitle;
    /**
     * The snake_case names keep the resource spelling exactly. If the spelling in the resources
     * changes, the right-hand reference here must be updated, while callers keep using the field
     * name.
     */
    public static final int permission_denied_message = talnora.R.string.permission_denied_message;
    public static final int permission_denied_title = talnora.R.string.permission_denied_title;
    public static final int photo_uri_error_message = talnora.R.string.photo_uri_error_message;
    public static final int photo_uri_error_title = talnora.R.string.photo_uri_error_title;
    public static final int pick_file = talnora.R.string.pick_file;
    public static final int pick_image = talnora.R.string.pick_image;
    public static final int repairsSheetTitle = talnora.R.string.repairsSheetTitle;
    public static final int serviceItemsSheetTitle = talnora.R.string.serviceItemsSheetTitle;
    public static final int take_photo = talnora.R.string.take_photo;
}
