/*
 * Holds shared keys, client builders and API descriptors, created in order by one static
 * initializer. Fields a and c are read from b_2, so loading a_2 first runs b_2's initializer.
 */
package w2;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

public final class a_2 {
    public static final B2.a_2.g_2 e;
    public static final B2.a_2.g_2 f;
    private static final B2.a_2.a_3 credentialsClientBuilder;
    private static final B2.a_2.a_3 signInClientBuilder;
    public static final y2.a_2 d;
    @Deprecated
    public static final x2.a_2 c;
    public static final B2.a_2<GoogleSignInOptions> b;
    @Deprecated
    public static final B2.a_2<c_2> a;

    static {
        e = new B2.a_2.g_2<>();
        f = new B2.a_2.g_2<>();
        credentialsClientBuilder = new CredentialsClientBuilder();
        signInClientBuilder = new SignInClientBuilder();
        a = b_2.a;
        // The credentials API object is built with key e and credentialsClientBuilder.
        new B2.a_2<>("Auth.CREDENTIALS_API", credentialsClientBuilder, e);
        // Pairs the sign-in builder with key f; both must already be assigned above.
        b = new B2.a_2<GoogleSignInOptions>("Auth.GOOGLE_SIGN_IN_API", signInClientBuilder, f);
        c = b_2.b;
        d = new z2.f_2();
    }
}
