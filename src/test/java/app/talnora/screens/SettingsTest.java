/*
 * Robolectric tests that drive the settings screen of PreferencesActivity and check what each
 * action leaves behind: saved preferences, premium dialogs, an Excel workbook, and a zip backup
 * that is exported and then imported again. setUp gives each test a fresh database holding one
 * current car. It also registers a local receiver before any action starts, so the export and
 * import result broadcasts land in results. awaitResult then takes those broadcasts one at a time,
 * oldest first. Dialog text is always read from the most recent dialog, so each check must come
 * right after the action that opened it.
 */
package app.talnora.screens;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.DropDownPreference;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;
import androidx.work.WorkManager;

import app.billing.PurchaseAdsTest;
import app.data.TalnoRaDatabase;
import app.garage.VehicleUnits;
import app.talnora.util.TalnoRaUtil;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.torsavex.android.carapps.talnora.activities.MainActivity;
import com.torsavex.android.carapps.talnora.activities.PreferencesActivity;
import com.torsavex.android.carapps.talnora.data.CarReminder;
import com.torsavex.android.carapps.talnora.data.FuelCarEventInfo;
import com.torsavex.android.carapps.talnora.data.GarageCar;
import com.torsavex.android.carapps.talnora.data.PapersCarEventInfo;
import com.torsavex.android.carapps.talnora.data.RepairCarEventInfo;

