/*
 * Supplies LocationState values from the platform LocationManager using one-shot requests. A start
 * without permission delivers LocationState.none(); the first start with firstLoad set forces a
 * load; any other start picks the best last known fix from all providers, delivers it unless it is
 * within 5 s of the one already delivered, then reloads at once if it is stale or too inaccurate,
 * or posts a refresh for when it turns maxAge old. A forced load asks the best enabled provider
 * for a single update, and each fix posts the next refresh after maxAge. Provider loss stops the
 * request and schedules a retry.
 */
package be.valrilix.stib.loader;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import be.valrilix.stib.model.LocationState;
import be.valrilix.stib.util.LocationUtils;

/**
 * Loader that uses Android native Location Manager.
 */
public class LocationManagerLoader extends android.support.v4.content.Loader<LocationState> {

    final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                // Null fixes are ignored and schedule nothing.
                deliverLocation(LocationState.ofLocation(location));
                // Schedule the next update
                handler.postDelayed(refreshTask, maxAge);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Only OUT_OF_SERVICE stops the request; other status changes keep waiting for the
            // single update.
            if (status == LocationProvider.OUT_OF_SERVICE) {
                // Stop the listener and schedule the next attempt
                locationManager.removeUpdates(locationListener);
                scheduleRefresh();
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
            // The provider has been disabled, we will get a new one at the next call.
            locationManager.removeUpdates(locationListener);
            // A later forced load asks getBestProvider again, so another enabled provider can be
            // chosen.
            scheduleRefresh();
        }
    };
    final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            forceLoad();
        }
    };
    final Handler handler;
    LocationManager locationManager;
    private Location lastLocation = null;
    private final float accuracyThreshold;
    long maxAge;
    // Criteria used to pick a provider for one-time requests
    private Criteria criteria;
    /**
     * Cleared after the first start, so only one start skips the last-known-location scan.
     */
    private boolean firstLoad;

    /**
     * LocationLoaderFactory passes its smallestDisplacement as accuracyThreshold and its
     * skipLocationFetch flag as firstLoad.
     */
    public LocationManagerLoader(Context context, float accuracyThreshold, long maxAge, boolean firstLoad) {
        super(context);
        if (maxAge < 5000L) {
            throw new IllegalArgumentException("maxAge must be at least 5000");
        }
        handler = new Handler();
        this.locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        criteria = new Criteria();
        criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
        this.accuracyThreshold = accuracyThreshold;
        this.maxAge = maxAge;
        this.firstLoad = firstLoad;
    }

    @Override
    protected void onForceLoad() {
        // Stopping first removes any earlier listener and pending refresh, so at most one request
        // is active.
        onStopLoading();
        // Passing true limits the choice to enabled providers; null means none matches the
        // criteria.
        String provider = locationManager.getBestProvider(criteria, true);
        if (provider == null) {
            // If there is no suitable provider around, schedule the next update
            scheduleRefresh();
        } else {
            // Retrieve the current location. Since we want only one update, use the main looper.
            locationManager.requestSingleUpdate(provider, locationListener, Looper.getMainLooper());
        }
    }

    public void deliverLocation(LocationState location) {
        lastLocation = location.getLocation();
        super.deliverResult(location);
    }

    @Override
    public void deliverResult(LocationState data) {
        deliverLocation(data);
    }

    void scheduleRefresh() {
        if (lastLocation == null) {
            // With no location delivered yet, clients still receive a state, one with a null
            // intent.
            deliverLocation(LocationState.ofIntent(null));
        }
        handler.postDelayed(refreshTask, maxAge);
    }

    @Override
    protected void onStartLoading() {
        if (!LocationUtils.hasLocationPermission(getContext())) {
            deliverLocation(LocationState.none());
        } else if (firstLoad) {
            firstLoad = false;
            // On the first load, immediately perform a refresh
            forceLoad();
        } else {
            // Example: maxAge 60000 and now 1000000 give timeLimit 940000. Fixes at 950000 with
            // accuracy 30 and at 990000 with accuracy 50 are both fresh, so the accuracy-30 fix
            // wins; if every fix is older, the newest one is kept.
            long currentTime = System.currentTimeMillis();
            long timeLimit = currentTime - maxAge;
            long lastLocationTime = Long.MIN_VALUE;
            float lastLocationAccuracy = Float.MAX_VALUE;
            Location latestLocationAvailable = null;
            for (String provider : locationManager.getAllProviders()) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    float accuracy = location.getAccuracy();
                    long time = location.getTime();
                    if (time >= timeLimit) {
                        if (accuracy < lastLocationAccuracy) {
                            lastLocationAccuracy = accuracy;
                            lastLocationTime = time;
                            latestLocationAvailable = location;
                        }
                    } else if (lastLocationAccuracy == Float.MAX_VALUE) {
                        // Among outdated locations, keep the most recent one without using its accuracy
                        if (time > lastLocationTime) {
                            lastLocationTime = time;
                            latestLocationAvailable = location;
                        }
                    }
                }
            }
            if (latestLocationAvailable != null) {
                // Example: a delivered fix at 990000 and a candidate at 992000 differ by 2000 ms,
                // so nothing is delivered and the decision below uses the delivered fix's time and
                // accuracy.
                if (lastLocation != null && lastLocationTime - lastLocation.getTime() < 5000L) {
                    lastLocationAccuracy = lastLocation.getAccuracy();
                    lastLocationTime = lastLocation.getTime();
                } else {
                    // Got a better event, let's forward it.
                    deliverLocation(LocationState.ofLocation(latestLocationAvailable));
                }
            }
            // getAccuracy is in meters. Example: accuracy 30 under a threshold of 50 at time
            // 950000 posts the refresh after 950000 - 940000 = 10000 ms; with no fix at all,
            // lastLocationTime is Long.MIN_VALUE, so a load is forced.
            if (lastLocationTime < timeLimit || lastLocationAccuracy > accuracyThreshold) {
                // Force refresh if too old or of bad accuracy
                forceLoad();
            } else {
                // Schedule next update
                handler.postDelayed(refreshTask, lastLocationTime - timeLimit);
            }
        }
    }

    /**
     * Stopping removes both the single-update listener and any pending refresh.
     */
    @Override
    protected void onStopLoading() {
        // Stop location updates
        locationManager.removeUpdates(locationListener);
        // Remove pending refresh tasks
        handler.removeCallbacks(refreshTask);
    }

    @Override
    protected void onReset() {
        // Reset is the same as stop; lastLocation and firstLoad are kept.
        onStopLoading();
    }

}
