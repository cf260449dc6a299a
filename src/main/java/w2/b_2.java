package w2;

public final class b_2 {
    public static final x2.a_2 b;
    public static final B2.a_2<c_2> a;
    public static final B2.a_2.g_2 c;
    private static final B2.a_2.a_3 proxyClientBuilder;

    static {
        c = new B2.a_2.g_2<>();
        proxyClientBuilder = new ProxyClientBuilder();
        // Key c and proxyClientBuilder are assigned before the descriptor that takes them.
        a = new B2.a_2<c_2>("Auth.PROXY_API", proxyClientBuilder, c);
        b = new com.google.android.gms.internal.auth.f_2();
    }
}
