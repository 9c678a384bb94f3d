/*
 * Shows the latest positions of mobile users as map markers for the date picked on screen,
 * reloading at start, on the refresh button and every five minutes while the auto-refresh box is
 * ticked. Each reload runs in two stages: HttpAsyncTask posts a test request to the primary data
 * service, falls back to the secondary one, and hands the answering base URL to
 * getCurrentLocationOfUsers. HttpAsyncTaskForGettingLocation then fetches the locations and
 * loadDataOntoScreen replaces all markers and fits the camera to them. The timer is stopped on
 * pause and destroy and restarted on resume only when the box is ticked. Drawing uses the map set
 * in onMapReady, and tapping a marker opens UserLocationListActivity for that location.
 */
package activities;

import aloof.peddle.R;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import business.Configuration;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import controls.DateTimePickerEx;

import entities.EKeyValuePairEx;
import entities.EMobileUserLocation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

import requests.LoadUserLocationRequest;
import requests.TestConnectionRequest;

import responses.LoadUserLocationResponse;
import responses.TestConnectionResponse;

import utilities.Cache;
import utilities.Constants;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;
import utilities.TaskResult;
import utilities.Utility;

public class UserLocationTrackingActivity  extends FragmentActivity implements OnMapReadyCallback
{
	DateTimePickerEx dtpSelectDate;
	CheckBox chkAutoRefresh;
	 
	private GoogleMap gmap;

	/**
	 * Time in milliseconds of the last back press, compared against BACK_PRESS_DELAY so that two
	 * presses close together exit.
	 */
	protected long backPressed;	
	protected Timer myTimer = null;
	/**
	 * Guards StartTimerToUpdateMap so that only one timer is scheduled at a time.
	 */
	protected boolean mTimerStarted = false;
	/**
	 * 5 * 60 * 1000 = 300000 ms, used both as the first delay and the period, so the first timed
	 * reload comes five minutes after the timer starts.
	 */
	private int TIMER_TO_REFRESH_MAP = 5 * 60 * 1000; //Refresh map every 5 mins.

	protected static final int BACK_PRESS_DELAY = 2000;	 
	
	ImageView btnRefresh;
	
	/**
	 * Id and name used by getDefaultUserObject to build a placeholder record that stands for all
	 * users.
	 */
	protected static final long ALL_USERS_ID = 0;
	protected static final String ALL_USERS_NAME = "All";
	
	@Override
	protected void onDestroy() {
		try{
			super.onDestroy();
			// Cancelling here keeps timer callbacks from starting requests for an activity that is
			// gone.
			StopTimerToUpdateMap();
		}catch (Exception e) {
			LogHelper.writeLog(e);
		}
	}
	
	@Override
	protected void onPause() {
		try{
			super.onPause();
			// The timer is stopped while the screen is hidden; onResume starts it again if
			// auto-refresh is still ticked.
			StopTimerToUpdateMap();
		}catch (Exception e) {
			LogHelper.writeLog(e);
		}
	}
	
	@Override
	protected void onResume() {
		try{			
			super.onResume();
			// Only restarts when the box is ticked, so unticking survives a pause. After onCreate
			// this call is a no-op because mTimerStarted is already true.
			if(chkAutoRefresh.isChecked()){
				StartTimerToUpdateMap();
			}
		}catch (Exception e) {		
			LogHelper.writeLog(e);
		}
	}
	
