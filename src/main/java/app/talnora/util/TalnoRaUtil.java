package app.talnora.util;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.SearchView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.WindowCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.material.color.MaterialColors;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.common.OutputFile;
import app.talnora.NativeAdHolder;
import talnora.R;

/**
 * The app's shared helpers: the default preferences (current car, currency, units, theme, ads),
 * number and date formatting, permissions, keyboard, and the attachment and export files.
 */
public final class TalnoRaUtil {
    private static final String TAG = "TalnoRaUtil";
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    // Attachments live in the app's pictures directory and are referred to by file name only.
    private static final String EXPORT_FOLDER = "TalnoRa";

    private TalnoRaUtil() {
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    // Current car

    public static long getCurrentCarId(Context context) {
        return prefs(context).getLong("current_car_id", -1L);
    }

    public static void setCurrentCar(Context context, long carId) {
        prefs(context).edit().putLong("current_car_id", carId).apply();
    }

    // Settings

    /** The stored currency symbol; before one is chosen, the symbol of the locale's currency. */
    public static String getCurrencyUnit(Context context) {
        String unit = prefs(context).getString("currency_unit", null);
        if (unit != null) return unit;
        try {
            return Currency.getInstance(Locale.getDefault()).getSymbol();
        } catch (IllegalArgumentException | NullPointerException e) {
            return "$";
        }
    }

    /** Historic, test and composite currencies carry digits, brackets or commas in their US name. */
    public static boolean isValidCurrencyName(String name) {
        return name != null && name.matches("[A-Za-z][A-Za-z' .-]*");
    }

    // Volumes follow the distance setting: liters with kilometres, gallons with miles.
    private static boolean isMetric(Context context) {
        String distanceUnit = prefs(context).getString("distance_unit",
                context.getString(R.string.defaultDistanceUnit));
        return !distanceUnit.equals(context.getString(R.string.distanceUnitMiles));
    }

    public static String getVolumeUnitSymbol(Context context) {
        return context.getString(isMetric(context) ? R.string.volume_unit_short_liters
                : R.string.volume_unit_short_gallons);
    }

    public static String getVolumeUnitName(Context context) {
        return context.getString(isMetric(context) ? R.string.volume_unit_liters : R.string.volume_unit_gallons);
    }

    public static boolean isFuelStatsEnabled(Context context) {
        return prefs(context).getBoolean("fuel_stats_on_off", false);
    }

    public static String getRemindersSortOrder(Context context) {
        return prefs(context).getString("reminders_sort_order", "percent");
    }

    public static void setRemindersSortOrder(Context context, String sortOrder) {
        prefs(context).edit().putString("reminders_sort_order", sortOrder).apply();
    }

    public static void setAccountEmail(Context context, String email) {
        prefs(context).edit().putString("google_account", email).apply();
    }

    // Ads and purchases: "show_ads" is written by BillingLifecycle; until a purchase is found ads show.

    public static boolean shouldShowAds(Context context) {
        return !"false".equals(prefs(context).getString("show_ads", "true"));
    }

    public static void setShowAds(Context context, String showAds) {
        prefs(context).edit().putString("show_ads", showAds).apply();
    }

    /** Whether either list holds a purchased (state 1) purchase of the product. */
    public static boolean hasPurchase(List<Purchase> subsPurchases, List<Purchase> inAppPurchases, String productId) {
        for (List<Purchase> list : new List[]{subsPurchases, inAppPurchases}) {
            if (list == null) continue;
            for (Purchase purchase : list) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                        && purchase.getProducts().contains(productId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Fetches the next native ad into NativeAdHolder, so the next screen can show it at once. */
    public static void loadAd(Activity activity, String logTag) {
        new AdLoader.Builder(activity, "YOUR_AD_UNIT_ID")
                .forNativeAd(ad -> {
                    Log.i(logTag, "Next ad loaded");
                    NativeAdHolder.getInstance().setNativeAd(ad);
                })
                .build()
                .loadAd(new AdRequest.Builder().build());
    }

    // Theme and window

    public static boolean isLightTheme(Context context) {
        return !"dark".equals(prefs(context).getString("selected_theme", "light"));
    }

    /**
     * Applies the selected light or dark theme; called before super.onCreate. With fitSystemWindows
     * false the content is laid out edge to edge and the activity pads itself from the insets.
     */
    public static void applyTheme(Activity activity, boolean fitSystemWindows) {
        if (activity instanceof AppCompatActivity) {
            ((AppCompatActivity) activity).getDelegate().setLocalNightMode(isLightTheme(activity)
                    ? AppCompatDelegate.MODE_NIGHT_NO : AppCompatDelegate.MODE_NIGHT_YES);
        }
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), fitSystemWindows);
    }

    /** Lays the content out edge to edge, with the selected theme when themed is true. */
    public static void setEdgeToEdge(Activity activity, boolean themed) {
        if (themed) {
            applyTheme(activity, false);
        } else {
            WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
        }
    }

    /** The text of the group's checked chip; null when none is checked. */
    public static String getCheckedChipText(com.google.android.material.chip.ChipGroup group) {
        View chip = group.findViewById(group.getCheckedChipId());
        return chip == null ? null : ((com.google.android.material.chip.Chip) chip).getText().toString();
    }

    /** Checks the group's chip whose text equals text. */
    public static void checkChipByText(com.google.android.material.chip.ChipGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            com.google.android.material.chip.Chip chip = (com.google.android.material.chip.Chip) group.getChildAt(i);
            if (chip.getText().toString().equals(text)) {
                group.check(chip.getId());
                return;
            }
        }
    }

    public static float dpToPx(float dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int calculateColumnCount(Context context, float columnWidthDp) {
        float widthDp = context.getResources().getDisplayMetrics().widthPixels / dpToPx(1, context);
        return Math.max(1, (int) (widthDp / columnWidthDp));
    }

    public static AppCompatActivity asAppCompatActivity(Object owner) {
        if (owner instanceof Fragment) {
            return (AppCompatActivity) ((Fragment) owner).requireActivity();
        }
        return (AppCompatActivity) owner;
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) view = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** Empties and closes the search box of the activity's toolbar, which lifts the list filter. */
    public static void clearSearch(Activity activity) {
        SearchView searchView = findSearchView(activity.getWindow().getDecorView());
        if (searchView != null) {
            searchView.setQuery("", false);
            searchView.setIconified(true);
        }
    }

    private static SearchView findSearchView(View view) {
        if (view instanceof SearchView) return (SearchView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                SearchView found = findSearchView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Lets the activity rebuild its menu, but not while a search is open: that would drop its box and text. */
    public static void refreshActivityData(Activity activity) {
        SearchView searchView = findSearchView(activity.getWindow().getDecorView());
        if (searchView == null || searchView.isIconified()) activity.invalidateOptionsMenu();
    }

    // Number input

    /** Digits only, or digits with up to two decimals when decimals are allowed. */
    public static void addDecimalFilter(EditText editText, boolean allowDecimal) {
        addNumericFilter(editText, allowDecimal, 2);
    }

    public static void addNumericFilter(EditText editText, boolean allowDecimal, int decimals) {
        editText.setInputType(InputType.TYPE_CLASS_NUMBER
                | (allowDecimal ? InputType.TYPE_NUMBER_FLAG_DECIMAL : 0));
        final String pattern = allowDecimal ? "\\d*(\\.\\d{0," + decimals + "})?" : "\\d*";
        editText.setFilters(new InputFilter[]{(source, start, end, dest, dstart, dend) -> {
            String result = dest.subSequence(0, dstart) + source.subSequence(start, end).toString()
                    + dest.subSequence(dend, dest.length());
            return result.matches(pattern) ? null : dest.subSequence(dstart, dend);
        }});
    }

    // Formatting

    /** At most the given number of decimals, '.' as separator and no grouping, so it parses back. */
    public static String formatDecimals(double value, int decimals) {
        StringBuilder pattern = new StringBuilder("0");
        if (decimals > 0) pattern.append('.');
        for (int i = 0; i < decimals; i++) pattern.append('#');
        return new DecimalFormat(pattern.toString(), DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }

    public static String formatTwoDecimals(double value) {
        return formatDecimals(value, 2);
    }

    /** Dates are picked and stored as UTC days, so they are shown in UTC. */
    public static String formatDate(Context context, long date) {
        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM,
                context.getResources().getConfiguration().getLocales().get(0));
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(date));
    }

    public static long startOfDay(long millis) {
        return millis - Math.floorMod(millis, DAY_MILLIS);
    }

    /** "HH:mm" of the time; utc for stored event times, local for the clock now. */
    public static String formatTimeOfDay(long millis, boolean utc) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
        format.setTimeZone(utc ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
        return format.format(new Date(millis));
    }

    public static String formatHourMinute(int hour, int minute) {
        return String.format(Locale.US, "%02d:%02d", hour, minute);
    }

    /** The hour or the minute of an "HH:mm" text. */
    public static int getTimeComponent(String time, boolean hour) {
        String[] parts = time.split(":");
        return Integer.parseInt(parts[hour ? 0 : 1].trim());
    }

    public static long addMonths(long date, int months) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(date);
        calendar.add(Calendar.MONTH, months);
        return calendar.getTimeInMillis();
    }

    /** Whole months from the first date to the second: the most m with addMonths(from, m) not past to. */
    public static int monthsBetween(long from, long to) {
        if (to < from) return -monthsBetween(to, from);
        Calendar start = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        start.setTimeInMillis(from);
        Calendar end = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        end.setTimeInMillis(to);
        int months = (end.get(Calendar.YEAR) - start.get(Calendar.YEAR)) * 12
                + end.get(Calendar.MONTH) - start.get(Calendar.MONTH);
        return addMonths(from, months) > to ? months - 1 : months;
    }

    /** A count with its unit from the plurals resource named prefix + "count", e.g. "3 months". */
    public static String formatLength(Context context, int value, String prefix) {
        int id = context.getResources().getIdentifier(prefix + "count", "plurals", context.getPackageName());
        return context.getResources().getQuantityString(id, value, value);
    }

    /** The refuel icon: full tank or partial fill. */
    public static int selectResId(boolean fullTank) {
        return fullTank ? R.drawable.ic_fuel_full : R.drawable.ic_fuel_partial;
    }

    /** The full text with the first occurrence of the filter coloured. */
    public static CharSequence highlightMatch(String plain, String full, String filter, Context context) {
        return highlight(full, full.indexOf(filter), filter.length(), context);
    }

    public static CharSequence highlightMatchIgnoreCase(String text, String filter, Context context) {
        return highlight(text, text.toLowerCase().indexOf(filter.toLowerCase()), filter.length(), context);
    }

    private static CharSequence highlight(String text, int start, int length, Context context) {
        SpannableString result = new SpannableString(text);
        if (start >= 0) {
            int color = MaterialColors.getColor(context, com.google.android.material.R.attr.colorSecondary, Color.RED);
            result.setSpan(new ForegroundColorSpan(color), start, start + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return result;
    }

    public static String bundleToString(Bundle bundle) {
        StringBuilder result = new StringBuilder("{");
        for (String key : bundle.keySet()) {
            if (result.length() > 1) result.append(", ");
            result.append(key).append('=').append(bundle.get(key));
        }
        return result.append('}').toString();
    }

    // Permissions

    public static boolean hasNotificationPermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestNotificationPermission(Activity activity, String logTag, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Log.d(logTag, "requesting notification permission");
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, requestCode);
        }
    }

    public static boolean hasWriteStoragePermission(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasReadStoragePermission(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestWriteStoragePermission(Activity activity, String logTag, int requestCode) {
        Log.d(logTag, "requesting write storage permission");
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }

    public static void requestReadStoragePermission(Activity activity, String logTag, int requestCode) {
        Log.d(logTag, "requesting read storage permission");
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
    }

    // Intents

    public static void sendFeedbackEmail(Context context) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT,
                context.getString(R.string.feedback_subject, context.getString(R.string.app_name)));
        startActivity(context, intent);
    }

    /** Opens the file in another app, through a chooser with the given title when there is one. */
    public static void openFile(Context context, Uri uri, String mimeType, String chooserTitle) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(context, chooserTitle == null ? intent : Intent.createChooser(intent, chooserTitle));
    }

    public static void openDocumentPicker(Activity activity, int requestCode, boolean allowMultiple) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
        activity.startActivityForResult(intent, requestCode);
    }

