/*
 * Stand-in for Google Maps' SupportMapFragment (com.google.android.gms.maps, not served: it needs
 * Google Play services). A support Fragment usable as a <fragment> in a layout; its view is a plain
 * View that draws no map but passes taps to the stand-in GoogleMap.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP && mMap != null) {
                    mMap.tap(event.getX(), event.getY());
                }
                return true;
            }
        });
        return view;
    }

    /**
     * Hands this fragment's map to callback later, on the main thread (never inside this call, so
     * the caller may finish setting up first). Every call gets the same map.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (mMap == null) {
            mMap = new GoogleMap(this);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mMap);
            }
        });
    }
}
