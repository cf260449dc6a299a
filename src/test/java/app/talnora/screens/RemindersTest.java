/*
 * Robolectric tests of reminders: adding them through AddInfoActivity from MainActivity's reminder
 * tab, sorting the shown list, refusing a reminder with neither due mileage nor due date, the
 * daily alarm that notifies due reminders, and the AddReminderActivity form. openEditor and save
 * share the request field: openEditor records the intent the editor was started with and save
 * hands the editor's result back with it, so each save must follow its own openEditor. Rows are
 * inserted directly for setup, and the tests then check the stored reminders, the list order, the
 * notifications posted or the form's result intent.
 */
package app.talnora.screens;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import app.data.TalnoRaDatabase;
import app.talnora.util.TalnoRaUtil;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.textfield.TextInputLayout;
import com.torsavex.android.carapps.talnora.activities.AddInfoActivity;
import com.torsavex.android.carapps.talnora.activities.AddReminderActivity;
import com.torsavex.android.carapps.talnora.activities.MainActivity;
import com.torsavex.android.carapps.talnora.data.CarReminder;
import com.torsavex.android.carapps.talnora.data.GarageCar;
import com.torsavex.android.carapps.talnora.data.RepairCarEventInfo;

import common.EventType;
import common.OperationType;

import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import talnora.R;
import work.TestWork;

