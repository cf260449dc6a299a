/*
 * Robolectric tests of the home-screen widget. setUp installs a fresh WorkManager, opens the
 * database, whose car list already has a first car, and adds a van with a repair event at 7000 and
 * three reminders. Widgets are created through ShadowAppWidgetManager, and the configure activity
 * binds each one to a car. The tests then check the stored binding and title, the reminder rows
 * built by the list service, the fuel button's path through MainActivity, refreshes by the worker
 * and by the update broadcast, and the one-time widget info screen.
 */
package com.torsavex.android.carapps.talnora.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.material.datepicker.MaterialDatePicker;
import com.torsavex.android.carapps.talnora.activities.AddInfoActivity;
import com.torsavex.android.carapps.talnora.activities.FirstShowWidgetInfoActivity;
import com.torsavex.android.carapps.talnora.activities.MainActivity;
import com.torsavex.android.carapps.talnora.activities.TalnoRaWidgetConfigureActivity;
import com.torsavex.android.carapps.talnora.data.CarReminder;
import com.torsavex.android.carapps.talnora.data.GarageCar;
import com.torsavex.android.carapps.talnora.data.RepairCarEventInfo;
import com.torsavex.android.carapps.talnora.workers.WidgetUpdateWorker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.HashMap;

import app.data.TalnoRaDatabase;
import common.EventType;
import talnora.R;
import work.TestWork;

