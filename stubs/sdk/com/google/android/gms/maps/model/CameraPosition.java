/*
 * Stand-in for Google Maps' CameraPosition (com.google.android.gms.maps, not served: it needs
 * Google Play services). Only what the app and the stand-in map use.
 */
package com.google.android.gms.maps.model;

/** Where the map looks: the point at the centre of the view and the zoom level. */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
