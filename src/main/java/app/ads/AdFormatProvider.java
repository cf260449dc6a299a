/*
 * Supplies the ad format taken from an AdConfig, asking the config again on each call, so a format
 * name of "BANNER" yields Kd.BANNER.
 */
package app.ads;

import com.google.android.gms.internal.ads.Kd;
import com.google.android.gms.internal.ads.cA0;
import com.google.android.gms.internal.ads.lA0;

public final class AdFormatProvider implements cA0 {
    private final AdConfig config;

    public AdFormatProvider(AdConfig adConfig) {
        this.config = adConfig;
    }

    @Override
    public final Object b() {
        Kd format = config.getAdFormat();
        lA0.b(format);
        return format;
    }
}