	private void showMessageToast(Context context, String text, boolean isLongText) {
		Toast toast= Toast.makeText(context, unescapeString(text), 
				isLongText ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
		toast.show();
	}
	
	@Override
	public void onBackPressed() {            
        // Example: a press at 1000 ms then another at 2500 ms gives 1000 + 2000 > 2500, so the
        // activity finishes. A slower second press only shows the hint, and because the time is
        // updated on every press, a third press is measured from the second.
        if (backPressed + BACK_PRESS_DELAY > System.currentTimeMillis()){
    	    super.finish();
        }else{
        	showMessageToast(this, "Press BACK again to exit", false);
        }
        backPressed = System.currentTimeMillis();
    }
	
	/**
	 * Builds a Gson with default settings on each call, used for both request bodies and
	 * responses.
	 */
	private Gson getGsonObject() {
		GsonBuilder gsonBuilder = new GsonBuilder();
		return gsonBuilder.create();
	}
	
	protected <T> T deserializeData(String json, Class<T> className) throws JSONException  {
		Gson gson = getGsonObject();		
		return gson.fromJson(json, className);
	}
	
	protected <T> String serializeData(T data) throws JSONException  {
		Gson gson = getGsonObject();
		return gson.toJson(data);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.user_location_tracking_screen);			
			
			dtpSelectDate = (DateTimePickerEx) findViewById(R.id.dtpSelectDate); 
			
			btnRefresh = (ImageView) findViewById(R.id.btnRefresh);				
			btnRefresh.setOnClickListener(btnRefreshClickListener);		
			
			SupportMapFragment mapFrag = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.activity_fragment_mapview);
			// The map loads asynchronously; onMapReady is called later and sets gmap.
			mapFrag.getMapAsync(this);
		
			chkAutoRefresh = (CheckBox) findViewById(R.id.chkAutoRefresh);
			chkAutoRefresh.setOnClickListener(chkAutoRefreshOnClickListener);		
			// setChecked does not fire the OnClickListener, so the timer is started explicitly
			// below rather than through chkAutoRefreshOnClickListener.
			chkAutoRefresh.setChecked(true);
			
