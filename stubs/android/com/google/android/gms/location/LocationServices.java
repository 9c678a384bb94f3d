/*
 * Stand-in for com.google.android.gms.location.LocationServices of Google Play services location
 * (play-services-location), which needs Google's services app on a device. Only the entry point
 * to the FusedLocationProviderClient stand-in.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
