/*
 * Robolectric tests of the Drive backup on the settings screen, run against a LocalDriveServer
 * whose root URL is written to the "drive_root_url" preference. setUp fills the database with one
 * car that lists "van.jpg" as an attached file and one repair, then writes three known bytes to
 * that photo in the documents folder. A local broadcast receiver collects progress values and
 * operation results; run taps a preference, confirms where needed and waits for the next result.
 * The tests cover an upload without sign-in, a full upload, restore and clean-up, and the weekly
 * auto backup worker.
 */
package app.talnora.screens;

import static app.talnora.screens.SettingsTest.clickOk;
import static app.talnora.screens.SettingsTest.dialogMessage;
import static app.talnora.screens.SettingsTest.open;
import static app.talnora.screens.SettingsTest.settings;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.preference.PreferenceManager;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.data.TalnoRaDatabase;
import app.talnora.util.TalnoRaUtil;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.gson.JsonObject;
import com.torsavex.android.carapps.talnora.activities.PreferencesActivity;
import com.torsavex.android.carapps.talnora.data.GarageCar;
import com.torsavex.android.carapps.talnora.data.RepairCarEventInfo;
import com.torsavex.android.carapps.talnora.workers.AutoBackupWorker;

import common.EventType;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import localdrive.LocalDriveServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import talnora.R;
import work.TestWork;

@RunWith(RobolectricTestRunner.class)
public class DriveBackupTest {
    /**
     * Prefix shared by the broadcast actions, extras and work name the app uses.
     */
    private static final String ACTION = "com.torsavex.android.carapps.talnora.action.";
    private static final long DAY = 24L * 3600 * 1000;

