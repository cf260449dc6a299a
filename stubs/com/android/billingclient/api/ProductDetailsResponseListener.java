/*
 * Stand-in for the Play Billing library (not served; the store is not rebuilt): receives the
 * details of the products asked for.
 */
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
