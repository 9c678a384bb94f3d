/*
 * Shows one user's recorded locations between a from and a to time. The user comes from a JSON
 * intent extra, and the range can be changed through a filter dialog. Loading runs as two chained
 * AsyncTasks. HttpAsyncTask probes the main data service, then the alternate one, with a test
 * request. Its onPostExecute passes the responding base URL to getCurrentUserLocationsList, which
 * starts HttpAsyncTaskForGettingLocationList to fetch the locations and fill the list through
 * loadList. fromDate and toDate are shared state: onCreate and the dialog write them, and the
 * second step reads them when it builds its request.
 */
package activities;

import adapters.UserLocationItemAdapter;

import aloof.peddle.R;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;

import business.Configuration;

import controls.DateTimePickerEx;
import controls.ListViewEx;

import entities.EKeyValuePairEx;
import entities.EMobileUserLocation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

import requests.ListUserLocationRequest;
import requests.TestConnectionRequest;

import responses.ListUserLocationResponse;
import responses.TestConnectionResponse;

import utilities.Cache;
import utilities.Constants;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;
import utilities.TaskResult;
import utilities.Utility;

public class UserLocationListActivity extends ActivityBase 
{
	/**
	 * Together with the minute and second below, this sets the default start of the range to
	 * 09:00:00 on the date passed in.
	 */
	private static int WORKDAY_START_HOUR = 9;
	private static int WORKDAY_START_MINUTE = 0;
	private static int WORKDAY_START_SECOND = 0;
	
	/**
	 * Deserialized in onCreate. It supplies the title's Username and the UserID sent with every
	 * location request.
	 */
	EMobileUserLocation mSelectedUser = null;
	
	Button btnClose;
	Button btnFilter;
	ScrollView mScrollView;
	ListViewEx lstUserLocations;
	
	UserLocationItemAdapter userLocationListAdapter;
	/**
	 * The list grows to at most this many rows before it scrolls.
	 */
	private static int MAX_LISTCOUNT_BEFORE_SCROLLING = 5;
	
	DateTimePickerEx dtpFromDate;
	DateTimePickerEx dtpToDate;
	
	/**
	 * Read only when a location request is built, so changing these before loadData changes the
	 * range that gets fetched.
	 */
	Date fromDate;
	Date toDate;
	
