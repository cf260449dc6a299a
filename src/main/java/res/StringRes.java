/*
 * Keeps string resource ids for code in the res package in a holder with no instances. Each field
 * copies the talnora.R.string field of the same name, which mixes snake_case names with camelCase
 * ones such as deleteMessage and searchHint.
 */
package res;

/** Resource ids under the names these files use: each is the id that aapt writes into talnora.R. */
public final class StringRes {
    private StringRes() {}

    public static final int ads_off_purchased_summary = talnora.R.string.ads_off_purchased_summary;
    public static final int app_name = talnora.R.string.app_name;
    /**
     * cloud_cleanup and cloud_download each have a _title and a _message id, while upload has only
     * a summary here.
     */
    public static final int cloud_cleanup_message = talnora.R.string.cloud_cleanup_message;
    public static final int cloud_cleanup_title = talnora.R.string.cloud_cleanup_title;
    public static final int cloud_download_message = talnora.R.string.cloud_download_message;
    public static final int cloud_download_title = talnora.R.string.cloud_download_title;
    public static final int cloud_upload_summary = talnora.R.string.cloud_upload_summary;
    /**
     * deleteMessage and deleteTitle are separate R fields from constants.StringRes' DELETE_MESSAGE
     * and DELETE_TITLE, so each pair points at its own resources.
     */
    public static final int deleteMessage = talnora.R.string.deleteMessage;
    public static final int deleteTitle = talnora.R.string.deleteTitle;
    public static final int export_to_xls_summary = talnora.R.string.export_to_xls_summary;
    public static final int export_to_zip_summary = talnora.R.string.export_to_zip_summary;
    public static final int google_sign_in_summary = talnora.R.string.google_sign_in_summary;
    public static final int imageViewTitle = talnora.R.string.imageViewTitle;
    public static final int last_backup_date_format = talnora.R.string.last_backup_date_format;
    /**
     * Three premium_*_message ids sit beside a single premium_feature_title id.
     */
    public static final int premium_auto_backup_message = talnora.R.string.premium_auto_backup_message;
    public static final int premium_dark_theme_message = talnora.R.string.premium_dark_theme_message;
    public static final int premium_feature_title = talnora.R.string.premium_feature_title;
    public static final int premium_xls_export_message = talnora.R.string.premium_xls_export_message;
    public static final int searchHint = talnora.R.string.searchHint;
    /**
     * shareError ids are camelCase while share_app ids use snake_case; both forms must match R
     * exactly.
     */
    public static final int shareErrorMessage = talnora.R.string.shareErrorMessage;
    public static final int shareErrorTitle = talnora.R.string.shareErrorTitle;
    public static final int share_app_chooser_title = talnora.R.string.share_app_chooser_title;
    public static final int share_app_text = talnora.R.string.share_app_text;
    public static final int sign_in_required_title = talnora.R.string.sign_in_required_title;
}
