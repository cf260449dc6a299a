/*
 * Checks the main screen under Robolectric: the car chips, the bottom tabs and their event lists,
 * search, deleting a multiple selection, and back navigation. setUp grants the notification
 * permission, calls TestWork.start and deletes every stored car, so each test starts with an empty
 * garage unless addCarsWithEvents fills it. start() launches MainActivity from the package's
 * launcher intent and drains the main looper. listed() lays out the event list on screen and
 * returns its labels, which the tests compare with what addCarsWithEvents stored for the current
 * car.
 */
package com.torsavex.android.carapps.talnora.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SearchView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import app.data.TalnoRaDatabase;
import app.talnora.screens.EventListFragment;
import app.talnora.screens.ReminderListFragment;
import app.talnora.screens.StatsFragment;
import app.talnora.util.TalnoRaUtil;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.torsavex.android.carapps.talnora.data.BasicCarEventInfo;
import com.torsavex.android.carapps.talnora.data.FuelCarEventInfo;
import com.torsavex.android.carapps.talnora.data.GarageCar;
import com.torsavex.android.carapps.talnora.data.GeneralInfo;
import com.torsavex.android.carapps.talnora.data.PapersCarEventInfo;
import com.torsavex.android.carapps.talnora.data.RepairCarEventInfo;

import common.EventType;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import talnora.R;

