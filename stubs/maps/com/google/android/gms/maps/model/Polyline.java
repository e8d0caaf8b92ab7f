package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps Android SDK class of the same name (the SDK for Support Library 28
 * is not served here); it keeps its values and draws nothing. Its public constructor is the
 * stand-in's own: GoogleMap.addPolyline makes polylines.
 */
public final class Polyline {

    private final List<LatLng> points;
    private final int color;
    private final float width;
    private final float zIndex;

    public Polyline(PolylineOptions options) {
        points = new ArrayList<LatLng>(options.points);
        color = options.color;
        width = options.width;
        zIndex = options.zIndex;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(points);
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    public float getZIndex() {
        return zIndex;
    }
}
