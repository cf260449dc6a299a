/*
 * Robolectric tests of AddInfoActivity as the repair, papers and refuel editor, each started from
 * MainActivity so that the list receiving the result does the storing. addFrom opens the main
 * screen on a tab and presses the add button, start builds the editor from the recorded intent,
 * and deliver passes the editor's result back to MainActivity; the stored rows are then read from
 * TalnoRaDatabase. idle advances the main looper after each step so that posted work runs. Fields
 * are filled through type, which moves the focus away so that listeners reacting to focus loss
 * recompute derived values.
 */
package app.talnora.screens;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.data.TalnoRaDatabase;
import app.garage.ServiceNames;
import app.talnora.util.TalnoRaUtil;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputLayout;
import com.torsavex.android.carapps.talnora.activities.AddInfoActivity;
import com.torsavex.android.carapps.talnora.activities.MainActivity;
import com.torsavex.android.carapps.talnora.data.BasicCarEventInfo;
import com.torsavex.android.carapps.talnora.data.FuelCarEventInfo;
import com.torsavex.android.carapps.talnora.data.GarageCar;
import com.torsavex.android.carapps.talnora.data.GeneralInfo;
import com.torsavex.android.carapps.talnora.data.PapersCarEventInfo;
import com.torsavex.android.carapps.talnora.data.RepairCarEventInfo;

import common.EventType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import talnora.R;

import work.TestWork;

/** The repair, papers and refuel editors, started as the main screen's lists start them. */
@RunWith(RobolectricTestRunner.class)
public class EditorsTest {
    /**
     * Prefix of the extra and fragment tag names the app uses.
     */
    private static final String A = "com.torsavex.android.carapps.talnora.action.";
    private static final long DAY = 24L * 3600 * 1000;

