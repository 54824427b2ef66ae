/*
 * Stand-in for Google Maps' MarkerOptions (com.google.android.gms.maps, not served: it needs Google
 * Play services). Only the members the app calls.
 */
package com.google.android.gms.maps.model;

/** What a new marker is given; each setter returns this, for chaining. */
public final class MarkerOptions {
    LatLng mPosition;
    BitmapDescriptor mIcon;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }

    /** Where the icon sits on the position. The stand-in draws no icon, so it is not kept. */
    public MarkerOptions anchor(float u, float v) {
        return this;
    }

    /** Whether the user may drag the marker. The stand-in has no dragging, so it is not kept. */
    public MarkerOptions draggable(boolean draggable) {
        return this;
    }
}
