package be.valrilix.stib.loader;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

import be.valrilix.stib.model.LocationState;

public class LocationLoaderFactory {

    /**
     * If we're running Google Play Services, return a Fused Location Loader.
     * Otherwise, use the standard LocationManager.
     */
    public static android.support.v4.content.Loader<LocationState> createLocationLoader(Context context, float smallestDisplacement, long maxAge) {
        return createLocationLoader(context, smallestDisplacement, maxAge, false);
    }

    /**
     * If we're running Google Play Services, return a Fused Location Loader.
     * Otherwise, use the standard LocationManager.
     *
     * @param skipLocationFetch don't attempt to retrieve the last recorded location
     */
    public static android.support.v4.content.Loader<LocationState> createLocationLoader(Context context, float smallestDisplacement, long maxAge, boolean skipLocationFetch) {
        // The same float is passed as the smallest displacement to the fused loader and as the
        // accuracy threshold to the LocationManager loader, and the flag becomes skipLocationFetch
        // or firstLoad.
        return com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
                ? new FusedLocationLoader(context, smallestDisplacement, maxAge, skipLocationFetch)
                : new LocationManagerLoader(context, smallestDisplacement, maxAge, skipLocationFetch);
    }
}