/** The home-screen widget over two cars, the second with three reminders. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private Context context;
    private TalnoRaDatabase db;
    private ShadowAppWidgetManager widgets;
    private long firstCar;
    private long van;
    private CarReminder oilChange;
    private CarReminder insurance;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // This must run before anything that can enqueue work, so every test gets its own
        // WorkManager.
        TestWork.start(context);
        shadowOf((Application) context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        db = new TalnoRaDatabase(context);
        // A newly opened database is expected to list a car already; firstCar is the id of its
        // first entry.
        firstCar = db.queryGarageCars(null).get(0).getDbId();
        van = db.insertCar(new GarageCar(-1, null, "Blue van", -1, "", "", "", "", 1, "car", ""));
        // Midnight of today in UTC, so reminder dates below sit whole days from it.
        long today = MaterialDatePicker.todayInUtcMilliseconds();
        // The van's only event puts its mileage at 7000, one day ago.
        db.insertEvent(new RepairCarEventInfo(-1, van, today - DAY, 7000, "", "service_engine", 80, "", -1, -1, "", "", ""));
        // With the van at 7000, 3000 of the 6000 between 4000 and 10000 are driven, which the list
        // test expects as 50%.
        oilChange = new CarReminder(-1, van, "service_oil", "Oil change", -1, 10000, "", -1, -1, 4000, "");
        // Started 75 days ago and due in 25: 75 of 100 days have passed, the 75% the list test
        // expects.
        insurance = new CarReminder(-1, van, "paper_kasko", "Insurance", today + 25 * DAY, -1, "", -1, today - 75 * DAY, -1, "");
        db.insertReminder(oilChange);
        db.insertReminder(insurance);
        // A reminder with neither date nor mileage; it still makes the third row.
        db.insertReminder(new CarReminder(-1, van, "service_car_wash", "Wash", -1, -1, "", -1, -1, -1, ""));
        // The shadow lets the tests create widgets and read the views last sent for each id.
        widgets = shadowOf(AppWidgetManager.getInstance(context));
    }

    private TalnoRaWidgetConfigureActivity configure(int widgetId) {
        ActivityController<TalnoRaWidgetConfigureActivity> controller = Robolectric.buildActivity(
                TalnoRaWidgetConfigureActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup();
        // Runs work posted to the main thread during setup before the test reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private String title(int widgetId) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.CAR_TITLE)).getText().toString();
    }

    /** Picks the van in the configure screen's car list. */
    private int widgetForVan() {
        int widgetId = widgets.createWidget(TalnoRaWidget.class, R.layout.widget);
        TalnoRaWidgetConfigureActivity activity = configure(widgetId);
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Without a measure and layout pass the RecyclerView binds no holders, and
        // findViewHolderForAdapterPosition would return null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            // Rows are matched by the shown name, not by position, so the list order does not
            // matter.
            if (((TextView) holder.itemView.findViewById(R.id.carName)).getText().toString().equals("Blue van")) {
                holder.itemView.performClick();
            }
        }
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return widgetId;
    }

    @Test
    public void configuringStoresTheCarAndUpdatesTheWidget() {
        int widgetId = widgetForVan();
        // The choice is stored per widget id in the database, and the widget is redrawn with the
        // car's name.
        assertEquals(van, db.getWidgetCarId(widgetId));
        assertEquals("Blue van", title(widgetId));
    }

    @Test
    public void withOneCarTheWidgetBindsOnItsOwn() {
        int widgetId = widgets.createWidget(TalnoRaWidget.class, R.layout.widget);
        for (GarageCar car : db.queryGarageCars(null)) {
            // Deleting the van leaves one car, so the configure screen is expected to finish by
            // itself with no click and bind that car.
            if (car.getDbId() == van) db.deleteCar(car);
        }
        TalnoRaWidgetConfigureActivity activity = configure(widgetId);
        assertTrue(activity.isFinishing());
        assertEquals(firstCar, db.getWidgetCarId(widgetId));
    }

    @Test
    public void theListShowsTheCarsReminders() {
        int widgetId = widgetForVan();
        // The factory is asked for the widget by its id, and lists the reminders of the car bound
        // to it.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(TalnoRaRemoteViewsService.class)
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        factory.onCreate();
        assertEquals(3, factory.getCount());
        HashMap<String, View> rows = new HashMap<>();
        for (int i = 0; i < factory.getCount(); i++) {
            // Applying the RemoteViews into a parent inflates real views whose text and visibility
            // can be read.
            View row = factory.getViewAt(i).apply(context, new FrameLayout(context));
            // Rows are keyed by their category text, so the factory may return them in any order.
            rows.put(((TextView) row.findViewById(R.id.reminderCategory)).getText().toString(), row);
        }
        View oil = rows.get("Oil change");
        // The expected text comes from the reminder's own formatter, so the check follows whatever
        // format it produces.
        assertEquals(oilChange.formatMileage(context, true), ((TextView) oil.findViewById(R.id.reminderMileage)).getText().toString());
        // A mileage-only reminder hides the date line.
        assertEquals(View.GONE, oil.findViewById(R.id.reminderDate).getVisibility());
        // 3000 of 6000 km driven since 4000.
        assertEquals(50, ((ProgressBar) oil.findViewById(R.id.reminderProgress)).getProgress());
        assertEquals("50%", ((TextView) oil.findViewById(R.id.reminderProgressPercent)).getText().toString());
        View papers = rows.get("Insurance");
        assertEquals(insurance.formatStartDate(context), ((TextView) papers.findViewById(R.id.reminderDate)).getText().toString());
        assertEquals(View.GONE, papers.findViewById(R.id.reminderMileage).getVisibility());
        // An insurance reminder with a date shows the date and hides the mileage; its progress is
        // 75 of 100 days.
        assertEquals("75%", ((TextView) papers.findViewById(R.id.reminderProgressPercent)).getText().toString());
    }

    @Test
    public void theFuelButtonOpensTheRefuelEditorForTheCar() {
        // Set before the widget is configured, since configuring is when the widget's views are
        // built.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("fuel_stats_on_off", true).commit();
        int widgetId = widgetForVan();
        widgets.getViewFor(widgetId).findViewById(R.id.FUEL_BUTTON).performClick();
        // The button's click is recorded as an activity start on the application; that intent is
        // then given to MainActivity.
        Intent fromWidget = shadowOf((Application) context).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, fromWidget).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // MainActivity is expected to pass the click on to AddInfoActivity with the fuel event
        // type and make the van the current car.
        Intent editor = shadowOf(main).getNextStartedActivity();
        assertEquals(AddInfoActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(EventType.FUEL.ordinal(), editor.getIntExtra("com.torsavex.android.carapps.talnora.action.INFO_TYPE", -1));
        assertEquals(van, app.talnora.util.TalnoRaUtil.getCurrentCarId(context));
    }

    @Test
    public void theWorkerRefreshesEveryWidget() throws InterruptedException {
        // A new widget shows the first car of the garage list, the van.
        int first = widgets.createWidget(TalnoRaWidget.class, R.layout.widget);
        // The second widget is bound straight through the database, skipping the configure screen.
        int second = widgets.createWidget(TalnoRaWidget.class, R.layout.widget);
        db.saveWidget(second, firstCar);
        // Both cars are renamed after the widgets exist, so the new titles can appear only if the
        // worker redraws every widget.
        db.updateCar(van, new GarageCar(van, null, "Red van", -1, "", "", "", "", 1, "car", ""));
        db.updateCar(firstCar, new GarageCar(firstCar, null, "Old car", -1, "", "", "", "", 0, "car", ""));

        WorkManager.getInstance(context).enqueue(OneTimeWorkRequest.from(WidgetUpdateWorker.class));
        // The worker runs on WorkManager's threads, so the test polls and lets the main looper
        // deliver the redraws.
        TestWork.waitFor(() -> "Red van".equals(title(first)) && "Old car".equals(title(second)));
    }

    @Test
    public void theSystemsUpdateBroadcastReachesTheWidgetThroughTheManifest() {
        int widgetId = widgets.createWidget(TalnoRaWidget.class, R.layout.widget);
        db.updateCar(van, new GarageCar(van, null, "Red van", -1, "", "", "", "", 1, "car", ""));
        // The explicit component sends the broadcast to the receiver declared in the manifest;
        // idling the main looper delivers it.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(context, TalnoRaWidget.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Red van", title(widgetId));
    }

    @Test
    public void twoCarsBringTheWidgetInfoOnce() {
        // Makes the shadow report pinning as supported, which the add button needs to pin a
        // widget.
        widgets.setRequestPinAppWidgetSupported(true);
        // setUp left two cars, and the first start of MainActivity is expected to open the widget
        // info screen.
        Intent info = shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getNextStartedActivity();
        assertEquals(FirstShowWidgetInfoActivity.class.getName(), info.getComponent().getClassName());
        FirstShowWidgetInfoActivity activity = Robolectric.buildActivity(FirstShowWidgetInfoActivity.class, info).setup().get();
        activity.findViewById(R.id.addWidgetButton).performClick();
        assertTrue(activity.isFinishing());
        // The add button asks the launcher to pin one widget.
        assertEquals(1, AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, TalnoRaWidget.class)).length);

        // A second start of MainActivity opens nothing: the info screen is shown only once.
        assertNull(shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getNextStartedActivity());
    }
}
