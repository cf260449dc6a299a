package app.billing;

import static org.junit.Assert.*;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.preference.PreferenceManager;

import app.talnora.util.TalnoRaUtil;
import app.ui.NativeAdPresenter;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.torsavex.android.carapps.talnora.activities.PurchaseActivity;

import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import talnora.R;

/** Buying ads off (job 16) and the native ads shown while unpaid (job 17). */
@RunWith(RobolectricTestRunner.class)
public class PurchaseAdsTest {
    private Application app;
    private LifecycleRegistry mainLifecycle;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The billing singleton outlives a test's application; each test starts from none.
        Field instance = BillingLifecycle.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Starts billing as MainActivity does: the singleton observes the main screen's lifecycle. */
    private BillingLifecycle startBilling() {
        LifecycleOwner owner = new LifecycleOwner() {
            @Override
            public Lifecycle getLifecycle() {
                return mainLifecycle;
            }
        };
        mainLifecycle = new LifecycleRegistry(owner);
        BillingLifecycle billing = BillingLifecycle.getInstance(app);
        mainLifecycle.addObserver(billing);
        mainLifecycle.setCurrentState(Lifecycle.State.RESUMED);
        return billing;
    }

    private static Purchase purchase(String product, int state) {
        return new Purchase(Collections.singletonList(product), state, product + ".token", false);
    }

    @Test
    public void purchaseScreenListsBothProductsAndClosesOnlyWhenAPurchaseArrives() {
        startBilling();
        PurchaseActivity screen = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        TextView adsOffPrice = screen.findViewById(R.id.purchase_ads_off_price);
        TextView fullVersionPrice = screen.findViewById(R.id.purchase_full_version_price);
        assertNotEquals(screen.getString(R.string.ads_off_price, "?"), adsOffPrice.getText().toString());
        assertNotEquals(screen.getString(R.string.full_version_price, "?"), fullVersionPrice.getText().toString());

        // The store sells nothing here: both buy attempts leave the ads on and the screen open.
        screen.findViewById(R.id.purchase_ads_off_button).performClick();
        screen.findViewById(R.id.purchase_full_version_button).performClick();
        assertTrue(TalnoRaUtil.shouldShowAds(app));
        assertFalse(screen.isFinishing());

        Purchase bought = purchase("talnora.annual_ads_off", Purchase.PurchaseState.PURCHASED);
        BillingClient.recordPurchase(app, BillingClient.ProductType.SUBS, bought);
        assertFalse(TalnoRaUtil.shouldShowAds(app));
        assertTrue(bought.isAcknowledged());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void connectingRestoresTheEntitlementAndTurnsAdsBackOnWithoutOne() {
        // A pending purchase grants nothing, and with no entitlement in either type ads come back.
        TalnoRaUtil.setShowAds(app, "false");
        BillingClient.recordPurchase(app, BillingClient.ProductType.SUBS,
                purchase("talnora.annual_ads_off", Purchase.PurchaseState.PENDING));
        startBilling();
        assertTrue(TalnoRaUtil.shouldShowAds(app));

        // The one-time product found on the next connection turns them off again.
        mainLifecycle.setCurrentState(Lifecycle.State.DESTROYED);
        BillingClient.recordPurchase(app, BillingClient.ProductType.INAPP,
                purchase("talnora.full_version", Purchase.PurchaseState.PURCHASED));
        startBilling();
        assertFalse(TalnoRaUtil.shouldShowAds(app));
    }

    @Test
    public void editorsShowTheNativeAdFromTheFourthOpenedWhileUnpaid() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setContentView(R.layout.repairs_editor);
        View root = activity.findViewById(R.id.rootLayout);
        View adCard = root.findViewById(R.id.adCard);
        NativeAdView adView = root.findViewById(R.id.nativeAdView);
        TextView label = root.findViewById(R.id.adLabel);
        TextView headline = root.findViewById(R.id.ad_headline);
        NativeAdPresenter editor = new NativeAdPresenter() { };
        adCard.setVisibility(View.GONE);
        for (int opened = 1; opened <= 4; opened++) {
            // as AbstractOperationFragment.showAd gates it
            if (TalnoRaUtil.shouldShowAds(activity) && editor.shouldShowAdAfterRecords(activity)) {
                editor.loadAndShowNativeAd(activity, root, adCard, adView, label);
            }
            assertEquals(opened == 4, adCard.getVisibility() == View.VISIBLE);
        }
        assertFalse(headline.getText().toString().isEmpty());
        assertEquals(View.GONE, label.getVisibility());
        assertEquals(4, PreferenceManager.getDefaultSharedPreferences(activity).getInt("add_records_number", 0));

        // Paid: the cached ad is not shown again.
        TalnoRaUtil.setShowAds(activity, "false");
        adCard.setVisibility(View.GONE);
        editor.loadAndShowNativeAd(activity, root, adCard, adView, label);
        assertEquals(View.GONE, adCard.getVisibility());
    }
}
