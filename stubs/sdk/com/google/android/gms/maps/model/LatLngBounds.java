/*
 * Stand-in for Google Maps' LatLngBounds (com.google.android.gms.maps, not served: it needs Google
 * Play services). Only what the app and the stand-in map use.
 */
package com.google.android.gms.maps.model;

/** The rectangle between a south-west and a north-east corner. */
public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }
}
