// Stand-in for Google Maps' MapsInitializer. The stand-in map needs no Google Play services, so
// there is nothing to set up.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static void initialize(Context context) {
    }
}
