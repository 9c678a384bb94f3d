/*
 * On the boot-completed broadcast, logs in the cached user through MobileUser and, if that user
 * has TrackLocation set, starts PeddleLocationService. Other actions are ignored, and any failure
 * is logged and shown as a short centered toast.
 */
package activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.widget.Toast;

import business.MobileUser;

import services.PeddleLocationService;

import utilities.Cache;
import utilities.LogHelper;

public class SendLocationOnBoot extends BroadcastReceiver {

    Context context;
    MobileUser bal;
    protected Cache cache;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // GET CONTEXT
            this.context = context;

            // INITIALIZE
            cache = Cache.getInstance(this.context);
            bal = new MobileUser(this.context);

            // GET ACTION
            String action = intent.getAction();
            // A missing action becomes empty, so the comparison below cannot throw and simply
            // fails to match.
            if(action == null)
                action = "";

            if (action.equalsIgnoreCase("android.intent.action.BOOT_COMPLETED")) {
                // LOGIN
                bal.loginUser(this.cache.getUserId());

                // CHECK FOR TRACK LOCATION
               boolean trackLocation = bal.getUser(this.cache.getUserId()).TrackLocation;
                // The flag is read from the stored user record for the same cached id used to log
                // in.
                if(trackLocation) {
                    // SEND LOCATION
                    Intent serviceIntent = new Intent(this.context, PeddleLocationService.class);
                    this.context.startService(serviceIntent);
                }
            }
        }catch(Exception ex){
            LogHelper.writeLog(ex);
            Toast toast = Toast.makeText(context, ex.getMessage(), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }
}
