/*
 * Robolectric tests of the refuel form: each test starts AddRefuelActivity from an intent, fills
 * or reads its fields, then presses back, which is the save path, and reads the FuelCarEventInfo
 * left in the result intent under ACTION + "EVENT_INFO_RESULT". The first test types a new refuel.
 * The second passes a stored event under ACTION + "EDIT_FUEL_EVENT" and checks that the event's
 * own values come back.
 */
package com.torsavex.android.carapps.talnora.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.torsavex.android.carapps.talnora.data.FuelCarEventInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import talnora.R;

@RunWith(RobolectricTestRunner.class)
public class RefuelFormTest {
    /**
     * Prefix shared by every extra key; the tests build each key by appending a name to it.
     */
    private static final String ACTION = "com.torsavex.android.carapps.talnora.action.";

    private static AddRefuelActivity start(Intent intent) {
        // setup() runs the activity through create, start and resume, so its views exist before
        // findViewById.
        return Robolectric.buildActivity(AddRefuelActivity.class, intent).setup().get();
    }

    private static void type(Activity activity, int field, String text) {
        EditText edit = activity.findViewById(field);
        // Focus moves here first, so the next field's requestFocus is a real focus change away
        // from this one.
        edit.requestFocus();
        edit.setText(text);
    }

    @Test
    public void volumeAndUnitPriceFillTheTotalAndSaveReturnsTheRefuel() {
        AddRefuelActivity activity = start(new Intent(RuntimeEnvironment.getApplication(), AddRefuelActivity.class));
        type(activity, R.id.unit_cost_field, "1.5");
        type(activity, R.id.volume_field, "40");
        // Focus leaves the volume field before the check, and the total is expected by then: 1.5
        // per unit × 40 = 60.
        activity.findViewById(R.id.mileage_field).requestFocus();
        assertEquals("60", ((EditText) activity.findViewById(R.id.total_cost_field)).getText().toString());

        // Back is how the form saves: the test expects it to finish the activity with RESULT_OK.
        activity.getOnBackPressedDispatcher().onBackPressed();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        FuelCarEventInfo refuel = shadowOf(activity).getResultIntent().getParcelableExtra(ACTION + "EVENT_INFO_RESULT");
        // Doubles are compared with a 1e-9 tolerance.
        assertEquals(60, refuel.getCost(), 1e-9);
        assertEquals(40, refuel.getVolume(), 1e-9);
        assertEquals(1.5, refuel.getPricePerUnit(), 1e-9);
    }

    @Test
    public void editingShowsTheEventsDateAndNotesAndKeepsItsId() {
        // 19000 whole days after the epoch plus 8 hours, in milliseconds, which is why the time
        // field is expected to read 08:00.
        long date = 19000L * 24 * 3600 * 1000 + 8 * 3600 * 1000;
        FuelCarEventInfo stored = new FuelCarEventInfo(7, 1, date, 1200, 50, "Diesel", 1.25, 40, true, -1, "motorway", "[]");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddRefuelActivity.class)
                .putExtra(ACTION + "EDIT_FUEL_OPERATION_TYPE", 1)
                .putExtra(ACTION + "EDIT_FUEL_EVENT", stored);
        AddRefuelActivity activity = start(intent);
        assertEquals("motorway", ((EditText) activity.findViewById(R.id.notes_field)).getText().toString());
        assertEquals("08:00", ((EditText) activity.findViewById(R.id.time_field)).getText().toString());

        activity.getOnBackPressedDispatcher().onBackPressed();

        // Nothing was typed, yet the result must carry the stored id 7, the exact date and the
        // notes.
        FuelCarEventInfo refuel = shadowOf(activity).getResultIntent().getParcelableExtra(ACTION + "EVENT_INFO_RESULT");
        assertEquals(7, refuel.getDbId());
        assertEquals(date, refuel.getEventDate());
        assertEquals("motorway", refuel.getNotes2());
    }
}