    private Context context;
    private TalnoRaDatabase db;
    private LocalDriveServer server;
    private File photo;
    /**
     * Filled by the broadcast receiver and drained by run, which takes the oldest result first.
     */
    private final List<Intent> results = new ArrayList<>();
    private final List<Integer> progress = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TestWork.start(context);
        server = new LocalDriveServer(Files.createTempDirectory("drive").toFile());
        // commit, not apply, so the URL is written before the database and backup code read it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("drive_root_url", server.getRootUrl()).commit();
        db = new TalnoRaDatabase(context);
        // The attached-files JSON names van.jpg, so the backup must upload that file from the
        // documents folder.
        long carId = db.insertCar(new GarageCar(-1, null, "Blue van", -1, "AB 123", "", "[\"van.jpg\"]", "", 0, "car", "km"));
        TalnoRaUtil.setCurrentCar(context, carId);
        db.insertEvent(new RepairCarEventInfo(-1, carId, 19000 * DAY, 1000, "Oil and filter", "service_oil", 120,
                "", 80, 40, "", "[]", null));
        photo = new File(TalnoRaUtil.ensureDocumentsDir(context), "van.jpg");
        // Known bytes let the restore check compare the recovered file exactly.
        Files.write(photo.toPath(), new byte[]{7, 8, 9});
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Progress broadcasts carry the value extra and are checked first; only intents
                // whose action ends in OPERATION_RESULT_ACTION are kept, so the progress action
                // never lands in results.
                if (intent.hasExtra(ACTION + "GOOGLE_DRIVE_PROGRESS_VALUE")) {
                    progress.add(intent.getIntExtra(ACTION + "GOOGLE_DRIVE_PROGRESS_VALUE", -1));
                } else if (intent.getAction().endsWith("OPERATION_RESULT_ACTION")) {
                    results.add(intent);
                }
            }
        }, newFilter());
    }

    private static IntentFilter newFilter() {
        IntentFilter filter = new IntentFilter(ACTION + "GOOGLE_DRIVE_OPERATION_RESULT_ACTION");
        filter.addAction(ACTION + "GOOGLE_DRIVE_PROGRESS_RESULT_ACTION");
        return filter;
    }

    @After
    public void tearDown() {
        // Stops the server after each test; setUp starts a new one on a fresh temporary folder.
        server.stop();
    }

    /** Taps the account item and plays the sign-in screen of the stand-in, as Android would. */
    private void signIn(PreferencesActivity activity) throws Exception {
        settings(activity).findPreference("google_account").performClick();
        // The account click starts sign-in asynchronously, so the test polls until an activity
        // started for a result is pending.
        TestWork.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent signInIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The sign-in activity is created with that same intent, and its result code and intent
        // are handed back to the settings screen as Android would after it finishes.
        ShadowActivity hub = shadowOf(Robolectric.buildActivity(SignInHubActivity.class, signInIntent).create().get());
        shadowOf(activity).receiveResult(signInIntent, hub.getResultCode(), hub.getResultIntent());
        // Sign-in counts as done once the "google_account" preference holds a non-empty value.
        TestWork.waitFor(() -> !PreferenceManager.getDefaultSharedPreferences(context).getString("google_account", "").isEmpty());
    }

    private Intent run(PreferencesActivity activity, String key) throws Exception {
        settings(activity).findPreference(key).performClick();
        // Upload starts straight away; the other keys used here open a confirmation dialog that
        // must be accepted first.
        if (!key.equals("cloud_upload")) {
            clickOk();
        }
        // Blocks until the receiver has an operation result; removing it leaves the list empty for
        // the next run.
        TestWork.waitFor(() -> !results.isEmpty());
        return results.remove(0);
    }

    /**
     * Names from the server listing, sorted by TreeSet so they can be compared as a set.
     */
    private Set<String> remoteNames() throws Exception {
        Set<String> names = new TreeSet<>();
        for (JsonObject file : server.listFiles()) {
            names.add(file.get("name").getAsString());
        }
        return names;
    }

    @Test
    public void signedOutTheUploadAsksForSignIn() throws Exception {
        // Tapping upload while no account is stored shows the sign-in summary instead of starting
        // work.
        settings(open()).findPreference("cloud_upload").performClick();

        assertEquals(context.getString(R.string.google_sign_in_summary), dialogMessage());
        // No unique work was enqueued under the job name, and nothing reached the server.
        assertTrue(WorkManager.getInstance(context).getWorkInfosForUniqueWork(ACTION + "GOOGLE_DRIVE_JOB_NAME").get().isEmpty());
        assertTrue(remoteNames().isEmpty());
    }

    @Test
    public void uploadRestoreAndCleanUpThroughDrive() throws Exception {
        PreferencesActivity activity = open();
        signIn(activity);

        Intent upload = run(activity, "cloud_upload");
        // The exception extra is the assertion message, so a failed upload shows its cause.
        assertTrue(upload.getStringExtra(ACTION + "GOOGLE_DRIVE_EXCEPTION"), upload.getBooleanExtra(ACTION + "GOOGLE_DRIVE_OPERATION_OK", false));
        // Each table is uploaded as its own JSON file, next to the attached photo.
        assertEquals(new TreeSet<>(List.of("garage_table.json", "car_events_table.json", "car_reminders_table.json",
                "notes_table.json", "van.jpg")), remoteNames());
        // The last progress value reported is 100.
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
        assertEquals(context.getString(R.string.DRIVE_SUCCESS_MESSAGE), dialogMessage());
        // Formatting the date pattern with an empty argument and trimming leaves its fixed text,
        // which must now appear in the upload summary.
        assertTrue(settings(activity).findPreference("cloud_upload").getSummary().toString()
                .contains(context.getString(R.string.last_backup_date_format, "").trim()));

        // The car and event tables and the photo are wiped so that the restore has to bring them
        // back from the server.
        for (String table : new String[]{"garage_table", "car_events_table"}) {
            db.getWritableDatabase().execSQL("delete from " + table);
        }
        assertTrue(photo.delete());
        assertTrue(run(activity, "cloud_download").getBooleanExtra(ACTION + "GOOGLE_DRIVE_OPERATION_OK", false));
        assertEquals("Oil and filter", db.queryEvents(EventType.ALL, -1, -1, null).get(0).getLabel());
        // The restored photo holds the bytes written in setUp.
        assertArrayEquals(new byte[]{7, 8, 9}, Files.readAllBytes(photo.toPath()));

        assertTrue(run(activity, "cloud_backup_clean").getBooleanExtra(ACTION + "GOOGLE_DRIVE_OPERATION_OK", false));
        assertTrue(remoteNames().isEmpty());
        // Cleaning removes every remote file and resets the stored backup date to -1.
        assertEquals(-1, db.getLastBackupDate());
    }

    @Test
    public void weeklyAutoBackupRunsOnlyAfterAWeek() throws Exception {
        // Records a signed-in account with the two Drive scopes, so the worker can run without the
        // sign-in screen.
        GoogleSignIn.remember(context, "driver@localhost", new ArrayList<>(List.of(
                "https://www.googleapis.com/auth/drive.file", "https://www.googleapis.com/auth/drive.appdata")));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("auto_backup_off_daily_weekly", "weekly").commit();
        // A backup one day old is inside the week, so the worker must upload nothing and leave the
        // date unchanged.
        long recent = System.currentTimeMillis() - DAY;
        db.insertSuccessBackup(recent);

        runAutoBackup();
        assertTrue(remoteNames().isEmpty());
        assertEquals(recent, db.getLastBackupDate());

        db.clearBackupInfo();
        // Eight days old is past the week, so this time the worker uploads.
        db.insertSuccessBackup(System.currentTimeMillis() - 8 * DAY);
        // The settings screen stays open during the backup so that its upload summary can be
        // checked afterwards.
        PreferencesActivity activity = open();
        runAutoBackup();
        // The eight-day-old entry is older than recent, so a date greater than recent can only
        // come from the new backup.
        TestWork.waitFor(() -> db.getLastBackupDate() > recent);
        assertTrue(remoteNames().contains("van.jpg"));
        assertTrue(settings(activity).findPreference("cloud_upload").getSummary().toString()
                .contains(context.getString(R.string.last_backup_date_format, "").trim()));
    }

    private void runAutoBackup() throws Exception {
        // A one-time request runs the worker at once, apart from any periodic schedule.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(AutoBackupWorker.class).build();
        WorkManager.getInstance(context).enqueue(request);
        // Polls until the work reaches a finished state, whether succeeded, failed or cancelled;
        // checked exceptions from get are rethrown as AssertionError because the lambda cannot
        // throw them.
        TestWork.waitFor(() -> {
            try {
                return WorkManager.getInstance(context).getWorkInfoById(request.getId()).get().getState().isFinished();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }
}
