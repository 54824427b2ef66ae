/*
 * Stand-in for Google Maps' BitmapDescriptor (com.google.android.gms.maps, not served: it needs
 * Google Play services). The stand-in draws no map, so it only holds the image.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** A marker icon. */
public final class BitmapDescriptor {
    final Bitmap mBitmap;

    BitmapDescriptor(Bitmap bitmap) {
        mBitmap = bitmap;
    }
}
