package be.valrilix.stib.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;

import be.valrilix.stib.R;
import be.valrilix.stib.activities.OnHaltSelectedListener;
import be.valrilix.stib.activities.OnStopActionListener;
import be.valrilix.stib.drawables.PresenceIndicatorDrawable;
import be.valrilix.stib.model.Halt;
import be.valrilix.stib.model.Line;
import be.valrilix.stib.model.LineRoute;
import be.valrilix.stib.model.RouteStop;
import be.valrilix.stib.model.StopLink;
import be.valrilix.stib.services.ItineraryGeofenceIntentService;
import be.valrilix.stib.services.ItineraryGeofenceMonitorService;
import be.valrilix.stib.util.ItineraryPrefs;
import be.valrilix.stib.util.LocationUtils;
import be.valrilix.stib.util.SnackbarBuilder;
import be.valrilix.stib.util.ThemeUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class ItineraryMapFragment extends BaseMapFragment implements Handler.Callback, ItineraryStopsListener,
        GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, OnMapReadyCallback {
    // Default center of the map: Brussels
    private static final LatLng DEFAULT_CENTER = new LatLng(50.85, 4.352);
    private static final int MSG_INIT_MAP = 1;
    private static final int MSG_ANIMATE_MAP = 2;

    private Handler handler;
    private boolean started;
    // Parent activity listeners
    private OnStopActionListener stopListener;
    private OnHaltSelectedListener haltListener;
    // State
    private LineRoute lineRoute;
    private List<StopLink> stops;
    private boolean hasAnimated;
    // Map data
    private GoogleMap googleMap;
    private List<Marker> markers;
    private StopLink selectedStop;
    private Halt geofenceHalt;
    private Circle geofenceCircle;
    private boolean lightTheme;
    // UI resources
    private float lineStrokeWidth;
    private int boundsPadding;
    private float geofenceStrokeWidth;
    private int geofenceStrokeColor;
    private int geofenceFillColor;
    private BitmapDescriptor presentIcon;
    private BitmapDescriptor absentIcon;

    public static ItineraryMapFragment newInstance(LineRoute lineRoute) {
        ItineraryMapFragment f = new ItineraryMapFragment();
        Bundle args = new Bundle();
        args.putParcelable("destination", lineRoute);
        f.setArguments(args);
        return f;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_ANIMATE_MAP:
                // Drops any duplicate animation queued by an earlier stop list, so only this
                // update is applied.
                handler.removeMessages(MSG_ANIMATE_MAP);
                View view = getView();
                // A camera update built from bounds with padding needs a laid-out map; until the
                // view has a non-zero width the message is re-posted every second.
                if (view != null && view.getWidth() > 0) {
                    // Animate the map
                    googleMap.animateCamera((CameraUpdate) msg.obj);
                    hasAnimated = true;
                } else {
                    // Retry later
                    handler.sendMessageDelayed(Message.obtain(msg), 1000);
                }
                return true;
            case MSG_INIT_MAP:
                // Initialize the map center and zoom
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(DEFAULT_CENTER, 11f));
                return true;
        }
        return false;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        // Initializes the Google Maps SDK. Should always be done before using any part of the API.
        MapsInitializer.initialize(getContext());

        googleMap.getUiSettings().setZoomControlsEnabled(true);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.setOnMarkerClickListener(this);
        googleMap.setOnInfoWindowClickListener(this);
        googleMap.setOnMapClickListener(this);

        // Resources need both the map and the activity; whichever of onMapReady and
        // onActivityCreated comes last loads them.
        if (getView() != null) {
            initResources();
        }

        // The default center is applied only before the itinerary framing ran, so a restored
        // fragment keeps its camera position.
        if (!hasAnimated) {
            handler.sendEmptyMessage(MSG_INIT_MAP);
        }
        // If the fragment was started before the map became ready, the registration skipped in
        // onStart is done now.
        if (started) {
            registerRefreshReceiver();
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Dismiss the menu when tapping elsewhere
        if (selectedStop != null) {
            selectedStop = null;
            updateMenu();
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Markers can only represent stops
        StopLink stopLink = (StopLink) marker.getTag();
        if (stopLink != null) {
            haltListener.onHaltSelected(new RouteStop(lineRoute, stopLink.getStop()));
        }
    }

    @Override
    public void onStopsChanged(List<StopLink> stops) {
        if (stops != null) {
            // Remove all stops that don't have any coordinates
            List<StopLink> stripedStops = new ArrayList<StopLink>(stops.size());
            for (StopLink stop : stops) {
                if (stop.getStop().hasLocation()) {
                    stripedStops.add(stop);
                }
            }

            // Compute new bounds for the whole line
            LatLngBounds.Builder boundsBuilder = null;
            // Bounds are only collected while the initial framing animation has not run, so later
            // refreshes never move the camera the user set.
            if (!hasAnimated) {
                boundsBuilder = LatLngBounds.builder();
            }

            int stopsCount = stripedStops.size();
            // Markers are rebuilt when the located stops differ; with the same stops in the same
            // order the old markers are reused by index.
            if (this.stops == null || !this.stops.equals(stripedStops)) {
                // There are different stops to show, therefore we recreate the line and markers
                if (markers == null) {
                    markers = new ArrayList<Marker>(stopsCount);
                } else {
                    markers.clear();
                }
                // Clear map and update geofence circle
                geofenceCircle = null;
                googleMap.clear();
                drawGeofence(geofenceHalt);
                // Draw line
                PolylineOptions line = new PolylineOptions().color(lineRoute.getLine().getBackgroundColor()).width(lineStrokeWidth).zIndex(2f);
                for (StopLink stop : stripedStops) {
                    Halt halt = stop.getStop();
                    LatLng latLng = new LatLng(halt.getLatitude(), halt.getLongitude());
                    line.add(latLng);
                    if (boundsBuilder != null) {
                        boundsBuilder.include(latLng);
                    }
                    // Draw marker with stop as tag
                    Marker marker = googleMap.addMarker(new MarkerOptions()
                            .position(latLng)
                            .title(halt.getName())
                            .icon(stop.isPresent() ? presentIcon : absentIcon)
                            .anchor(0.5f, 0.5f));
                    marker.setTag(stop);
                    markers.add(marker);
                }
                googleMap.addPolyline(line);
                // We completely redrew the itinerary, therefore deselect previously selected stop
                if (selectedStop != null) {
                    selectedStop = null;
                    updateMenu();
                }
            } else {
                // This means that this view was already showing an itinerary containing the same stops,
                // thus we try to update the existing markers to keep the "presence" indicators up-to-date
                for (int index = 0; index < stopsCount; index++) {
                    // Get the new and old data and update the markers accordingly
                    StopLink newStop = stripedStops.get(index);
                    // markers has the same size and order as this.stops here, because both were
                    // filled from the same stripped list in the previous rebuild.
                    Marker existingMarker = markers.get(index);

                    existingMarker.setTag(newStop);
                    existingMarker.setIcon(newStop.isPresent() ? presentIcon : absentIcon);
                    // Refresh the marker of the selected stop
                    if (newStop.equals(selectedStop)) {
                        existingMarker.showInfoWindow();
                        // The selected stop is refreshed by re-showing its marker info window
                        // after its tag changed.
                        selectedStop = newStop; // equals() might return a true here, so we have to make sure to use the new object
                    }

                    if (boundsBuilder != null) {
                        boundsBuilder.include(existingMarker.getPosition());
                    }
                }
            }
            this.stops = stripedStops;

            // Update the viewport LatLngBounds first if needed
            if (!hasAnimated) {
                if (stopsCount < 2) {
                    // Not enough located stops to frame the itinerary
                    SnackbarBuilder.forFragment(ItineraryMapFragment.this)
                            .setErrorText(R.string.map_itinerary_missing_locations_error)
                            .setDuration(Snackbar.LENGTH_INDEFINITE)
                            .show();
                    // With fewer than two located stops, no framing is attempted again for this
                    // fragment, and the flag is saved across recreation.
                    hasAnimated = true; // Prevent further animation tries
                } else {
                    // The bounds builder is non-null here because it was created under the same
                    // !hasAnimated check above, and at least two located stops make the bounds
                    // valid.
                    handler.sendMessageDelayed(handler.obtainMessage(MSG_ANIMATE_MAP, CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), boundsPadding)), 1000); // Gotta wait a bit before zooming
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler(this);
        Bundle arguments = getArguments();
        lineRoute = arguments.getParcelable("destination");
        // Only on first creation; a recreated fragment restores hasAnimated instead so the camera
        // is not reframed.
        if (savedInstanceState == null) {
            setRetainInstance(true);
        } else {
            hasAnimated = savedInstanceState.getBoolean("map_itinerary_has_animated");
        }
        // The map callback may arrive before or after the view and activity are ready; onMapReady
        // handles both orders.
        getMapAsync(this);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Open the menu over the marker
        selectedStop = (StopLink) marker.getTag();
        updateMenu();
        // Return false to keep the default camera centering
        return false;
    }

    private void drawGeofence(Halt halt) {
        if (halt != null) {
            float radius = ItineraryPrefs.getRadius(getContext());
            geofenceCircle = googleMap.addCircle(new CircleOptions().center(new LatLng(halt.getLatitude(), halt.getLongitude()))
                    .radius(radius)
                    .strokeWidth(geofenceStrokeWidth)
                    .strokeColor(geofenceStrokeColor)
                    .fillColor(geofenceFillColor)
                    .zIndex(1f));
        }
    }

    void updateGeofence() {
        // Retrieve active geofence, if any
        Halt lastHalt = null;
        if (ItineraryGeofenceMonitorService.isRunning()) {
            RouteStop itinerary = ItineraryPrefs.getItinerary(getContext());
            if (itinerary != null) {
                // Check if we should display this geofence on this map
                if (lineRoute.equals(itinerary.getRoute())) {
                    lastHalt = itinerary.getHalt();
                }
            }
        }
        // Update UI if needed
        if (geofenceHalt != lastHalt) {
            if (geofenceCircle != null) {
                geofenceCircle.remove();
                geofenceCircle = null;
            }
            drawGeofence(lastHalt);
            geofenceHalt = lastHalt;
            updateMenu();
        }
    }

    private void updateMenu() {
        if (selectedStop == null) {
            // This will automatically hide the context menu
            setToolbarVisible(false);
        } else {
            setTitle(selectedStop.getStop().getName());

            MenuItem proximityAlertItem = getMenu().findItem(R.id.proximity_alert);

            // The following tests for the proximity alert entry
            Context context = getContext();
            // The proximity alert entry needs Play Services, location permission and a non-metro
            // line; otherwise it is hidden and disabled.
            boolean proximityAlert = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS &&
                    LocationUtils.hasLocationPermission(context) &&
                    // Don't show proximity alerts on metro lines
                    lineRoute.getLine().getType() != Line.VehicleType.Metro;

            // Show or hide the proximity alert entry based on the result
            proximityAlertItem.setEnabled(proximityAlert).setVisible(proximityAlert);
            if (proximityAlert) {
                // If the selected stop already holds the active geofence, the item becomes a
                // delete action; its intent is later handed to the service as is.
                if (selectedStop.getStop().equals(geofenceHalt)) {
                    // Show Delete proximity alert entry
                    proximityAlertItem.setIcon(R.drawable.ic_notifications_off_white_24dp)
                            .setTitle(R.string.proximity_alert_delete)
                            .setIntent(ItineraryGeofenceIntentService.createStopIntent(context));
                } else {
                    // Show Set proximity alert entry
                    proximityAlertItem.setIcon(R.drawable.ic_notifications_active_white_24dp)
                            .setTitle(R.string.proximity_alert)
                            .setIntent(ItineraryGeofenceIntentService.createStartIntent(context, new RouteStop(lineRoute, selectedStop.getStop()), selectedStop.getPrevious()));
                }
            }

            // Tint menu icons for the light theme
            if (lightTheme) {
                ThemeUtils.tintMenuIcons(getMenu(), 0xFF757575);
            }

            setToolbarVisible(true);
        }
    }

    private void initResources() {
        Context context = getContext();
        Resources r = context.getResources();

        lineStrokeWidth = r.getDimension(R.dimen.map_line_stroke_width);
        boundsPadding = r.getDimensionPixelSize(R.dimen.map_bounds_padding);

        geofenceStrokeWidth = r.getDimension(R.dimen.map_geofence_circle_stroke_width);
        geofenceStrokeColor = ContextCompat.getColor(context, R.color.map_geofence_circle_stroke_color);
        geofenceFillColor = ContextCompat.getColor(context, R.color.map_geofence_circle_fill_color);

        // Init stop bitmaps
        PresenceIndicatorDrawable drawable = new PresenceIndicatorDrawable(r, true);
        int size = drawable.getIntrinsicWidth();

        // Present pin
        Bitmap presentBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(presentBitmap);
        drawable.setPresent(true, false);
        drawable.setBounds(0, 0, size, size);
        drawable.draw(canvas);
        presentIcon = BitmapDescriptorFactory.fromBitmap(presentBitmap);

        // Absent pin
        Bitmap absentBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(absentBitmap);
        drawable.setPresent(false, false);
        drawable.setBounds(0, 0, size, size);
        drawable.draw(canvas);
        absentIcon = BitmapDescriptorFactory.fromBitmap(absentBitmap);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        lightTheme = ThemeUtils.isLightTheme(getContext());
        // Init context menu
        inflateMenu(R.menu.contextmenu_itinerary);
        // Update menu content
        updateMenu();

        // Init map resources
        if (googleMap != null) {
            initResources();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        started = true;
        if (googleMap != null) {
            registerRefreshReceiver();
        }
    }

    /**
     * Called only once both the map exists and the fragment is started, from onStart or
     * onMapReady.
     */
    private void registerRefreshReceiver() {
        // Enable my location on the shown map if permission is granted
        if (LocationUtils.hasLocationPermission(getContext())) {
            googleMap.setMyLocationEnabled(true);
        }

        // Immediately register to new stops
        if (stopListener != null) {
            // Registers this fragment so the activity delivers the current and future stop lists
            // through onStopsChanged.
            stopListener.onStopSelected(this);
        }

        // Update the proximity alert if needed
        updateGeofence();
        // Listen for geofence refresh broadcasts
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(refreshReceiver, new IntentFilter("be.valrilix.stib.services.ItineraryGeofenceMonitorService.REFRESH"));
    }

    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Update the proximity alert if needed
            updateGeofence();
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("map_itinerary_has_animated", hasAnimated);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.directions:
                if (selectedStop != null) {
                    DirectionsDialogFragment.newInstance(selectedStop.getStop()).show(getFragmentManager());
                }
                return true;
            case R.id.connections:
                if (selectedStop != null) {
                    Halt stop = selectedStop.getStop();
                    ConnectionsDialogFragment.newInstance(new RouteStop(lineRoute, stop))
                            .show(getFragmentManager());
                }
                return true;
            case R.id.proximity_alert:
                // The intent is only set while the proximity entry is enabled, so a null intent
                // means nothing to do.
                if (item.getIntent() != null) {
                    // We let the service decide how to handle the context menu item
                    getContext().startService(item.getIntent());
                }
                return true;
        }
        return false;
    }

    @Override
    public void onStop() {
        started = false;
        // Pending init or animation messages would touch the map while stopped; hasAnimated stays
        // false if the animation was cancelled, so it is retried on the next stop list.
        handler.removeCallbacksAndMessages(null); // Abort any pending map init/animation
        if (stopListener != null) {
            // Stops stop list delivery while not visible.
            stopListener.onStopRemoved(this);
        }
        // Remove any refresh listeners
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshReceiver);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Clear all map resources
        presentIcon = null;
        absentIcon = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // Listeners are dropped on detach so the fragment does not keep the activity.
        haltListener = null;
        stopListener = null;
        super.onDetach();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement both listener interfaces; otherwise attaching throws
        // ClassCastException.
        stopListener = (OnStopActionListener) context;
        haltListener = (OnHaltSelectedListener) context;
    }
}
