/*
 * Stand-in for the Play Billing library (not served; the store is not rebuilt): receives the
 * purchases owned of one product type.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
