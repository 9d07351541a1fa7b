// Stand-in for Google Maps' Projection: the visible region worked out from the camera and the
// view's size in Web Mercator, with a world 256 px wide at zoom 0.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private final VisibleRegion region;

    Projection(CameraPosition camera, int width, int height) {
        double world = 256 * Math.pow(2, camera.zoom);
        double x = (camera.target.longitude + 180) / 360 * world;
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(camera.target.latitude))));
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
        double north = latitude(Math.max(0, y - height / 2.0) / world);
        double south = latitude(Math.min(world, y + height / 2.0) / world);
        double west = -180, east = 180 - 1e-9;
        if (width < world) {
            west = (x - width / 2.0) / world * 360 - 180;
            east = (x + width / 2.0) / world * 360 - 180;
        }
        region = new VisibleRegion(new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
    }

    /** Latitude of a point at the fraction y (0 top, 1 bottom) of the world's height. */
    private static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    public VisibleRegion getVisibleRegion() {
        return region;
    }
}
