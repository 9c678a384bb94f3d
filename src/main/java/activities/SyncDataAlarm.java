/*
 * Reacts to two kinds of broadcast. A boot-completed broadcast registers a repeating inexact alarm
 * for data syncing. Any other broadcast, including that alarm's own firing, starts
 * SyncDataService. The alarm's PendingIntent is aimed back at this receiver, so every firing
 * passes through onReceive again.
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

public class SyncDataAlarm extends BroadcastReceiver 
{
	/**
	 * Assigned on each onReceive, before the helpers that schedule the alarm read it.
	 */
	Context context;

    @Override
    public void onReceive(Context context, Intent intent) 
    {
        try 
        {
        	this.context = context;
        	
            String action = intent.getAction();
            
            // Null actions become empty strings so the comparison below works. The alarm's own
            // intent has no action and so reaches the service branch.
            if (action == null)
            	action = "";
            
            if (action.equalsIgnoreCase("android.intent.action.BOOT_COMPLETED")) 
            {
                // here we can schedule out next alarm
                scheduleDataSyncing();
            } 
            else 
            {              
                // start the Service
                Intent serviceIntent = new Intent(context,SyncDataService.class);
                // When the alarm triggers there is no PERFORM extra, so ACTION reaches the service
                // as null.
                serviceIntent.putExtra("ACTION", intent.getStringExtra("PERFORM"));
                context.startService(serviceIntent);
            }
        } 
        catch (Exception e) 
        {
        	LogHelper.writeLog(e);
    		Toast toast = Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT);
    		toast.setGravity(Gravity.CENTER, 0, 0);
    		toast.show();
        }
    }
    
    private void scheduleDataSyncing() throws Exception
    {
    	// Minutes are converted to milliseconds. For example, "30" gives 30 * 60 * 1000 = 1800000
    	// ms, used both as the first delay and as the repeat period. A non-numeric value throws in
    	// parseInt and is shown as a toast.
    	int interval = getSyncDataInterval() * 60 * 1000;
	    AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    manager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + interval, interval, getSyncDataIntent());
    }

    private PendingIntent getSyncDataIntent() throws Exception
    {
    	Intent intent = new Intent(context, SyncDataAlarm.class);
	    // Because the intent targets SyncDataAlarm, this PendingIntent differs from the call
	    // alarm's even though the request code is the same. FLAG_UPDATE_CURRENT makes rescheduling
	    // replace the earlier alarm.
	    return PendingIntent.getBroadcast(context, 123456789, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
	private int getSyncDataInterval() throws Exception
	{	   
		String syncDataInterval = Configuration.getSyncDataInterval(context);
		
		return Integer.parseInt(syncDataInterval);
	}
}
