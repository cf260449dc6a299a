/*
 * Robolectric tests of the stats tab in MainActivity over one car with three repairs and four
 * refuels, spread over last year and the current year. setUp fixes the data and turns fuel stats
 * on. It runs FuelConsumptionUpdater, so refuels carry their consumption before the screen reads
 * them. Each test opens the tab, may switch the period chip, then reads the summary texts, the bar
 * series and the consumption series. Dates are built in UTC from the year of MaterialDatePicker's
 * today, so the checks follow the calendar year whenever the tests run.
 */
package app.talnora.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.torsavex.android.carapps.talnora.activities.GarageActivity;
import com.torsavex.android.carapps.talnora.activities.MainActivity;
import com.torsavex.android.carapps.talnora.data.FuelCarEventInfo;
import com.torsavex.android.carapps.talnora.data.GarageCar;
import com.torsavex.android.carapps.talnora.data.RepairCarEventInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeMap;

import app.data.TalnoRaDatabase;
import app.export.FuelConsumptionUpdater;
import app.talnora.util.TalnoRaUtil;
import talnora.R;
import work.TestWork;

/** The stats tab of MainActivity over one car with three repairs and four refuels in two years. */
@RunWith(RobolectricTestRunner.class)
public class StatsTest {
    /**
     * One day in milliseconds; plot x values are whole days, so a timestamp divided by DAY gives
     * the key to look a point up by.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private int year;
    private long car;
    private MainActivity activity;

    /**
     * clear() zeroes every field, the time included, so the result is midnight UTC; callers pass a
     * month from 1 to 12, which is shifted to Calendar's 0-based month.
     */
    private static long utc(int year, int month, int day) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(year, month - 1, day);
        return c.getTimeInMillis();
    }

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        TestWork.start(context);
        shadowOf((Application) context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("fuel_stats_on_off", true).putString("currency_unit", "$").commit();
        TalnoRaDatabase db = new TalnoRaDatabase(context);
        // Uses the first car already in the database, so this setup needs the database to start
        // with at least one car.
        car = db.queryGarageCars(null).get(0).getDbId();
        TalnoRaUtil.setCurrentCar(context, car);
        Calendar today = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        today.setTimeInMillis(MaterialDatePicker.todayInUtcMilliseconds());
        year = today.get(Calendar.YEAR);

        // Repair costs: 100 and 250 last year, 400 this year.
        db.insertEvent(repair(car, utc(year - 1, 3, 10), 900, 100));
        db.insertEvent(repair(car, utc(year - 1, 11, 5), 1700, 250));
        db.insertEvent(repair(car, utc(year, 2, 3), 2300, 400));
        // Refuels, written as mileage, cost and litres: 1000 km, 60 and 40 l and then 1500 km,
        // 52.5 and 35 l last year; 2000 km, 70 and 45 l and then 2600 km, 45 and 30 l this year.
        db.insertEvent(refuel(car, utc(year - 1, 4, 1), 1000, 60, 40));
        db.insertEvent(refuel(car, utc(year - 1, 6, 1), 1500, 52.5, 35));
        db.insertEvent(refuel(car, utc(year, 1, 15), 2000, 70, 45));
        db.insertEvent(refuel(car, utc(year, 3, 1), 2600, 45, 30));
        // Consumption is worked out from the distance since the previous refuel, so the first
        // refuel has none; for example 35 l over 500 km gives 7 per 100 km.
        new FuelConsumptionUpdater(context).updateFuelConsumption(db, null);
    }

    private void openStats() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView navigation = activity.findViewById(R.id.bottom_navigation);
        navigation.setSelectedItemId(R.id.nav_stats);
        // Runs the main looper's posted work, so the tab is built and filled before any view is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RepairCarEventInfo repair(long car, long date, int mileage, double cost) {
        return new RepairCarEventInfo(-1, car, date, mileage, "", "service_brake_pads", cost, "", -1, -1, "", "", "");
    }

    private static FuelCarEventInfo refuel(long car, long date, int mileage, double cost, double volume) {
        return new FuelCarEventInfo(-1, car, date, mileage, cost, "", -1, volume, true, -1, "", "");
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void choosePeriod(int chipId) {
        ((ChipGroup) activity.findViewById(R.id.chip_group_period)).check(chipId);
        // Idles again so the views show the newly chosen period before they are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The plot's series of that title, as x (whole days) to y. */
    private TreeMap<Long, Double> series(int plotId, int titleId) {
        // Adds the points of every series carrying that title, keyed by x; if two points share an
        // x, the later one wins.
        XYPlot plot = activity.findViewById(plotId);
        TreeMap<Long, Double> points = new TreeMap<>();
        for (XYSeries series : plot.getRegistry().getSeriesList()) {
            if (activity.getString(titleId).equals(series.getTitle())) {
                for (int i = 0; i < series.size(); i++) {
                    points.put(series.getX(i).longValue(), series.getY(i).doubleValue());
                }
            }
        }
        return points;
    }

    private List<Double> consumption() {
        // Relies on the TreeMap's key order, so the list runs from the oldest refuel to the
        // newest.
        return new ArrayList<>(series(R.id.plot_fuel_consumption, R.string.series_fuel_consumption).values());
    }

    @Test
    public void summaryAndConsumptionFollowThePeriod() {
        // This year: repairs 400, fuel 70 + 45 = 115, total 515.
        openStats();
        // The current calendar year is the default period.
        assertEquals("515 $", text(R.id.text_total_cost));
        assertEquals("400 $", text(R.id.text_repair_cost));
        assertEquals("115 $", text(R.id.text_fuel_cost));
        assertEquals("0 $", text(R.id.text_other_cost));
        // 45 l over 500 km, then 30 l over 600 km.
        assertEquals(Arrays.asList(9.0, 5.0), consumption());

        // Over all records: repairs 100 + 250 + 400 = 750 and fuel 227.5, which is shown as 227,
        // and the total 977.5 is shown as 977, so halves are not rounded up; the 7.0 comes from
        // last year's second refuel.
        choosePeriod(R.id.chip_period_years);
        assertEquals("977 $", text(R.id.text_total_cost));
        assertEquals("750 $", text(R.id.text_repair_cost));
        assertEquals("227 $", text(R.id.text_fuel_cost));
        assertEquals(Arrays.asList(7.0, 9.0, 5.0), consumption());
    }

    @Test
    public void costBarsHoldTheTotalsPerMonthAndPerYear() {
        openStats();
        TreeMap<Long, Double> repairs = series(R.id.plot_costs_bar, R.string.series_stack_bottom);
        TreeMap<Long, Double> fuel = series(R.id.plot_costs_bar, R.string.series_fuel_costs);
        // Twelve monthly bars for this year, keyed by the first day of each month, with y in
        // thousands of the currency, so the 400 repair shows as 0.4 in February and all other
        // months add nothing.
        assertEquals(12, repairs.size());
        assertEquals(0.4, repairs.get(utc(year, 2, 1) / DAY), 1e-9);
        assertEquals(0.4, repairs.values().stream().mapToDouble(Double::doubleValue).sum(), 1e-9);
        assertEquals(0.07, fuel.get(utc(year, 1, 1) / DAY), 1e-9);
        assertEquals(0.045, fuel.get(utc(year, 3, 1) / DAY), 1e-9);

        choosePeriod(R.id.chip_period_years);
        repairs = series(R.id.plot_costs_bar, R.string.series_stack_bottom);
        fuel = series(R.id.plot_costs_bar, R.string.series_fuel_costs);
        // Yearly bars are keyed by the first day of each year: repairs are 100 + 250 = 350 and
        // then 400, and fuel is 60 + 52.5 = 112.5 and then 115, shown as 0.35, 0.4, 0.1125 and
        // 0.115.
        assertEquals(Arrays.asList(utc(year - 1, 1, 1) / DAY, utc(year, 1, 1) / DAY), new ArrayList<>(repairs.keySet()));
        assertEquals(Arrays.asList(0.35, 0.4), new ArrayList<>(repairs.values()));
        assertEquals(0.1125, fuel.get(utc(year - 1, 1, 1) / DAY), 1e-9);
        assertEquals(0.115, fuel.get(utc(year, 1, 1) / DAY), 1e-9);
    }

    @Test
    public void costBarsKeepTheRepairsWithFuelStatsOff() {
        // Switched off after setUp turned it on, to check that the repair bars do not depend on
        // the fuel series.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("fuel_stats_on_off", false).commit();
        openStats();
        TreeMap<Long, Double> repairs = series(R.id.plot_costs_bar, R.string.series_stack_bottom);
        assertEquals(0.4, repairs.get(utc(year, 2, 1) / DAY), 1e-9);
        assertEquals(0.4, repairs.values().stream().mapToDouble(Double::doubleValue).sum(), 1e-9);
    }

    @Test
    public void ownershipYearsWithoutBuyDateShowTheDialog() {
        openStats();
        ChipGroup types = activity.findViewById(R.id.chip_group_period_type);
        types.check(R.id.chip_period_type_ownership);
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.dialog_no_buy_date_title),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The type chip falls back to calendar years while the dialog is up, and the positive
        // button must start GarageActivity.
        assertEquals(R.id.chip_period_type_calendar, types.getCheckedChipId());

        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GarageActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ownershipYearsCountFromTheBuyDate() {
        Context context = RuntimeEnvironment.getApplication();
        // Sets the buy date to January 1 two years back, so ownership year 2 covers exactly last
        // calendar year.
        new TalnoRaDatabase(context).updateCar(car, new GarageCar(car, null, "Car", utc(year - 2, 1, 1),
                "", "", "", "", 0, "car", ""));
        openStats();
        assertEquals(R.id.chip_period_type_ownership,
                ((ChipGroup) activity.findViewById(R.id.chip_group_period_type)).getCheckedChipId());
        ChipGroup periods = activity.findViewById(R.id.chip_group_period);
        // Current, all time, and the second year of ownership, which holds the oldest record.
        assertEquals(3, periods.getChildCount());
        Chip second = (Chip) periods.getChildAt(2);
        // The chip label is the ownership year number followed by the year label.
        assertEquals("2 " + activity.getString(R.string.label_year), second.getText().toString());

        choosePeriod(second.getId());
        // Year 2 holds only last year's records: repairs 100 + 250 = 350, fuel 60 + 52.5 = 112.5,
        // total 462.5 shown as 462.
        assertEquals("462 $", text(R.id.text_total_cost));
        assertEquals("350 $", text(R.id.text_repair_cost));
    }

    @Test
    public void barLabelsNameTheMonthWestOfUtc() {
        TimeZone saved = TimeZone.getDefault();
        // New York is behind UTC, so midnight UTC on February 1 falls on the evening of January 31
        // there, and the label must still name February.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            openStats();
            XYPlot bars = activity.findViewById(R.id.plot_costs_bar);
            Format labels = bars.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).getFormat();
            // The expected label is the month's short name and a two-digit year, such as Feb 25
            // for 2025.
            assertEquals(String.format("Feb %02d", year % 100), labels.format(utc(year, 2, 1) / DAY));
        } finally {
            // Restores the default zone even when the test fails, because the JVM default would
            // otherwise leak into later tests.
            TimeZone.setDefault(saved);
        }
    }
}
