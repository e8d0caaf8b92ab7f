package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps Android SDK class of the same name (the SDK for Support Library 28
 * is not served here); it keeps the settings and shows no controls.
 */
public final class UiSettings {

    private boolean zoomControlsEnabled = true;
    private boolean mapToolbarEnabled = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public boolean isMapToolbarEnabled() {
        return mapToolbarEnabled;
    }
}