			getLocationData();	
			StartTimerToUpdateMap();
   		}catch (Exception e) {
			LogHelper.writeLog(e);
			showMessageToast(this, e.getMessage(), true );
		}
	}
	
	View.OnClickListener chkAutoRefreshOnClickListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			try{
				// A CheckBox toggles before calling its click listener, so isChecked already holds
				// the new state.
				if(chkAutoRefresh.isChecked()){
					StartTimerToUpdateMap();
				}else{
					StopTimerToUpdateMap();
				}
			}catch (Exception e) {
				LogHelper.writeLog(e);
			}
		}
	};
	
	/**
	 * The TimerTask runs on a timer thread, so getLocationData is posted to the UI thread, where
	 * AsyncTask.execute and the progress dialog must run. A cancelled Timer cannot be reused,
	 * hence a new Timer each start.
	 */
	protected void StartTimerToUpdateMap(){
		if(mTimerStarted == false ){
			myTimer = new Timer();		    
		    myTimer.scheduleAtFixedRate(new TimerTask() {		        
		    	@Override
		        public void run() {
		        	runOnUiThread(new Runnable() {
		        		@Override
		                public void run() {
		        			getLocationData();
		        		}
		            });
		        }
		    }, TIMER_TO_REFRESH_MAP, TIMER_TO_REFRESH_MAP);
			mTimerStarted = true;
		}
	}	
	
	protected void StopTimerToUpdateMap(){
		//Stop the timer if it is running
		if(mTimerStarted == true){
			// mTimerStarted is reset only when a timer exists to cancel.
			if(myTimer != null){			
				myTimer.cancel();
				mTimerStarted = false;
			}
		}
	}	
	
	@Override
	public void onMapReady(GoogleMap googleMap) {
		gmap = googleMap;
		// The marker tag holds the EMobileUserLocation set in loadDataOntoScreen. Returning true
		// consumes the click so the default info window is not shown. If building the Intent
		// fails, returning false lets the map apply its default behaviour.
		gmap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				Intent i = new Intent(UserLocationTrackingActivity.this, UserLocationListActivity.class);	
				try{
					Object markerTag = marker.getTag();
					i.putExtra("SelectedUserLocation", serializeData(markerTag));
					// The picked date is passed along so the list screen can query the same day.
					i.putExtra("DateString", Utility.convertDateToString(dtpSelectDate.getDate()));
					
			        startActivity(i);
			        return true;
				}catch(Exception ex){
					LogHelper.writeLog(ex);
					showMessageToast(UserLocationTrackingActivity.this, ex.getMessage(), false);
				}
				return false;
			}				
	    });
	}
	
	protected EMobileUserLocation getDefaultUserObject(){
		EMobileUserLocation defaultUser = new EMobileUserLocation();
		defaultUser.UserID = ALL_USERS_ID;
		defaultUser.Username = ALL_USERS_NAME;
		return defaultUser;
	}
	
	View.OnClickListener btnRefreshClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			getLocationData();			
		}
	};
	
	public void getLocationData() {
		// No parameters are needed because HttpAsyncTask chooses the service itself. Each call
		// starts a new task, so button and timer reloads can overlap.
		new HttpAsyncTask(this).execute(null, null, null);
	}
	
	/**
	 * dataService is the base URL chosen by HttpAsyncTask. The request carries the cached user id
	 * and the picked date at midnight.
	 */
	private void getCurrentLocationOfUsers(String dataService) throws Exception{	
		Cache userCache = Cache.getInstance(this); 	
		LoadUserLocationRequest locationRequestData = new LoadUserLocationRequest();
		locationRequestData.UserID = userCache.getUserId();		
		 
		SimpleDateFormat sdf = new SimpleDateFormat(Utility.dateFormat);
		// The date is formatted with Utility.dateFormat and " 00:00:00" is appended, so the server
		// receives the start of the selected day.
		locationRequestData.DateString = sdf.format(dtpSelectDate.getDate()).concat(" 00:00:00");
		
		String serviceUrl = "/LoadUserLocation" ;
		String jsonRequest = serializeData(locationRequestData);
		
		String userInfo = userCache.getUserInfo();			
		// Parameters are URL, cached user info and JSON body, in that order; doInBackground reads
		// the first for the timeout and the last as the request.
		new HttpAsyncTaskForGettingLocation(this).execute(dataService + serviceUrl , userInfo, jsonRequest);
	}
	
	/**
	 * Second stage of a reload. It creates no progress dialog; the test stage's dialog is already
	 * dismissed when this task starts.
	 */
	class HttpAsyncTaskForGettingLocation extends AsyncTask<String, Void, TaskResult> {
		ProgressDialog progressDialog;
		Context context;

		public HttpAsyncTaskForGettingLocation(Context context) {
			this.context = context;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected TaskResult doInBackground(String... params) {
			TaskResult result = null;
			try {				
				result = new TaskResult();
				// The timeout is looked up per URL before posting.
				int siteTimeOut = Configuration.getTimeOut(context, params[0]);				
				HttpResult httpResult = ServiceHelper.doHttpPost(context, siteTimeOut, params);
				// Status 0 means success and the raw JSON body is kept in Response. On failure
				// only Status and Message are copied, and Response stays unset.
				if(httpResult.Status == 0){					
					result.Request = params[params.length-1]; //Request data is last parameter
					result.Response = httpResult.Message;
					result.Status = httpResult.Status;				
					result.Message = "Report generated successfully.";
				}else{
					result.Status = httpResult.Status;
					result.Message = httpResult.Message;
				}
			} catch (Exception e) {
				// Any exception becomes Status 1 with the exception's message, which onPostExecute
				// shows as a toast.
				result.Status = 1;
				result.Message = e.getMessage();
			}
			return result;
		}

		@Override
		protected void onPostExecute(TaskResult result) {
			super.onPostExecute(result);			
			try 
			{
				// A non-zero status is logged at level 2 and shown, leaving the current markers on
				// the map. A response that fails to parse or draw falls to the catch and shows
				// "Invalid Response.".
				if (result.Status == 0) {
					LoadUserLocationResponse response = deserializeData(
							result.Response, LoadUserLocationResponse.class);
					
					loadDataOntoScreen(response);
				} else {
					LogHelper.writeLog(result.Message, 2);
					showMessageToast(UserLocationTrackingActivity.this, result.Message, false);
				}
			} catch (Exception e) {
				LogHelper.writeLog(e);
				showMessageToast(UserLocationTrackingActivity.this, "Invalid Response.", false);
			} finally {
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
			}
		}
	}
	
	/**
	 * Markers are cleared before the empty check, so a day with no locations leaves an empty map
	 * and a toast. A null list is treated as empty.
	 */
	private void loadDataOntoScreen(LoadUserLocationResponse response) throws JSONException{
		List<EMobileUserLocation> lst = response.UserLocations;
		ArrayList<Marker> markerArray = new ArrayList<>();
		lst = lst == null? new ArrayList<EMobileUserLocation>() : lst;
		gmap.clear();		
		
		int size = lst.size();		
		if(size == 0){
			LogHelper.writeLog("User locations are not available.", 2);
			showMessageToast(UserLocationTrackingActivity.this, "User locations are not available.", false);
			return;
		}
		
		// A RemoteException while adding one marker reports that user and moves on, so the camera
		// bounds include only the markers that were created.
		for(int i=0; i< size; i++)
		{
			EMobileUserLocation locObject = null ;
			try
			{
				locObject = lst.get(i);
				// The marker title is "name\ndate\naddress", with a null address becoming an empty
				// last line. The tag set below lets the marker click handler send the full record.
				String title = locObject.Username.concat("\n")
						.concat(locObject.DateString)
						.concat("\n")
						.concat(locObject.Address == null ? "" : locObject.Address);
				Marker mkr = createMarker(locObject.Latitude, locObject.Longitude, 
						title, "", R.drawable.mapicon);	
				markerArray.add(mkr);
				//Link the location with the marker
				mkr.setTag(locObject);
			} catch(RemoteException ex){
				String errorLog = "Error occurred while creating marker for user: " + locObject.Username;
				showMessageToast(this, errorLog, false);
				LogHelper.writeLog(errorLog + "\n" + serializeData(locObject), 2);
			}
		}

		//Zoom the markers view to make all visible
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		for (Marker m : markerArray) {
		    builder.include(m.getPosition());
		}		
		CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 20);
		gmap.animateCamera(cu);
	}
	
	/**
	 * Anchor (0.5, 0.5) centres the icon over the point instead of the default bottom-centre.
	 */
	protected Marker createMarker(double latitude, double longitude, String title, String snippet, int iconResID) throws RemoteException {
		return gmap.addMarker(new MarkerOptions()
        .position(new LatLng(latitude, longitude))
        .anchor(0.5f, 0.5f)
        .title(title)
        .snippet(snippet)
        .icon(BitmapDescriptorFactory.fromResource(iconResID)));
	}
	
	protected String getAppTitle(){
		return getResources().getString(R.string.app_title);
	}
	
	//Converts string containing 'Unicode characters' to local string
	private String unescapeString(String source) {
		String internalSource = source;
		if(internalSource != null && !internalSource.isEmpty() && !internalSource.trim().isEmpty()) {
			int i = internalSource.indexOf("\\u");
			String output = "";
			while (i != -1) {
				if (i != 0) {
					output += internalSource.substring(0, i);
				}
				String t = internalSource.length() >= i + 6 ? internalSource.substring(i + 2, i + 6) : "";
				if (t.matches("[0-9a-fA-F]{4}")) {
					internalSource = internalSource.substring(i + 6);
					output += (char) Integer.parseInt(t, 16);
				} else {
					output += "\\u";
					internalSource = internalSource.substring(i + 2);
				}
				i = internalSource.indexOf("\\u");
			}
			// Add in any trailing characters
			output += internalSource;
			
			//If string still contains double quote(\"), then remove prefix/suffix quote and escape string
			if(output.startsWith("\"") && output.endsWith("\"")){
				// A lone quote has length 1 and both starts and ends with a quote; this check
				// avoids substring(1, 0).
				int length = output.length();
				if(length > 1)
					output = output.substring(1, length - 1);
			}
			
			internalSource = output.replace("\\", "");
		}
		return internalSource;		
	}
	
	/**
	 * First stage of a reload. Key is the base URL of the service that answered, or "" when the
	 * locations must not be requested. Value is the test HttpResult, or null when no usable
	 * response exists.
	 */
	class HttpAsyncTask extends AsyncTask<String, Void, EKeyValuePairEx> {		
		ProgressDialog progressDialog;
		Context context;
		
		public HttpAsyncTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();			
			// The non-cancelable dialog covers the connection test and is dismissed in
			// onPostExecute before the location request starts.
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage("Connecting to server. Please wait...");
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(false);
			progressDialog.show();			
		}

		@Override
		protected EKeyValuePairEx doInBackground(String... params) {
			EKeyValuePairEx result = null;
			try {
				result = new EKeyValuePairEx();
				TestConnectionRequest testConnReqData = new TestConnectionRequest();
				testConnReqData.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);	
				String jsonRequest = serializeData(testConnReqData);
				
				//Initially make a request to primary server
				String dataService = Configuration.getDataService(UserLocationTrackingActivity.this, true);				
				// The timeout looked up for the primary Test URL is reused for the secondary
				// attempt.
				int siteTimeOut = Configuration.getTimeOut(context, dataService + "/Test");
				// Same [URL, user info, body] layout as the location request, with no user info
				// for the test call.
				HttpResult httpResult = ServiceHelper.doHttpPost(context, siteTimeOut, new String[] {dataService + "/Test", null, jsonRequest});
				if(httpResult.Status == 0){
					//Parse response			
					try {				
						TestConnectionResponse testConResData = deserializeData(httpResult.Message, TestConnectionResponse.class);
						if (testConResData == null) 
							testConResData = new TestConnectionResponse();
						// These two codes stop the search without trying the secondary site; Value
						// is kept so onPostExecute can show the server's message.
						if(testConResData.Code == Constants.INVALID_IDENTIFIER_CODE || testConResData.Code == Constants.PROXY_TIMEOUT_CODE){
							//Failed. No need to try the secondary site.
							result.Key = "";	//Mean do not process this result to next.
							result.Value = httpResult;
						}else{
							//Success.
							result.Key = dataService;
							result.Value = httpResult;
						}
					} catch (JSONException ex) {
						result.Key = "";	//Mean do not process this result to next.
						result.Value = null;
					} 
				}else{
					//Make a request to secondary server
					dataService = Configuration.getDataService(UserLocationTrackingActivity.this, false);
					httpResult = ServiceHelper.doHttpPost(context, siteTimeOut, new String[] {dataService + "/Test", null, jsonRequest});
					if(httpResult.Status == 0){
						//Parse response			
						TestConnectionResponse testConResData = deserializeData(httpResult.Message, TestConnectionResponse.class);
							if (testConResData == null) 
								testConResData = new TestConnectionResponse();
							if(testConResData.Code == Constants.INVALID_IDENTIFIER_CODE || testConResData.Code == Constants.PROXY_TIMEOUT_CODE){
								//Failed.
								result.Key = "";	//Mean do not process this result to next.
								result.Value = httpResult;
							}else{
								//Success.
								result.Key = dataService;
								result.Value = httpResult;
							}
					}else{
						//All requests to both primary & secondary failed.
						result.Key = "";	//Mean do not process this result to next.
						result.Value = null;
					}
				}
			} catch (Exception e) {
				result.Key = "";	//Mean do not process this result to next.
				result.Value = null;
			}
			return result;
		}

		@Override
		protected void onPostExecute(EKeyValuePairEx result) {
			super.onPostExecute(result);
			if (progressDialog != null && progressDialog.isShowing()) 
				progressDialog.dismiss();
			try {
				// Non-empty Key: the locations are fetched from that URL. Empty Key with null
				// Value: the map is cleared with a connection message. Empty Key with a response:
				// the two known codes are thrown to show the server's message, otherwise the
				// connection message is shown.
				if( result.Key.isEmpty()) {
					if(result.Value == null){
						gmap.clear();
						LogHelper.writeLog("Could not connect to server.", 2);
						showMessageToast(UserLocationTrackingActivity.this, "Could not connect to server." , false);
					}else{					
						HttpResult httpResult = (HttpResult) result.Value;
						//Parse response						
						TestConnectionResponse testConResData = deserializeData(httpResult.Message, TestConnectionResponse.class);
							if (testConResData == null) 
								testConResData = new TestConnectionResponse();
							// These throws go to the catch below, which clears the map and toasts
							// the server's Message text.
							if(!testConResData.Status && testConResData.Code == Constants.INVALID_IDENTIFIER_CODE){
								throw new Exception(testConResData.Message);
							}
							if(!testConResData.Status && testConResData.Code == Constants.PROXY_TIMEOUT_CODE){
								throw new Exception(testConResData.Message);
							}
							gmap.clear();
							LogHelper.writeLog("Could not connect to server.", 2);
							showMessageToast(UserLocationTrackingActivity.this, "Could not connect to server." , false);
					}
				}else {
						getCurrentLocationOfUsers(result.Key);
				}
			} catch (Exception e) {
				gmap.clear();
				LogHelper.writeLog(e);
				showMessageToast(UserLocationTrackingActivity.this, e.getMessage() , false);
			}
		}
	}
}