    private Context context;
    private TalnoRaDatabase db;
    private long carId;
    private long today;
    private MainActivity main;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        TestWork.start(context);
        db = new TalnoRaDatabase(context);
        carId = db.insertCar(new GarageCar(-1, null, "Blue van", -1, "AB 123", "diesel", "", "", 0, "car", "km"));
        TalnoRaUtil.setCurrentCar(context, carId);
        // Today's UTC midnight from the date picker, the base for the dates of events inserted
        // before an editor opens.
        today = MaterialDatePicker.todayInUtcMilliseconds();
    }

    /** Opens the main screen on a tab and taps its add button: the list starts the editor. */
    private IntentForResult addFrom(int tab) {
        // MainActivity is started with the launcher intent, as a user would start it.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The activity is kept in main, which deliver and the papers test use afterwards.
        main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(tab);
        idle();
        main.findViewById(R.id.fab).performClick();
        // The list starts the editor for a result; the recorded intent is both the editor's launch
        // intent and the request deliver hands back.
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /** Hands the editor's result back to the list that started it, which stores it. */
    private void deliver(IntentForResult started, AddInfoActivity editor) {
        // The editor must have finished with RESULT_OK; its result intent carries the edited
        // event.
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        idle();
    }

    private AddInfoActivity start(Intent intent) {
        // setup runs create, start and resume, and idle then lets the pager create its pages.
        ActivityController<AddInfoActivity> controller = Robolectric.buildActivity(AddInfoActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    private void idle() {
        // Runs tasks posted to the main looper, including those delayed by up to 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private Fragment page(AddInfoActivity activity, int position) {
        // ViewPager2 adds its page fragments under the tag "f" followed by the item id; looking a
        // page up by position relies on the item id matching the position.
        return activity.getSupportFragmentManager().findFragmentByTag("f" + position);
    }

    /** Types into a field and moves the focus away, as the user does. */
    private void type(View root, int id, String text) {
        EditText field = root.findViewById(id);
        // Focus first and clear it after, so the field's focus-change listener fires as it does
        // with real typing.
        field.requestFocus();
        field.setText(text);
        field.clearFocus();
    }

    private String text(View root, int id) {
        return ((EditText) root.findViewById(id)).getText().toString();
    }

    @Test
    public void addsARepairWithCategoryFromTheSheetAndPartsPlusLabourAsTotal() {
        IntentForResult started = addFrom(R.id.nav_repairs);
        AddInfoActivity activity = start(started.intent);
        // Choosing the oil category fills the description with the service's name, as checked
        // next.
        pick(activity, "service_oil");

        View page = page(activity, 0).requireView();
        assertEquals(context.getString(R.string.service_oil), text(page, R.id.descriptionInput));
        type(page, R.id.mileageInput, "12000");
        type(page, R.id.partsCostInput, "100");
        type(page, R.id.laborCostInput, "50.5");
        // 100 for parts plus 50.5 for labour gives a total of 150.5, formatted as the editor
        // formats two decimals.
        assertEquals(TalnoRaUtil.formatTwoDecimals(150.5), text(page, R.id.totalCostInput));

        // Back saves: the editor finishes with a result instead of discarding the input.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
        deliver(started, activity);
        // One repair is stored for the current car, with its title set to the picked key and the
        // total kept as its cost.
        ArrayList<BasicCarEventInfo> stored = db.queryEvents(EventType.REPAIRS, -1, -1, null);
        assertEquals(1, stored.size());
        RepairCarEventInfo repair = (RepairCarEventInfo) stored.get(0);
        assertEquals("service_oil", repair.getTitle());
        assertEquals(carId, repair.getCarId());
        assertEquals(12000, repair.getMileage());
        assertEquals(100, repair.getPartsCost(), 0.001);
        assertEquals(50.5, repair.getLaborCost(), 0.001);
        assertEquals(150.5, repair.getCost(), 0.001);
    }

    /** Taps a category in the open category sheet. */
    private void pick(AddInfoActivity activity, String key) {
        // The open sheet is found by its fragment tag.
        CarInfoSheet sheet = (CarInfoSheet) activity.getSupportFragmentManager()
                .findFragmentByTag(A + "SELECT_INFO_BOTTOM_SHEET_TAG");
        RecyclerView list = sheet.requireView().findViewById(R.id.recyclerView);
        // Measuring and laying out the list at a tall exact size makes it bind a view holder for
        // every row, so any category can be reached by position.
        list.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(20000, MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        // The row position is taken as the key's index in ServiceNames.carServiceKeys, so the
        // sheet must list services in that order.
        list.findViewHolderForAdapterPosition(Arrays.asList(ServiceNames.carServiceKeys).indexOf(key)).itemView.performClick();
        idle();
    }

    @Test
    public void aTotalTypedAfterAMileageActualizationRoundTripKeepsItsValue() {
        IntentForResult started = addFrom(R.id.nav_repairs);
        AddInfoActivity activity = start(started.intent);
        pick(activity, "service_oil");
        View page = page(activity, 0).requireView();
        type(page, R.id.partsCostInput, "100");
        type(page, R.id.laborCostInput, "50");
        // The category image reopens the sheet; picking mileage actualization and then oil again
        // passes the form through a category with other fields.
        for (String key : new String[] {"service_mileage_actualization", "service_oil"}) {
            page.findViewById(R.id.categoryImage).performClick();
            idle();
            pick(activity, key);
        }
        // The total is typed only after the round trip.
        type(page, R.id.totalCostInput, "80");

        activity.getOnBackPressedDispatcher().onBackPressed();
        deliver(started, activity);
        RepairCarEventInfo repair = (RepairCarEventInfo) db.queryEvents(EventType.REPAIRS, -1, -1, null).get(0);
        // The stored cost keeps the typed 80 instead of being recomputed, and the parts cost comes
        // back unset as -1.
        assertEquals(80, repair.getCost(), 0.001);
        assertEquals(-1, repair.getPartsCost(), 0.001);
    }

    @Test
    public void theToolbarsNavigationIconLeavesWithoutSaving() {
        IntentForResult started = addFrom(R.id.nav_papers);
        AddInfoActivity activity = start(started.intent);
        type(page(activity, 0).requireView(), R.id.descriptionInput, "Road tax");
        MaterialToolbar toolbar = activity.findViewById(R.id.TOOLBAR_ADD_INFO);
        assertNotNull(toolbar.getNavigationIcon());
        // The navigation icon is an ImageButton child of the toolbar, so clicking each such child
        // taps it.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }

        assertTrue(activity.isFinishing());
        // No result intent and no stored papers event: leaving this way discards the typed
        // description.
        assertNull(shadowOf(activity).getResultIntent());
        assertTrue(db.queryEvents(EventType.PAPERS, -1, -1, null).isEmpty());
    }

    @Test
    public void editsTwoPapersEventsAcrossThePager() {
        // Two papers events ten days apart; the list shows the newer one, "Road tax", first.
        long older = db.insertEvent(new PapersCarEventInfo(-1, carId, today - 20 * DAY, 1000, "Insurance", "paper_osago", 300, "", "[]", null));
        long newer = db.insertEvent(new PapersCarEventInfo(-1, carId, today - 10 * DAY, 1500, "Road tax", "paper_tax", 90, "", "[]", null));
        addFrom(R.id.nav_papers);
        RecyclerView list = ((EventListFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getRecyclerView();
        // Measuring with zero specs, which are unspecified, and laying out creates the list's
        // children, so row 0 can be clicked.
        list.measure(0, 0);
        list.layout(0, 0, 320, 2000);
        list.getChildAt(0).performClick();
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The editor opens on the tapped event at position 0, with the older event on the next
        // page.
        AddInfoActivity activity = start(started.intent);

        View page0 = page(activity, 0).requireView();
        assertEquals("Road tax", text(page0, R.id.descriptionInput));
        type(page0, R.id.descriptionInput, "Road tax 2025");
        ((ViewPager2) activity.findViewById(R.id.VIEW_PAGER)).setCurrentItem(1, false);
        idle();
        View page1 = page(activity, 1).requireView();
        assertEquals("Insurance", text(page1, R.id.descriptionInput));
        type(page1, R.id.totalCostInput, "350");

        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
        deliver(started, activity);
        // One back press saves both pages: the renamed event keeps its mileage of 1500, and the
        // older event keeps its label while its cost becomes 350.
        assertEquals("Road tax 2025", db.getEventById(newer).getLabel());
        assertEquals(1500, db.getEventById(newer).getMileage());
        assertEquals(350, db.getEventById(older).getCost(), 0.001);
        assertEquals("Insurance", db.getEventById(older).getLabel());
    }

    @Test
    public void addsAFullTankRefuelAndGetsTheConsumptionSinceTheLastFullTank() {
        // An earlier full tank of 40 litres at 1000 km, three days ago.
        db.insertEvent(new FuelCarEventInfo(-1, carId, today - 3 * DAY, 1000, 60, "Diesel", 1.5, 40, true, -1, "", "[]"));
        // The fuel statistics setting is switched on before the fuel tab is opened.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("fuel_stats_on_off", true).commit();
        IntentForResult started = addFrom(R.id.nav_fuel_stats);
        AddInfoActivity activity = start(started.intent);
        View page = page(activity, 0).requireView();
        // The fuel type is prefilled with "Diesel", the value of the earlier refuel.
        assertEquals("Diesel", text(page, R.id.ID_FUEL_TYPE_DROPDOWN));
        type(page, R.id.ID_FUEL_PER_LITER_EDIT, "2");
        type(page, R.id.ID_FUEL_LITERS_EDIT, "40");
        // The field with id ID_FUEL_DISTANCE_EDIT shows 2 times 40 = 80, the same 80 that is
        // stored as cost below.
        assertEquals(TalnoRaUtil.formatTwoDecimals(80), text(page, R.id.ID_FUEL_DISTANCE_EDIT));
        ((SwitchMaterial) page.findViewById(R.id.ID_FULL_TANK_SWITCH)).setChecked(true);
        type(page, R.id.ID_MILEAGE_EDIT, "1500");

        activity.getOnBackPressedDispatcher().onBackPressed();
        deliver(started, activity);
        // The list stores the refuel and FuelConsumptionUpdater computes it over the two full tanks.
        FuelCarEventInfo refuel = (FuelCarEventInfo) db.queryEvents(EventType.FUEL, -1, -1, null).get(0);
        assertEquals(80, refuel.getCost(), 0.001);
        assertEquals(2, refuel.getPricePerUnit(), 0.001);
        assertTrue(refuel.isFullTank());
        // 40 litres over the 500 km from 1000 to 1500 gives 40 * 100 / 500 = 8 per 100 km, which
        // the new refuel holds as its distance value.
        assertEquals(40 * 100.0 / 500, refuel.getDistance(), 0.001);
    }

    @Test
    public void refusesAMileageBelowTheOneRecordedBefore() {
        // The earlier repair records 10000 km five days ago.
        db.insertEvent(new RepairCarEventInfo(-1, carId, today - 5 * DAY, 10000, "Oil", "service_oil", 120, "", -1, -1, "", "[]", null));
        AddInfoActivity activity = start(addFrom(R.id.nav_repairs).intent);
        View page = page(activity, 0).requireView();
        type(page, R.id.mileageInput, "9000");

        activity.getOnBackPressedDispatcher().onBackPressed();
        // Back does not finish the editor and sets no result; the mileage layout shows the
        // mileageTooLow error with the formatted 10000.
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getResultIntent());
        assertEquals(context.getString(R.string.mileageTooLow, GeneralInfo.formatQuantity(10000, context, null, true)),
                String.valueOf(((TextInputLayout) page.findViewById(R.id.mileageLayout)).getError()));
    }
}
