package app.talnora.screens;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.data.TalnoRaDatabase;
import app.export.FuelConsumptionUpdater;
import app.garage.ServiceNames;
import app.talnora.util.TalnoRaUtil;

import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputLayout;
import com.torsavex.android.carapps.talnora.activities.AddInfoActivity;
import com.torsavex.android.carapps.talnora.data.BasicCarEventInfo;
import com.torsavex.android.carapps.talnora.data.FuelCarEventInfo;
import com.torsavex.android.carapps.talnora.data.GarageCar;
import com.torsavex.android.carapps.talnora.data.GeneralInfo;
import com.torsavex.android.carapps.talnora.data.PapersCarEventInfo;
import com.torsavex.android.carapps.talnora.data.RepairCarEventInfo;

import common.EventType;
import common.OperationType;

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

import talnora.R;

/** The repair, papers and refuel editors, started as the event lists start them. */
@RunWith(RobolectricTestRunner.class)
public class EditorsTest {
    private static final String A = "com.torsavex.android.carapps.talnora.action.";
    private static final long DAY = 24L * 3600 * 1000;

    private Context context;
    private TalnoRaDatabase db;
    private long carId;
    private long today;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        db = new TalnoRaDatabase(context);
        carId = db.insertCar(new GarageCar(-1, null, "Blue van", -1, "AB 123", "diesel", "", "", 0, "car", "km"));
        TalnoRaUtil.setCurrentCar(context, carId);
        today = MaterialDatePicker.todayInUtcMilliseconds();
    }

    /** The intent of BaseEventListFragment.launchAddEvent. */
    private Intent addIntent(EventType type) {
        Intent intent = new Intent(context, AddInfoActivity.class);
        intent.putExtra(A + "INFO_TYPE", type.ordinal());
        intent.putExtra(A + "KNOWN_MILEAGE_FOR_TODAY", db.getKnownMileageOnDay(today, -1L));
        intent.putExtra(A + "EDIT_OPERATION_TYPE", OperationType.ADD_OPERATION.ordinal());
        if (type == EventType.FUEL) {
            intent.putExtra(A + "LAST_FUEL_TYPE", db.getLastFuelType());
        }
        return intent;
    }

    private AddInfoActivity start(Intent intent) {
        ActivityController<AddInfoActivity> controller = Robolectric.buildActivity(AddInfoActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private Fragment page(AddInfoActivity activity, int position) {
        return activity.getSupportFragmentManager().findFragmentByTag("f" + position);
    }

    /** Types into a field and moves the focus away, as the user does. */
    private void type(View root, int id, String text) {
        EditText field = root.findViewById(id);
        field.requestFocus();
        field.setText(text);
        field.clearFocus();
    }

    private String text(View root, int id) {
        return ((EditText) root.findViewById(id)).getText().toString();
    }

    private <T> T result(AddInfoActivity activity, String key) {
        Intent data = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(A + "SEND_EVENT_INFO_RESULT", data.getAction());
        return data.getParcelableExtra(A + key);
    }

    @Test
    public void addsARepairWithCategoryFromTheSheetAndPartsPlusLabourAsTotal() {
        AddInfoActivity activity = start(addIntent(EventType.REPAIRS));
        CarInfoSheet sheet = (CarInfoSheet) activity.getSupportFragmentManager()
                .findFragmentByTag(A + "SELECT_INFO_BOTTOM_SHEET_TAG");
        RecyclerView list = sheet.requireView().findViewById(R.id.recyclerView);
        list.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(20000, MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        int oil = Arrays.asList(ServiceNames.carServiceKeys).indexOf("service_oil");
        list.findViewHolderForAdapterPosition(oil).itemView.performClick();
        idle();

        View page = page(activity, 0).requireView();
        assertEquals(context.getString(R.string.service_oil), text(page, R.id.descriptionInput));
        type(page, R.id.mileageInput, "12000");
        type(page, R.id.partsCostInput, "100");
        type(page, R.id.laborCostInput, "50.5");
        assertEquals(TalnoRaUtil.formatTwoDecimals(150.5), text(page, R.id.totalCostInput));

        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
        RepairCarEventInfo repair = result(activity, "EVENT_INFO_RESULT");
        assertEquals("service_oil", repair.getTitle());
        assertEquals(-1, repair.getDbId());
        assertEquals(carId, repair.getCarId());
        assertEquals(12000, repair.getMileage());
        assertEquals(100, repair.getPartsCost(), 0.001);
        assertEquals(50.5, repair.getLaborCost(), 0.001);
        assertEquals(150.5, repair.getCost(), 0.001);
    }

    @Test
    public void editsTwoPapersEventsAcrossThePager() {
        long first = db.insertEvent(new PapersCarEventInfo(-1, carId, today - 20 * DAY, 1000, "Insurance", "paper_osago", 300, "", "[]", null));
        long second = db.insertEvent(new PapersCarEventInfo(-1, carId, today - 10 * DAY, 1500, "Road tax", "paper_tax", 90, "", "[]", null));
        Intent intent = new Intent(context, AddInfoActivity.class);
        intent.putExtra(A + "INFO_TYPE", EventType.PAPERS.ordinal());
        intent.putExtra(A + "EDIT_OPERATION_TYPE", OperationType.EDIT_OPERATION.ordinal());
        intent.putExtra(A + "EDIT_EVENT_INFO", db.getEventById(first));
        intent.putExtra(A + "USED_DB_IDS", new long[]{first, second});
        AddInfoActivity activity = start(intent);

        View page0 = page(activity, 0).requireView();
        assertEquals("Insurance", text(page0, R.id.descriptionInput));
        type(page0, R.id.totalCostInput, "350");
        ((ViewPager2) activity.findViewById(R.id.VIEW_PAGER)).setCurrentItem(1, false);
        idle();
        View page1 = page(activity, 1).requireView();
        assertEquals("Road tax", text(page1, R.id.descriptionInput));
        type(page1, R.id.descriptionInput, "Road tax 2025");

        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
        Intent data = shadowOf(activity).getResultIntent();
        ArrayList<BasicCarEventInfo> edited = data.getParcelableArrayListExtra(A + "EVENT_INFO_RESULT_ARRAY");
        assertEquals(OperationType.EDIT_OPERATION.ordinal(), data.getIntExtra(A + "EDIT_RESULT_OPERATION_TYPE", -1));
        assertEquals(2, edited.size());
        assertEquals(first, edited.get(0).getDbId());
        assertEquals(350, edited.get(0).getCost(), 0.001);
        assertEquals(second, edited.get(1).getDbId());
        assertEquals("Road tax 2025", edited.get(1).getLabel());
        assertEquals(1500, edited.get(1).getMileage());
    }

    @Test
    public void addsAFullTankRefuelAndGetsTheConsumptionSinceTheLastFullTank() {
        db.insertEvent(new FuelCarEventInfo(-1, carId, today - 3 * DAY, 1000, 60, "Diesel", 1.5, 40, true, -1, "", "[]"));
        AddInfoActivity activity = start(addIntent(EventType.FUEL));
        View page = page(activity, 0).requireView();
        assertEquals("Diesel", text(page, R.id.ID_FUEL_TYPE_DROPDOWN));
        type(page, R.id.ID_FUEL_PER_LITER_EDIT, "2");
        type(page, R.id.ID_FUEL_LITERS_EDIT, "40");
        assertEquals(TalnoRaUtil.formatTwoDecimals(80), text(page, R.id.ID_FUEL_DISTANCE_EDIT));
        ((SwitchMaterial) page.findViewById(R.id.ID_FULL_TANK_SWITCH)).setChecked(true);
        type(page, R.id.ID_MILEAGE_EDIT, "1500");

        activity.getOnBackPressedDispatcher().onBackPressed();
        FuelCarEventInfo refuel = result(activity, "EVENT_INFO_RESULT");
        assertEquals(80, refuel.getCost(), 0.001);
        assertEquals(2, refuel.getPricePerUnit(), 0.001);
        assertTrue(refuel.isFullTank());

        // What BaseEventListFragment and EventListFragment do with the result.
        long id = db.insertEvent(refuel);
        new FuelConsumptionUpdater(context).updateFuelConsumption(db, db.queryEvents(EventType.FUEL, -1, -1, null));
        assertEquals(40 * 100.0 / 500, ((FuelCarEventInfo) db.getEventById(id)).getDistance(), 0.001);
    }

    @Test
    public void refusesAMileageBelowTheOneRecordedBefore() {
        db.insertEvent(new RepairCarEventInfo(-1, carId, today - 5 * DAY, 10000, "Oil", "service_oil", 120, "", -1, -1, "", "[]", null));
        AddInfoActivity activity = start(addIntent(EventType.REPAIRS));
        View page = page(activity, 0).requireView();
        type(page, R.id.mileageInput, "9000");

        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getResultIntent());
        assertEquals(context.getString(R.string.mileageTooLow, GeneralInfo.formatQuantity(10000, context, null, true)),
                String.valueOf(((TextInputLayout) page.findViewById(R.id.mileageLayout)).getError()));
    }
}
