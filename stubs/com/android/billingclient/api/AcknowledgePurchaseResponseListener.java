/*
 * Stand-in for the Play Billing library (not served; the store is not rebuilt): told when a
 * purchase has been acknowledged.
 */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
