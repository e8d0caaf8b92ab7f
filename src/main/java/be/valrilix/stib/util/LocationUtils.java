/*
 * Returns the device's last known location, or null when location permission is missing or no fix
 * exists. The fused provider from Play services is asked first and waited on synchronously. Only
 * when that yields nothing are the LocationManager's enabled providers scanned for their newest
 * fix.
 */
package be.valrilix.stib.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

public class LocationUtils {

    @SuppressLint("MissingPermission")
	public static Location getLastLocation(Context context) {
        Location result = null;
        if (hasLocationPermission(context)) {
            // Tasks.await throws when called on the main thread; the catch turns that, like any
            // other failure, into the LocationManager fallback.
            try {
                // Any failure, including Play Services errors or interruption, is caught instead
                // of thrown.
                result = com.google.android.gms.tasks.Tasks.await(com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(context).getLastLocation());
            } catch (Exception e) {
            }
            if (result == null) {
                // Without Play services (or a fused fix), the newest fix of the LocationManager
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                // getProviders(true) lists only enabled providers, and the newest fix by getTime
                // wins; for example, fixes taken at 1000 and 5000 yield the one at 5000.
                for (String provider : locationManager.getProviders(true)) {
                    Location location = locationManager.getLastKnownLocation(provider);
                    if (location != null && (result == null || location.getTime() > result.getTime())) {
                        result = location;
                    }
                }
            }
        }
        return result;
	}

    public static boolean hasLocationPermission(Context context) {
        // Below API 23, permissions are granted at install time, so no runtime check is needed;
        // from API 23 on, only fine location is checked.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

}
