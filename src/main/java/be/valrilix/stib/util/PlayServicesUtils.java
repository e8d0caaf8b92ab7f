/*
 * Reports whether Google Play services can be used on this device. SUCCESS counts as available and
 * SERVICE_MISSING or SERVICE_INVALID as unavailable. Any other status counts as available when
 * GoogleApiAvailability reports it as resolvable by the user.
 */
package be.valrilix.stib.util;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

/**
 * Utility class to help managing Google Play Services.
 */
public class PlayServicesUtils {

	public static boolean isPlayServicesAvailable(Context context) {
        final com.google.android.gms.common.GoogleApiAvailability googleApi = com.google.android.gms.common.GoogleApiAvailability.getInstance();
        final int result = googleApi.isGooglePlayServicesAvailable(context);
        final boolean isAvailable;
        switch (result) {
            case ConnectionResult.SUCCESS:
                isAvailable = true;
                break;
            case ConnectionResult.SERVICE_MISSING:
            case ConnectionResult.SERVICE_INVALID:
                isAvailable = false;
                break;
            default:
                // A resolvable error still returns true, so true does not mean the services are
                // usable right now.
                isAvailable = googleApi.isUserResolvableError(result);
                break;
        }
        return isAvailable;
    }
}
