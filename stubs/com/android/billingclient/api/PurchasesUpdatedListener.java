/*
 * Stand-in for the Play Billing library (not served; the store is not rebuilt): told of the
 * purchases that a purchase flow (or a purchase made elsewhere) brings.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
