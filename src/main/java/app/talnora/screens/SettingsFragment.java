/*
 * Builds the settings screen from an XML preference layout and wires each entry to an action:
 * cloud backup through a drive sync manager, local spreadsheet and zip export and import, theme
 * and currency choices, notification settings, a purchase screen and sharing. Several actions are
 * gated: cloud actions need a signed-in account, and auto-backup, dark theme and spreadsheet
 * export are refused while ads are still shown. Long-running work is handed to the hosting
 * PreferencesActivity, and its results come back as local broadcasts to five receivers that hold
 * this fragment. Receivers and a shared-preferences listener are registered in onCreatePreferences
 * and removed in onDestroy, so the two must stay paired.
 */
package app.talnora.screens;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;

import androidx.preference.DropDownPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torsavex.android.carapps.talnora.DatePreference;
import com.torsavex.android.carapps.talnora.activities.PreferencesActivity;
import com.torsavex.android.carapps.talnora.activities.PurchaseActivity;
import com.torsavex.android.carapps.talnora.widgets.TalnoRaWidget;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.material.datepicker.MaterialDatePicker;

import app.data.TalnoRaDatabase;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.drive.DriveSyncManager;

import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Currency;
import java.util.Locale;
import java.util.Set;

import app.receivers.BackupDateReceiver;
import app.receivers.DriveOperationReceiver;
import app.receivers.DriveProgressReceiver;
import app.receivers.XlsExportReceiver;
import app.receivers.ZipExportReceiver;

import common.ActionType;
import res.DrawableIds;
import res.IdRes;
import res.StringRes;
import res.XmlRes;

import app.talnora.util.TalnoRaUtil;

/**
 * A preference screen fragment that keeps its broadcast receivers and preference listener in
 * fields so onDestroy can unregister the same instances it registered.
 */
public class SettingsFragment extends PreferenceFragmentCompat {
    /**
     * Receives the last-backup-date result broadcast and is handed this fragment at construction.
     */
    private BackupDateReceiver lastBackupReceiver;
    private XlsExportReceiver xlsExportReceiver;
    /**
     * Registered for both the zip export and the zip import result actions.
     */
    private ZipExportReceiver zipResultReceiver;
    private DriveOperationReceiver driveResultReceiver;
    private DriveProgressReceiver driveProgressReceiver;
    /**
     * The default shared preferences, assigned late in onCreatePreferences before the change
     * listener is registered on it.
     */
    private SharedPreferences sharedPrefs;
    /**
     * Held in a field so the same instance can be unregistered in onDestroy.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefsChangeListener;
    /**
     * The most recently shown date picker. It is replaced each time a date preference is opened.
     */
    private MaterialDatePicker<Long> datePicker;

