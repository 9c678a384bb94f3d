/*
 * Stand-in for com.google.android.gms.maps.CameraUpdate of the Google Maps SDK
 * (play-services-maps), which no package registry here serves. It holds where the camera is sent:
 * a target point, or bounds to fit with a padding in pixels; the getters let a test read it.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private final LatLng target;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, LatLngBounds bounds, int padding) {
        this.target = target;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The point to centre on, or null for a bounds update. */
    public LatLng getTarget() {
        return target;
    }

    /** The bounds to fit, or null for a point update. */
    public LatLngBounds getBounds() {
        return bounds;
    }

    public int getPadding() {
        return padding;
    }
}
