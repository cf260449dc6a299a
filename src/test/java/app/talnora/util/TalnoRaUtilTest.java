package app.talnora.util;

import static org.junit.Assert.*;

import android.content.Context;
import android.widget.EditText;

import com.android.billingclient.api.Purchase;

import java.util.Collections;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The shared rules the editors, lists and purchase screen rest on. */
@RunWith(RobolectricTestRunner.class)
public class TalnoRaUtilTest {
    private static final long DAY = 24L * 3600 * 1000;
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void monthsCountOnlyWholeMonthsEitherWay() {
        long jan31 = 1706659200000L; // 2024-01-31 UTC
        long feb29 = TalnoRaUtil.addMonths(jan31, 1);
        assertEquals(jan31 + 29 * DAY, feb29);
        assertEquals(1, TalnoRaUtil.monthsBetween(jan31, feb29));
        assertEquals(0, TalnoRaUtil.monthsBetween(jan31, feb29 - 1));
        assertEquals(-12, TalnoRaUtil.monthsBetween(TalnoRaUtil.addMonths(jan31, 12), jan31));
        assertEquals(jan31, TalnoRaUtil.startOfDay(jan31 + 23 * 3600 * 1000));
    }

    @Test
    public void numbersAreShownSoThatTheEditorsParseThemBack() {
        Locale saved = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("1234.57", TalnoRaUtil.formatTwoDecimals(1234.567));
            assertEquals("12.5", TalnoRaUtil.formatDecimals(12.5, 3));
            assertEquals("12", TalnoRaUtil.formatTwoDecimals(12.0));
        } finally {
            Locale.setDefault(saved);
        }
        assertEquals(14, TalnoRaUtil.getTimeComponent(TalnoRaUtil.formatHourMinute(14, 5), true));
        assertEquals(5, TalnoRaUtil.getTimeComponent(TalnoRaUtil.formatHourMinute(14, 5), false));
    }

    @Test
    public void numberFiltersRefuseExtraDecimalsAndDecimalsWhereNoneAreAllowed() {
        EditText cost = new EditText(context);
        TalnoRaUtil.addDecimalFilter(cost, true);
        cost.setText("12.3");
        cost.append("4");
        cost.append("5");
        assertEquals("12.34", cost.getText().toString());

        EditText mileage = new EditText(context);
        TalnoRaUtil.addDecimalFilter(mileage, false);
        mileage.setText("120");
        mileage.append(".");
        assertEquals("120", mileage.getText().toString());
    }

    @Test
    public void settingsFallBackToTheirDefaults() {
        assertEquals(-1L, TalnoRaUtil.getCurrentCarId(context));
        assertEquals("percent", TalnoRaUtil.getRemindersSortOrder(context));
        assertTrue(TalnoRaUtil.isLightTheme(context));
        assertTrue(TalnoRaUtil.shouldShowAds(context));
        assertFalse(TalnoRaUtil.getCurrencyUnit(context).isEmpty());
        TalnoRaUtil.setCurrentCar(context, 7);
        assertEquals(7L, TalnoRaUtil.getCurrentCarId(context));
    }

    @Test
    public void onlyACompletedPurchaseOfTheProductCounts() {
        Purchase pending = new Purchase(Collections.singletonList("talnora.full_version"),
                Purchase.PurchaseState.PENDING, "t1", false);
        Purchase bought = new Purchase(Collections.singletonList("talnora.full_version"),
                Purchase.PurchaseState.PURCHASED, "t2", false);
        assertFalse(TalnoRaUtil.hasPurchase(null, Collections.singletonList(pending), "talnora.full_version"));
        assertFalse(TalnoRaUtil.hasPurchase(null, Collections.singletonList(bought), "talnora.annual_ads_off"));
        assertTrue(TalnoRaUtil.hasPurchase(Collections.emptyList(), Collections.singletonList(bought),
                "talnora.full_version"));
    }
}
