/*
 * Stand-in for the Google Mobile Ads SDK (not served; no ad service is rebuilt): the state reported
 * when the SDK has started.
 */
package com.google.android.gms.ads.initialization;

public final class InitializationStatus {
}
