package be.valrilix.stib.loader;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.p;
import com.google.android.gms.location.u;

import be.valrilix.stib.model.LocationState;
import be.valrilix.stib.util.LocationUtils;

/**
 * Loader that uses Google Play services Fused Location Provider.
 */
public class FusedLocationLoader extends android.support.v4.b.c<LocationState> {

    /**
     * Minimum update interval and maxAge are both at least 5000 ms, enforced by the constructor.
     */
    final com.google.android.gms.location.f fusedClient;
    final LocationRequest locationRequest;
    u settingsClient = null;
    private final boolean skipLocationFetch;
    private Location lastLocation = null;
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            o();
        }
    };
    private final com.google.android.gms.location.l locationCallback = new LocationUpdateCallback();
    private final Handler handler;
    private boolean updatesRequested = false;

    public FusedLocationLoader(Context context, float smallestDisplacement, long maxAge, boolean skipLocationFetch) {
        super(context);
        // Values below 5000 ms are rejected because the fastest update interval requested is 5000
        // ms.
        if (maxAge < 5000L) {
            throw new IllegalArgumentException("maxAge must be at least 5000");
        }
        handler = new Handler();
        fusedClient = com.google.android.gms.location.n.c(h());
        locationRequest = LocationRequest.a().a(102).a(maxAge).b(5000L).a(smallestDisplacement);
        this.skipLocationFetch = skipLocationFetch;
    }

    private void scheduleRefresh() {
        // A location is fresh while it is newer than five seconds ago. Example: a fix 2000 ms old
        // gives a refresh delay of 3000 ms.
        long t = System.currentTimeMillis() - 5000L;
        // Without a location, or with one older than five seconds, the next load starts at once.
        if (lastLocation == null || lastLocation.getTime() < t) {
            o();
        } else {
            handler.postDelayed(refreshTask, lastLocation.getTime() - t);
        }
    }

    @Override
    protected void a() {
        // Start receiving location updates
        fusedClient.a(locationRequest, locationCallback, Looper.myLooper());
        // Remembered so that stopping only removes updates that were actually requested.
        updatesRequested = true;
    }

    public void deliverLocation(LocationState location) {
        lastLocation = location.getLocation();
        super.b(location);
    }

    @Override
    public void b(LocationState data) {
        deliverLocation(data);
    }

    @Override
    protected void m() {
        // Without permission a "none" state is delivered and no location is requested.
        if (!LocationUtils.hasLocationPermission(h())) {
            deliverLocation(LocationState.none());
        } else if (lastLocation != null || skipLocationFetch) {
            scheduleRefresh();
        } else {
            fusedClient.e().a(new com.google.android.gms.c.b_2<Location>() {
                @Override
                public void a(com.google.android.gms.c.f<Location> task) {
                    Location location = task.c();
                    // A missing last location is not delivered, but the refresh is still
                    // scheduled.
                    if (location != null) {
                        deliverLocation(LocationState.ofLocation(location));
                    }
                    scheduleRefresh();
                }
            });
        }
    }

    @Override
    protected void q() {
        if (updatesRequested) {
            fusedClient.a(locationCallback);
            updatesRequested = false;
        }
        handler.removeCallbacks(refreshTask);
    }

    @Override
    protected void u() {
        q();
    }

    class LocationUpdateCallback extends com.google.android.gms.location.l
            implements com.google.android.gms.c.b_2<p> {

        @Override
        public void a(LocationResult locationResult) {
            deliverLocation(LocationState.ofLocation(locationResult.a()));
        }

        @Override
        public void a(LocationAvailability availability) {
            // When no location is available, check the location settings for a resolution
            if (!availability.a()) {
                if (settingsClient == null) {
                    settingsClient = com.google.android.gms.location.n.b(FusedLocationLoader.this.h());
                }
                com.google.android.gms.location.o settingsRequest =
                        new com.google.android.gms.location.o.a_2().a(locationRequest).a();
                // The settings check result comes back to this same callback object.
                settingsClient.a(settingsRequest).a(this);
            }
        }

        @Override
        public void a(com.google.android.gms.c.f<p> task) {
            Exception exception = task.d();
            PendingIntent resolutionIntent = null;
            // Only a resolvable exception supplies an intent; any other outcome, including
            // success, delivers a state with a null intent.
            if (exception instanceof com.google.android.gms.common.api.i) {
                com.google.android.gms.common.api.i resolvableException = (com.google.android.gms.common.api.i) exception;
                resolutionIntent = resolvableException.a();
            }
            deliverLocation(LocationState.ofIntent(resolutionIntent));
        }
    }
}