    /**
     * Runs when the fragment is created. It inflates the preferences, then attaches listeners,
     * fills the currency list, registers receivers and finally refreshes the backup and account
     * summaries.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Set preferences Layout.
        setPreferencesFromResource(XmlRes.preferences, rootKey);
        // Apply saved values to preferences (for re-created fragment..).
        applyToPreferences(getPreferenceScreen());
        // Cloud Settings Items
        // Connect to google drive (try silent if already connected) & prompt to login if not logged in before.
        findPreference("google_account").setOnPreferenceClickListener((Preference preference) -> {
            DriveSyncManager.signIn(requireActivity(), true);
            return true;
        });
        // Logout from google drive.
        findPreference("google_account_logout").setOnPreferenceClickListener(preference -> {
            DriveSyncManager.signOut(requireActivity());
            return true;
        });
        // Delete online backups
        Preference cloudCleanUpPreference = findPreference("cloud_backup_clean");
        // Cleanup first checks sign-in, then asks for confirmation before it starts the drive
        // operation. Upload below skips the confirmation step, while download asks like cleanup
        // does.
        cloudCleanUpPreference.setOnPreferenceClickListener(preference -> {
            // The cast happens at click time and requires the hosting activity to be a
            // PreferencesActivity. The same holds for every click handler below that casts requireActivity().
            PreferencesActivity preferenceActivity = (PreferencesActivity) requireActivity();
            // With no signed-in account, only an informational dialog is shown and no drive
            // operation starts.
            if (DriveSyncManager.getSignedInAccount(requireContext()) == null) {
                new MaterialAlertDialogBuilder(requireContext()).setTitle(getString(StringRes.sign_in_required_title)).setMessage(getString(StringRes.google_sign_in_summary)).setPositiveButton(android.R.string.ok, (dialog, which) -> {
                }).setIcon(DrawableIds.dialog_icon).show();
            } else {
                new MaterialAlertDialogBuilder(requireContext()).setTitle(getString(StringRes.cloud_cleanup_title)).setMessage(getString(StringRes.cloud_cleanup_message)).setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // The operation runs only when the user confirms with OK. Cancel leaves
                    // everything unchanged.
                    preferenceActivity.startDriveOperation(ActionType.CLOUD_CLEANUP);
                }).setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    // no op.
                }).setIcon(DrawableIds.dialog_icon).show();
            }
            return true;
        });
        // Upload Backup Manually
        findPreference("cloud_upload").setOnPreferenceClickListener(preference -> {
            PreferencesActivity preferenceActivity = (PreferencesActivity) requireActivity();
            if (DriveSyncManager.getSignedInAccount(requireContext()) == null) {
                new MaterialAlertDialogBuilder(requireContext()).setTitle(getString(StringRes.sign_in_required_title)).setMessage(getString(StringRes.google_sign_in_summary)).setPositiveButton(android.R.string.ok, (dialog, which) -> {
                }).setIcon(DrawableIds.dialog_icon).show();
            } else {
                preferenceActivity.startDriveOperation(ActionType.CLOUD_UPLOAD);
            }
            return true;
        });
        // Download Backup Manually
        findPreference("cloud_download").setOnPreferenceClickListener(preference -> {
            PreferencesActivity preferenceActivity = (PreferencesActivity) requireActivity();
            if (DriveSyncManager.getSignedInAccount(requireContext()) == null) {
                new MaterialAlertDialogBuilder(requireContext()).setTitle(getString(StringRes.sign_in_required_title)).setMessage(getString(StringRes.google_sign_in_summary)).setPositiveButton(android.R.string.ok, (dialog, which) -> {
                }).setIcon(DrawableIds.dialog_icon).show();
            } else {
                new MaterialAlertDialogBuilder(requireContext()).setTitle(getString(StringRes.cloud_download_title)).setMessage(getString(StringRes.cloud_download_message)).setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    preferenceActivity.startDriveOperation(ActionType.CLOUD_DOWNLOAD);
                }).setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    // no op.
                }).setIcon(DrawableIds.dialog_icon).show();
            }
            return true;
        });
        // block turning on auto-backup while not signed-in to google
        final DropDownPreference autoBackupSwitch = findPreference("auto_backup_off_daily_weekly");
        // Returning false from a change listener rejects the new value, so the stored choice stays
        // as it was.
        autoBackupSwitch.setOnPreferenceChangeListener((preference, newValue) -> {
            // Sign-in is checked before the purchase check, so a user who is neither signed in nor
            // a buyer sees only the sign-in dialog. Any value other than daily or weekly passes
            // both checks.
            if (DriveSyncManager.getSignedInAccount(requireContext()) == null && (newValue.equals("daily") || newValue.equals("weekly"))) {
                // not signed in to Google
                new MaterialAlertDialogBuilder(requireContext()).setTitle(getString(StringRes.sign_in_required_title)).setMessage(getString(StringRes.google_sign_in_summary)).setPositiveButton(android.R.string.ok, (dialog, which) -> {
                }).setIcon(DrawableIds.dialog_icon).show();
                return false;
            }
            // Auto-backup is allowed only once ads are no longer shown, which is used here as the
            // purchase flag.
            if (TalnoRaUtil.shouldShowAds(requireContext()) && (newValue.equals("daily") || newValue.equals("weekly"))) {
                // ad free not purchased.
                new MaterialAlertDialogBuilder(requireContext()).setTitle(getString(StringRes.premium_feature_title)).setMessage(getString(StringRes.premium_auto_backup_message)).setPositiveButton(android.R.string.ok, (dialog, which) -> {
                }).setIcon(DrawableIds.dialog_icon).show();
                return false;
            }
            return true;
        });
        // Purchase dialog
        findPreference("ads_off_purchase").setOnPreferenceClickListener(preference -> {
            startActivity(new Intent(requireActivity(), PurchaseActivity.class));
            return true;
        });
        // Disables the purchase entry at start-up if the purchase is already in effect. The
        // preference listener below covers a purchase made while the screen is open.
        if (!TalnoRaUtil.shouldShowAds(requireActivity())) {
            updateAdsOffPurchase();
        }
        // General Settings Items
        // Currencies available on the device...
        final DropDownPreference currencyUnit = findPreference("currency_unit");
        // Only show list of valid/supported currencies.
        final Set<Currency> availableCurrencies = Currency.getAvailableCurrencies();
        // The saved currency unit is a symbol, not a currency code, and it is compared against
        // each currency's symbol in the current locale.
        final String defaultCurrencyUnit = TalnoRaUtil.getCurrencyUnit(requireContext());
        // create a list of currencies names & symbols.
        // then apply them to the drop down lists.
        int preSelectedCurrencyEntryIndex = -1;
        // Counts the currencies kept so far. It is also the next free slot, so kept entries stay
        // packed at the front of both arrays.
        int supportedCurrenciesCount = 0;
        // The arrays are sized for every available currency, because how many will pass the name
        // check is not known until the loop ends.
        String[] currencyNames = new String[availableCurrencies.size()];
        String[] currencySymbols = new String[availableCurrencies.size()];
        final Locale currentLocale = getResources().getConfiguration().locale;
        // sort the list by (lower case) name.
        ArrayList<Currency> sortedCurrencies = new ArrayList<>(availableCurrencies);
        // Sorts by lower-cased display name in the user's locale, so the drop-down shows
        // currencies in alphabetical order regardless of case.
        Collections.sort(sortedCurrencies,
                (Currency currency1, Currency currency2) -> currency1.getDisplayName(currentLocale).toLowerCase()
                        .compareTo(currency2.getDisplayName(currentLocale).toLowerCase()));
        // The names and symbols arrays are filled in step, so entry i and entry value i always
        // describe the same currency.
        for (Currency c : sortedCurrencies) {
            // invalid segments/names.
            if (!TalnoRaUtil.isValidCurrencyName(c.getDisplayName(Locale.US))) continue;
            currencyNames[supportedCurrenciesCount] = c.getDisplayName(currentLocale);
            currencySymbols[supportedCurrenciesCount] = c.getSymbol(currentLocale);
            // If several currencies share the saved symbol, the loop keeps overwriting the index,
            // so the last match in sorted order is preselected.
            if (defaultCurrencyUnit.contentEquals(currencySymbols[supportedCurrenciesCount])) {
                // Found pre-selected currency.
                preSelectedCurrencyEntryIndex = supportedCurrenciesCount;
            }
            supportedCurrenciesCount++;
        }
        // Trim trailing elements
        currencyNames = Arrays.copyOf(currencyNames, supportedCurrenciesCount);
        currencySymbols = Arrays.copyOf(currencySymbols, supportedCurrenciesCount);

        currencyUnit.setEntries(currencyNames);
        currencyUnit.setEntryValues(currencySymbols);

        final Currency defaultCurrencyInstance;
        String defaultCurrencyHint = "$";
        // A saved symbol that matched nothing in the list leaves the index at -1 and falls through
        // to the locale-based default.
        if (preSelectedCurrencyEntryIndex != -1) {
            // valid selected currency
            currencyUnit.setValueIndex(preSelectedCurrencyEntryIndex);
        } else {
            try {
                // Currency.getInstance throws IllegalArgumentException when the locale's country
                // has no supported currency, and NullPointerException for a null locale. Either
                // case leaves the hint at "$".
                defaultCurrencyInstance = Currency.getInstance(currentLocale);
                defaultCurrencyHint = defaultCurrencyInstance.getSymbol();
            } catch (IllegalArgumentException | NullPointerException exception) {
                // Oops, invalid major/minor codes, use default ($) unit.
            }
            currencyUnit.setValue(defaultCurrencyHint);
        }
        // Set dark theme off|on.
        final DropDownPreference selectedTheme = findPreference("selected_theme");
        // Choosing dark is refused while ads are shown. Any other accepted theme recreates the
        // activity so the new theme applies.
        selectedTheme.setOnPreferenceChangeListener((preference, newValue) -> {
            if (TalnoRaUtil.shouldShowAds(requireContext()) && newValue.equals("dark")) {
                new MaterialAlertDialogBuilder(requireContext()).setTitle(getString(StringRes.premium_feature_title)).setMessage(getString(StringRes.premium_dark_theme_message)).setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    requireActivity().recreate();
                }).setIcon(DrawableIds.dialog_icon).show();
                return false;
            } else {
                // recreate() only schedules the relaunch, so the broadcast and status-bar update
                // below still run in this callback.
                requireActivity().recreate();
                Intent intent = new Intent();
                intent.setAction("com.torsavex.android.carapps.talnora.action.THEME_CHANGED_RECREATE");
                // Other components registered for this action on the local broadcast manager are
                // told about the theme change.
                LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(intent);

                View decorView = requireActivity().getWindow().getDecorView();
                // Light status bar (dark icons) unless the dark theme is selected.
                boolean isDark = newValue.equals("dark");
                if (isDark) {
                    // Clearing all flags drops the light-status-bar flag, so the status bar icons
                    // turn light for the dark theme.
                    decorView.setSystemUiVisibility(0);
                } else {
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                }
                return true;
            }
        });
        // Set stats on/off
        final SwitchPreference fuelStatsSwitch = findPreference("fuel_stats_on_off");
        // Toggling stats sends the same action as a theme change, so any receiver of that action
        // reacts to it in the same way.
        fuelStatsSwitch.setOnPreferenceChangeListener((preference, newValue) -> {
            Intent intent = new Intent();
            intent.setAction("com.torsavex.android.carapps.talnora.action.THEME_CHANGED_RECREATE");
            LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(intent);
            return true;
        });
        // Configure Notifications PreOreo vs Oreo
        Preference notificationSettings = findPreference("notification_settings");
        Preference soundSettingPreOreo = findPreference("sound_setting_pre_oreo");
        Preference vibrationSettingPreOreo = findPreference("vibration_setting_pre_oreo");
        // Before Android O, sound and vibration are separate entries. From O onward they are
        // managed per notification channel, so only the channel settings entry is shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notificationSettings.setVisible(false);
            soundSettingPreOreo.setVisible(true);
            vibrationSettingPreOreo.setVisible(true);
        } else {
            notificationSettings.setVisible(true);
            soundSettingPreOreo.setVisible(false);
            vibrationSettingPreOreo.setVisible(false);
        }
        notificationSettings.setOnPreferenceClickListener(preference -> {
            // This version check repeats the visibility rule above, so the system intent is only
            // built where channel settings exist.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Open notification channel settings.
                Intent intent = new Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS");
                intent.putExtra("android.provider.extra.APP_PACKAGE", requireActivity().getPackageName());
                intent.putExtra("android.provider.extra.CHANNEL_ID",
                        "com.torsavex.android.carapps.talnora.action.NOTIFICATION_REMINDERS_CHANNEL_ID");
                startActivity(intent);
            }
            return true;
        });
        // Others
        // open car locator app's page in play store.
        Preference carLocatorApp = findPreference("car_locator_app");
        // Opens a store page through the market scheme. With no app able to handle that scheme,
        // startActivity throws ActivityNotFoundException.
        carLocatorApp.setOnPreferenceClickListener(preference -> {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.car.android.parking.locator"))
            );
            return true;
        });
        // open car speed dialer app's page in play store.
        Preference carAccelApp = findPreference("car_accel_app");
        carAccelApp.setOnPreferenceClickListener(preference -> {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.torsavex.android.carapps.caraccel"))
            );
            return true;
        });
        // open pill tracker & reminder app's page in play store.
        Preference pillTrackerApp = findPreference("pill_tracker_app");
        pillTrackerApp.setOnPreferenceClickListener(preference -> {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.medicine.android.pill.reminder"))
            );
            return true;
        });
        // send feedback
        findPreference("feedback_preference").setOnPreferenceClickListener(preference -> {
            TalnoRaUtil.sendFeedbackEmail(requireContext());
            return true;
        });
        // share link to this app in play store.
        findPreference("share_app_preference").setOnPreferenceClickListener(preference -> {
            // Builds a plain-text share intent whose text is formatted with the app name and its
            // store page address, and shows it inside a chooser.
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TITLE, requireContext().getString(StringRes.app_name));
            intent.putExtra(Intent.EXTRA_SUBJECT, requireContext().getString(StringRes.app_name));
            intent.putExtra(Intent.EXTRA_TEXT, requireContext().getString(StringRes.share_app_text,
                    requireContext().getString(StringRes.app_name),
                    "https://play.google.com/store/apps/details?id=com.torsavex.android.carapps.talnora"));
            // place into a chooser.
            startActivity(Intent.createChooser(intent, requireContext().getString(StringRes.share_app_chooser_title)));
            return true;
        });

        Preference exportToXlsPreference = findPreference("export_to_xls");
        // input/output file controls.
        exportToXlsPreference.setOnPreferenceClickListener(preference -> {
            // Spreadsheet export is gated like auto-backup. It is refused while ads are still
            // shown.
            if (TalnoRaUtil.shouldShowAds(requireContext())) {
                // ad free not purchased.
                new MaterialAlertDialogBuilder(requireContext()).setTitle(getString(StringRes.premium_feature_title)).setMessage(getString(StringRes.premium_xls_export_message)).setPositiveButton(android.R.string.ok, (dialog, which) -> {
                }).setIcon(DrawableIds.dialog_icon).show();
                return false;
            }

            PreferencesActivity preferenceActivity = (PreferencesActivity) requireActivity();
            // From Android Q onward these storage permission checks are skipped entirely.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Write permission is checked before read. Each missing permission triggers a
                // request and returns false, so the export itself runs only on a later click once
                // both are granted.
                if (!TalnoRaUtil.hasWriteStoragePermission(preferenceActivity)) {
                    TalnoRaUtil.requestWriteStoragePermission(preferenceActivity,
                            PreferencesActivity.STORAGE_PERMISSION, 35);
                    return false;
                }
                if (!TalnoRaUtil.hasReadStoragePermission(preferenceActivity)) {
                    TalnoRaUtil.requestReadStoragePermission(preferenceActivity,
                            PreferencesActivity.STORAGE_PERMISSION, 36);
                    return false;
                }
            }
            // Export runs in the activity, and its outcome comes back through the registered
            // export result receiver.
            preferenceActivity.startXlsExport();
            return true;
        });
        // update output directory.
        exportToXlsPreference.setSummary(getString(StringRes.export_to_xls_summary, TalnoRaUtil.getTalnoRaDirectory()));

        Preference exportToZipPreference = findPreference("export_to_zip");
        exportToZipPreference.setOnPreferenceClickListener(preference -> {
            PreferencesActivity preferenceActivity = (PreferencesActivity) requireActivity();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // input/output file controls.
                if (!TalnoRaUtil.hasWriteStoragePermission(preferenceActivity)) {
                    TalnoRaUtil.requestWriteStoragePermission(preferenceActivity,
                            PreferencesActivity.STORAGE_PERMISSION, 37);
                    return false;
                }
                if (!TalnoRaUtil.hasReadStoragePermission(preferenceActivity)) {
                    TalnoRaUtil.requestReadStoragePermission(preferenceActivity,
                            PreferencesActivity.STORAGE_PERMISSION, 38);
                    return false;
                }
            }
            preferenceActivity.startZipExport();
            return true;
        });
        // update output directory.
        exportToZipPreference.setSummary(getString(StringRes.export_to_zip_summary, TalnoRaUtil.getTalnoRaDirectory()));

        // Prompt to Import zip backup file.
        findPreference("import_from_zip").setOnPreferenceClickListener(preference -> {
            PreferencesActivity preferenceActivity = (PreferencesActivity) requireActivity();
            // Import only reads a file, so below Q it needs read permission alone.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // input/output file controls.
                if (!TalnoRaUtil.hasReadStoragePermission(preferenceActivity)) {
                    TalnoRaUtil.requestReadStoragePermission(preferenceActivity,
                            PreferencesActivity.STORAGE_PERMISSION, 39);
                    return false;
                }
            }
            // Opens a file picker in the activity. The import result arrives later as a zip import
            // broadcast.
            preferenceActivity.openZipPicker();
            return true;
        });
        // Prompt for home screen widget add
        findPreference("open_widgets").setOnPreferenceClickListener((preference) -> {
            requestWidgetPin(requireContext());
            return true;
        });
        // Set theme internal icons.
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        // Icons are swapped only here, at creation, and a theme change recreates the activity, so
        // the icons follow the theme after each change.
        String theme = sharedPrefs.getString("selected_theme", "light");
        if (theme.equals("dark")) {
            // Set dark icons.
            carLocatorApp.setIcon(DrawableIds.car_locator_dark);
            carAccelApp.setIcon(DrawableIds.car_accel_dark);
            pillTrackerApp.setIcon(DrawableIds.pill_tracker_dark);
            findPreference("ipkk_thanks").setIcon(DrawableIds.thanks_dark);
        }
        // Subscribe to changes in preferences.
        prefsChangeListener = (preferences, key) -> {
            // Runs on every preference change, whatever the key, so the account summary is
            // refreshed even when an unrelated setting changes.
            updateGoogleAccountSummary();
            if (!TalnoRaUtil.shouldShowAds(requireActivity())) {
                // Reapplied on every change once the purchase is in effect. Disabling an already
                // disabled entry changes nothing.
                updateAdsOffPurchase();
                // Check if this is visible,
                if (requireActivity().findViewById(IdRes.adContainer) != null) {
                    // re-create activity to hide ads overtray view if no longer needed.
                    requireActivity().recreate();
                }
            }
        };
        // The field keeps the listener alive, since SharedPreferences holds registered listeners
        // only weakly. It is removed again in onDestroy.
        sharedPrefs.registerOnSharedPreferenceChangeListener(prefsChangeListener);
        // last backup date results intent.
        lastBackupReceiver = new BackupDateReceiver(this);
        IntentFilter lastBackupDateIntentFilter = new IntentFilter("com.torsavex.android.carapps.talnora.action.LAST_BACKUP_DATE_RESULT");
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(lastBackupReceiver, lastBackupDateIntentFilter);
        // xls results intent.
        xlsExportReceiver = new XlsExportReceiver(this);
        IntentFilter xlsResultsIntentFilter = new IntentFilter("com.torsavex.android.carapps.talnora.action.XLS_EXPORT_RESULT_ACTION");
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(xlsExportReceiver, xlsResultsIntentFilter);
        // zip results intent.
        zipResultReceiver = new ZipExportReceiver(this);
        // One filter carries two actions, so a single receiver handles both the export and the
        // import results.
        IntentFilter zipResultsIntentFilter = new IntentFilter();
        zipResultsIntentFilter.addAction("com.torsavex.android.carapps.talnora.action.ZIP_EXPORT_RESULT_ACTION");
        zipResultsIntentFilter.addAction("com.torsavex.android.carapps.talnora.action.ZIP_IMPORT_RESULT_ACTION");
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(zipResultReceiver, zipResultsIntentFilter);
        // drive results intent.
        driveResultReceiver = new DriveOperationReceiver(this);
        IntentFilter driveOperationResultIntentFilter = new IntentFilter("com.torsavex.android.carapps.talnora.action.GOOGLE_DRIVE_OPERATION_RESULT_ACTION");
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(driveResultReceiver, driveOperationResultIntentFilter);

        // drive download/upload progress intent.
        driveProgressReceiver = new DriveProgressReceiver(this);
        IntentFilter driveProgressIntentFilter = new IntentFilter("com.torsavex.android.carapps.talnora.action.GOOGLE_DRIVE_PROGRESS_RESULT_ACTION");
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(driveProgressReceiver, driveProgressIntentFilter);

        // One off updates of summary UI
        updateLastBackupSummary();
        updateGoogleAccountSummary();
    }

    @Override
    public void onDestroy() {
        // The null check covers a fragment destroyed before onCreatePreferences assigned the
        // listener.
        if (prefsChangeListener != null)
            PreferenceManager.getDefaultSharedPreferences(requireContext()).unregisterOnSharedPreferenceChangeListener(prefsChangeListener);
        // Unregistered before super.onDestroy() so no result broadcast reaches the fragment after its
        // view is torn down.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(lastBackupReceiver);
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(xlsExportReceiver);
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(zipResultReceiver);
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(driveResultReceiver);
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(driveProgressReceiver);
        super.onDestroy();
    }

    /**
     * Called by the preference framework when a preference wants to show its dialog.
     */
    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // Date preferences open a date picker instead of the default dialog.
        if (preference instanceof DatePreference) {
            // The value is stored as a decimal string of epoch milliseconds. A null value falls
            // back to todayInUtcMilliseconds(), and a non-numeric string makes Long.parseLong throw
            // NumberFormatException.
            String value = ((DatePreference) preference).getValue();
            long timeInMillis = value != null ? Long.parseLong(value) : MaterialDatePicker.todayInUtcMilliseconds();
            // The picker starts at the stored date, or at today when nothing is stored yet.
            datePicker = AbstractOperationFragment.createDatePicker(requireActivity(), timeInMillis);
            // The picked date is passed to the change listener first. It is saved as a decimal
            // string only if the listener accepts it, which is the same format parsed above.
            datePicker.addOnPositiveButtonClickListener((Long dateInMillis) -> {
                // Set String value of preference.
                if (preference.callChangeListener(dateInMillis)) {
                    ((DatePreference) preference).setValue(Long.toString(dateInMillis));
                }
            });
            // The picker's own toString is used as the fragment manager tag.
            datePicker.show(requireActivity().getSupportFragmentManager(), datePicker.toString());
        } else {
            // Every other dialog preference keeps the framework's default dialog.
            super.onDisplayPreferenceDialog(preference);
        }
    }

    /**
     * Walks the preference tree depth-first. Only leaf preferences get a summary provider; groups
     * and categories are just descended into.
     */
    private void applyToPreferences(Preference preference) {
        if (preference instanceof PreferenceGroup) {
            PreferenceGroup group = (PreferenceGroup) preference;
            for (int i = 0; i < group.getPreferenceCount(); i++) {
                applyToPreferences(group.getPreference(i));
            }
        } else {
            applyPreferenceDefault(preference);
        }
    }

    /**
     * Date and text preferences get providers that build their summary from the current value, so
     * the summary follows the value without manual updates. Other types are left untouched.
     */
    private void applyPreferenceDefault(Preference preference) {
        // Date preferences.
        if (preference instanceof DatePreference) {
            preference.setSummaryProvider(DatePreference.DefaultValueProvider.getInstance());
        } else if (preference instanceof EditTextPreference) {
            preference.setSummaryProvider(EditTextPreference.SimpleSummaryProvider.getInstance());
        }
    }

    /**
     * Reads the last backup time from the database on each call. It is shown in the upload entry's
     * summary rather than in an entry of its own.
     */
    public void updateLastBackupSummary() {
        final long time = new TalnoRaDatabase(requireContext()).getLastBackupDate();
        final Preference lastBackupDatePreference = findPreference("cloud_upload");
        // -1 means no backup has been recorded. Any other value is epoch milliseconds, formatted
        // as a medium date and a time joined by a comma and a space.
        if (time != -1) {
            final Format dateFormat = DateFormat.getMediumDateFormat(requireContext());
            final Format timeFormat = DateFormat.getTimeFormat(requireContext());
            lastBackupDatePreference.setSummary(getString(StringRes.cloud_upload_summary) + ". " +
                    getString(StringRes.last_backup_date_format, dateFormat.format(time) + ", " + timeFormat.format(time)));
        } else {
            // Never backup before!, keep default.
            lastBackupDatePreference.setSummary(getString(StringRes.cloud_upload_summary));
        }
    }

    private void updateGoogleAccountSummary() {
        final Preference preference = findPreference("google_account");
        // Uses the account's e-mail as the summary when signed in, and otherwise shows the sign-in
        // prompt text.
        final GoogleSignInAccount account = DriveSyncManager.getSignedInAccount(requireActivity());
        if (account != null) {
            preference.setSummary(account.getEmail());
        } else {
            preference.setSummary(getString(StringRes.google_sign_in_summary));
        }
    }

    /**
     * Marks the purchase as done by disabling its entry and replacing the summary, which stops the
     * purchase screen from opening again.
     */
    private void updateAdsOffPurchase() {
        Preference adsOffPurchasePreference = findPreference("ads_off_purchase");
        adsOffPurchasePreference.setEnabled(false);
        adsOffPurchasePreference.setSummary(getString(StringRes.ads_off_purchased_summary));
    }

    /**
     * Static, so it can be called from anywhere that has a Context.
     */
    public static void requestWidgetPin(Context context) {
        AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName myProvider = new ComponentName(context, TalnoRaWidget.class);
        // Pinning exists only from Android O and only when the launcher supports it. Otherwise the
        // method does nothing and gives the user no feedback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mAppWidgetManager.isRequestPinAppWidgetSupported()) {
            // The null arguments pass no extras and no success callback, so the app is not told
            // whether the user added the widget.
            mAppWidgetManager.requestPinAppWidget(myProvider, null, null);
        }
    }
}
