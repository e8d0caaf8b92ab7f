/*
 * Immutable outcome of a location request: a known location, a PendingIntent to act on, or the
 * shared failed state.
 */
package be.valrilix.stib.model;

import android.app.PendingIntent;
import android.location.Location;

public class LocationState {
    /**
     * Shared instance returned by none(), with neither location nor intent and failed set.
     */
    private static final LocationState NONE = new LocationState(null, null, true);

    private final Location location;
    private final PendingIntent intent;
    private final boolean failed;

    private LocationState(Location location, PendingIntent intent, boolean failed) {
        this.location = location;
        this.intent = intent;
        this.failed = failed;
    }

    public static LocationState none() {
        return NONE;
    }

    /**
     * Both the intent and location factories leave failed false.
     */
    public static LocationState ofIntent(PendingIntent intent) {
        return new LocationState(null, intent, false);
    }

    public static LocationState ofLocation(Location location) {
        return new LocationState(location, null, false);
    }

    public boolean hasLocation() {
        return this.location != null;
    }

    public Location getLocation() {
        return this.location;
    }

    public boolean hasIntent() {
        return this.intent != null;
    }

    public PendingIntent getIntent() {
        return this.intent;
    }

    public boolean isFailed() {
        return this.failed;
    }
}
