/*
 * Stand-in for Google Maps' OnMapReadyCallback (com.google.android.gms.maps, not served: it needs
 * Google Play services).
 */
package com.google.android.gms.maps;

/** Told by SupportMapFragment.getMapAsync once the map can be used. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
