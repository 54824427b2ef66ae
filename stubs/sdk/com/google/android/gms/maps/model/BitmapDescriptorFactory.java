/*
 * Stand-in for Google Maps' BitmapDescriptorFactory (com.google.android.gms.maps, not served: it
 * needs Google Play services). Only the member the app calls.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    /** A marker icon showing this bitmap. */
    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
