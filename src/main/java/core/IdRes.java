/*
 * Gathers view ids used by code in the core package into a holder with no instances; every field
 * repeats the name of the talnora.R.id field it copies.
 */
package core;

/** Resource ids under the names these files use: each is the id that aapt writes into talnora.R. */
public final class IdRes {
    /**
     * The private constructor leaves the class as a namespace for these ids.
     */
    private IdRes() {}

    public static final int actionButton = talnora.R.id.actionButton;
    public static final int actionStatusTextView = talnora.R.id.actionStatusTextView;
    public static final int activity_purchases_toolbar = talnora.R.id.activity_purchases_toolbar;
    /**
     * Reads the same R field as res.IdRes.adContainer, so the two constants always hold the same
     * id.
     */
    public static final int ad_container = talnora.R.id.ad_container;
    public static final int main_layout = talnora.R.id.main_layout;
    public static final int main_scrollview = talnora.R.id.main_scrollview;
    public static final int native_ad_view = talnora.R.id.native_ad_view;
    public static final int progress_circular = talnora.R.id.progress_circular;
    public static final int purchase_ads_off_button = talnora.R.id.purchase_ads_off_button;
    public static final int purchase_ads_off_price = talnora.R.id.purchase_ads_off_price;
    public static final int purchase_full_version_button = talnora.R.id.purchase_full_version_button;
    public static final int purchase_full_version_price = talnora.R.id.purchase_full_version_price;
    public static final int root_frame = talnora.R.id.root_frame;
}
