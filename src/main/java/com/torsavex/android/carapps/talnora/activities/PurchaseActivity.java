/*
 * Shows the prices of an ads-off subscription and a full-version in-app product, and starts a
 * purchase when one of the two buttons is tapped. onCreate reads the subscription and in-app
 * product-detail maps from the billing lifecycle once and keeps them in fields; purchaseProduct
 * later looks the tapped product ID up in those same maps. A listener on the default shared
 * preferences closes the screen whenever the "show_ads" key changes. Window insets are applied as
 * margins so the toolbar and the scroll view stay clear of the system bars and the display cutout.
 */
package com.torsavex.android.carapps.talnora.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.preference.PreferenceManager;

import app.billing.BillingLifecycle;

import com.google.common.collect.ImmutableList;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.google.android.material.appbar.MaterialToolbar;

import core.DrawableIds;
import core.IdRes;
import core.LayoutIds;
import core.StringRes;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.List;
import java.util.Map;

import app.talnora.util.TalnoRaUtil;

/**
 * Shows the user the versions of the app they can purchase,
 * gives them a chance to view the prices, and lets them initiate the purchases.
 *
 * @see PreferencesActivity
 */

public class PurchaseActivity extends AppCompatActivity {

    /**
     * Its purchase lists are read in purchaseProduct to skip products the user already holds.
     */
    private BillingLifecycle billing;
    /**
     * Maps keyed by product ID, read once in onCreate and never refreshed; either may be null if
     * the billing client has not loaded details yet.
     */
    private Map<String, ProductDetails> subsProductDetails, inAppProductDetails;
    private MaterialToolbar toolbar;
    private ScrollView scrollView;
    private Button adsOffButton, fullVersionButton;
    private TextView adsOffPriceText, fullVersionPriceText;
    /**
     * Kept in a field so the listener stays reachable for as long as the activity exists.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

    /**
     * Does nothing if TalnoRaUtil.hasPurchase reports the product as already bought. Otherwise the
     * subscription map is searched first, then the in-app map, so an ID present in both resolves
     * to its subscription details.
     */
    private void purchaseProduct(String productID) {
        if (!TalnoRaUtil.hasPurchase(billing.subsPurchases.getValue(), billing.inAppPurchases.getValue(), productID)) {
            ProductDetails productDetails = null;
            if (subsProductDetails != null) {
                productDetails = subsProductDetails.get(productID);
            }
            if (productDetails == null) {
                if (inAppProductDetails != null) {
                    productDetails = inAppProductDetails.get(productID);
                }
            }
            // Reached when neither map is loaded or neither holds the ID; the user gets a dialog
            // and no billing flow starts.
            if (productDetails == null) {
                 new MaterialAlertDialogBuilder(PurchaseActivity.this)
                         .setTitle(getString(StringRes.product_unavailable_title))
                         .setMessage(getString(StringRes.product_unavailable_message))
                         .setPositiveButton(android.R.string.ok, (dialog, which) -> { })
                         .setIcon(DrawableIds.dialog_icon)
                         .show();
                 return;
            }

            ImmutableList<BillingFlowParams.ProductDetailsParams> pq = null;
            // Only this exact ID is sent without an offer token; every other ID is handled as a
            // subscription.
            if (productID.equals("talnora.full_version")) { // full price, in-app purchase
                pq = ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .build()
                );
            } else { // subscription
                List<ProductDetails.SubscriptionOfferDetails> offerDetails = productDetails.getSubscriptionOfferDetails();
                // A subscription needs an offer token, and the first offer is always taken; a null
                // or empty offer list leaves pq null, which the check below turns into the
                // unavailable dialog.
                if (offerDetails != null && offerDetails.size() > 0) {
                    pq = ImmutableList.of(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetails)
                                    .setOfferToken(offerDetails.get(0).getOfferToken())
                                    .build()
                    );
                }

            }
            if (pq == null) {
                new MaterialAlertDialogBuilder(PurchaseActivity.this)
                        .setTitle(getString(StringRes.product_unavailable_title))
                        .setMessage(getString(StringRes.product_unavailable_message))
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> { })
                        .setIcon(DrawableIds.dialog_icon)
                        .show();
                return;
            }
            // The flow carries exactly one product, the one built in pq above.
            BillingFlowParams billingFlowParams =
                    BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(pq)
                            .build();

            // Launch the billing flow
            BillingLifecycle.getInstance(getApplication())
                    .launchBillingFlow(this, billingFlowParams);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate, as in PreferencesActivity, but with false instead of true.
        TalnoRaUtil.setEdgeToEdge(this, false);
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_purchase);

        toolbar = findViewById(IdRes.activity_purchases_toolbar);
        toolbar.setTitle(StringRes.purchase_title);
        toolbar.setNavigationOnClickListener(e -> finish());

        scrollView = findViewById(IdRes.main_scrollview);

        // The toolbar takes the top, left and right insets and the scroll view takes the left,
        // right and bottom ones, so the top inset is applied only above the toolbar and the bottom
        // inset only below the content.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            // Apply the insets paddings to the view. Here we're simply applying
            // absolute margins. Alternatively, we could store the default paddings
            // and add to them when applying the insets to their default values.
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.topMargin = insets.top;
            mlp.leftMargin = insets.left;
            mlp.rightMargin = insets.right;

            v.setLayoutParams(mlp);

            // Return CONSUMED if we don't want the window insets to keep being
            // passed down to descendant views.
            return WindowInsetsCompat.CONSUMED;
        });

        ViewCompat.setOnApplyWindowInsetsListener(scrollView, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            // Apply the insets paddings to the view. Here we're simply applying
            // absolute margins. Alternatively, we could store the default paddings
            // and add to them when applying the insets to their default values.
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.leftMargin = insets.left;
            mlp.rightMargin = insets.right;
            mlp.bottomMargin = insets.bottom;

            v.setLayoutParams(mlp);

            // Return CONSUMED if we don't want the window insets to keep being
            // passed down to descendant views.
            return WindowInsetsCompat.CONSUMED;
        });

        adsOffPriceText = findViewById(IdRes.purchase_ads_off_price);
        fullVersionPriceText = findViewById(IdRes.purchase_full_version_price);

        adsOffButton = findViewById(IdRes.purchase_ads_off_button);
        fullVersionButton = findViewById(IdRes.purchase_full_version_button);

        adsOffButton.setOnClickListener(v -> {
            purchaseProduct("talnora.annual_ads_off");
        });

        fullVersionButton.setOnClickListener(v -> {
            purchaseProduct("talnora.full_version");
        });

        // Any change to this key closes the screen, whatever its new value is.
        prefsListener = (prefs, key) -> {
            if (key.equals("show_ads")) {
                finish();
            }
        };

        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);

        // Prices are read from the product details already loaded by the billing client.
        billing = BillingLifecycle.getInstance(getApplication());
        // If details were not loaded by this point, the prices stay "?" and every purchase attempt
        // shows the unavailable dialog, since these fields are not updated later.
        subsProductDetails = billing.subsProductDetails.getValue();
        inAppProductDetails = billing.inAppProductDetails.getValue();


        // Placeholder shown in place of a price whenever product details or offers are missing.
        String adsOffPrice = "?";
        String fullVersionPrice = "?";
        if (subsProductDetails != null) {
            if (subsProductDetails.get("talnora.annual_ads_off") != null) {
                List<ProductDetails.SubscriptionOfferDetails> offerDetails =
                        subsProductDetails.get("talnora.annual_ads_off").getSubscriptionOfferDetails();
                if (offerDetails != null && offerDetails.size() > 0) {
                    // The price comes from the first pricing phase of the first offer; if that
                    // phase is an introductory one, its price is what the user sees rather than
                    // the recurring price.
                    ProductDetails.PricingPhases pricingPhases =
                            offerDetails.get(0).getPricingPhases();
                    List<ProductDetails.PricingPhase> pricingPhaseList = pricingPhases.getPricingPhaseList();
                    if (pricingPhaseList.size() > 0) {
                        adsOffPrice = pricingPhaseList.get(0).getFormattedPrice();
                    }
                }
            }
        }
        // The formatted price, or "?", fills the single argument of the string resource.
        adsOffPriceText.setText(getString(StringRes.ads_off_price, adsOffPrice));

        if (inAppProductDetails != null) {
            if (inAppProductDetails.get("talnora.full_version") != null) {
                // The full version is read from its one-time purchase offer, so no pricing phases
                // are involved.
                ProductDetails.OneTimePurchaseOfferDetails offerDetails =
                        inAppProductDetails.get("talnora.full_version").getOneTimePurchaseOfferDetails();
                if (offerDetails != null) {
                    fullVersionPrice = offerDetails.getFormattedPrice();
                }
            }
        }
        fullVersionPriceText.setText(getString(StringRes.full_version_price, fullVersionPrice));
    }

}
