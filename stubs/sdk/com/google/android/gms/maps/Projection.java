/*
 * Stand-in for Google Maps' Projection (com.google.android.gms.maps, not served: it needs Google
 * Play services). A plain linear projection, not the real map's.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Turns points on the earth into view pixels for the camera of the moment it was taken: the
 * camera's target at the view's centre, north up, the same number of pixels per degree of latitude
 * and longitude (256 pixels for the whole 360 degrees at zoom 0, doubling with each zoom level).
 */
public final class Projection {
    private final CameraPosition mCamera;
    private final int mWidth;
    private final int mHeight;

    Projection(CameraPosition camera, int width, int height) {
        mCamera = camera;
        mWidth = width;
        mHeight = height;
    }

    static double pixelsPerDegree(float zoom) {
        return 256 * Math.pow(2, zoom) / 360;
    }

    public Point toScreenLocation(LatLng location) {
        double scale = pixelsPerDegree(mCamera.zoom);
        return new Point(
                (int) Math.round(mWidth / 2.0 + (location.longitude - mCamera.target.longitude) * scale),
                (int) Math.round(mHeight / 2.0 - (location.latitude - mCamera.target.latitude) * scale));
    }
}
