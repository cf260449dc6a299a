/*
 * Stand-in for the Play Billing library (not served; the store is not rebuilt): the response code and
 * debug message of a billing call. 0 is OK, 1 the user cancelled, 3 billing unavailable.
 */
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
