/*
 * Stand-in for Google Maps' Marker (com.google.android.gms.maps, not served: it needs Google Play
 * services). Keeps position, title and info-window state; draws nothing.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/** A marker on a GoogleMap, made by GoogleMap.addMarker. */
public final class Marker {
    private final GoogleMap mMap;
    private final String mId;
    private LatLng mPosition;
    private String mTitle;
    private boolean mInfoWindowShown = false;

    /** Called by the stand-in GoogleMap.addMarker (another package); the app does not call it. */
    public Marker(GoogleMap map, String id, MarkerOptions options) {
        mMap = map;
        mId = id;
        mPosition = options.mPosition;
    }

    /** Unique among the markers of its map, and never reused. */
    public String getId() {
        return mId;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /** Takes the marker off its map, closing its info window. */
    public void remove() {
        hideInfoWindow();
        mMap.removeMarker(this);
    }

    /**
     * Opens this marker's info window, closing any other one of the map: the map's InfoWindowAdapter
     * is asked for its view now, so the window shows the data of this moment.
     */
    public void showInfoWindow() {
        mMap.openInfoWindow(this);
        mInfoWindowShown = true;
    }

    public void hideInfoWindow() {
        mInfoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return mInfoWindowShown;
    }
}
