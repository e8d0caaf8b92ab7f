package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/**
 * Stand-in for the Google Maps Android SDK class of the same name (the SDK for Support Library 28
 * is not served here); it keeps its values and draws nothing. Its public constructor is the
 * stand-in's own: {@link GoogleMap#addMarker} makes markers.
 * <p>
 * As in the SDK, showInfoWindow() hides the window of any other marker and asks the map's info
 * window adapter for the window's view each time; the view is not drawn.
 */
public final class Marker {

    private final GoogleMap map;
    private final LatLng position;
    private final String title;
    private BitmapDescriptor icon;
    private Object tag;
    private boolean infoWindowShown;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        position = options.position;
        title = options.title;
        icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void showInfoWindow() {
        if (!map.getMarkers().contains(this)) {
            return;
        }
        for (Marker marker : map.getMarkers()) {
            marker.infoWindowShown = marker == this;
        }
        GoogleMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
        if (adapter != null && adapter.getInfoWindow(this) == null) {
            adapter.getInfoContents(this);
        }
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown && map.getMarkers().contains(this);
    }
}
