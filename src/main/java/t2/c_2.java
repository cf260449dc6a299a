/*
 * Runnable that stores a context, an ad unit id, a g_2 request and a b_2 callback. On run it
 * passes request.a() and the callback to a new Jp built from the context and id, and hands any
 * IllegalStateException with the label "RewardedInterstitialAd.load" to oo.c(context).a.
 */
package t2;

import Z1.g_2;

import android.content.Context;

import com.google.android.gms.internal.ads.Jp;
import com.google.android.gms.internal.ads.oo;

public final class c_2 implements Runnable {
    public final Context q;
    public final String X;
    public final g_2 Y;
    public final b_2 Z;

    public c_2(Context context, String adUnitId, g_2 request, b_2 callback) {
        this.q = context;
        this.X = adUnitId;
        this.Y = request;
        this.Z = callback;
    }

    @Override
    public final void run() {
        Context context = this.q;
        String adUnitId = this.X;
        g_2 request = this.Y;
        b_2 callback = this.Z;
        try {
            new Jp(context, adUnitId).d(request.a(), callback);
        } catch (IllegalStateException e) {
            oo.c(context).a(e, "RewardedInterstitialAd.load");
        }
    }
}
