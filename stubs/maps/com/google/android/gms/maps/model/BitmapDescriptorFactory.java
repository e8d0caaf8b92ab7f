package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Stand-in for the Google Maps Android SDK class of the same name (the SDK for Support Library 28
 * is not served here).
 */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    /**
     * Both factories work before the maps library is initialised, unlike the SDK, which throws
     * NullPointerException then.
     */
    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }

    public static BitmapDescriptor defaultMarker() {
        return new BitmapDescriptor(null);
    }
}
