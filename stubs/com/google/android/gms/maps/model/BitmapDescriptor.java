// Stand-in for Google Maps' BitmapDescriptor, a marker image. The stand-in map draws nothing,
// so it keeps no pixels.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
