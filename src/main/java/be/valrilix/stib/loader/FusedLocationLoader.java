/*
 * Supplies LocationState values from the Play services fused provider. A start with no permission
 * delivers LocationState.none(); a start with a known location, or with skipLocationFetch set,
 * goes to scheduleRefresh; otherwise the last known location is fetched once, delivered if
 * present, and then scheduleRefresh runs. scheduleRefresh forces a load when the last location is
 * missing or older than 5 s, and a forced load requests continuous updates. When the provider
 * reports no location, a settings check delivers a state carrying a resolution PendingIntent or
 * null.
 */
package be.valrilix.stib.loader;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;

import be.valrilix.stib.model.LocationState;
import be.valrilix.stib.util.LocationUtils;

/**
 * Loader that uses Google Play services Fused Location Provider.
 */
public class FusedLocationLoader extends android.support.v4.content.Loader<LocationState> {

    final com.google.android.gms.location.FusedLocationProviderClient fusedClient;
    final LocationRequest locationRequest;
    /**
     * Created lazily on the first report that no location is available, then reused.
     */
    SettingsClient settingsClient = null;
    private final boolean skipLocationFetch;
    private Location lastLocation = null;
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            forceLoad();
        }
    };
    private final com.google.android.gms.location.LocationCallback locationCallback = new LocationUpdateCallback();
    private final Handler handler;
    /**
     * Set after requesting updates so that onStopLoading removes them only when a request was
     * made.
     */
    private boolean updatesRequested = false;

    public FusedLocationLoader(Context context, float smallestDisplacement, long maxAge, boolean skipLocationFetch) {
        super(context);
        // Rejecting values under 5000 keeps the update interval from being shorter than the fixed
        // 5000 ms fastest interval set below.
        if (maxAge < 5000L) {
            throw new IllegalArgumentException("maxAge must be at least 5000");
        }
        // The Handler binds to the constructing thread's looper, so refreshTask runs on that
        // thread.
        handler = new Handler();
        fusedClient = com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(getContext());
        locationRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY).setInterval(maxAge).setFastestInterval(5000L).setSmallestDisplacement(smallestDisplacement);
        this.skipLocationFetch = skipLocationFetch;
    }

    private void scheduleRefresh() {
        // Example: now is 100000 and the fix is from 98000, so freshSince is 95000 and the refresh
        // is posted after 3000 ms, when the fix turns 5 s old. A fix from 94000, or none at all,
        // forces a load at once.
        long freshSince = System.currentTimeMillis() - 5000L;
        if (lastLocation == null || lastLocation.getTime() < freshSince) {
            forceLoad();
        } else {
            handler.postDelayed(refreshTask, lastLocation.getTime() - freshSince);
        }
    }

    @Override
    protected void onForceLoad() {
        // Start receiving location updates
        fusedClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
        // Updates arrive on the looper of the thread that forced the load.
        updatesRequested = true;
    }

    public void deliverLocation(LocationState location) {
        // lastLocation becomes whatever location the delivered state carries, and scheduleRefresh
        // judges freshness from it.
        lastLocation = location.getLocation();
        super.deliverResult(location);
    }

    @Override
    public void deliverResult(LocationState data) {
        deliverLocation(data);
    }

    @Override
    protected void onStartLoading() {
        // Permission is checked on every start, so a revoked permission is reported even when a
        // location is known.
        if (!LocationUtils.hasLocationPermission(getContext())) {
            deliverLocation(LocationState.none());
        } else if (lastLocation != null || skipLocationFetch) {
            scheduleRefresh();
        } else {
            fusedClient.getLastLocation().addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Location>() {
                @Override
                public void onComplete(com.google.android.gms.tasks.Task<Location> task) {
                    // A loader stopped or reset meanwhile neither delivers nor requests updates
                    if (!isStarted()) {
                        return;
                    }
                    Location location = task.getResult();
                    // A null result delivers nothing, but scheduleRefresh still runs, and with no
                    // last location it forces a load.
                    if (location != null) {
                        deliverLocation(LocationState.ofLocation(location));
                    }
                    scheduleRefresh();
                }
            });
        }
    }

    @Override
    protected void onStopLoading() {
        // onForceLoad may have never run, for example after a start without permission, so removal
        // is skipped then.
        if (updatesRequested) {
            fusedClient.removeLocationUpdates(locationCallback);
            updatesRequested = false;
        }
        handler.removeCallbacks(refreshTask);
    }

    @Override
    protected void onReset() {
        // Reset only stops updates; lastLocation is kept.
        onStopLoading();
    }

    /**
     * One object serves as the location callback and as the listener for the settings check it
     * starts.
     */
    class LocationUpdateCallback extends com.google.android.gms.location.LocationCallback
            implements com.google.android.gms.tasks.OnCompleteListener<LocationSettingsResponse> {

        @Override
        public void onLocationResult(LocationResult locationResult) {
            // getLastLocation gives the most recent fix in the batch.
            deliverLocation(LocationState.ofLocation(locationResult.getLastLocation()));
        }

        @Override
        public void onLocationAvailability(LocationAvailability availability) {
            // When no location is available, check the location settings for a resolution
            if (!availability.isLocationAvailable()) {
                if (settingsClient == null) {
                    settingsClient = com.google.android.gms.location.LocationServices.getSettingsClient(FusedLocationLoader.this.getContext());
                }
                com.google.android.gms.location.LocationSettingsRequest settingsRequest =
                        new com.google.android.gms.location.LocationSettingsRequest.Builder().addLocationRequest(locationRequest).build();
                // The result of the check comes back to onComplete on this same object.
                settingsClient.checkLocationSettings(settingsRequest).addOnCompleteListener(this);
            }
        }

        @Override
        public void onComplete(com.google.android.gms.tasks.Task<LocationSettingsResponse> task) {
            // A successful check has no exception and delivers an intent state with null; only a
            // resolvable failure supplies a PendingIntent.
            Exception exception = task.getException();
            PendingIntent resolutionIntent = null;
            if (exception instanceof com.google.android.gms.common.api.ResolvableApiException) {
                com.google.android.gms.common.api.ResolvableApiException resolvableException = (com.google.android.gms.common.api.ResolvableApiException) exception;
                resolutionIntent = resolvableException.getResolution();
            }
            deliverLocation(LocationState.ofIntent(resolutionIntent));
        }
    }
}
