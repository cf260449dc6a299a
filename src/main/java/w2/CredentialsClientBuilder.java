/*
 * Overrides a to build an O2.f_2 from its arguments, casting options to g_2.
 */
package w2;

import android.content.Context;
import android.os.Looper;

final class CredentialsClientBuilder extends B2.a_2.a_3 {
    @Override
    public final B2.a_2.f_2 a(Context context, Looper looper, D2.b_2 settings,
                              Object options, B2.g_2.a_2 connectionFailedListener, B2.g_2.b_2 connectionCallbacks) {
        return new O2.f_2(context, looper, settings, (g_2) options,
                connectionFailedListener, connectionCallbacks);
    }
}
