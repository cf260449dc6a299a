/*
 * Holds string resource ids for code in the core package, each field named exactly as the
 * talnora.R.string field it copies. The class has the same simple name as constants.StringRes and
 * res.StringRes, so a file importing more than one must qualify them by package.
 */
package core;

/** Resource ids under the names these files use: each is the id that aapt writes into talnora.R. */
public final class StringRes {
    private StringRes() {}

    /**
     * ads_off_price and full_version_price take a format argument: the purchase test formats each
     * with "?" and checks that the shown price text differs from that result.
     */
    public static final int ads_off_price = talnora.R.string.ads_off_price;
    /**
     * The cloud ids come as a title, a cancel title and message, and one status text each for
     * cleanup, download and upload.
     */
    public static final int cloud_cancel_message = talnora.R.string.cloud_cancel_message;
    public static final int cloud_cancel_title = talnora.R.string.cloud_cancel_title;
    public static final int cloud_cleanup_status = talnora.R.string.cloud_cleanup_status;
    public static final int cloud_download_status = talnora.R.string.cloud_download_status;
    public static final int cloud_title = talnora.R.string.cloud_title;
    public static final int cloud_upload_status = talnora.R.string.cloud_upload_status;
    public static final int full_version_price = talnora.R.string.full_version_price;
    /**
     * permission_denied and product_unavailable each pair a _title id with a _message id.
     */
    public static final int permission_denied_message = talnora.R.string.permission_denied_message;
    public static final int permission_denied_title = talnora.R.string.permission_denied_title;
    public static final int preferences_title = talnora.R.string.preferences_title;
    public static final int product_unavailable_message = talnora.R.string.product_unavailable_message;
    public static final int product_unavailable_title = talnora.R.string.product_unavailable_title;
    public static final int purchase_title = talnora.R.string.purchase_title;
    public static final int sign_in_error_title = talnora.R.string.sign_in_error_title;
    public static final int sign_in_result_failed = talnora.R.string.sign_in_result_failed;
    /**
     * Each of xls export, zip export and zip import has four ids: title, status, cancel title and
     * cancel message.
     */
    public static final int xls_export_cancel_message = talnora.R.string.xls_export_cancel_message;
    public static final int xls_export_cancel_title = talnora.R.string.xls_export_cancel_title;
    public static final int xls_export_status = talnora.R.string.xls_export_status;
    public static final int xls_export_title = talnora.R.string.xls_export_title;
    public static final int zip_export_cancel_message = talnora.R.string.zip_export_cancel_message;
    public static final int zip_export_cancel_title = talnora.R.string.zip_export_cancel_title;
    public static final int zip_export_status = talnora.R.string.zip_export_status;
    public static final int zip_export_title = talnora.R.string.zip_export_title;
    public static final int zip_import_cancel_message = talnora.R.string.zip_import_cancel_message;
    public static final int zip_import_cancel_title = talnora.R.string.zip_import_cancel_title;
    public static final int zip_import_status = talnora.R.string.zip_import_status;
    public static final int zip_import_title = talnora.R.string.zip_import_title;
}
