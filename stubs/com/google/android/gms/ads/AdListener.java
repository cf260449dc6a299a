/*
 * Stand-in for the Google Mobile Ads SDK (not served; no ad service is rebuilt): told of an ad
 * load's failure.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError adError) {
    }
}
