/*
 * Stand-in for the Play Billing library (not served; the store is not rebuilt): a store that is
 * always reachable, offers every product asked for at one stand-in price, sells nothing (a purchase
 * flow ends as cancelled) and owns only the purchases that a test records with recordPurchase, kept
 * per application (one device each). Answers come at once, on the calling thread.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class BillingClient {

    public static final class ProductType {
        public static final String SUBS = "subs";
        public static final String INAPP = "inapp";

        private ProductType() {
        }
    }

    static final String STAND_IN_PRICE = "1.00 USD";
    private static final Map<Context, List<Purchase>> purchasesByApp = new WeakHashMap<>();
    private static final List<BillingClient> connectedClients = new ArrayList<>();

    private final Context app;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    private BillingClient(Context app, PurchasesUpdatedListener purchasesUpdatedListener) {
        this.app = app;
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context.getApplicationContext());
    }

    private static List<Purchase> purchasesOf(Context app) {
        List<Purchase> purchases = purchasesByApp.get(app);
        if (purchases == null) {
            purchases = new ArrayList<>();
            purchasesByApp.put(app, purchases);
        }
        return purchases;
    }

    /**
     * Records a purchase of the given product type as if the store had completed it, and tells the
     * connected clients, as the store tells an app of a purchase. Only tests call this.
     */
    public static void recordPurchase(Context context, String productType, Purchase purchase) {
        Context app = context.getApplicationContext();
        purchase.productType = productType;
        purchasesOf(app).add(purchase);
        for (BillingClient client : new ArrayList<>(connectedClients)) {
            if (client.app != app) continue;
            List<Purchase> update = new ArrayList<>();
            update.add(purchase);
            client.purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(0, ""), update);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        connectedClients.add(this);
        listener.onBillingSetupFinished(new BillingResult(0, ""));
    }

    public void endConnection() {
        ready = false;
        connectedClients.remove(this);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            details.add(new ProductDetails(product.productId, product.productType, STAND_IN_PRICE));
        }
        listener.onProductDetailsResponse(new BillingResult(0, ""), details);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> owned = new ArrayList<>();
        for (Purchase purchase : purchasesOf(app)) {
            if (purchase.productType.equals(params.productType)) owned.add(purchase);
        }
        listener.onQueryPurchasesResponse(new BillingResult(0, ""), owned);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        for (Purchase purchase : purchasesOf(app)) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) purchase.acknowledge();
        }
        listener.onAcknowledgePurchaseResponse(new BillingResult(0, ""));
    }

    /** There is no store to pay in: the flow ends as cancelled by the user, and nothing is bought. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = new BillingResult(1, "No store in this build");
        purchasesUpdatedListener.onPurchasesUpdated(result, null);
        return result;
    }

    public static final class Builder {
        private final Context app;
        private PurchasesUpdatedListener listener;

        private Builder(Context app) {
            this.app = app;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(app, listener);
        }
    }
}
