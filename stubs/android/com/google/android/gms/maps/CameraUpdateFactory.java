/*
 * Stand-in for com.google.android.gms.maps.CameraUpdateFactory of the Google Maps SDK
 * (play-services-maps), which no package registry here serves. Only the factories
 * UserLocationTrackingActivity and CallReport use.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(latLng, null, 0);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(null, bounds, padding);
    }
}