	View.OnClickListener btnFilterClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			try
			{
				openLocationFilterPopup();
			}
			catch(Exception e)
			{
				LogHelper.writeLog(e);
			}
		}			
	};
	
	View.OnClickListener btnCloseClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			close();
		}			
	};
	
	@Override
    public void onDestroy() 
    {  
       try
    	{
            super.onDestroy();
    	}
	   	catch(Exception e)
	   	{
	   		LogHelper.writeLog(e);
	   		showMessageBox(e.getMessage());
	   	}       
    }
	
	@Override
	public void onBackPressed()
	{		
	    // Closing needs a second press within BACK_PRESS_DELAY ms of the one before it. A single
	    // press only shows the hint toast.
	    if (backPressed + BACK_PRESS_DELAY > System.currentTimeMillis()) 	    	
	    	super.close();
	    else 
	    	showMessageToast("Press BACK again to exit", false);
	    
	    // The timestamp is updated on every press, so the window always counts from the most
	    // recent press.
	    backPressed = System.currentTimeMillis();
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        try
    	{
	    	super.onCreate(savedInstanceState,R.layout.user_location_list_screen,true,true);
	    	
	        Intent intent = getIntent();
	         
	        String locationsData = intent.getStringExtra("SelectedUserLocation");
	        String selectedDate = intent.getStringExtra("DateString");
	         
	        // If the extra is missing or won't deserialize, the Username access below throws, and
	        // the message box in the catch reports it.
	        mSelectedUser = deserializeData(locationsData, EMobileUserLocation.class);
	        
	        setTitle("Location Track - " + mSelectedUser.Username);
	         
	        lstUserLocations = (ListViewEx)findViewById(R.id.userLocationsList);
	 		
	        btnFilter = (Button) findViewById(R.id.btnFilter);
	        btnFilter.setOnClickListener(btnFilterClickListener);	
	        
	        btnClose = (Button) findViewById(R.id.btnClose);
	        btnClose.setOnClickListener(btnCloseClickListener);
	        
	        Calendar calendar = Calendar.getInstance();
	        // The range ends at the moment the screen opens.
	        toDate = calendar.getTime();
	        
	        // The same Calendar is reused for the start: it is set to the selected date, then its
	        // clock is moved to the workday start. So a selected date gives that day at 09:00:00
	        // as fromDate.
	        calendar.setTime(Utility.convertStringToDate(selectedDate));
	        calendar.set(Calendar.HOUR_OF_DAY, WORKDAY_START_HOUR);
	        calendar.set(Calendar.MINUTE, WORKDAY_START_MINUTE);
	        calendar.set(Calendar.SECOND, WORKDAY_START_SECOND);
	        
	        fromDate = calendar.getTime();
	        
	        // This only starts the first task. Results and errors show up later, in the tasks'
	        // onPostExecute methods.
	        loadData();	            		   		
    	}
    	catch(Exception e)
    	{
    		LogHelper.writeLog(e);
    		showMessageBox(e.getMessage());
    	}
    }
	
	private void openLocationFilterPopup() throws Exception
	{		
		LayoutInflater mInflater = getLayoutInflater();
		
		View view = mInflater.inflate(R.layout.user_location_filter, null);
		
		dtpFromDate = (DateTimePickerEx) view.findViewById(R.id.dtpSelectFromDate);
		dtpToDate = (DateTimePickerEx) view.findViewById(R.id.dtpSelectToDate);
		
		// The pickers start from the current range, so pressing OK without changes fetches the
		// same window again.
		dtpFromDate.setDate(fromDate);
		dtpToDate.setDate(toDate);
			
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
				android.R.style.Theme_Holo_Light_Dialog)); 
		
		builder.setView(view);
		
		builder.setTitle("Location Filter");
		
		// The empty listener only makes the dialog create an OK button. Its real handler is
		// attached after show, below.
		builder.setPositiveButton("OK", 
					new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							;
						}
					});
				builder.setNegativeButton("Cancel", 
					new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							dialog.cancel();								
						}
					});
		
		final AlertDialog dialog = builder.create();

		// getButton returns the button only once the dialog has been shown, so show must come
		// before the listener is replaced.
		dialog.show();
		
		// handled here so the dialog stays open if loading fails
		Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
	    b.setOnClickListener(new View.OnClickListener() 
	    {
	        @Override
	        public void onClick(View view) 
	        {
	        	try
	        	{
	        		// Both dates are stored before loadData, because the location request built
	        		// later in the chain reads these fields.
	        		fromDate = dtpFromDate.getDate();
		        	toDate = dtpToDate.getDate();		        
		        	
		        	loadData();
		        	
		        	// Reached only if reading the pickers and starting the task don't throw.
		        	// Network errors are reported afterwards by the tasks, not here.
		        	dialog.dismiss();
	        	}
	        	catch(Exception e)
	        	{
	        		LogHelper.writeLog(e);
	        		showMessageBox(e.getMessage());
	        	}					        	
	        }
	    });		
	}
	
	private void loadData() throws Exception
	{		
		HttpAsyncTask task = new HttpAsyncTask(this);
		
	    // doInBackground of HttpAsyncTask never reads its arguments, so the three nulls are just
	    // placeholders.
	    task.execute(new String[]{null, null, null});
	}
	
	/**
	 * Returns a pair whose Key is the base URL to use, or empty when no usable server was found.
	 * Value holds the test HttpResult when there is a server reply worth reporting, and null
	 * otherwise.
	 */
	class HttpAsyncTask extends AsyncTask<String, Void, EKeyValuePairEx> 
	{ 
		ProgressDialog progressDialog;
		
		Context context;
		
		public HttpAsyncTask(Context context)
		{
			this.context = context;
		}
		
		@Override       
		protected void onPreExecute() 
		{        		
			super.onPreExecute();
			
			progressDialog = new ProgressDialog(context);
			
			progressDialog.setMessage("Connecting to server. Please wait...");
			progressDialog.setIndeterminate(false);
			// Not cancelable, so the screen stays blocked until onPostExecute dismisses the
			// dialog.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		
        @Override
        protected EKeyValuePairEx doInBackground(String... urls) 
        {
        	EKeyValuePairEx vPair = null;
        	
        	try
        	{
        		vPair = new EKeyValuePairEx();
        		
        		TestConnectionRequest testConnectionRequest = new TestConnectionRequest();
            	
            	testConnectionRequest.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);
        		            	
            	String jTestConnectionRequest = serializeData(testConnectionRequest);
            	
            	String mainDataServiceUrl = Configuration.getDataService(UserLocationListActivity.this, true);
        		
        		// try main data service url
        		int timeout = Configuration.getTimeOut(context, mainDataServiceUrl + "/Test");
        		
        		// The timeout is worked out for the main URL's /Test endpoint, and the same value
        		// is reused for the alternate server's request.
        		HttpResult result = ServiceHelper.doHttpPost(context, 
        													 timeout,
        													 new String[]{mainDataServiceUrl + "/Test", 
        													 null, 
        													 jTestConnectionRequest});
        		
        		if (result.Status == 0)
        		{
        			try
        			{
        				TestConnectionResponse testResponse = deserializeData(result.Message, TestConnectionResponse.class);									
    					
    					if (testResponse == null)
    						testResponse = new TestConnectionResponse();
    					
    					// The server answered but refused the identifier or reported a proxy
    					// timeout. The key stays empty while the reply is kept, so onPostExecute
    					// can show the server's own message.
    					if (testResponse.Code == Constants.INVALID_IDENTIFIER_CODE || testResponse.Code == Constants.PROXY_TIMEOUT_CODE)
						{		
    						vPair.Key = "";
                     		vPair.Value = result;
                     		
						}
						else
						{
							vPair.Key = mainDataServiceUrl;
	                     	vPair.Value = result;
						}
        			}
        			catch(JSONException e)
        			{
        				// A main-server reply that won't parse is treated like no usable server.
        				vPair.Key = "";
                 		vPair.Value = null;
        			}
        		}
        		else
        		{
        			// The alternate server is tried only when the main POST does not return Status
        			// 0. A refusal from the main server does not fall back.
        			String alternateDataServiceUrl = Configuration.getDataService(UserLocationListActivity.this, false);
        			
        			HttpResult resultOfAlternateServer = ServiceHelper.doHttpPost(context, 
							  																		 timeout,
							  																		 new String[]{alternateDataServiceUrl + "/Test", 
							  																		 null, 
							  																		 jTestConnectionRequest});
        			
        			if (resultOfAlternateServer.Status == 0)
            		{
        				// This branch has no JSONException catch of its own. A parse failure goes
        				// to the outer catch and gives the same empty key with a null value.
        				TestConnectionResponse testResponse = deserializeData(resultOfAlternateServer.Message, TestConnectionResponse.class);									
    					
    					if (testResponse == null)
    						testResponse = new TestConnectionResponse();
    					
    					if (testResponse.Code == Constants.INVALID_IDENTIFIER_CODE || testResponse.Code == Constants.PROXY_TIMEOUT_CODE)
						{		
    						vPair.Key = "";
    						vPair.Value = resultOfAlternateServer;							
						}
						else
						{											
							vPair.Key = alternateDataServiceUrl;
							vPair.Value = resultOfAlternateServer;
						}
            		}
        			else
        			{
        				vPair.Key = "";
                 		vPair.Value = null;
        			}
        		}
        	}
        	catch(Exception e)
        	{
        		// Any other exception also gives an empty key with a null value, which shows up as
        		// "Invalid Response."
        		vPair.Key = "";
         		vPair.Value = null;
        	}
        	
            return vPair;
        }

        @Override       
		protected void onPostExecute(EKeyValuePairEx vPair) 
		{        		
			super.onPostExecute(vPair);
			
			// Dismissed before handling the result, because the location task may open its own
			// progress dialog right after.
			if (progressDialog != null && progressDialog.isShowing())
    			progressDialog.dismiss();
			
			try
			{
				// An empty key with a null value means no reply worth reporting. An empty key with
				// a value means a refusal to explain. A non-empty key is the server to query.
				if (vPair.Key.isEmpty())
				{
					if (vPair.Value == null)
					{
						LogHelper.writeLog("Invalid Response.", 2);
						showMessageToast("Invalid Response.", false);						
					}
					else
					{
						HttpResult data = (HttpResult)vPair.Value;
						
						TestConnectionResponse testResponse = deserializeData(data.Message, TestConnectionResponse.class);									
    					
    					if (testResponse == null)
    						testResponse = new TestConnectionResponse();
    					
    					// Either refusal code is thrown so the catch below shows the server's
    					// message in a message box. Any other case only gets the generic toast.
    					if (!testResponse.Status && testResponse.Code == Constants.INVALID_IDENTIFIER_CODE)
						{		
    						throw new Exception(testResponse.Message);										
						}
    					else if (!testResponse.Status && testResponse.Code == Constants.PROXY_TIMEOUT_CODE)
    					{
							throw new Exception(testResponse.Message);	 
    					}
						else
						{
							LogHelper.writeLog("Invalid Response.", 2);
							showMessageToast("Invalid Response.", false);
						}
					}
				}
				else
				{
					getCurrentUserLocationsList(vPair.Key);										
				}
			}
			catch(Exception e)
			{
				LogHelper.writeLog(e);
	    		showMessageBox(e.getMessage());
			}
		}
    }
		
	private void getCurrentUserLocationsList(String mainDataServiceUrl) throws Exception
	{
		// The cached user info goes in the same middle slot of the POST arguments that the sync
		// service uses for its authentication token.
		Cache mCache = Cache.getInstance(this);
		
		ListUserLocationRequest request = new ListUserLocationRequest();
    	
    	request.UserID = mSelectedUser.UserID;
    	// Formatted from the shared range fields at the time this runs, which is after any filter
    	// change has been stored.
    	request.FromDateString = Utility.convertDateToString(fromDate, true);
    	request.ToDateString = Utility.convertDateToString(toDate, true);
    	
    	String url = mainDataServiceUrl + "/ListUserLocation";
    	
    	//Serialize the object
		String jsonRequest = serializeData(request);
		
		String userInfo = mCache.getUserInfo();
		
		HttpAsyncTaskForGettingLocationList task = new HttpAsyncTaskForGettingLocationList(this);
		// The array order is URL, user info, JSON body. doInBackground relies on the body being
		// the last element.
		task.execute(new String[]{url, userInfo, jsonRequest});
	}
	
	private void loadList(ListUserLocationResponse response) throws JSONException
	{
		List<EMobileUserLocation> itemsList = response.UserLocations;
		
		if (itemsList == null)
			itemsList = new ArrayList<EMobileUserLocation>();
		
		int itemsListCount = itemsList.size();
		
		// onPostExecute calls this only after checking that UserLocations is non-empty, so index 0
		// exists there.
		EMobileUserLocation parentItem = itemsList.get(0);
		
		userLocationListAdapter = new UserLocationItemAdapter(this, lstUserLocations, itemsList);
		lstUserLocations.setAdapter(userLocationListAdapter);
		
		// The visible height is min(count, 5) rows. For example, 8 items show 5 rows and scroll,
		// while 3 items show 3 rows.
		Utility.setListViewMaxHeightBeforeScrolling(lstUserLocations, 
												    (itemsListCount > MAX_LISTCOUNT_BEFORE_SCROLLING 
												     ? MAX_LISTCOUNT_BEFORE_SCROLLING 
												    		: itemsListCount));		
	}
	
	/**
	 * Posts the prepared location request and returns a TaskResult. On Status 0 it keeps the raw
	 * response body for onPostExecute to deserialize on the UI thread.
	 */
	class HttpAsyncTaskForGettingLocationList extends AsyncTask<String, Void, TaskResult> 
	{ 
		ProgressDialog progressDialog;
		
		Context context;
		
		public HttpAsyncTaskForGettingLocationList(Context context)
		{
			this.context = context;
		}
		
		@Override       
		protected void onPreExecute() 
		{        		
			super.onPreExecute();
			
			progressDialog = new ProgressDialog(context);
			
			progressDialog.setMessage("Connecting to server. Please wait...");
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		
        @Override
        protected TaskResult doInBackground(String... urls) 
        {
        	TaskResult result = null;
        	
        	try
        	{
        		result = new TaskResult();
        		
        		// The timeout is looked up for the ListUserLocation URL itself, which is the first
        		// array element.
        		int timeout = Configuration.getTimeOut(context, urls[0]);
        		
        		HttpResult tempResult = ServiceHelper.doHttpPost(context, 
																 timeout,
																 urls);
        		
        		if (tempResult.Status == 0)
        		{        				
        			// The last element of the argument array is the serialized request body.
        			result.Request = urls[urls.length - 1];
        			result.Response = tempResult.Message;
        			result.Status = tempResult.Status;
        			result.Message = "Report generated successfully.";        			
        		}
        		else
        		{
        			result.Status = tempResult.Status;
					result.Message = tempResult.Message;
        		}
        	}
        	catch(Exception e)
        	{
        		// The TaskResult is created before the POST, so it exists here. Status 1 sends the
        		// exception message to the error toast.
        		result.Status = 1;
        		result.Message = e.getMessage();
        	}
        	
        	return result;
        }

        @Override       
		protected void onPostExecute(TaskResult result) 
		{        		
			super.onPostExecute(result);
			
			try
			{	
				// A non-zero status shows the HTTP layer's message. A zero status is parsed, and
				// an empty location list is reported as a connection failure.
				if (result.Status == 0)
        		{
					try
					{
						ListUserLocationResponse response = deserializeData(result.Response,
								   											ListUserLocationResponse.class);
						
						// If UserLocations is null, isEmpty throws, and the catch below reports
						// "Invalid Response."
						if (response.UserLocations.isEmpty())
						{
							LogHelper.writeLog("Could not connect to server.", 2);
							showMessageToast("Could not connect to server.", false);
						}
						else
						{
							loadList(response);				
						}
					}
					catch(Exception e)
					{
						LogHelper.writeLog(e);
						showMessageToast("Invalid Response.", false);
					}
        		}
        		else 
        		{        				
    				LogHelper.writeLog(result.Message, 2);
					showMessageToast(result.Message, false);
        		}
			}			
			finally
			{
				// The finally block dismisses the progress dialog even when handling the result
				// throws.
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
			}
		}
	}
}
