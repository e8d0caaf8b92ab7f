package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

/**
 * Stand-in for the Google Maps Android SDK class of the same name (the SDK for Support Library 28
 * is not served here); there is nothing to load, so it always succeeds.
 */
public final class MapsInitializer {

    private MapsInitializer() {
    }

    /**
     * Always gives SUCCESS, whereas the SDK can report that Play services are missing or out of
     * date.
     */
    public static synchronized int initialize(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