import work.TestWork;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * One day in milliseconds.
     */
    private static final long DAY = 24L * 3600 * 1000;
    /**
     * 19000 days in milliseconds, the base date of every stored event.
     */
    private static final long D1 = 19000 * DAY;

    private Context context;
    private TalnoRaDatabase db;
    private long carA;
    private long carB;

    @Before
    public void setUp() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        context = application;
        db = new TalnoRaDatabase(context);
        TestWork.start(context);
        // Deleting all cars gives the first test an empty garage and gives the others a known one.
        for (GarageCar car : db.queryGarageCars(null)) {
            db.deleteCar(car);
        }
    }

    private MainActivity start() {
        // The launcher intent declared in the manifest, so the activity starts as it does from the
        // home screen.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void addCarsWithEvents() {
        // Each car gets the same four events, two repairs, one paper and one refuel, with the
        // owner's word in every label so the two cars' lists can be told apart.
        carA = db.insertCar(new GarageCar(-1, null, "Red car", D1, "A 1", "", "", "", 0, "car", "km"));
        carB = db.insertCar(new GarageCar(-1, null, "Blue van", D1, "B 2", "", "", "", 1, "car", "km"));
        for (long car : new long[] {carA, carB}) {
            String owner = car == carA ? "red" : "blue";
            db.insertEvent(new RepairCarEventInfo(-1, car, D1, 1000, "Oil " + owner, "service_oil", 100,
                    "", 60, 40, "", "[]", null));
            // The brake repair is a day later than the oil change and is expected above it in the
            // list.
            db.insertEvent(new RepairCarEventInfo(-1, car, D1 + DAY, 1200, "Brakes " + owner, "service_brake_pads",
                    200, "", 150, 50, "", "[]", null));
            db.insertEvent(new PapersCarEventInfo(-1, car, D1, 1100, "Insurance " + owner, "paper_osago", 300,
                    "", "[]", null));
            db.insertEvent(new FuelCarEventInfo(-1, car, D1, 1150, 50, "Diesel " + owner, 1.5, 33.3, true, -1,
                    "", "[]"));
        }
        // The red car is made current, so the lists start with its events.
        TalnoRaUtil.setCurrentCar(context, carA);
    }

    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static void select(MainActivity activity, int tab) {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(tab);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The labels of the shown event list, after checking that its rows were bound. */
    private static List<String> listed(MainActivity activity) {
        EventListFragment fragment = (EventListFragment) shown(activity);
        RecyclerView recyclerView = fragment.getRecyclerView();
        recyclerView.measure(0, 0);
        // Laid out at 320 by 2000 so that every row is bound; the assert below fails if any item
        // got no view.
        recyclerView.layout(0, 0, 320, 2000);
        assertEquals(fragment.getAdapter().getItems().size(), recyclerView.getChildCount());
        List<String> labels = new ArrayList<>();
        for (GeneralInfo item : fragment.getAdapter().getItems()) {
            // Refuels are named by their station, and every other event by its label.
            labels.add(item instanceof FuelCarEventInfo ? ((FuelCarEventInfo) item).getStation() : item.getLabel());
        }
        return labels;
    }

    @Test
    public void startWithNoCarCreatesADefaultCarAndMakesItCurrent() {
        MainActivity activity = start();

        // A start with no car must create exactly one car, make it current and show an empty event
        // list.
        ArrayList<GarageCar> cars = db.queryGarageCars(null);
        assertEquals(1, cars.size());
        assertEquals(cars.get(0).getId(), TalnoRaUtil.getCurrentCarId(context));
        assertTrue(shown(activity) instanceof EventListFragment);
        assertTrue(listed(activity).isEmpty());
    }

    @Test
    public void tabsListTheCurrentCarsEventsAndAChipSwitchesCarAndSearchFilters() {
        addCarsWithEvents();
        // With fuel_stats_on_off set, the first list shown holds refuels, hence "Diesel red".
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("fuel_stats_on_off", true).apply();
        MainActivity activity = start();

        ChipGroup chips = activity.findViewById(R.id.car_chip_group);
        // One chip per car, with the current car checked.
        assertEquals(2, chips.getChildCount());
        assertEquals("Red car", ((Chip) chips.findViewById(chips.getCheckedChipId())).getText().toString());

        assertEquals(List.of("Diesel red"), listed(activity));
        select(activity, R.id.nav_repairs);
        // Repairs are listed newest first.
        assertEquals(List.of("Brakes red", "Oil red"), listed(activity));
        select(activity, R.id.nav_papers);
        assertEquals(List.of("Insurance red"), listed(activity));
        select(activity, R.id.nav_reminders);
        assertTrue(shown(activity) instanceof ReminderListFragment);
        select(activity, R.id.nav_stats);
        assertTrue(shown(activity) instanceof StatsFragment);

        select(activity, R.id.nav_repairs);
        // The Blue van chip is found by its text and clicked, which must make that car current and
        // refill the shown list.
        for (int i = 0; i < chips.getChildCount(); i++) {
            Chip chip = (Chip) chips.getChildAt(i);
            if (chip.getText().toString().equals("Blue van")) {
                chip.performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(carB, TalnoRaUtil.getCurrentCarId(context));
        assertEquals(List.of("Brakes blue", "Oil blue"), listed(activity));

        SearchView search = (SearchView) activity.getToolbar().getMenu().findItem(R.id.action_search).getActionView();
        // "brak" matches "Brakes blue", so search ignores case.
        search.setQuery("brak", false);
        assertEquals(List.of("Brakes blue"), listed(activity));
    }

    private static View searchPart(SearchView search, String name) {
        // Finds the SearchView's inner views by their framework id names in the android package.
        return search.findViewById(search.getResources().getIdentifier(name, "id", "android"));
    }

    @Test
    public void aSearchWithNoMatchKeepsItsBoxAndClosingOrSwitchingTabsLiftsTheFilter() {
        addCarsWithEvents();
        MainActivity activity = start();
        SearchView search = (SearchView) activity.getToolbar().getMenu().findItem(R.id.action_search).getActionView();
        assertTrue(search.isShown());  // in the toolbar: one tap opens its text field
        // The search button opens the text field, so the view is no longer iconified.
        searchPart(search, "search_button").performClick();
        assertFalse(search.isIconified());

        search.setQuery("brak", false);
        assertEquals(List.of("Brakes red"), listed(activity));
        // The close button clears the query and lifts the filter, bringing both repairs back.
        searchPart(search, "search_close_btn").performClick();
        assertEquals(List.of("Brakes red", "Oil red"), listed(activity));

        // A query with no match empties the list, but the same SearchView must stay in the menu
        // and keep its text.
        search.setQuery("zzz", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(listed(activity).isEmpty());
        assertSame(search, activity.getToolbar().getMenu().findItem(R.id.action_search).getActionView());
        assertEquals("zzz", search.getQuery().toString());
        // Switching tabs lifts the filter: papers shows its single event although "zzz" is still
        // typed.
        select(activity, R.id.nav_papers);
        assertEquals(List.of("Insurance red"), listed(activity));
    }

    @Test
    public void twoSelectedEventsAreDeletedFromTheListAndTheDatabase() {
        addCarsWithEvents();
        MainActivity activity = start();
        RecyclerView recyclerView = ((EventListFragment) shown(activity)).getRecyclerView();
        // Without the fuel preference the first list holds the red car's repairs; listed() lays it
        // out so that the rows exist for the clicks below.
        listed(activity);

        // A long click starts the selection with the first row and a click adds the second; with
        // repairs selected the action mode offers to create a reminder.
        recyclerView.getChildAt(0).performLongClick();
        recyclerView.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((EventListFragment) shown(activity)).getActionMode().getMenu().findItem(R.id.action_create_reminder).isVisible());
        ((EventListFragment) shown(activity)).getActionMode().getMenu()
                .performIdentifierAction(R.id.action_delete_selected, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // Both of the red car's repairs are gone from the list and from the database, while the
        // blue van keeps its two.
        assertTrue(listed(activity).isEmpty());
        List<BasicCarEventInfo> stored = db.queryEvents(EventType.REPAIRS, -1, -1, null);
        assertTrue(stored.isEmpty());
        TalnoRaUtil.setCurrentCar(context, carB);
        assertEquals(2, db.queryEvents(EventType.REPAIRS, -1, -1, null).size());
    }

    @Test
    public void theRefuelListOffersNoReminder() {
        addCarsWithEvents();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("fuel_stats_on_off", true).apply();
        MainActivity activity = start();
        // Rows are laid out first; long-clicking a refuel row starts the action mode without the
        // create reminder item.
        listed(activity);
        ((EventListFragment) shown(activity)).getRecyclerView().getChildAt(0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(((EventListFragment) shown(activity)).getActionMode().getMenu().findItem(R.id.action_create_reminder).isVisible());
    }

    @Test
    public void backGoesToRepairsThenCloses() {
        MainActivity activity = start();
        select(activity, R.id.nav_papers);

        // From papers, the first back press returns to the repairs tab and keeps the activity
        // open; the second one finishes it.
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.nav_repairs,
                ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).getSelectedItemId());
        assertFalse(activity.isFinishing());

        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
