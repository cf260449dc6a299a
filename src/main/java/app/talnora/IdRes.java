/*
 * Gathers seventeen view ids as static int fields, each copied from the talnora.R.id entry with
 * exactly the same name. This lets code look up views through one class.
 */
package app.talnora;

/** Resource ids under the names these files use: each is the id that aapt writes into talnora.R. */
public final class IdRes {
    /**
     * The private constructor keeps the class from being instantiated, so the static fields are
     * its whole interface.
     */
    private IdRes() {}

    public static final int adCard = talnora.R.id.adCard;
    public static final int adLabel = talnora.R.id.adLabel;
    /**
     * These field names keep the resource spelling exactly, including the snake_case ad_ ids, so
     * each field and its resource share one name.
     */
    public static final int ad_body = talnora.R.id.ad_body;
    public static final int ad_call_to_action = talnora.R.id.ad_call_to_action;
    public static final int ad_headline = talnora.R.id.ad_headline;
    public static final int ad_icon = talnora.R.id.ad_icon;
    public static final int ad_media = talnora.R.id.ad_media;
    public static final int addDocumentButton = talnora.R.id.addDocumentButton;
    public static final int categoryImage = talnora.R.id.categoryImage;
    public static final int dateInput = talnora.R.id.dateInput;
    public static final int descriptionInput = talnora.R.id.descriptionInput;
    public static final int mileageInput = talnora.R.id.mileageInput;
    public static final int mileageLayout = talnora.R.id.mileageLayout;
    public static final int nativeAdView = talnora.R.id.nativeAdView;
    public static final int priceInput = talnora.R.id.priceInput;
    public static final int recyclerView = talnora.R.id.recyclerView;
    public static final int sheetTitle = talnora.R.id.sheetTitle;
}
