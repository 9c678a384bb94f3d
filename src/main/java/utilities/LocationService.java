package utilities;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import business.Configuration;

/**
 * Keeps the device's location fix fresh, so the last known location that screens and
 * PeddleLocationService read is current. Nothing is asked for without location permission.
 */
public class LocationService {

    /**
     * One listener for the scheduled updates of the whole app, so scheduling again (every time
     * the home screen loads) replaces the earlier request instead of adding one.
     */
    private static final LocationListener scheduledListener = new EmptyLocationListener();

    private Context context;

    public LocationService(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Asks every enabled provider for one new fix; the screens that record where they were used
     * call this when they open.
     */
    public void requestLocationUpdates() {
        try {
            if (!hasPermission())
                return;

            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            for (String provider : manager.getProviders(true)) {
                if (!provider.equals(LocationManager.PASSIVE_PROVIDER))
                    manager.requestSingleUpdate(provider, new EmptyLocationListener(), Looper.getMainLooper());
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
        }
    }

    /**
     * Asks the enabled providers for a fix every LocationUpdateInterval minutes (the Settings
     * screen's location interval, the rate at which PeddleLocationService sends the location).
     */
    public void scheduleLocationUpdates() {
        try {
            if (!hasPermission())
                return;

            long interval = Long.parseLong(Configuration.getLocationUpdateInterval(context)) * 60000;

            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            for (String provider : manager.getProviders(true)) {
                if (!provider.equals(LocationManager.PASSIVE_PROVIDER))
                    manager.requestLocationUpdates(provider, interval, 0, scheduledListener, Looper.getMainLooper());
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
        }
    }

    private boolean hasPermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The location manager keeps the last fix of each provider itself, so the listener has
     * nothing to do.
     */
    private static class EmptyLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
