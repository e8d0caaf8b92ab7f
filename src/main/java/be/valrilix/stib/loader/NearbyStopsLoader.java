/*
 * Loads the stops near a fixed latitude and longitude in the background, with CachedValueLoader
 * keeping the last result. restartLoader reuses the loader already under an id when the new
 * location is within 20 m and the last load did not fail; otherwise it restarts with a Bundle that
 * fromBundle turns back into coordinates. loadFailed is set on each delivery and cleared on stop.
 */
package be.valrilix.stib.loader;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;

import java.util.List;

import be.valrilix.stib.api.DataRepository;
import be.valrilix.stib.model.HaltLines;

/**
 * Loader getting the stops nearby a location
 */
public class NearbyStopsLoader extends CachedValueLoader<List<HaltLines>> {

    /**
     * distanceBetween writes the distance in meters into element 0.
     */
    private static final float[] distanceResult = new float[1];
    private final double latitude, longitude;
    private boolean loadFailed = false;

    public NearbyStopsLoader(Context context, double latitude, double longitude) {
        super(context);
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public static NearbyStopsLoader fromBundle(Context c, Bundle b) {
        // Missing keys read as 0.0.
        return new NearbyStopsLoader(c, b.getDouble("latitude"), b.getDouble("longitude"));
    }

    public static void restartLoader(LoaderManager lm, int id, LoaderManager.LoaderCallbacks<List<HaltLines>> callbacks, Location l) {
        // The cast expects the loader under this id to be a NearbyStopsLoader.
        NearbyStopsLoader loader = (NearbyStopsLoader) lm.<List<HaltLines>>getLoader(id);
        if (loader == null || loader.loadFailed || !isSameLocation(loader.latitude, loader.longitude, l.getLatitude(), l.getLongitude())) {
            // No previous loader, previous load failed, or different location
            Bundle b = new Bundle();
            b.putDouble("latitude", l.getLatitude());
            b.putDouble("longitude", l.getLongitude());
            // Restart the loader with the new location
            lm.restartLoader(id, b, callbacks);
        } else {
            // Same location, reuse previous loader.
            lm.initLoader(id, null, callbacks);
        }
    }

    private static boolean isSameLocation(double latitude1, double longitude1, double latitude2, double longitude2) {
        boolean result;
        // Exact equality skips the distance computation. Otherwise, points 15 m apart count as the
        // same and points 25 m apart do not.
        if (latitude1 == latitude2 && longitude1 == longitude2) {
            result = true;
        } else {
            // Locations less than 20 meters apart are considered the same
            Location.distanceBetween(latitude1, longitude1, latitude2, longitude2, distanceResult);
            result = distanceResult[0] < 20;
        }
        return result;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public List<HaltLines> loadNearbyStops() {
        List<HaltLines> lines = null;
        try {
            // An exception is printed and gives null, which deliverStops records as a failure.
            lines = DataRepository.getNearbyStops(getContext(), latitude, longitude);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lines;
    }

    public void deliverStops(List<HaltLines> data) {
        // A null delivery also leaves CachedValueLoader's value null, so the next start loads
        // again.
        loadFailed = data == null;
        super.deliverResult(data);
    }

    @Override
    public void deliverResult(List<HaltLines> data) {
        deliverStops(data);
    }

    @Override
    public List<HaltLines> loadInBackground() {
        return loadNearbyStops();
    }

    @Override
    protected void onStopLoading() {
        // A failed load gets undone here
        loadFailed = false;
        super.onStopLoading();
    }
}
