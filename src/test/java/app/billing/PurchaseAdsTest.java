/*
 * Robolectric tests that feed purchases into billing and check their effects on ads and screens.
 * setUp clears the BillingLifecycle singleton by reflection. startBilling then attaches it to a
 * new LifecycleRegistry moved to RESUMED, and it must run before any activity is built. Purchases
 * enter through BillingClient.recordPurchase. Results are read from TalnoRaUtil.shouldShowAds,
 * from the purchase screen's finishing state and from ad views in an editor and in settings.
 */
package app.billing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import app.data.TalnoRaDatabase;
import app.talnora.util.TalnoRaUtil;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.torsavex.android.carapps.talnora.activities.AddInfoActivity;
import com.torsavex.android.carapps.talnora.activities.PreferencesActivity;
import com.torsavex.android.carapps.talnora.activities.PurchaseActivity;
import com.torsavex.android.carapps.talnora.data.GarageCar;

import common.EventType;
import common.OperationType;

import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import talnora.R;

/** Buying ads off (job 16) and the native ads shown while unpaid (job 17). */
@RunWith(RobolectricTestRunner.class)
public class PurchaseAdsTest {
    /**
     * Intent extra keys are this prefix plus a name, for example the prefix followed by INFO_TYPE.
     */
    private static final String A = "com.torsavex.android.carapps.talnora.action.";
    private Application app;
    /**
     * Replaced by each startBilling call; the owner made there returns this field, not a captured
     * registry.
     */
    private LifecycleRegistry mainLifecycle;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        forgetBilling();
    }

    /** The billing singleton outlives a test's application; each test starts from none. */
    public static void forgetBilling() throws Exception {
        // getDeclaredField throws NoSuchFieldException if the field is renamed, failing every test
        // in setUp; setAccessible lets the write through if the field is not public.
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
        // Added while the registry is still INITIALIZED, so billing receives ON_CREATE, ON_START
        // and ON_RESUME in order when the state jumps to RESUMED.
        mainLifecycle.addObserver(billing);
        mainLifecycle.setCurrentState(Lifecycle.State.RESUMED);
        return billing;
    }

    public static Purchase purchase(String product, int state) {
        // The token is the product id plus .token, for example talnora.full_version.token.
        return new Purchase(Collections.singletonList(product), state, product + ".token", false);
    }

    @Test
    public void purchaseScreenListsBothProductsAndClosesOnlyWhenAPurchaseArrives() {
        startBilling();
        PurchaseActivity screen = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        TextView adsOffPrice = screen.findViewById(R.id.purchase_ads_off_price);
        TextView fullVersionPrice = screen.findViewById(R.id.purchase_full_version_price);
        // Each price row must differ from its format string filled with "?", for both products.
        assertNotEquals(screen.getString(R.string.ads_off_price, "?"), adsOffPrice.getText().toString());
        assertNotEquals(screen.getString(R.string.full_version_price, "?"), fullVersionPrice.getText().toString());

        // The store sells nothing here: both buy attempts leave the ads on and the screen open.
        screen.findViewById(R.id.purchase_ads_off_button).performClick();
        screen.findViewById(R.id.purchase_full_version_button).performClick();
        assertTrue(TalnoRaUtil.shouldShowAds(app));
        assertFalse(screen.isFinishing());

        Purchase bought = purchase("talnora.annual_ads_off", Purchase.PurchaseState.PURCHASED);
        // The assertions follow recordPurchase with no looper idle, so the ads flag, the
        // acknowledgement and the finishing are expected to be done by then.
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
        // Starting billing after only a pending purchase must flip the stored "false" back to
        // showing ads.
        assertTrue(TalnoRaUtil.shouldShowAds(app));

        // The one-time product found on the next connection turns them off again.
        mainLifecycle.setCurrentState(Lifecycle.State.DESTROYED);
        // forgetBilling is not called after the DESTROYED step, so the second startBilling gets
        // the instance through getInstance again; the pending subscription stays recorded.
        BillingClient.recordPurchase(app, BillingClient.ProductType.INAPP,
                purchase("talnora.full_version", Purchase.PurchaseState.PURCHASED));
        startBilling();
        assertFalse(TalnoRaUtil.shouldShowAds(app));
    }

    @Test
    public void editorsShowTheNativeAdFromTheFourthOpenedWhileUnpaid() {
        startBilling();
        TalnoRaDatabase db = new TalnoRaDatabase(app);
        TalnoRaUtil.setCurrentCar(app, db.insertCar(
                new GarageCar(-1, null, "Blue van", -1, "AB 123", "diesel", "", "", 0, "car", "km")));
        // The same intent opens every editor: an add operation on repairs, both passed as enum
        // ordinals.
        Intent add = new Intent(app, AddInfoActivity.class);
        add.putExtra(A + "INFO_TYPE", EventType.REPAIRS.ordinal());
        add.putExtra(A + "EDIT_OPERATION_TYPE", OperationType.ADD_OPERATION.ordinal());
        for (int opened = 1; opened <= 5; opened++) {
            // The purchase is recorded before the fifth editor is built, so that editor starts
            // paid.
            if (opened == 5) {  // paid: no ad any more
                BillingClient.recordPurchase(app, BillingClient.ProductType.SUBS,
                        purchase("talnora.annual_ads_off", Purchase.PurchaseState.PURCHASED));
            }
            AddInfoActivity editor = Robolectric.buildActivity(AddInfoActivity.class, add).setup().get();
            // Runs the main looper's queued tasks so that work posted during editor setup finishes
            // before its ad card is checked.
            shadowOf(Looper.getMainLooper()).idle();
            View adCard = editor.findViewById(R.id.adCard);
            // Only opened == 4 expects a visible card: editors 1 to 3 show none yet, and editor 5
            // opens after the purchase.
            assertEquals("editor " + opened, opened == 4, adCard.getVisibility() == View.VISIBLE);
            if (opened == 4) {
                TextView headline = adCard.findViewById(R.id.ad_headline);
                assertFalse(headline.getText().toString().isEmpty());
                // The shown ad must have a headline while its adLabel view stays GONE.
                assertEquals(View.GONE, adCard.findViewById(R.id.adLabel).getVisibility());
            }
        }
    }

    @Test
    public void settingsShowTheNativeAdUntilAPurchaseArrives() {
        startBilling();
        ActivityController<PreferencesActivity> settings = Robolectric.buildActivity(PreferencesActivity.class).setup();
        TextView headline = settings.get().findViewById(R.id.ad_headline);
        assertFalse(headline.getText().toString().isEmpty());

        BillingClient.recordPurchase(app, BillingClient.ProductType.SUBS,
                purchase("talnora.annual_ads_off", Purchase.PurchaseState.PURCHASED));
        // Idling lets the purchase's effect reach the open settings screen before its views are
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // After the purchase no view with the ad_container id remains, while root_frame is still
        // present.
        assertNull(settings.get().findViewById(R.id.ad_container));
        assertNotNull(settings.get().findViewById(R.id.root_frame));
    }
}
