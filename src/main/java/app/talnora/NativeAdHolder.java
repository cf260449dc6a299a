package app.talnora;

import com.google.android.gms.ads.nativead.NativeAd;

/**
 * Keeps the last native ad loaded, so that the next screen can show it at once.
 */
public class NativeAdHolder {
    private static final NativeAdHolder instance = new NativeAdHolder();
    private NativeAd nativeAd;

    private NativeAdHolder() {
    }

    public static NativeAdHolder getInstance() {
        return instance;
    }

    public NativeAd getNativeAd() {
        return nativeAd;
    }

    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }
}
