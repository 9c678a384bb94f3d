/*
 * Drives periodic master-data downloads: on device boot it schedules a repeating inexact alarm
 * aimed back at this same receiver, and on any other broadcast, including that alarm, it starts
 * DownloadMasterService with the broadcast's PERFORM extra passed on as ACTION.
 */
package activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.widget.Toast;

import business.Configuration;

import utilities.LogHelper;

public class DownloadMasterAlarm extends BroadcastReceiver {
    Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            this.context = context;

            String action = intent.getAction();
            if (action == null) action = "";

            if (action.equalsIgnoreCase("android.intent.action.BOOT_COMPLETED")) {
                scheduleDownloadingMaster();
            } else {
                Intent downloadMaster = new Intent(this.context, DownloadMasterService.class);
                // The scheduled alarm intent carries no PERFORM extra, so alarm-triggered starts
                // pass a null ACTION.
                String perform = intent.getStringExtra("PERFORM");
                downloadMaster.putExtra("ACTION", perform);
                this.context.startService(downloadMaster);
            }
        } catch (Exception e) {
            LogHelper.writeLog(e);

            Toast toast = Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    private void scheduleDownloadingMaster() throws Exception {
        // Interval is configured in minutes
        int interval = (getDownloadMasterInterval() * 60000);

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // With 15 minutes configured, interval is 900000 ms; the first alarm comes about that long
        // after boot and then repeats at roughly that spacing, and RTC does not wake the device.
        manager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + interval,
                interval, getDownloadMasterIntent());
    }

    private PendingIntent getDownloadMasterIntent() throws Exception {
        Intent intent = new Intent(context, DownloadMasterAlarm.class);
        // A fixed request code with FLAG_UPDATE_CURRENT yields the same PendingIntent each time,
        // so scheduling again replaces the existing alarm instead of adding another.
        return PendingIntent.getBroadcast(context, 123456789, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private int getDownloadMasterInterval() throws Exception {
        return Integer.parseInt(Configuration.getDownloadMasterInterval(context));
    }
}
