/*
 * Stand-in for the Google Mobile Ads SDK (not served; no ad service is rebuilt): display options of
 * native ads (none are used).
 */
package com.google.android.gms.ads.nativead;

public final class NativeAdOptions {
    private NativeAdOptions() {
    }

    public static final class Builder {
        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
