/*
 * Overrides b to build com.google.android.gms.internal.auth.d_2 from its arguments, casting
 * options to c_2.
 */
package w2;

import android.content.Context;
import android.os.Looper;

final class ProxyClientBuilder extends B2.a_2.a_3 {
    @Override
    public final B2.a_2.f_2 b(Context context, Looper looper, D2.b_2 settings, Object options, C2.c_2 connectionFailedListener, C2.h_2 connectionCallbacks) {
        return new com.google.android.gms.internal.auth.d_2(context, looper, settings, (c_2) options,
                connectionFailedListener, connectionCallbacks);
    }
}
