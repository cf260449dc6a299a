/*
 * Picks one of two supplied host objects by an integer mode and, on each call, wraps it with the
 * result of Z80.c() in a new KG.
 */
package app.ads;

import com.google.android.gms.internal.ads.KG;
import com.google.android.gms.internal.ads.Z80;
import com.google.android.gms.internal.ads.cA0;
import com.google.android.gms.internal.ads.mA0;
import com.google.android.gms.internal.ads.sl0;

public final class AdResponseProvider implements cA0 {
    private final mA0 adSupplier;
    private final mA0 baseSupplier;
    private final mA0 modeSupplier;

    public AdResponseProvider(mA0 base, mA0 ad, mA0 unusedSupplier, mA0 mode) {
        this.baseSupplier = base;
        this.adSupplier = ad;
        this.modeSupplier = mode;
    }

    @Override
    public final Object b() {
        Object base = (BaseHost) baseSupplier.b();
        GarageHost ad = (GarageHost) adSupplier.b();
        sl0 empty = Z80.c();
        // Mode 2 selects the second supplier's object.
        Object provider = ((Integer)modeSupplier.b()).intValue() == 2 ? ad : base;
        return new KG(provider, empty);
    }
}
