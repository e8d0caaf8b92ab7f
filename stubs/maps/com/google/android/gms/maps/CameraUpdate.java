package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for the Google Maps Android SDK class of the same name (the SDK for Support Library 28
 * is not served here). The SDK's class is opaque; this one holds what {@link CameraUpdateFactory}
 * put in it, and its getters are not in the SDK: they let tests read the camera back.
 */
public final class CameraUpdate {

    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The target of a newLatLngZoom update, else null. */
    public LatLng getTarget() {
        return target;
    }

    /** The zoom of a newLatLngZoom update. */
    public float getZoom() {
        return zoom;
    }

    /** The bounds of a newLatLngBounds update, else null. */
    public LatLngBounds getBounds() {
        return bounds;
    }

    /** The padding in pixels of a newLatLngBounds update. */
    public int getPadding() {
        return padding;
    }
}
