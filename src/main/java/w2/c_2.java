package w2;

import android.os.Bundle;

public final class c_2 implements B2.a_2.d_2 {
    public static final c_2 X;
    private final Bundle bundle;

    static {
        // X holds an empty bundle and serves as the default instance.
        X = new c_2(new Bundle(), null);
    }

    c_2(Bundle bundle, i_2 ignored) {
        this.bundle = bundle;
    }

    /**
     * A copy of the bundle is returned, so callers' changes don't reach the stored one.
     */
    public final Bundle c() {
        return new Bundle(bundle);
    }

    @Override
    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        } else if (!(other instanceof c_2)) {
            return false;
        }
        return D2.f_2.a(bundle, ((c_2) other).bundle);
    }

    /**
     * Derived from the same bundle as equals, keeping the two consistent.
     */
    @Override
    public final int hashCode() {
        return D2.f_2.c(bundle);
    }
}