import common.EventType;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import notes.Note;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import talnora.R;
import work.TestWork;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Prefix shared by the result broadcast actions, their extras and the export work name; the
     * tests build each full name by adding a suffix to it.
     */
    private static final String ACTION = "com.torsavex.android.carapps.talnora.action.";
    private static final long DAY = 24L * 3600 * 1000;
    /**
     * A fixed base time 19000 days after the epoch, in milliseconds, so record dates do not depend
     * on the clock.
     */
    private static final long D1 = 19000 * DAY;

    private Context context;
    private TalnoRaDatabase db;
    private long carId;
    /**
     * Filled by the receiver from setUp and emptied by awaitResult, so each entry is one export or
     * import result not yet checked.
     */
    private final List<Intent> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TestWork.start(context);
        PurchaseAdsTest.forgetBilling();
        db = new TalnoRaDatabase(context);
        // The car's date is 400 days before D1, which puts it ahead of every record that
        // addRecords inserts.
        carId = db.insertCar(new GarageCar(-1, null, "Blue van", D1 - 400 * DAY, "AB 123", "diesel", "[]", "", 0, "car", "km"));
        TalnoRaUtil.setCurrentCar(context, carId);
        // Stores every matching broadcast as it comes, with no filtering, so the test decides
        // which extra to read.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter(ACTION + "XLS_EXPORT_RESULT_ACTION");
        filter.addAction(ACTION + "ZIP_EXPORT_RESULT_ACTION");
        filter.addAction(ACTION + "ZIP_IMPORT_RESULT_ACTION");
        // Registered before any test action, because a result broadcast sent with no receiver
        // would be lost and awaitResult would wait for nothing.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    static PreferencesActivity open() {
        return Robolectric.buildActivity(PreferencesActivity.class).setup().get();
    }

    static SettingsFragment settings(PreferencesActivity activity) {
        // The settings fragment sits in R.id.root_frame, which the failed-import test also expects
        // to see visible again.
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.root_frame);
    }

    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Presses the positive button of the latest dialog, which must be an AlertDialog for the cast
     * to succeed.
     */
    static void clickOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Blocks through TestWork until at least one result has arrived, then removes the oldest, so
     * two calls in a row read two separate broadcasts in the order they came.
     */
    private Intent awaitResult() throws InterruptedException {
        TestWork.waitFor(() -> !results.isEmpty());
        return results.remove(0);
    }

    /**
     * Three records on the current car, one of each kind, a day apart starting at D1, with mileage
     * 1000, 1500 and 2000.
     */
    private void addRecords() {
        db.insertEvent(new RepairCarEventInfo(-1, carId, D1, 1000, "Oil change", "service_oil", 120,
                "Quick Lube", 120, -1, "10W40", "[]", null));
        db.insertEvent(new PapersCarEventInfo(-1, carId, D1 + DAY, 1500, "Insurance 2024", "paper_osago", 300,
                "Agency", "[]", null));
        db.insertEvent(new FuelCarEventInfo(-1, carId, D1 + 2 * DAY, 2000, 49.95, "Diesel", 1.5, 33.3, true, -1,
                "first fill", "[]"));
    }

    @Test
    public void distanceUnitAndFuelStatsSwitchAreKept() {
        SettingsFragment fragment = settings(open());
        DropDownPreference distance = fragment.findPreference("distance_unit");
        String miles = context.getString(R.string.distanceUnitMiles);
        // as the drop-down does when an entry is picked
        if (distance.callChangeListener(miles)) {
            distance.setValue(miles);
        }
        SwitchPreference fuelStats = fragment.findPreference("fuel_stats_on_off");
        // A single click must leave the switch enabled, which the assertion on isFuelStatsEnabled
        // checks.
        fuelStats.performClick();

        assertFalse(VehicleUnits.isMetric(context));
        assertTrue(TalnoRaUtil.isFuelStatsEnabled(context));
        // The chosen unit is stored as the miles string itself under distance_unit in the default
        // preferences.
        assertEquals(miles, PreferenceManager.getDefaultSharedPreferences(context).getString("distance_unit", null));
    }

    @Test
    public void unpaidPremiumFeaturesShowThePremiumDialog() throws Exception {
        SettingsFragment fragment = settings(open());
        fragment.findPreference("export_to_xls").performClick();
        assertEquals(context.getString(R.string.premium_xls_export_message), dialogMessage());
        // No unique work exists under the export job name, so without a purchase the click opens
        // the dialog in place of the export.
        assertTrue(WorkManager.getInstance(context).getWorkInfosForUniqueWork(ACTION + "XLS_EXPORT_JOB_NAME").get().isEmpty());

        DropDownPreference theme = fragment.findPreference("selected_theme");
        // Without a purchase the change listener refuses dark, so the value stays as it was and
        // the premium dialog opens, while light is still accepted.
        assertFalse(theme.callChangeListener("dark"));
        assertEquals(context.getString(R.string.premium_dark_theme_message), dialogMessage());
        assertTrue(theme.callChangeListener("light"));
    }

    @Test
    public void excelExportAfterAPurchaseWritesEachCarsRecordsInTheirColumns() throws Exception {
        // commit writes at once, so the value is in place before the export runs.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("fuel_stats_on_off", true).commit();
        addRecords();
        // A second car with no records, so its sheet must exist yet hold none of the first car's
        // rows.
        db.insertCar(new GarageCar(-1, null, "Red bike", -1, "", "", "[]", "", 1, "bike", "km"));
        BillingClient.recordPurchase(context, BillingClient.ProductType.INAPP,
                PurchaseAdsTest.purchase("talnora.full_version", Purchase.PurchaseState.PURCHASED));
        // The notification permission is granted before MainActivity starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Robolectric.buildActivity(MainActivity.class, launch).setup();  // billing finds the purchase
        PreferencesActivity activity = open();

        settings(activity).findPreference("export_to_xls").performClick();
        Uri file = awaitResult().getParcelableExtra(ACTION + "XLS_EXPORT_RESULT_FILE");

        // After the export the message dialog is shown, the main layout stays hidden, and the
        // current car is still the one from setUp.
        assertEquals(context.getString(R.string.XLS_EXPORT_MESSAGE), dialogMessage());
        assertEquals(View.GONE, activity.findViewById(R.id.main_layout).getVisibility());
        assertEquals(carId, TalnoRaUtil.getCurrentCarId(context));
        try (XSSFWorkbook workbook = new XSSFWorkbook(context.getContentResolver().openInputStream(file))) {
            // One sheet per car, each named after its car.
            assertEquals(db.queryGarageCars(null).size(), workbook.getNumberOfSheets());
            Row repair = rowWith(workbook.getSheet("Blue van"), "Oil change");
            assertEquals(1000, repair.getCell(1).getNumericCellValue(), 0);
            assertEquals(CellType.BLANK, repair.getCell(4).getCellType());  // no labour cost
            assertEquals("Quick Lube", repair.getCell(6).getStringCellValue());
            assertEquals("10W40", repair.getCell(7).getStringCellValue());
            Row papers = rowWith(workbook.getSheet("Blue van"), "Insurance 2024");
            assertEquals(300, papers.getCell(3).getNumericCellValue(), 0);
            assertEquals("Agency", papers.getCell(4).getStringCellValue());
            // Columns depend on the record type: on the same sheet column 3 holds a paper's cost
            // (300) but a refuel's volume (33.3).
            Row refuel = rowWith(workbook.getSheet("Blue van"), "Diesel");
            assertEquals(33.3, refuel.getCell(3).getNumericCellValue(), 0);
            assertEquals("first fill", refuel.getCell(6).getStringCellValue());
            // The second car's sheet must not contain the first car's repair.
            assertNull(rowWith(workbook.getSheet("Red bike"), "Oil change"));
        }
    }

    /** The row whose third column (the record's name) holds text. */
    private static Row rowWith(XSSFSheet sheet, String text) {
        // Takes the first row whose column 2 holds the text and returns null when none does, so a
        // missing row fails later on the assertion, not here.
        for (Row row : sheet) {
            Cell cell = row.getCell(2);
            // Rows where column 2 is missing or not text are skipped, since getStringCellValue can
            // only be read from a string cell.
            if (cell != null && cell.getCellType() == CellType.STRING && cell.getStringCellValue().equals(text)) {
                return row;
            }
        }
        return null;
    }

    @Test
    public void zipExportThenImportBringsTheRecordsAndAttachmentsBack() throws Exception {
        addRecords();
        // A reminder and a note are added alongside the three records, so the backup covers every
        // table that is wiped later.
        db.insertReminder(new CarReminder(-1, carId, "service_oil", "Next oil change", D1, 1000,
                "synthetic", -1, D1 + 365 * DAY, 16000, null));
        File photo = new File(TalnoRaUtil.ensureDocumentsDir(context), "note_photo.jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        // The note lists its attachment by file name in a JSON array, which ties it to the photo
        // just written in the documents folder.
        db.saveNote(new Note(-1, "Spare key in the drawer", "[\"note_photo.jpg\"]"));
        PreferencesActivity activity = open();

        activity.startZipExport();
        Uri zip = awaitResult().getParcelableExtra(ACTION + "ZIP_EXPORT_RESULT_FILE");
        assertNotNull(zip);
        // Empties the four tables and deletes the photo, so anything found after the import can
        // only have come from the zip.
        for (String table : new String[]{"garage_table", "car_events_table", "car_reminders_table", "notes_table"}) {
            db.getWritableDatabase().execSQL("delete from " + table);
        }
        assertTrue(photo.delete());

        activity.startZipImport(zip);
        // The default of false means a broadcast without the flag counts as a failure.
        assertTrue(awaitResult().getBooleanExtra(ACTION + "ZIP_IMPORT_RESULT_OK", false));

        assertEquals(context.getString(R.string.ZIP_IMPORT_SUCCESS_MESSAGE), dialogMessage());
        // The car comes back under its old id, which the reminder lookup by carId below depends
        // on.
        assertTrue(db.carExists(carId));
        // All events of every type and car, which must be exactly the three that addRecords
        // inserted.
        assertEquals(3, db.queryEvents(EventType.ALL, -1, -1, null).size());
        assertEquals("Next oil change", db.queryReminders(carId).get(0).getLabel());
        assertEquals("Spare key in the drawer", db.getNote().getText());
        // The attachment bytes must match exactly, so the photo itself is restored and not just
        // the note that names it.
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(photo.toPath()));
    }

    @Test
    public void importingAZipThatIsNoBackupReportsFailure() throws Exception {
        // A real zip whose single entry has a table's file name but holds plain text, so the
        // import can only fail when it reads that entry.
        File notBackup = new File(context.getCacheDir(), "photos.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(notBackup))) {
            out.putNextEntry(new ZipEntry("garage_table.json"));
            out.write("holiday photos".getBytes());
        }
        PreferencesActivity activity = open();

        activity.startZipImport(Uri.fromFile(notBackup));

        // The default of true means the test passes only when the flag is explicitly false.
        assertFalse(awaitResult().getBooleanExtra(ACTION + "ZIP_IMPORT_RESULT_OK", true));
        assertTrue(dialogMessage().startsWith(context.getString(R.string.ZIP_IMPORT_FAILED_MESSAGE)));
        // After the failure the settings frame is shown again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.root_frame).getVisibility());
    }
}
