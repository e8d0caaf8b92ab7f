package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/**
 * Stand-in for the Google Maps Android SDK class of the same name (the SDK for Support Library 28
 * is not served here); it keeps its values and draws nothing. Its public constructor is the
 * stand-in's own: {@link GoogleMap#addCircle} makes circles.
 */
public final class Circle {

    private final GoogleMap map;
    private final LatLng center;
    private final double radius;
    private final float strokeWidth;
    private final int strokeColor;
    private final int fillColor;
    private final float zIndex;

    public Circle(GoogleMap map, CircleOptions options) {
        this.map = map;
        center = options.center;
        radius = options.radius;
        strokeWidth = options.strokeWidth;
        strokeColor = options.strokeColor;
        fillColor = options.fillColor;
        zIndex = options.zIndex;
    }

    public void remove() {
        map.getCircles().remove(this);
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getFillColor() {
        return fillColor;
    }

    public float getZIndex() {
        return zIndex;
    }
}
