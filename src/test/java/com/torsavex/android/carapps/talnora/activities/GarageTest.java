/*
 * Exercises the garage screen under Robolectric: adding, validating, listing, reordering,
 * searching and deleting cars, and a car's photo. setUp starts GarageActivity and drains the main
 * looper. addCar follows the same path a user does: it taps the add button, builds AddCarActivity
 * from the recorded request, fills the editor and saves. It passes the result back to the garage
 * only when the editor finished. Results are checked both in the list fragment's adapter and in
 * the database through stored(), and the asserted counts include one car more than each test adds.
 */
package com.torsavex.android.carapps.talnora.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SearchView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.data.TalnoRaDatabase;
import app.talnora.adapters.GarageAdapter;
import app.talnora.helpers.GarageItemTouchCallback;
import app.talnora.screens.GarageCarListFragment;
import app.talnora.util.TalnoRaUtil;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputLayout;
import com.torsavex.android.carapps.talnora.data.CarReminder;
import com.torsavex.android.carapps.talnora.data.EventInterval;
import com.torsavex.android.carapps.talnora.data.GarageCar;
import com.torsavex.android.carapps.talnora.data.RepairCarEventInfo;

import common.EventType;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import talnora.R;
import work.TestWork;

/** The garage, started as the main menu starts it. */
@RunWith(RobolectricTestRunner.class)
public class GarageTest {
    private Context context;
    private GarageActivity garage;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start and resume, and idle() lets its list
        // load before any test reads it.
        garage = Robolectric.buildActivity(GarageActivity.class, new Intent(context, GarageActivity.class))
                .setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private GarageCarListFragment list() {
        // The car list is whatever fragment sits in the container. Each helper looks it up again,
        // so the helpers still work after the list is reloaded.
        return (GarageCarListFragment) garage.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private ArrayList<String> listedNames() {
        ArrayList<String> names = new ArrayList<>();
        // Names come in adapter order, which is the on-screen order, so index 0 is the top row.
        for (GarageCar car : list().getAdapter().getItems()) {
            names.add(car.getName());
        }
        return names;
    }

    private RecyclerView.ViewHolder row(int position) {
        RecyclerView recyclerView = list().getRecyclerView();
        // Rows exist only after measure and layout; the 1000 by 2000 area holds every car these
        // tests add, and without it the holder lookup returns null.
        recyclerView.measure(0, 0);
        recyclerView.layout(0, 0, 1000, 2000);
        return recyclerView.findViewHolderForAdapterPosition(position);
    }

    private static void menu(Activity activity, int toolbar, int item) {
        ((MaterialToolbar) activity.findViewById(toolbar)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    /** Picks the service at row of the editor's interval sheet. */
    private static void pickService(AddCarActivity editor, int row) {
        // The interval field opens its sheet on a touch release, so a single ACTION_UP event is
        // sent instead of a click.
        editor.findViewById(R.id.INTERVAL_INPUT).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
        // The sheet can be found by its tag only after idle() has committed it.
        Fragment sheet = editor.getSupportFragmentManager()
                .findFragmentByTag("com.torsavex.android.carapps.talnora.action.SELECT_INFO_BOTTOM_SHEET_TAG");
        RecyclerView services = sheet.requireView().findViewById(R.id.recyclerView);
        services.measure(0, 0);
        services.layout(0, 0, 1000, 2000);
        services.findViewHolderForAdapterPosition(row).itemView.performClick();
        idle();
    }

    /**
     * Fills the car editor that the add button opens, with distance for the oil service or, from
     * the interval sheet, the service at serviceRow; saves it and hands its result back.
     */
    private AddCarActivity addCar(String name, int typeChip, int unitChip, String distance, int serviceRow) {
        // The add button starts the editor for a result; the recorded request serves both to build
        // the editor and to deliver its result back.
        garage.getFab().performClick();
        ShadowActivity.IntentForResult request = shadowOf(garage).getNextStartedActivityForResult();
        AddCarActivity editor = Robolectric.buildActivity(AddCarActivity.class, request.intent).setup().get();
        ((EditText) editor.findViewById(R.id.NAME_INPUT)).setText(name);
        ((EditText) editor.findViewById(R.id.PLATE_INPUT)).setText("AB " + name.length());
        // Fixed buy date in milliseconds, later asserted unchanged in the database.
        editor.setDate(1_600_000_000_000L);
        ((ChipGroup) editor.findViewById(R.id.VEHICLE_TYPE_GROUP)).check(typeChip);
        ((ChipGroup) editor.findViewById(R.id.UNITS_GROUP)).check(unitChip);
        // A negative serviceRow skips the sheet and leaves the distance on the oil service; any
        // other value picks that row's service first.
        if (serviceRow >= 0) {
            pickService(editor, serviceRow);
        }
        ((EditText) editor.findViewById(R.id.INTERVAL_VALUE_INPUT)).setText(distance);
        menu(editor, R.id.TOOLBAR, R.id.SAVE_ITEM);
        // Save finishes the editor only when the input is accepted. A refused save leaves it open,
        // and the open editor is returned so a test can read its errors.
        if (editor.isFinishing()) {
            shadowOf(garage).receiveResult(request.intent, shadowOf(editor).getResultCode(),
                    shadowOf(editor).getResultIntent());
            idle();
        }
        return editor;
    }

    private GarageCar stored(String name) {
        // Returns the first stored car with an equal name, or null when none matches, which is how
        // a deletion is checked.
        for (GarageCar car : new TalnoRaDatabase(context).queryGarageCars(null)) {
            if (car.getName().equals(name)) {
                return car;
            }
        }
        return null;
    }

    @Test
    public void addedCarsAreStoredAndListed() {
        addCar("Blue van", R.id.chip_type_car, R.id.chip_unit_km, "12000", -1);
        addCar("Red bike", R.id.chip_type_bike, R.id.chip_unit_miles, "3000", 3);

        // The two added cars plus the one present before; the car added later is expected at the
        // top.
        assertEquals(3, listedNames().size());
        assertEquals("Red bike", listedNames().get(0));
        assertEquals("Blue van", listedNames().get(1));
        GarageCar bike = stored("Red bike");
        assertEquals("bike", bike.getVehicleType());
        assertEquals("miles", bike.getVehicleUnits());
        assertEquals("AB 8", bike.getPlateNumber());
        assertEquals(1_600_000_000_000L, bike.getBuyDate());
        // The bike picked row 3 of the sheet, so its single interval is that service with the
        // typed 3000, not the oil service.
        HashMap<String, EventInterval> bikeIntervals = GarageCar.parseIntervals(bike.getIntervalsJson(), null);
        assertFalse(bikeIntervals.containsKey("service_oil"));
        assertEquals(1, bikeIntervals.size());
        assertEquals(3000, bikeIntervals.values().iterator().next().getMileage());
        // The van skipped the sheet, so its 12000 is stored under service_oil.
        assertEquals(12000, GarageCar.parseIntervals(stored("Blue van").getIntervalsJson(), null)
                .get("service_oil").getMileage());
    }

    @Test
    public void aTypedIntervalSurvivesSwitchingUnitsOrVehicleType() {
        garage.getFab().performClick();
        AddCarActivity editor = Robolectric.buildActivity(AddCarActivity.class,
                shadowOf(garage).getNextStartedActivityForResult().intent).setup().get();
        EditText interval = editor.findViewById(R.id.INTERVAL_VALUE_INPUT);

        // Switching the unit chip, and then the vehicle type chip, must leave the typed interval
        // text unchanged.
        interval.setText("12345");
        editor.findViewById(R.id.chip_unit_miles).performClick();
        assertEquals("12345", interval.getText().toString());
        interval.setText("2345");
        editor.findViewById(R.id.chip_type_bike).performClick();
        assertEquals("2345", interval.getText().toString());
    }

    @Test
    public void aPickedPhotoIsStoredAsAThumbnailAndShownInTheRow() throws Exception {
        File picked = new File(context.getCacheDir(), "picked.png");
        // A blank 1600 by 1200 PNG, so the pick is a real image with a 4:3 shape.
        ImageIO.write(new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "png", picked);
        garage.getFab().performClick();
        ShadowActivity.IntentForResult request = shadowOf(garage).getNextStartedActivityForResult();
        AddCarActivity editor = Robolectric.buildActivity(AddCarActivity.class, request.intent).setup().get();
        ((EditText) editor.findViewById(R.id.NAME_INPUT)).setText("Blue van");
        // Tapping the photo starts a picker for a result, which is answered at once with the PNG's
        // file URI.
        editor.findViewById(R.id.CAR_IMAGE).performClick();
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle();
        menu(editor, R.id.TOOLBAR, R.id.SAVE_ITEM);
        // Here the editor is expected to finish, so its result is passed back without the check
        // that addCar makes.
        shadowOf(garage).receiveResult(request.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        idle();

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Only the bounds are decoded: the stored thumbnail is expected to be 800 pixels wide,
        // half of the picked 1600.
        BitmapFactory.decodeFile(TalnoRaUtil.getFilePath(context, stored("Blue van").getImageUrl()), bounds);
        assertEquals(800, bounds.outWidth);
        ImageView photo = row(listedNames().indexOf("Blue van")).itemView.findViewById(R.id.carPhoto);
        // The row loads its picture asynchronously, so the test waits for a drawable; its width to
        // height ratio must stay 4/3 within 0.05.
        TestWork.waitFor(() -> photo.getDrawable() != null);
        assertEquals(4f / 3, (float) photo.getDrawable().getIntrinsicWidth() / photo.getDrawable().getIntrinsicHeight(), 0.05f);
    }

    @Test
    public void duplicateOrEmptyNameIsRefused() {
        addCar("Blue van", R.id.chip_type_car, R.id.chip_unit_km, "12000", -1);

        // A second car with the same name is refused: the editor stays open and the name field
        // shows the duplicate error.
        AddCarActivity twin = addCar("Blue van", R.id.chip_type_car, R.id.chip_unit_km, "9000", -1);
        assertFalse(twin.isFinishing());
        assertEquals(context.getString(R.string.DUPLICATE_NAME),
                ((TextInputLayout) twin.findViewById(R.id.NAME_LAYOUT)).getError());

        // A name of spaces only counts as empty.
        AddCarActivity blank = addCar("   ", R.id.chip_type_car, R.id.chip_unit_km, "9000", -1);
        assertFalse(blank.isFinishing());
        assertEquals(context.getString(R.string.NAME_REQUIRED),
                ((TextInputLayout) blank.findViewById(R.id.NAME_LAYOUT)).getError());
        // Only the first Blue van and the car present before are stored, because the refused saves
        // added nothing.
        assertEquals(2, new TalnoRaDatabase(context).queryGarageCars(null).size());
    }

    @Test
    public void dragMovesCarAndStoresOrder() {
        addCar("Blue van", R.id.chip_type_car, R.id.chip_unit_km, "12000", -1);
        addCar("Red bike", R.id.chip_type_bike, R.id.chip_unit_km, "3000", -1);
        GarageAdapter adapter = list().getAdapter();
        // The long click on the top row, Red bike, starts the drag as it does in the app.
        row(0).itemView.performLongClick();

        // onMove is called directly with the holders of rows 0 and 1, as the touch helper would
        // call it during a drag.
        new GarageItemTouchCallback(adapter).onMove(list().getRecyclerView(), row(0), row(1));

        assertEquals("Blue van", listedNames().get(0));
        // After the move Blue van is on top and has the larger order number, so the list is
        // expected to sort by descending order number.
        assertTrue(stored("Blue van").getOrderNumber() > stored("Red bike").getOrderNumber());
        // Reloading from the database must give the same order, which shows the move was stored.
        list().loadCars(null);
        assertEquals("Blue van", listedNames().get(0));
    }

    @Test
    public void searchBoxFiltersList() {
        addCar("Blue van", R.id.chip_type_car, R.id.chip_unit_km, "12000", -1);
        addCar("Red bike", R.id.chip_type_bike, R.id.chip_unit_km, "3000", -1);
        MaterialToolbar toolbar = garage.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.actionSearch).getActionView();

        // "BIKE" matches "Red bike", so the filter ignores case; an empty query brings back all
        // three cars.
        search.setQuery("BIKE", false);
        assertEquals(1, listedNames().size());
        assertEquals("Red bike", listedNames().get(0));
        search.setQuery("", false);
        assertEquals(3, listedNames().size());
    }

    @Test
    public void deletingFromAFilteredListKeepsTheOtherCarsOrder() {
        addCar("Blue van", R.id.chip_type_car, R.id.chip_unit_km, "12000", -1);
        addCar("Red bike", R.id.chip_type_bike, R.id.chip_unit_km, "3000", -1);
        addCar("White van", R.id.chip_type_car, R.id.chip_unit_km, "12000", -1);
        SearchView search = (SearchView) ((MaterialToolbar) garage.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.actionSearch).getActionView();

        // With "van" only Blue van and White van are shown; Blue van is selected by a long click
        // and deleted through the action mode.
        search.setQuery("van", false);
        row(listedNames().indexOf("Blue van")).itemView.performLongClick();
        list().getActionMode().getMenu().performIdentifierAction(R.id.action_delete_selected, 0);
        // With the filter cleared, White van, the last car added, must still be on top.
        search.setQuery("", false);

        assertNull(stored("Blue van"));
        assertEquals("White van", listedNames().get(0));
    }

    @Test
    public void deletingRecordsRemovesOnlyThatCarsEventsAndReminders() {
        addCar("Blue van", R.id.chip_type_car, R.id.chip_unit_km, "12000", -1);
        addCar("Red bike", R.id.chip_type_bike, R.id.chip_unit_km, "3000", -1);
        TalnoRaDatabase db = new TalnoRaDatabase(context);
        long van = stored("Blue van").getDbId();
        long bike = stored("Red bike").getDbId();
        // Each car gets one repair event and one reminder, so the deleted records can be told
        // apart by car.
        for (long car : new long[]{van, bike}) {
            db.insertEvent(new RepairCarEventInfo(-1, car, 1_700_000_000_000L, 1000, "service_oil", "Oil",
                    50, "", 30, 20, "", "", ""));
            db.insertReminder(new CarReminder(-1, car, "service_oil", "Oil", 1_800_000_000_000L, 20000,
                    "", -1, 1_700_000_000_000L, 10000, ""));
        }

        // Row 1 is Blue van, because the later Red bike is on top; clicking it opens the editor
        // for that car.
        row(1).itemView.performClick();
        ShadowActivity.IntentForResult request = shadowOf(garage).getNextStartedActivityForResult();
        AddCarActivity editor = Robolectric.buildActivity(AddCarActivity.class, request.intent).setup().get();
        // The editor's delete item asks for confirmation, and the positive button deletes the
        // van's records.
        menu(editor, R.id.TOOLBAR, R.id.DELETE_ITEM);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(db.queryReminders(van).isEmpty());
        assertEquals(1, db.queryReminders(bike).size());
        // queryEvents reads the current car, so the current car is switched before each count.
        TalnoRaUtil.setCurrentCar(context, van);
        assertTrue(db.queryEvents(EventType.ALL, -1, -1, null).isEmpty());
        TalnoRaUtil.setCurrentCar(context, bike);
        assertEquals(1, db.queryEvents(EventType.ALL, -1, -1, null).size());
        // The car itself remains; only its events and reminders are gone.
        assertNotNull(stored("Blue van"));
    }
}
