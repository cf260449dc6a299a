/*
 * Overrides a to build a z2.g_2 from its arguments, casting options to GoogleSignInOptions, so
 * non-null options of another type throw ClassCastException.
 */
package w2;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

final class SignInClientBuilder extends B2.a_2.a_3 {
    @Override
    public final B2.a_2.f_2 a(Context context, Looper looper, D2.b_2 settings,
                              Object options, B2.g_2.a_2 connectionFailedListener, B2.g_2.b_2 connectionCallbacks) {
        return new z2.g_2(context, looper, settings, (GoogleSignInOptions) options,
                connectionFailedListener, connectionCallbacks);
    }
}
