/*
 * Abstract IntentService base that gives subclasses shared helpers: Gson JSON serialization,
 * centered toasts whose text has literal backslash-u escapes decoded, a connection test that picks
 * a working data service url, and login data built as serialized LoginRequest objects. The
 * application context is captured in onHandleIntent and read by getDataServiceUrl, so subclasses
 * must call super.onHandleIntent before using it. Both the connection test and the auth data go
 * through serializeData.
 */
package activities;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.widget.Toast;

import business.Configuration;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import entities.EMobileMaster;
import entities.EMobileVoucher;

import org.json.JSONException;

import requests.LoginRequest;
import requests.TestConnectionRequest;

import utilities.ServiceHelper;
import utilities.Utility;

/***
 * Base class for all the service classes
 */
public abstract class ServiceBase extends IntentService {

    /**
     * Null until onHandleIntent runs; it then holds the application context, not the service
     * itself.
     */
    protected Context context;

    protected ServiceBase(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        context = getApplicationContext();
    }

    private String unescapeString(String stringToUnescpae) {
        String finalString = null;

        if (stringToUnescpae == null)
            return finalString;


        if(stringToUnescpae.indexOf("\\u") != -1)
        {
            int intPos = stringToUnescpae.indexOf( "\\u" );
            finalString = "";
            while( intPos != -1 ) {
                if( intPos != 0 ) {
                    finalString += stringToUnescpae.substring( 0, intPos );
                }

                // Takes up to four chars after the marker; Math.min keeps substring in bounds when
                // the marker sits near the end, and a shorter result then fails the four-digit
                // match.
                String intStr = stringToUnescpae.substring( intPos + 2, Math.min( intPos + 6, stringToUnescpae.length() ) );
                if( intStr.matches( "[0-9a-fA-F]{4}" ) ) {
                    stringToUnescpae = stringToUnescpae.substring( intPos + 6 );
                    finalString += (char)Integer.parseInt( intStr , 16 );
                } else {
                    // Skips only the two marker chars so the text after an invalid escape is still
                    // scanned.
                    stringToUnescpae = stringToUnescpae.substring( intPos + 2 );
                    finalString += "\\u";
                }

                intPos = stringToUnescpae.indexOf( "\\u" );
            }
            // Appends whatever follows the last marker.
            finalString += stringToUnescpae;
        }

        // finalString stays null only when no marker was found, so the input is returned as is.
        stringToUnescpae = finalString == null ? stringToUnescpae : finalString;
        return stringToUnescpae;
    }

    protected void showMessageToast(Context callerContext, String message) {
        showMessageToast(callerContext, message, false);
    }

    /**
     * lengthLong picks LENGTH_LONG, otherwise LENGTH_SHORT.
     */
    protected void showMessageToast(Context callerContext, String message, boolean lengthLong) {
        Toast t = Toast.makeText(callerContext,
                unescapeString(message), lengthLong == false ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
        t.setGravity(Gravity.CENTER, 0, 0);
        t.show();
    }

    /**
     * Posts a TestConnectionRequest to the primary service's /Test endpoint and returns that base
     * url when Status is 0; otherwise tries the secondary url the same way. An empty string means
     * neither service answered with Status 0.
     */
    protected String getDataServiceUrl() throws Exception {
        String result = "";
        String postData = "";

        TestConnectionRequest connectionRequest = new TestConnectionRequest();

        connectionRequest.ConsoleIdentifier = business.Configuration.getConsoleIdentifier(context);

        postData = serializeData(connectionRequest);

        result = Configuration.getDataService(context, true);

        //Determine the timeout of the connection
        int cmdTimeOut = Configuration.getTimeOut(context, result + "/Test");

        //Fall back to the secondary service, then to an empty url
        if (ServiceHelper.doHttpPost(context, cmdTimeOut, new String[]{result + "/Test", null, postData}).Status != 0) {
            result = Configuration.getDataService(context, false);

            if (ServiceHelper.doHttpPost(context, cmdTimeOut, new String[]{result + "/Test", null, postData}).Status != 0) {
                result = "";
            }
        }

        return result;
    }

    /**
     * Builds a default Gson on each call, so serializeData and deserializeData use the same
     * settings.
     */
    private Gson getGsonObject() {
        Gson result;

        GsonBuilder gsonBuilder = new GsonBuilder();
        result = gsonBuilder.create();

        return result;
    }

    protected <T> String serializeData(T object) throws JSONException {
        String result = "";
        Gson gson = this.getGsonObject();

        result = gson.toJson(object);

        return result;
    }

    protected <T> T deserializeData(String dataText, Class<T> classType) throws JSONException {
        T result = null;
        Gson gson = this.getGsonObject();

        result = gson.fromJson(dataText, classType);

        return result;
    }

    /**
     * Serializes the voucher's email and password with this device's id and console identifier
     * into LoginRequest JSON; the returned token is that JSON text itself.
     */
    protected String buildAuthToken(EMobileVoucher voucher) throws JSONException {
        String result = null;

        //Instantiate the object
        LoginRequest userData = new LoginRequest();
        userData.Email = voucher.UserEmail;
        userData.Password = voucher.UserPassword;
        userData.DeviceID = Utility.getDeviceId(this);
        userData.ConsoleIdentifier = Configuration.getConsoleIdentifier(this);
        userData.DeviceType = 0;

        //Return serialized data
        result = serializeData(userData);

        return result;
    }

    /**
     * Same as the voucher overload, but the email and password come from an EMobileMaster.
     */
    protected String buildAuthToken(EMobileMaster master) throws JSONException {
        String result = null;

        //Instantiate the object
        LoginRequest userData = new LoginRequest();
        userData.Email = master.UserEmail;
        userData.Password = master.UserPassword;
        userData.DeviceID = Utility.getDeviceId(this);
        userData.ConsoleIdentifier = Configuration.getConsoleIdentifier(this);
        userData.DeviceType = 0;

        //Return serialized data
        result = serializeData(userData);

        return result;
    }
}
