/*
 * Stand-in for com.google.android.gms.location.FusedLocationProviderClient of Google Play
 * services location (play-services-location), which needs Google's services app on a device.
 * getLastLocation answers with the newest last known location of Android's LocationManager over
 * all its providers (null when none has one); Robolectric's ShadowLocationManager lets a test set
 * it. Without location permission the task fails, as the real one does.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;

public class FusedLocationProviderClient {

    private final Context context;

    public FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Task<Location> getLastLocation() {
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location newest = null;

            for (String provider : manager.getAllProviders()) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime()))
                    newest = location;
            }

            return new Task<Location>(newest, null);
        } catch (SecurityException ex) {
            return new Task<Location>(null, ex);
        }
    }
}
