package app.ads;

import com.google.android.gms.internal.ads.Kd;
import com.google.android.gms.internal.ads.zzbyz;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class AdConfig {
    private final String formatName;
    private final String adUnitId;
    private final zzbyz requestSettings;

    AdConfig(AdConfigBuilder builder, AdConfigAccess metadata) {
        formatName = AdConfigBuilder.getFormatName(builder);
        adUnitId = AdConfigBuilder.getAdUnitId(builder);
        requestSettings = AdConfigBuilder.getRequestSettings(builder);
    }

    /** Returns the ad format matching the configured format name. */
    public final Kd getAdFormat() {
        switch (formatName) {
            case "NATIVE":
                return Kd.AD_LOADER;
            case "INTERSTITIAL":
                return Kd.INTERSTITIAL;
            case "BANNER":
                return Kd.BANNER;
            case "REWARDED":
                return Kd.REWARD_BASED_VIDEO_AD;
            default:
                return Kd.AD_INITIATER_UNSPECIFIED;
        }
    }

    /** Returns the RequestSettings set by the builder. */
    final zzbyz getRequestSettings() {
        return requestSettings;
    }

    /** Returns the format name in lower case. */
    public final String getFormatName() {
        return formatName.toLowerCase(Locale.ROOT);
    }

    /** Returns the ad unit id set by the builder. */
    final String getAdUnitId() {
        return adUnitId;
    }

    /** Returns a set holding the lower-case format name. */
    public final Set getFormatNames() {
        Set s = new HashSet<>();
        s.add(formatName.toLowerCase(Locale.ROOT));
        return s;
    }
}
