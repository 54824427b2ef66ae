/*
 * Stand-in for Google Maps' LatLng (com.google.android.gms.maps, not served: it needs Google Play
 * services). Only what the app and the stand-in map use.
 */
package com.google.android.gms.maps.model;

/** A point on the earth in degrees. */
public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
