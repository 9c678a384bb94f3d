package services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import business.Configuration;
import business.MobileUser;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.Gson;

import entities.EMobileUser;
import entities.EMobileUserLocation;

import java.util.List;
import java.util.Locale;

import requests.LoginRequest;
import requests.TestConnectionRequest;

import utilities.Cache;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;
import utilities.Utility;

/**
 * Sends the signed-in user's location to the data service while the user has TrackLocation set:
 * once when started, then every LocationUpdateInterval minutes (Settings), until stopService.
 * The location is the device's last known one; the body posted to /UpdateUserLocation is an
 * EMobileUserLocation {UserID, Username, Latitude, Longitude, Address, DateString}, the shape
 * /LoadUserLocation and /ListUserLocation give back.
 */
public class PeddleLocationService extends Service {

    private Handler handler;

    private final Runnable sendLocationTask = new Runnable() {
        @Override
        public void run() {
            try {
                sendLocation();

                // Read on every round, so a changed interval applies from the next send.
                int interval = Integer.parseInt(Configuration.getLocationUpdateInterval(PeddleLocationService.this)) * 60000;
                handler.postDelayed(this, interval);
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                stopSelf();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Login, home and boot may each start the service; a start while it runs sends at once and
     * restarts the interval, without a second round of sends.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (handler == null)
            handler = new Handler(Looper.getMainLooper());

        handler.removeCallbacks(sendLocationTask);
        handler.post(sendLocationTask);

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (handler != null)
            handler.removeCallbacks(sendLocationTask);

        super.onDestroy();
    }

    private void sendLocation() {
        LocationServices.getFusedLocationProviderClient(this).getLastLocation()
                .addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // No fix yet (or no permission): nothing is sent this round.
                        if (location != null)
                            new HttpAsyncTask(PeddleLocationService.this).execute(location);
                    }
                });
    }

    class HttpAsyncTask extends AsyncTask<Location, Void, HttpResult> {
        Context context;

        public HttpAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        protected HttpResult doInBackground(Location... locations) {
            HttpResult result = new HttpResult();
            MobileUser bal = null;

            try {
                long userId = Cache.getInstance(context).getUserId();

                bal = new MobileUser(context);
                EMobileUser user = bal.getUser(userId);
                if (user == null) {
                    result.Status = 1;
                    result.Message = "User profile not found.";
                    return result;
                }

                String dataService = getDataServiceUrl();
                if (dataService.isEmpty()) {
                    result.Status = -1;
                    result.Message = "Could not connect to server.";
                    return result;
                }

                Location location = locations[0];

                EMobileUserLocation userLocation = new EMobileUserLocation();
                userLocation.UserID = user.SID;
                userLocation.Username = user.Name;
                userLocation.Latitude = location.getLatitude();
                userLocation.Longitude = location.getLongitude();
                userLocation.Address = getAddress(location);
                userLocation.DateString = Utility.getCurrentDate(true);

                String url = dataService + "/UpdateUserLocation";
                int timeOut = Configuration.getTimeOut(context, url);
                result = ServiceHelper.doHttpPost(context, timeOut, new String[]{url, buildAuthToken(user), new Gson().toJson(userLocation)});
            } catch (Exception ex) {
                result.Status = 1;
                result.Message = ex.getMessage();
            } finally {
                if (bal != null)
                    bal.destroy();
            }

            return result;
        }

        @Override
        protected void onPostExecute(HttpResult result) {
            super.onPostExecute(result);

            if (result.Status != 0)
                LogHelper.writeLog(result.Message, 2);
        }

        /**
         * The primary service if its /Test answers, else the secondary if that one does, else an
         * empty string.
         */
        private String getDataServiceUrl() {
            TestConnectionRequest request = new TestConnectionRequest();
            request.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);
            String postData = new Gson().toJson(request);

            String result = Configuration.getDataService(context, true);
            int timeOut = Configuration.getTimeOut(context, result + "/Test");

            if (ServiceHelper.doHttpPost(context, timeOut, new String[]{result + "/Test", null, postData}).Status != 0) {
                result = Configuration.getDataService(context, false);

                if (ServiceHelper.doHttpPost(context, timeOut, new String[]{result + "/Test", null, postData}).Status != 0)
                    result = "";
            }

            return result;
        }

        /**
         * The credential is the user's login request, as everywhere else.
         */
        private String buildAuthToken(EMobileUser user) {
            LoginRequest request = new LoginRequest();
            request.Email = user.Email;
            request.Password = user.Password;
            request.DeviceID = Utility.getDeviceId(context);
            request.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);
            request.DeviceType = 0;

            return new Gson().toJson(request);
        }

        /**
         * The address lines joined by ", ", or empty when none is found.
         */
        private String getAddress(Location location) {
            try {
                Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

                if (addresses != null && !addresses.isEmpty()) {
                    Address address = addresses.get(0);
                    StringBuilder text = new StringBuilder();
                    for (int index = 0; index <= address.getMaxAddressLineIndex(); index++) {
                        if (text.length() > 0)
                            text.append(", ");
                        text.append(address.getAddressLine(index));
                    }
                    return text.toString();
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
            }

            return "";
        }
    }
}
