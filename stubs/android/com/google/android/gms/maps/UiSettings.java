/*
 * Stand-in for com.google.android.gms.maps.UiSettings of the Google Maps SDK (play-services-maps),
 * which no package registry here serves. Only the zoom control switch CallReport uses; it has no
 * effect.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