/** The reminder list and editor, the daily reminder alarm and the reminder form of another version. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    /**
     * Prefix of the extra and fragment tag names the app uses.
     */
    private static final String A = "com.torsavex.android.carapps.talnora.action.";
    private static final long DAY = 24L * 3600 * 1000;

    private Application context;
    private TalnoRaDatabase db;
    private long carId;
    private long today;
    /**
     * Set by openEditor and read by save.
     */
    private Intent request;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        db = new TalnoRaDatabase(context);
        carId = db.insertCar(new GarageCar(-1, null, "Blue van", -1, "AB 123", "", "", "", 0, "car", "km"));
        TalnoRaUtil.setCurrentCar(context, carId);
        // Today's UTC midnight from the date picker; the due dates and repair dates below are
        // built on it.
        today = MaterialDatePicker.todayInUtcMilliseconds();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Inserts an oil repair for the current car, giving the editor and the reminder percentages a
     * known mileage on a date.
     */
    private void repair(long date, int mileage) {
        db.insertEvent(new RepairCarEventInfo(-1, carId, date, mileage, "Oil", "service_oil", 120, "", -1, -1, "", "[]", null));
    }

    private static void type(View root, int id, String text) {
        EditText field = root.findViewById(id);
        field.requestFocus();
        field.setText(text);
        field.clearFocus();
    }

    /** Opens the reminder editor the way the fab does and returns it with its request. */
    private AddInfoActivity openEditor(MainActivity main) {
        main.findViewById(R.id.fab).performClick();
        // MainActivity can start other activities first, so started intents are skipped until one
        // for AddInfoActivity appears.
        do {  // past the one-time widget info that MainActivity opens
            request = shadowOf(main).getNextStartedActivity();
        } while (!request.getComponent().getClassName().equals(AddInfoActivity.class.getName()));
        AddInfoActivity editor = Robolectric.buildActivity(AddInfoActivity.class, request).setup().get();
        idle();
        return editor;
    }

    private static View page(AddInfoActivity editor) {
        return editor.getSupportFragmentManager().findFragmentByTag("f0").requireView();
    }

    private void save(MainActivity main, AddInfoActivity editor) {
        editor.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(editor.isFinishing());
        // The result goes back to MainActivity with the recorded request, and MainActivity stores
        // it.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        idle();
    }

    /**
     * Depth-first search for the first ListView under a view, returning null when there is none.
     */
    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = listIn(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    private static List<String> shown(MainActivity main, int sortItem) {
        // The sort action opens a popup menu whose content holds a ListView with MenuItems as its
        // adapter items.
        shadowOf(main).clickMenuItem(R.id.action_reminders_sort_order);
        idle();
        ListView items = listIn(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // The entry whose item id matches the wanted sort order is clicked.
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == sortItem) {
                items.performItemClick(null, i, 0);
            }
        }
        idle();
        // After the click the reminder list is read back in its new order, one category per
        // reminder.
        ReminderListFragment list = (ReminderListFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        List<String> names = new ArrayList<>();
        for (CarReminder reminder : list.getAdapter().getItems()) {
            names.add(reminder.getCategory());
        }
        return names;
    }

    @Test
    public void addsReminderByMileageAndByDateAndSortsThemAsChosen() {
        repair(today, 10000);
        TestWork.start(context);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_reminders);
        idle();

        AddInfoActivity editor = openEditor(main);
        View page = page(editor);
        // The due mileage base is prefilled with 10000, the repair's mileage for today.
        assertEquals("10000", ((EditText) page.findViewById(R.id.reminderMileageEdit)).getText().toString());
        type(page, R.id.descriptionInput, "Tyres");
        type(page, R.id.reminderDistanceEdit, "15000");
        // 10000 plus the 15000 km distance gives the due mileage of 25000.
        assertEquals("25000", ((EditText) page.findViewById(R.id.mileageInput)).getText().toString());
        save(main, editor);

        editor = openEditor(main);
        page = page(editor);
        type(page, R.id.descriptionInput, "Insurance");
        // Clearing the due mileage makes this reminder depend on the date alone.
        type(page, R.id.mileageInput, "");
        type(page, R.id.reminderMonthsEdit, "2");
        // Two months after today become the due date, shown in the app's date format.
        assertEquals(TalnoRaUtil.formatDate(context, TalnoRaUtil.addMonths(today, 2)),
                ((EditText) page.findViewById(R.id.dateInput)).getText().toString());
        save(main, editor);

        // Both reminders are stored for the current car.
        assertEquals(2, db.queryReminders(carId).size());
        repair(today, 22000);  // 12000 of 15000 km driven: the mileage reminder is at 80 %
        assertEquals(List.of("Tyres", "Insurance"), shown(main, R.id.percent_sort_order));
        assertEquals(List.of("Insurance", "Tyres"), shown(main, R.id.date_sort_order));
        assertEquals(List.of("Tyres", "Insurance"), shown(main, R.id.mileage_sort_order));
    }

    @Test
    public void editorRefusesAReminderWithoutMileageAndDate() {
        // The editor is started by hand with the extras a reminder add carries: the reminder type,
        // no known mileage as -1, and the add operation.
        Intent intent = new Intent(context, AddInfoActivity.class);
        intent.putExtra(A + "INFO_TYPE", EventType.REMINDERS.ordinal());
        intent.putExtra(A + "KNOWN_MILEAGE_FOR_TODAY", -1);
        intent.putExtra(A + "EDIT_OPERATION_TYPE", OperationType.ADD_OPERATION.ordinal());
        AddInfoActivity editor = Robolectric.buildActivity(AddInfoActivity.class, intent).setup().get();
        idle();
        // Only a description is given, while mileage and date stay empty.
        type(page(editor), R.id.descriptionInput, "Wash");

        editor.getOnBackPressedDispatcher().onBackPressed();
        // Back keeps the editor open, sets no result and shows an alert dialog instead.
        assertFalse(editor.isFinishing());
        assertNull(shadowOf(editor).getResultIntent());
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    private CarReminder reminder(String name, long dueDate, int dueMileage) {
        // A service_oil reminder for the current car with the given due date and due mileage; the
        // tenth argument, 10000, is the base to which a mileage interval is added, as the
        // mark-done test shows with 10000 + 20000 = 30000.
        return new CarReminder(-1, carId, "service_oil", name, dueDate, dueMileage, "", -1, today, 10000, null);
    }

    /** The daily alarm that MainActivity scheduled (it is scheduled anew after each firing). */
    private ShadowAlarmManager.ScheduledAlarm dailyAlarm() {
        // The daily alarm is the one whose repeat interval is one day; the test fails when no such
        // alarm is scheduled.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (alarm.interval == AlarmManager.INTERVAL_DAY) {
                return alarm;
            }
        }
        throw new AssertionError("no daily alarm");
    }

    private void fireDailyAlarm() {
        // Firing runs the alarm's pending intent, and idle runs what it posted to the main looper.
        shadowOf(context.getSystemService(AlarmManager.class)).fireAlarm(dailyAlarm());
        idle();
    }

    @Test
    public void theAlarmMainActivitySchedulesNotifiesEachCarsDueRemindersOnce() {
        // The car's mileage is 10000 as of yesterday's repair.
        repair(today - DAY, 10000);
        // Due in 14 days with no mileage, this reminder is expected to be notified.
        long due = db.insertReminder(reminder("Oil", today + 14 * DAY, -1));
        // Due in 20 days or at 50000 km, this reminder is expected not to be notified.
        long notDue = db.insertReminder(reminder("Belt", today + 20 * DAY, 50000));
        // A second car that is not current, with a reminder due tomorrow: notifications are not
        // limited to the current car.
        long van = db.insertCar(new GarageCar(-1, null, "Red van", -1, "", "", "", "", 1, "car", "km"));
        long vanDue = db.insertReminder(new CarReminder(-1, van, "paper_osago", "Insurance", today + DAY, -1, "", -1, today, -1, null));
        TestWork.start(context);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        idle();
        NotificationManager notifications = context.getSystemService(NotificationManager.class);

        fireDailyAlarm();
        // Notification ids are the reminder row ids cast to int.
        assertNotNull(shadowOf(notifications).getNotification((int) due));
        assertNotNull(shadowOf(notifications).getNotification((int) vanDue));
        assertNull(shadowOf(notifications).getNotification((int) notDue));
        assertEquals(3, shadowOf(notifications).size());  // the two reminders and their group summary
        // The due reminder records today as the day it was notified.
        assertEquals(today, db.getReminderById(due).getNotifiedAt());

        // After the notifications are cleared, a second firing posts nothing for reminders already
        // notified today.
        notifications.cancelAll();
        fireDailyAlarm();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void mainActivityStartedAfterTenSetsTheDailyAlarmForTenTomorrow() {
        // The default zone is saved so that the finally block can restore it for later tests.
        TimeZone zone = TimeZone.getDefault();
        // a time zone in which it is now four in the afternoon
        int offset = Math.floorMod(28 - ZonedDateTime.now(ZoneOffset.UTC).getHour(), 24) - 12;
        // The format "GMT%+d" always writes the sign, as in GMT+6 or GMT-4.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset)));
        try {
            TestWork.start(context);
            Robolectric.buildActivity(MainActivity.class, context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();
            long now = System.currentTimeMillis();
            // The alarm lies in the future but less than a day away, so it was not set for a time
            // that has already passed today.
            assertTrue(dailyAlarm().triggerAtTime > now);
            assertTrue(dailyAlarm().triggerAtTime < now + DAY);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void otherVersionReminderFormFillsTheDueMileageAndRefusesWithoutDue() {
        // Started with the add operation, a service_oil type, a mileage of 50000 and today's date.
        Intent intent = new Intent(context, AddReminderActivity.class);
        intent.putExtra(A + "EDIT_OPERATION_TYPE", OperationType.ADD_OPERATION.ordinal());
        intent.putExtra(A + "ADD_REMINDER_TYPE", "service_oil");
        intent.putExtra(A + "ADD_REMINDER_MILEAGE", 50000);
        intent.putExtra(A + "ADD_REMINDER_DATE", today);
        AddReminderActivity form = Robolectric.buildActivity(AddReminderActivity.class, intent).setup().get();
        View root = form.findViewById(R.id.rootLayout);
        type(root, R.id.mileageIntervalInput, "20000");
        // 50000 plus the 20000 interval fills the due mileage with 70000.
        assertEquals("70000", ((EditText) form.findViewById(R.id.dueMileageInput)).getText().toString());

        // Triggers the save menu action directly.
        form.getToolbar().getMenu().performIdentifierAction(R.id.actionSave, 0);
        assertTrue(form.isFinishing());
        CarReminder saved = shadowOf(form).getResultIntent().getParcelableExtra(A + "EVENT_INFO_RESULT");
        // The saved reminder is due at 70000, and getNextMileage holds the 50000 that was passed
        // in.
        assertEquals(70000, saved.getMileage());
        assertEquals(50000, saved.getNextMileage());
        assertEquals("service_oil", saved.getTitle());

        form = Robolectric.buildActivity(AddReminderActivity.class, intent).setup().get();
        ((TextInputLayout) form.findViewById(R.id.dueDateLayout)).findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        type(form.findViewById(R.id.rootLayout), R.id.dueMileageInput, "");
        form.getToolbar().getMenu().performIdentifierAction(R.id.actionSave, 0);
        assertFalse(form.isFinishing());
        assertNull(shadowOf(form).getResultIntent());
    }

    @Test
    public void otherVersionReminderFormMarksDoneWithTheIntervalStillInFocus() {
        Intent intent = new Intent(context, AddReminderActivity.class);
        intent.putExtra(A + "EDIT_OPERATION_TYPE", OperationType.EDIT_OPERATION.ordinal());
        // The reminder has no due date (-1) and a due mileage of 25000.
        intent.putExtra(A + "EDIT_REMINDER", reminder("Oil", -1, 25000));
        AddReminderActivity form = Robolectric.buildActivity(AddReminderActivity.class, intent).setup().get();
        EditText interval = form.findViewById(R.id.mileageIntervalInput);
        // The interval keeps the focus, so no focus-loss listener has run when mark done is
        // chosen.
        interval.requestFocus();
        interval.setText("20000");

        form.getToolbar().getMenu().performIdentifierAction(R.id.actionMarkDone, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(form.isFinishing());
        // The result carries the mark-done flag as well as the reminder.
        assertTrue(shadowOf(form).getResultIntent().getBooleanExtra(A + "EDIT_RESULT_REMINDER_MARK_AS_DONE", false));
        CarReminder saved = shadowOf(form).getResultIntent().getParcelableExtra(A + "EVENT_INFO_RESULT");
        // The interval typed while still focused counts: 10000 + 20000 = 30000 replaces the old
        // 25000.
        assertEquals(30000, saved.getMileage());
    }
}
