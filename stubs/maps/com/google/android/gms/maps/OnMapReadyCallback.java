package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps Android SDK interface of the same name (the SDK for Support Library
 * 28 is not served here).
 */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
