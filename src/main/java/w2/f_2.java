/*
 * Holds a Boolean and an account name; the options constructor calls g_2.d, then copies g_2.f and
 * g_2.e, and a(String) sets the name and returns this for chaining.
 */
package w2;

@Deprecated
public final class f_2 {
    protected String b;
    protected Boolean a;

    public f_2(g_2 options) {
        this.a = false;
        g_2.d(options);
        this.a = g_2.f(options);
        this.b = g_2.e(options);
    }

    public f_2() {
        this.a = false;
    }

    public final f_2 a(String accountName) {
        this.b = accountName;
        return this;
    }
}
