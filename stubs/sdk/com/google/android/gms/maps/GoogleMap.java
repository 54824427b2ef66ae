/*
 * Stand-in for Google Maps' GoogleMap (com.google.android.gms.maps, not served: it needs Google
 * Play services). Keeps markers, camera and a plain projection so the app's own map code runs; it
 * draws no map. Only the members the app calls, plus two hooks for the stand-in's Marker.
 */
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.graphics.Point;
import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of a SupportMapFragment. Camera moves take effect at once (nothing is animated) and are
 * reported to the OnCameraChangeListener. A tap on the fragment's view hits the nearest marker
 * within TOUCH_RADIUS_DP of it: the OnMarkerClickListener is asked first; when it returns false
 * (or there is none) the map centres on the marker and opens its info window. A tap beside every
 * marker closes the open info window.
 */
public class GoogleMap {

    private static final String TAG = "GoogleMap";

    static final float MIN_ZOOM = 2;
    static final float MAX_ZOOM = 21;
    private static final float TOUCH_RADIUS_DP = 24;

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        /** true when the click was handled, false for the map's own handling. */
        boolean onMarkerClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        /** The whole info window, or null to have getInfoContents asked. */
        View getInfoWindow(Marker marker);

        /** The contents of the info window, or null for the default ones. */
        View getInfoContents(Marker marker);
    }

    private final SupportMapFragment mFragment;
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    /** Counts the markers ever added, so marker ids are never reused. */
    private int mMarkerCount = 0;
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private OnCameraChangeListener mOnCameraChangeListener;
    private OnMarkerClickListener mOnMarkerClickListener;
    private InfoWindowAdapter mInfoWindowAdapter;
    /** The marker whose info window was opened last. */
    private Marker mInfoWindowMarker;

    GoogleMap(SupportMapFragment fragment) {
        mFragment = fragment;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, "m" + mMarkerCount++, options);
        mMarkers.add(marker);
        return marker;
    }

    /**
     * Throws IllegalStateException, as the real map does, for newLatLngBounds(bounds, padding) while
     * the map view has not been laid out.
     */
    public void moveCamera(CameraUpdate update) {
        View view = mFragment.getView();
        if (update.needsMapSize() && (view == null || view.getWidth() == 0 || view.getHeight() == 0)) {
            throw new IllegalStateException("Map size can't be 0: the map view has not been laid out yet."
                    + " Wait for its layout or use newLatLngBounds(LatLngBounds, int, int, int).");
        }
        mCamera = update.apply(mCamera, width(), height());
        Log.d(TAG, "camera " + mCamera.target + " zoom " + mCamera.zoom);
        if (mOnCameraChangeListener != null) {
            mOnCameraChangeListener.onCameraChange(mCamera);
        }
    }

    /** The same as moveCamera: the stand-in draws nothing to animate. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** A projection for the current camera; later camera moves do not change it. */
    public Projection getProjection() {
        return new Projection(mCamera, width(), height());
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    /** Stand-in hook for Marker.remove (another package); the app does not call it. */
    public void removeMarker(Marker marker) {
        mMarkers.remove(marker);
    }

    /**
     * Stand-in hook for Marker.showInfoWindow (another package); the app does not call it. Closes
     * the info window open on another marker and asks the adapter for this one's view.
     */
    public void openInfoWindow(Marker marker) {
        if (mInfoWindowMarker != null && mInfoWindowMarker != marker) {
            mInfoWindowMarker.hideInfoWindow();
        }
        mInfoWindowMarker = marker;
        if (mInfoWindowAdapter != null && mInfoWindowAdapter.getInfoWindow(marker) == null) {
            mInfoWindowAdapter.getInfoContents(marker);
        }
    }

    /** A tap at view pixel (x, y), from SupportMapFragment's view. */
    void tap(float x, float y) {
        Projection projection = getProjection();
        double best = TOUCH_RADIUS_DP * Resources.getSystem().getDisplayMetrics().density;
        Marker hit = null;
        for (Marker marker : mMarkers) {
            Point point = projection.toScreenLocation(marker.getPosition());
            double distance = Math.hypot(point.x - x, point.y - y);
            if (distance <= best) {
                best = distance;
                hit = marker;
            }
        }
        if (hit == null) {
            if (mInfoWindowMarker != null) {
                mInfoWindowMarker.hideInfoWindow();
            }
        } else if (mOnMarkerClickListener == null || !mOnMarkerClickListener.onMarkerClick(hit)) {
            animateCamera(CameraUpdateFactory.newLatLng(hit.getPosition()));
            hit.showInfoWindow();
        }
    }

    /** The map view's size in pixels; the screen's while the view is not laid out. */
    private int width() {
        View view = mFragment.getView();
        return view != null && view.getWidth() > 0 ? view.getWidth() : Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    private int height() {
        View view = mFragment.getView();
        return view != null && view.getHeight() > 0 ? view.getHeight() : Resources.getSystem().getDisplayMetrics().heightPixels;
    }
}
