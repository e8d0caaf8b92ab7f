package com.google.android.gms.maps;

import android.location.Location;

/**
 * Stand-in for the Google Maps Android SDK interface of the same name (the SDK for Support Library
 * 28 is not served here). {@link GoogleMap} activates the source while its my-location layer is
 * enabled and its view exists.
 */
public interface LocationSource {

    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {

        void onLocationChanged(Location location);
    }
}
