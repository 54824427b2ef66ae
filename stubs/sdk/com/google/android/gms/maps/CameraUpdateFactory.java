/*
 * Stand-in for Google Maps' CameraUpdateFactory (com.google.android.gms.maps, not served: it needs
 * Google Play services). Only the members the app calls.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /** Centres the camera on latLng, keeping the zoom. */
    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(latLng, null, 0, 0, 0);
    }

    /**
     * Centres the camera on bounds at the largest zoom that shows them all, padding pixels inside each edge.
     * As with the real map, it may be applied only once the map view has been laid out.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(null, bounds, 0, 0, padding);
    }

    /** The same within a box of width x height pixels centred on the map, so the map need not be laid out yet. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate(null, bounds, width, height, padding);
    }
}
