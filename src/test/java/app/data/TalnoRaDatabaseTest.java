/*
 * Robolectric tests of TalnoRaDatabase on a real SQLite database: cars, events and reminders are
 * inserted and read back, with event queries filtered by type, date range and text. Event queries
 * take no car argument and return only the car set as current through TalnoRaUtil, so setUp makes
 * a car and sets it current before any test inserts. Further tests cover mileage lookups bounded
 * by UTC days, the merge of catalogue service intervals with saved JSON, and the upgrade of a
 * version-13 database file.
 */
package app.data;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.garage.ServiceCatalog;
import app.talnora.util.TalnoRaUtil;

import com.torsavex.android.carapps.talnora.data.BasicCarEventInfo;
import com.torsavex.android.carapps.talnora.data.CarReminder;
import com.torsavex.android.carapps.talnora.data.EventInterval;
import com.torsavex.android.carapps.talnora.data.FuelCarEventInfo;
import com.torsavex.android.carapps.talnora.data.GarageCar;
import com.torsavex.android.carapps.talnora.data.PapersCarEventInfo;
import com.torsavex.android.carapps.talnora.data.RepairCarEventInfo;

import common.EventType;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TalnoRaDatabaseTest {
    /**
     * One day in milliseconds, held as a long so that products such as 19000 * DAY do not overflow
     * int.
     */
    private static final long DAY = 24L * 3600 * 1000;
    /**
     * A whole number of days since the epoch, so D1 falls on a UTC midnight; the day-bound test
     * relies on this when it adds hours to it.
     */
    private static final long D1 = 19000 * DAY;

    private Context context;
    private TalnoRaDatabase db;
    private long carId;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        db = new TalnoRaDatabase(context);
        // The car gets a buy date 400 days before D1, and its id is kept for the insert helpers
        // and the assertions.
        carId = db.insertCar(new GarageCar(-1, null, "Blue van", D1 - 400 * DAY, "AB 123", "diesel", "", "", 0, "car", "km"));
        // Needed because queryEvents reads only the current car's events.
        TalnoRaUtil.setCurrentCar(context, carId);
    }

    // As the editors build them: label = description, title = category key, notes = custom image.
    private long addRepair(long car, long date, int mileage, String label) {
        return db.insertEvent(new RepairCarEventInfo(-1, car, date, mileage, label, "service_oil", 120,
                "Garage Nord", 80, 40, "V-77", "[]", null));
    }

    /**
     * The tenth argument, 16000, is what getNextMileage returns, as the first test checks.
     */
    private long addReminder(long car) {
        return db.insertReminder(new CarReminder(-1, car, "service_oil", "Next oil change", D1, 1000,
                "synthetic", -1, D1 + 365 * DAY, 16000, null));
    }

    @Test
    public void storesEventsAndRemindersAndReadsThemBackByTypeDateAndText() {
        addRepair(carId, D1, 1000, "Oil and filter");
        db.insertEvent(new PapersCarEventInfo(-1, carId, D1 + DAY, 1500, "Insurance", "paper_osago", 300,
                "yearly", "[]", null));
        db.insertEvent(new FuelCarEventInfo(-1, carId, D1 + 2 * DAY, 2000, 49.95, "Diesel", 1.5, 33.3, true, -1,
                "", "[]"));
        addReminder(carId);

        // Three events match ALL, because the reminder is stored apart and is not counted;
        // ALL_BUT_FUEL drops the refuel, leaving the repair and the papers event.
        assertEquals(3, db.queryEvents(EventType.ALL, -1, -1, null).size());
        assertEquals(2, db.queryEvents(EventType.ALL_BUT_FUEL, -1, -1, null).size());

        RepairCarEventInfo repair = (RepairCarEventInfo) db.queryEvents(EventType.REPAIRS, -1, -1, null).get(0);
        assertEquals("Oil and filter", repair.getLabel());
        assertEquals("service_oil", repair.getTitle());
        assertEquals(carId, repair.getCarId());
        assertEquals(D1, repair.getEventDate());
        assertEquals("Garage Nord", repair.getNotes2());
        assertEquals("V-77", repair.getNotes3());
        assertEquals(80, repair.getPartsCost(), 0);

        FuelCarEventInfo fuel = (FuelCarEventInfo) db.queryEvents(EventType.FUEL, -1, -1, null).get(0);
        assertEquals(33.3, fuel.getVolume(), 1e-9);
        assertEquals("Diesel", fuel.getStation());
        assertTrue(fuel.isFullTank());
        // getLastFuelType gives "Diesel", the value the refuel was stored with.
        assertEquals("Diesel", db.getLastFuelType());

        // half-open range [from, till)
        ArrayList<BasicCarEventInfo> inRange = db.queryEvents(EventType.ALL, D1 + DAY, D1 + 2 * DAY, null);
        // With from D1+DAY and till D1+2*DAY, the papers event at D1+DAY is kept while the refuel
        // at exactly D1+2*DAY is left out.
        assertEquals(1, inRange.size());
        assertTrue(inRange.get(0) instanceof PapersCarEventInfo);

        // Text search ignores case: "INSUR" finds the papers label "Insurance".
        assertEquals("Insurance", db.queryEvents(EventType.ALL, -1, -1, "INSUR").get(0).getLabel());
        assertEquals(1, db.queryEvents(EventType.ALL, -1, -1, "diesel").size());

        CarReminder reminder = db.queryReminders(carId).get(0);
        assertEquals("Next oil change", reminder.getLabel());
        assertEquals("service_oil", reminder.getTitle());
        assertEquals(16000, reminder.getNextMileage());
        assertEquals(carId, reminder.getCarId());
    }

    @Test
    public void eventsBelongToTheCurrentCarAndGoWithTheirCar() {
        long other = db.insertCar(new GarageCar(-1, null, "Red bike", -1, "", "", "", "", 0, "bike", ""));
        addRepair(carId, D1, 1000, "mine");
        addRepair(other, D1, 5000, "other");
        addReminder(carId);
        addReminder(other);

        // Both cars have a repair on D1, yet only the current car's "mine" is returned.
        assertEquals("mine", db.queryEvents(EventType.ALL, -1, -1, null).get(0).getLabel());

        // deleteCar takes the GarageCar object, so the other car is first fetched from the garage
        // list by its id.
        db.deleteCar(db.queryGarageCars(null).stream().filter(c -> c.getDbId() == other).findFirst().get());
        assertFalse(db.carExists(other));
        assertEquals(0, db.queryReminders(other).size());
        // Making the deleted car current and finding no events shows that its events were deleted
        // with it, not just hidden by the current-car filter.
        TalnoRaUtil.setCurrentCar(context, other);
        assertEquals(0, db.queryEvents(EventType.ALL, -1, -1, null).size());
        assertEquals(1, db.queryReminders(carId).size());
        // the default car made with the database, and the first car of this test
        assertEquals(2, db.getCarsCount());
    }

    @Test
    public void mileageLookupsUseUtcDayBounds() {
        // One reading at 10:00 UTC on D1 and the next at 01:00 UTC on the following day.
        addRepair(carId, D1 + 10 * 3600 * 1000, 1000, "morning");
        addRepair(carId, D1 + DAY + 3600 * 1000, 1400, "next day");

        assertEquals(1000, db.getLastMileageOnDay(D1, -1));
        // At 20:00 on D1 the flag decides the answer: with false no mileage is found, with true
        // the 1000 recorded earlier that day is returned.
        assertEquals(-1, db.getMileageOnDay(D1 + 20 * 3600 * 1000, false, -1));
        assertEquals(1000, db.getMileageOnDay(D1 + 20 * 3600 * 1000, true, -1));
        // The search starts after the end of D1's UTC day, so the 10:00 reading on D1 is skipped
        // and the 1400 of the next day is found.
        assertEquals(1400, db.getFirstMileageAfter(D1));
        // From D1+DAY the 1400 reading lies inside the given day and is excluded; no later reading
        // exists, so the result is -1.
        assertEquals(-1, db.getFirstMileageAfter(D1 + DAY));
    }

    @Test
    public void serviceIntervalsMergeCatalogueDefaultsWithSavedOnes() {
        // The saved JSON overrides only the oil interval, with 8000 km and 6 months; the other
        // catalogue entries keep their defaults, as service_to shows with 15000 km and 12 months.
        HashMap<String, EventInterval> intervals = GarageCar.buildIntervals(context,
                ServiceCatalog.findEntriesForVehicle(context, "car", true),
                "[{\"intervalType\":\"service_oil\",\"intervalMileage\":8000,\"intervalMonths\":6}]", "car", "km");
        assertEquals(8000, intervals.get("service_oil").getMileage());
        assertEquals(15000, intervals.get("service_to").getMileage());
        assertEquals(12, intervals.get("service_to").getMonths());
        // only the changed interval is saved
        assertEquals("[" + intervals.get("service_oil").toJson() + "]",
                EventInterval.formatIntervals(intervals, context, true, "car", "km"));

        // With no saved JSON and miles as the unit, the catalogue mileage comes back converted to
        // miles.
        HashMap<String, EventInterval> inMiles = GarageCar.buildIntervals(context,
                ServiceCatalog.findEntriesForVehicle(context, "car", true), "", "car", "miles");
        assertEquals(9321, inMiles.get("service_oil").getMileage());
        // findService returns null for a key the catalogue lacks, and findServiceKey maps a
        // display name back to its key.
        assertNull(ServiceCatalog.findService("service_car_wash", context));
        assertEquals("service_oil", ServiceCatalog.findServiceKey(context, "Oil change"));
    }

    @Test
    public void upgradeKeepsOldCarsAndMovesTheirChangedIntervalsIntoJson() {
        // The open database is closed and its file removed, so that a hand-made old schema can
        // take its place under the same name.
        db.close();
        context.deleteDatabase("talnora.db");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("talnora.db"), null);
        // Only to_interval_mileage is set away from its column default, to 20000; the oil columns
        // keep 15000 and 12.
        old.execSQL("CREATE TABLE garage_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, image_url TEXT, name TEXT,"
                + " plate_number TEXT, comment TEXT, attached_files TEXT, to_interval_mileage INTEGER DEFAULT 15000,"
                + " to_interval_months INTEGER DEFAULT 12, oil_interval_mileage INTEGER DEFAULT 15000,"
                + " oil_interval_months INTEGER DEFAULT 12, buy_date INTEGER)");
        old.execSQL("CREATE TABLE car_events_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT)");
        old.execSQL("CREATE TABLE car_reminders_table (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        old.execSQL("INSERT INTO garage_table (name, plate_number, comment, attached_files, to_interval_mileage, buy_date)"
                + " VALUES ('Old car', '', '', '', 20000, -1)");
        // Version 13 makes the next opening by TalnoRaDatabase run its upgrade path on this file.
        old.setVersion(13);
        old.close();

        // Opening the file here upgrades it, and the old row survives as a car with vehicle type
        // "car".
        GarageCar car = new TalnoRaDatabase(context).queryGarageCars(null).get(0);
        assertEquals("Old car", car.getName());
        assertEquals("car", car.getVehicleType());
        HashMap<String, EventInterval> intervals = GarageCar.parseIntervals(car.getIntervalsJson(), null);
        // Only the changed service_to interval is moved into the JSON, with its 20000 km and the
        // unchanged 12 months.
        assertEquals(1, intervals.size());
        assertEquals(20000, intervals.get("service_to").getMileage());
        assertEquals(12, intervals.get("service_to").getMonths());
    }
}
