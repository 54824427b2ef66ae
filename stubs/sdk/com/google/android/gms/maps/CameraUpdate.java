/*
 * Stand-in for Google Maps' CameraUpdate (com.google.android.gms.maps, not served: it needs Google
 * Play services). Made by CameraUpdateFactory, applied by GoogleMap.moveCamera / animateCamera.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A camera move: to a point at the same zoom, or to fit a rectangle into the view or into a box of
 * the size given.
 */
public final class CameraUpdate {
    private final LatLng mTarget;
    private final LatLngBounds mBounds;
    /** The box to fit the rectangle into; 0 x 0 for the map view's own size. */
    private final int mWidth;
    private final int mHeight;
    private final int mPadding;

    CameraUpdate(LatLng target, LatLngBounds bounds, int width, int height, int padding) {
        mTarget = target;
        mBounds = bounds;
        mWidth = width;
        mHeight = height;
        mPadding = padding;
    }

    /** True for a rectangle fitted into the map view's own size, which needs the view laid out. */
    boolean needsMapSize() {
        return mBounds != null && mWidth == 0;
    }

    /**
     * The camera after this move on a view of width x height pixels. Fitting a rectangle centres
     * it and takes the largest zoom at which it fits inside the view (or the box given) less
     * padding on each side.
     */
    CameraPosition apply(CameraPosition camera, int width, int height) {
        if (mBounds == null) {
            return new CameraPosition(mTarget, camera.zoom);
        }
        if (mWidth > 0) {
            width = mWidth;
            height = mHeight;
        }
        LatLng sw = mBounds.southwest;
        LatLng ne = mBounds.northeast;
        LatLng centre = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
        double pixelsPerDegree = Math.min(
                Math.max(1, width - 2 * mPadding) / (ne.longitude - sw.longitude),
                Math.max(1, height - 2 * mPadding) / (ne.latitude - sw.latitude));
        float zoom = (float) (Math.log(pixelsPerDegree / Projection.pixelsPerDegree(0)) / Math.log(2));
        return new CameraPosition(centre, Math.max(GoogleMap.MIN_ZOOM, Math.min(GoogleMap.MAX_ZOOM, zoom)));
    }
}