    private static void startActivity(Context context, Intent intent) {
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No app for " + intent);
        }
    }

    // Attachment files

    public static File getPicturesDirectory(Context context) {
        return context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    }

    /** The attachments directory, created when missing; null when it cannot be had. */
    public static File ensureDocumentsDir(Context context) {
        File dir = getPicturesDirectory(context);
        if (dir == null || (!dir.exists() && !dir.mkdirs())) return null;
        return dir;
    }

    public static String getFilePath(Context context, String fileName) {
        return new File(getPicturesDirectory(context), fileName).getAbsolutePath();
    }

    /** The file:// uri of a stored attachment name; "" for no name. */
    public static String getFileUriString(Context context, String fileName) {
        if (fileName == null || fileName.isEmpty()) return "";
        return Uri.fromFile(new File(getPicturesDirectory(context), fileName)).toString();
    }

    public static Uri getFileProviderUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /** A content uri other apps may read for a stored attachment; null when the file is missing. */
    public static Uri getFileProviderUriByName(Context context, String fileName) {
        File file = new File(getPicturesDirectory(context), fileName);
        return file.exists() ? getFileProviderUri(context, file) : null;
    }

    public static String getMimeType(String fileName) {
        return URLConnection.guessContentTypeFromName(fileName.toLowerCase(Locale.US));
    }

    public static String createPhotoName(int index) {
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return "IMG_" + stamp + (index >= 0 ? "_" + index : "") + ".png";
    }

    public static File getPngFile(Activity activity, String fileName) {
        return new File(ensureDocumentsDir(activity), fileName);
    }

    /** A new image entry in the shared pictures for the camera to write into (Android 10 and up). */
    public static Uri createPngMediaUri(Activity activity, String fileName) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Car Notes Documents");
        return activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Copies the content at uri into the attachments directory (inApp) or into the shared pictures
     * folder dirName, under a new name that keeps the content's extension; returns the new path.
     */
    public static String savePhotoFromUri(Context context, Uri uri, String dirName, boolean inApp,
                                          boolean isSelection, int position) throws IOException {
        File dir = inApp ? ensureDocumentsDir(context)
                : new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), dirName);
        if (dir == null || (!dir.exists() && !dir.mkdirs())) throw new IOException("No directory for " + uri);
        ContentResolver resolver = context.getContentResolver();
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri));
        if (extension == null) extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        String name = createPhotoName(position);
        if (extension != null && !extension.isEmpty()) name = name.replace(".png", "." + extension);
        File target = new File(dir, name);
        try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(target)) {
            if (in == null) throw new IOException("Cannot read " + uri);
            copy(in, out);
        }
        return target.getAbsolutePath();
    }

    /** Writes a copy of the image scaled to at most 1024 px a side; returns its path. */
    public static String resizePhoto(Context context, String path) throws IOException {
        if (path == null) throw new IOException("No photo");
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 1024) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) throw new IOException("Not an image: " + path);
        File source = new File(path);
        File target = new File(source.getParentFile(), "resized_" + source.getName().replaceAll("\\.[^.]*$", "") + ".png");
        try (OutputStream out = new FileOutputStream(target)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return target.getAbsolutePath();
    }

    /** Deletes the attachments that no record names any more. */
    public static void deleteUnusedFiles(Collection<String> namesInUse, Context context) {
        File dir = getPicturesDirectory(context);
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isFile() && !namesInUse.contains(file.getName()) && !file.delete()) {
                Log.w(TAG, "Cannot delete " + file);
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    // Export files

    /** Where exports are written, relative to the shared storage. */
    public static String getTalnoRaDirectory() {
        return Environment.DIRECTORY_DOWNLOADS + "/" + EXPORT_FOLDER;
    }

    /** A new export file named prefix + time + suffix in the shared downloads; null when it cannot be made. */
    public static OutputFile createOutputFile(Context context, String prefix, String suffix, String mimeType) {
        String name = prefix + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + suffix;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, getTalnoRaDirectory());
                Uri uri = context.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (uri == null) return null;
                OutputStream out = context.getContentResolver().openOutputStream(uri);
                return out == null ? null : new OutputFile(uri, out);
            }
            File dir = new File(Environment.getExternalStorageDirectory(), getTalnoRaDirectory());
            if (!dir.exists() && !dir.mkdirs()) return null;
            File file = new File(dir, name);
            return new OutputFile(Uri.fromFile(file), new FileOutputStream(file));
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "createOutputFile", e);
            return null;
        }
    }

    /** Lets the media scanner list a file written by path (MediaStore entries are listed already). */
    public static void scanMediaFile(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            MediaScannerConnection.scanFile(context, new String[]{uri.getPath()}, null, null);
        }
    }
}
