/*
 * Stand-in for the Google Mobile Ads SDK (not served; no ad service is rebuilt): why an ad did not
 * load.
 */
package com.google.android.gms.ads;

public final class LoadAdError {
}
