package com.google.android.gms.maps;

import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps Android SDK class of the same name (the SDK for Support Library 28
 * is not served here); it keeps what the app sets and renders nothing.
 * <p>
 * Not in the SDK, so that tests can read the map back and fire its listeners: getMarkers(),
 * getPolylines(), getCircles() (the live lists of what is on the map), getCameraUpdate(),
 * getPadding(), getLocationSource(), getInfoWindowAdapter(), getOnInfoWindowClickListener(),
 * getOnMarkerClickListener() and getOnMapClickListener().
 * <p>
 * As in the SDK, the location source is activated while the my-location layer is enabled, and
 * deactivated when the layer is disabled, the source is replaced or the map's view is destroyed.
 */
public class GoogleMap {

    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private final List<Circle> circles = new ArrayList<Circle>();
    private final UiSettings uiSettings = new UiSettings();
    private final int[] padding = new int[4];
    private CameraUpdate cameraUpdate;

    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMapClickListener onMapClickListener;

    private LocationSource locationSource;
    private LocationSource activeLocationSource;
    private boolean myLocationEnabled;
    private boolean viewAttached;
    private Location myLocation;

    private final LocationSource.OnLocationChangedListener myLocationListener =
            new LocationSource.OnLocationChangedListener() {
                @Override
                public void onLocationChanged(Location location) {
                    myLocation = location;
                }
            };

    GoogleMap() {
    }

    public void moveCamera(CameraUpdate update) {
        cameraUpdate = update;
    }

    /**
     * Takes effect at once here, like moveCamera, whereas the SDK animates the camera over time.
     */
    public void animateCamera(CameraUpdate update) {
        cameraUpdate = update;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        circles.clear();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(this, options);
        circles.add(circle);
        return circle;
    }

    /**
     * No permission check here, whereas the SDK throws SecurityException without a location
     * permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        updateLocationSource();
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** The last location that the location source gave the my-location layer. */
    @Deprecated
    public Location getMyLocation() {
        return myLocation;
    }

    public void setLocationSource(LocationSource source) {
        locationSource = source;
        updateLocationSource();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /** Not in the SDK: the markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return markers;
    }

    /** Not in the SDK: the polylines on the map. */
    public List<Polyline> getPolylines() {
        return polylines;
    }

    /** Not in the SDK: the circles on the map. */
    public List<Circle> getCircles() {
        return circles;
    }

    /** Not in the SDK: the last update given to moveCamera or animateCamera, or null. */
    public CameraUpdate getCameraUpdate() {
        return cameraUpdate;
    }

    /** Not in the SDK: the padding as { left, top, right, bottom }. */
    public int[] getPadding() {
        return padding.clone();
    }

    /** Not in the SDK. */
    public LocationSource getLocationSource() {
        return locationSource;
    }

    /** Not in the SDK. */
    public InfoWindowAdapter getInfoWindowAdapter() {
        return infoWindowAdapter;
    }

    /** Not in the SDK. */
    public OnInfoWindowClickListener getOnInfoWindowClickListener() {
        return onInfoWindowClickListener;
    }

    /** Not in the SDK. */
    public OnMarkerClickListener getOnMarkerClickListener() {
        return onMarkerClickListener;
    }

    /** Not in the SDK. */
    public OnMapClickListener getOnMapClickListener() {
        return onMapClickListener;
    }

    /** Called by {@link SupportMapFragment} when its view is ready or destroyed. */
    void setViewAttached(boolean attached) {
        viewAttached = attached;
        updateLocationSource();
    }

    private void updateLocationSource() {
        LocationSource source = viewAttached && myLocationEnabled ? locationSource : null;
        if (source != activeLocationSource) {
            if (activeLocationSource != null) {
                activeLocationSource.deactivate();
            }
            activeLocationSource = source;
            if (source != null) {
                source.activate(myLocationListener);
            }
        }
    }

    public interface InfoWindowAdapter {

        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {

        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapClickListener {

        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {

        boolean onMarkerClick(Marker marker);
    }
}
