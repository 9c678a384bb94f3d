/*
 * An activity that records a call report: it fills drop-down lists from MobileMasterFull, reads
 * the device position from GPS, and saves the form through Configuration. At start only the status
 * list is loaded; picking a status loads the matching sub-status list (and the next-action list
 * for "Open") and switches which fields are visible. The location button starts GPS updates, and
 * each fix is reverse-geocoded into the address list and the latitude and longitude labels.
 * Tapping an address fills the location name. Saving copies every field into report, validates it,
 * saves it and opens MenuCRMActivity, so a location fix must come before a save can succeed.
 */
package activities;

import aloof.peddle.R;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import business.Configuration;
import business.MobileMasterFull;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import controls.ArrayAdapterEx;
import controls.DateTimePickerEx;
import controls.DropDownListEx;

import entities.EKeyValuePair;
import entities.EMobileCallReportVoucher;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import utilities.Cache;
import utilities.LogHelper;
import utilities.Utility;

public class CallReport extends FragmentActivity implements AdapterView.OnItemClickListener, View.OnClickListener, OnMapReadyCallback {

	private static final String TAG = "Debug";
	/**
	 * Fetched in onCreate; used to start GPS updates in open and to stop them in onDestroy.
	 */
	private LocationManager locationManager = null;
	/**
	 * Null until the first GPS request, then replaced on each request; the old one is removed
	 * first, so at most one listener is registered at a time.
	 */
	private LocationListener locationListener = null;
	TextView lblClosureRemarks,lblNextAction,lblDateTime,voucherCode,seriesCode,executiveCode,tranType,compId,callNo;
	DateTimePickerEx dateTime;
	DateTimePickerEx creationDateTime;
	DropDownListEx callStatus,callSubStatus,nextAction;
	EditText locationName;
	TextView closureRemarks;
	private Button btnGetLocation = null;
	/**
	 * One report per activity instance, filled by preserveReport. Fields that a copy does not
	 * overwrite keep their values from an earlier save attempt.
	 */
	EMobileCallReportVoucher report;
	private ProgressBar pb = null;
	Configuration bal;
	TabHost tabHost;
	ListView listView;
	TextView actionTakenRemarks;
	ImageView save;
	TextView lbllatitude,lbllongitude;
	/**
	 * The most addresses asked of the geocoder, and so shown in addressList.
	 */
	final int maxResult = 5; 
	/**
	 * Starts with maxResult empty slots and is replaced by an array sized to the geocoder hits on
	 * each fix.
	 */
	String[] addressList = new String[maxResult];
	private ArrayAdapter<String> adapter2;
	private Boolean flag = false;
	/**
	 * Supplies the user id that is passed as executiveCode to every list loader and to the save.
	 */
	Cache cache = new Cache();

	 /**
	  * Reacts to the shown status text, not its key. "Open" loads the next-action list and the
	  * open sub-status list, then shows the next-action and date fields and hides closure remarks.
	  * "Closed" loads the closed sub-status list and reverses that visibility. Any other text, the
	  * literal "null" included, changes nothing.
	  */
	 AdapterView.OnItemClickListener callStatusListener = new AdapterView.OnItemClickListener() {
		 
		 @Override
		 public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		 String status  =callStatus.getText().toString();
		 if(!status.equals("null"))
		 {
		 switch (status)
		 	{
			case "Open":
				
			try 
			{
				// Both loads share one try block, so if the next-action load throws, the
				// sub-status list is not reloaded. The fields below are still shown either way.
				LoadCallNextAction(cache.getUserId());
				LoadCallSubStatusForOpenCall(cache.getUserId());
			} catch (Exception e) {e.printStackTrace();}
			lblClosureRemarks.setVisibility(View.GONE);
			closureRemarks.setVisibility(View.GONE);
			nextAction.setVisibility(View.VISIBLE);
			lblNextAction.setVisibility(View.VISIBLE);
			lblDateTime.setVisibility(View.VISIBLE);
			dateTime.setVisibility(View.VISIBLE);
				break;
			case "Closed":
				try {
					// A load failure is only printed, so the sub-status list keeps its earlier
					// entries while the closure fields still appear.
					LoadCallSubStatusForClosedCall(cache.getUserId());

				} catch (Exception e) {e.printStackTrace();}
				lblClosureRemarks.setVisibility(View.VISIBLE);
				closureRemarks.setVisibility(View.VISIBLE);
				nextAction.setVisibility(View.GONE);
				lblNextAction.setVisibility(View.GONE);
				lblDateTime.setVisibility(View.GONE);
				dateTime.setVisibility(View.GONE);
				break;
			}
		 	}

		   }
		};
	
	@Override
	protected void onCreate(Bundle bundle) 
	{
		super.onCreate(bundle);

		// Every findViewById below depends on this layout being set first; before it, the lookups
		// return null.
		setContentView(R.layout.gen_map_activity);
		save = (ImageView) this.findViewById(R.id.startButton);
		listView = (ListView) this.findViewById(R.id.addressList);
		pb = (ProgressBar) this.findViewById(R.id.progressBar);
		btnGetLocation = (Button) this.findViewById(R.id.btnGetLocation);
		locationName = (EditText) this.findViewById(R.id.locationName);
		lbllatitude = (TextView) this.findViewById(R.id.lblLatitude);
		lbllongitude = (TextView) this.findViewById(R.id.lblLongitude);
		report = new EMobileCallReportVoucher();
		setUpMapIfNeeded();
		
		Intent intent = getIntent();
		executiveCode = (TextView) this.findViewById(R.id.executiveCode);
		tranType = (TextView)this.findViewById(R.id.tranType);
		creationDateTime = (DateTimePickerEx)this.findViewById(R.id.creationDateTime);
		seriesCode = (TextView)this.findViewById(R.id.seriesCode);
		actionTakenRemarks = (TextView)this.findViewById(R.id.actionTakenRemarks);
		compId = (TextView)this.findViewById(R.id.companyId);
		closureRemarks = (TextView)this.findViewById(R.id.closureRemarks);
		save.setOnClickListener(this);
		lblNextAction = (TextView) this.findViewById(R.id.lblNextAction);
		bal = new Configuration(getApplicationContext());
		voucherCode = (TextView) this.findViewById(R.id.voucherCode);
		callNo = (TextView)this.findViewById(R.id.callNo);
		dateTime = (DateTimePickerEx) this.findViewById(R.id.dateTime);
		lblClosureRemarks = (TextView) this.findViewById(R.id.lblclosureRemarks);
		callStatus = (DropDownListEx) this.findViewById(R.id.callStatusSpinner);
		// The listener is attached before LoadCallStatus fills the list, so it only fires on a
		// later user pick.
		callStatus.setOnItemClickListener(callStatusListener);
		callSubStatus = (DropDownListEx) this.findViewById(R.id.callSubStatusSpinner);
		lblDateTime = (TextView) this.findViewById(R.id.lblDateTime);
		nextAction = (DropDownListEx) this.findViewById(R.id.nextActionSpinner);
		
		// A missing extra yields null here, and the matching Long or Integer parse in
		// preserveReport then throws, which blocks saving.
		String voucherCodeStr = intent.getStringExtra("voucherCode");
		String seriesCodeStr = intent.getStringExtra("series_code");
		String executiveCodeStr = intent.getStringExtra("executive_code");
		voucherCode.setText(voucherCodeStr);
		seriesCode.setText(seriesCodeStr);
		tranType.setText(intent.getStringExtra("tran_type"));
		executiveCode.setText(executiveCodeStr);
		compId.setText(intent.getStringExtra("comp_id"));
		callNo.setText(intent.getStringExtra("call_no"));
		
		listView.setVisibility(View.VISIBLE);
		try {
			// Only the status list is loaded at start; the sub-status and next-action lists wait
			// for a status pick. A failure leaves the status list empty and is only printed.
			LoadCallStatus(cache.getUserId());
		} catch (Exception e) {e.printStackTrace();}
		
		listView.setOnItemClickListener(this);
		// Stays hidden until open starts a GPS request; the first fix hides it again.
		pb.setVisibility(View.INVISIBLE);
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		tabHost = (TabHost) this.findViewById(R.id.tabHost);
		// A TabHost found by id must be set up before tabs are added, or addTab fails.
		tabHost.setup();
		TabHost.TabSpec general = tabHost.newTabSpec("General");
		general.setIndicator("General");
		general.setContent(R.id.general);
		tabHost.addTab(general);
		btnGetLocation.setOnClickListener(this);
		
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// Stops GPS callbacks from reaching this activity after it is destroyed. Without this,
		// updates keep arriving for as long as the manager holds the listener.
		if (locationListener != null)
			locationManager.removeUpdates(locationListener);
	}
	
	/**
	 * Only the start button saves; the location button asks the GPS for fixes. The report is copied
	 * from the form before validation runs. Any exception from copying, including number parsing,
	 * is logged and shown in a toast, and nothing is saved.
	 */
	@Override
	public void onClick(View view) 
	{
		try
		{
			if(view.getId() == R.id.startButton )
			{
				preserveReport();
				saveReport();
			}
			else if(view.getId() == R.id.btnGetLocation)
				open(view);
		}
		catch (Exception e)
		{
			LogHelper.writeLog(e);
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
		
	}
	
	/**
	 * Saves under the cached user id, not the executive code shown on the form. The activity is
	 * not finished, so Back returns to this form after the menu opens.
	 */
	private void saveReport()
	{
		if (!validateReport())
			return;
	
		bal.saveReport(cache.getUserId(), report);
		Toast.makeText(this, "Reports saved successfully." , Toast.LENGTH_SHORT).show();
		Intent intent = new Intent(CallReport.this,MenuCRMActivity.class);
	    startActivity(intent);
	}
	
	/**
	 * Checks run in a fixed order and stop at the first empty field, showing one toast. "Open"
	 * then requires the action date and next action. Any other status text, "Closed" included,
	 * requires closure remarks, and the literal "null" skips both. Because this runs after
	 * preserveReport, a number-parse failure is reported before any of these checks.
	 */
	private boolean validateReport()
	{
		if (this.creationDateTime.getText().toString().isEmpty())
		{
			Toast.makeText(this, "Date Time is required.", Toast.LENGTH_SHORT).show();
			return false;
		}
		if (this.actionTakenRemarks.getText().toString().isEmpty())
		{
			Toast.makeText(this, "Action Taken Remarks is required.", Toast.LENGTH_SHORT).show();
			return false;
		}
		if (this.callStatus.getText().toString().isEmpty())
		{
			Toast.makeText(this, "Call Status is required.", Toast.LENGTH_SHORT).show();
			return false;
		}
		if (this.callSubStatus.getText().toString().isEmpty())
		{
			Toast.makeText(this, "Call Sub Status is required.", Toast.LENGTH_SHORT).show();
			return false;
		}
		
		String status  =callStatus.getText().toString();
		if(!status.equals("null"))
		{
			switch (status)
			{
			case "Open":
				if (this.dateTime.getText().toString().isEmpty())
				{
					Toast.makeText(this, "Action Date Time is required.", Toast.LENGTH_SHORT).show();
					return false;
				}
				if (this.nextAction.getText().toString().isEmpty())
				{
					Toast.makeText(this, "Next Action is required.", Toast.LENGTH_SHORT).show();
					return false;
				}
				break;
			default:
				if (this.closureRemarks.getText().toString().isEmpty())
				{
					Toast.makeText(this, "Closure Remarks is required.", Toast.LENGTH_SHORT).show();
					return false;
				}
				break;
			}
		}

		
		return true;
	}
	
	/**
	 * The helper is destroyed in finally even when loading throws, and the exception still reaches
	 * the caller. A null result becomes an empty list, so the drop-down always gets an adapter.
	 */
	private void LoadCallStatus(final long executiveCode) throws Exception 
	{
		
		MobileMasterFull mobileMasterFull =  null;
		List<EKeyValuePair> values;
		try 
		{
			mobileMasterFull = new MobileMasterFull(CallReport.this);
			values = mobileMasterFull.LoadCallStatus(executiveCode);
		} 
		catch (Exception e) {throw e;}
		finally {
			if ( mobileMasterFull != null ) mobileMasterFull.destroy();
		}
		 if (values == null)
			 values = new ArrayList<EKeyValuePair>();
		 
		ArrayAdapterEx<EKeyValuePair> valuesAdapter = new ArrayAdapterEx<EKeyValuePair>(this, R.layout.gen_spinner_item, values, null);
		 callStatus.setAdapter(valuesAdapter, values);
	}
	
	/**
	 * Same open-load-destroy pattern as LoadCallStatus, filling the next-action list.
	 */
	private void LoadCallNextAction(final long executiveCode) throws Exception
	{
		MobileMasterFull mobileMasterFull =  null;
		List<EKeyValuePair> values;
		try 
		{
			mobileMasterFull = new MobileMasterFull(CallReport.this);
			values = mobileMasterFull.LoadCallNextAction(executiveCode);
		} 
		catch (Exception e) {throw e;}
		finally {
			if ( mobileMasterFull != null ) mobileMasterFull.destroy();
		}
		 if (values == null)
			 values = new ArrayList<EKeyValuePair>();
		 
		ArrayAdapterEx<EKeyValuePair> valuesAdapter = new ArrayAdapterEx<EKeyValuePair>(this, R.layout.gen_spinner_item, values, null);
		nextAction.setAdapter(valuesAdapter, values);
		
		// With exactly two entries, index 1 (the second) is preselected; other sizes leave the
		// choice to the user.
		if(values.size()==2)
			nextAction.setSelectedItem(1);
	}
	
	/**
	 * Fills the same callSubStatus list as LoadCallSubStatusForClosedCall, so whichever status was
	 * picked last decides its entries.
	 */
	private void LoadCallSubStatusForOpenCall(final long executiveCode) throws Exception
	{
		MobileMasterFull mobileMasterFull =  null;
		List<EKeyValuePair> values;
		try 
		{
			mobileMasterFull = new MobileMasterFull(CallReport.this);
			values = mobileMasterFull.LoadCallSubStatusForOpenCall(executiveCode);
		} 
		catch (Exception e) {throw e;}
		finally {
			if ( mobileMasterFull != null ) mobileMasterFull.destroy();
		}
		 if (values == null)
			 values = new ArrayList<EKeyValuePair>();
		 
		ArrayAdapterEx<EKeyValuePair> valuesAdapter = new ArrayAdapterEx<EKeyValuePair>(this, R.layout.gen_spinner_item, values, null);
		callSubStatus.setAdapter(valuesAdapter, values);
	}
	
	/**
	 * Same open-load-destroy pattern, with the list for closed calls.
	 */
	private void LoadCallSubStatusForClosedCall(final long executiveCode) throws Exception
	{
		MobileMasterFull mobileMasterFull =  null;
		List<EKeyValuePair> values;
		try 
		{
			mobileMasterFull = new MobileMasterFull(CallReport.this);
			values = mobileMasterFull.LoadCallSubStatusForClosedCall(executiveCode);
		} 
		catch (Exception e) {throw e;}
		finally {
			if ( mobileMasterFull != null ) mobileMasterFull.destroy();
		}
		 if (values == null)
			 values = new ArrayList<EKeyValuePair>();
		 
		ArrayAdapterEx<EKeyValuePair> valuesAdapter = new ArrayAdapterEx<EKeyValuePair>(this, R.layout.gen_spinner_item, values, null);
		callSubStatus.setAdapter(valuesAdapter, values);
	}
	
	private GoogleMap mMap;
	private void setUpMapIfNeeded() 
	{
		if (mMap == null)
		{

		}
	}

	/**
	 * The map uses hybrid imagery. setMyLocationEnabled throws SecurityException without location
	 * permission, so the method checks that fine or coarse permission is granted, and without
	 * either it shows an alert and enables none of the layers.
	 */
	@Override
	public void onMapReady(GoogleMap map) 
	{
		map.setMapType(GoogleMap.MAP_TYPE_HYBRID);

		if ( 	ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED		)
		{
			alertbox("GPS Status", "Application does not have device GPS permission.");
			return;
		}
		
		map.setMyLocationEnabled(true);
		map.setTrafficEnabled(true);
		map.setIndoorEnabled(true);
		map.setBuildingsEnabled(true);
		map.getUiSettings().setZoomControlsEnabled(true);
	}
	
    private void defaultLocation()
    {
    	final LatLng delhi = new LatLng(28.60681163889428, 77.03482210564236);
	    mMap.addMarker(new MarkerOptions().position(delhi).title("Location"));
	    mMap.moveCamera(CameraUpdateFactory.newLatLng(delhi));
	    
	    if ( 	ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED		)
	    {
	    	return;
	    }
        mMap.setMyLocationEnabled(true);
    }

    /**
     * Does nothing with GPS when the GPS provider is off except show the alert. When it is on,
     * each press discards the previous listener and registers a new one.
     */
    private void open(View view) 
    {
    	flag = displayGpsStatus();
		if (flag) 
		{
			Log.v("Debug", "onClick");
			pb.setVisibility(View.VISIBLE);
			if (locationListener != null)
				locationManager.removeUpdates(locationListener);
			locationListener = new MyLocationListener();

			if ( 	ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
					ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED		)
			{
				return;
			}
			// Asks for fixes at most every 50,000 ms (50 seconds) and only after a move of at
			// least 10 metres. Updates continue until the next press or onDestroy.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 50000, 10, locationListener);

		} 
		else 
		{
			alertbox("GP Status", "Your GPS is: OFF");
		}
	}

	/*----Method to Check GPS is enable or disable ----- */
	private Boolean displayGpsStatus() 
	{
		ContentResolver contentResolver = getBaseContext().getContentResolver();
		// Reads the user's location setting for the GPS provider only; network location is not
		// considered.
		boolean gpsStatus = Settings.Secure.isLocationProviderEnabled(contentResolver, LocationManager.GPS_PROVIDER);
		if (gpsStatus) 
		{
			return true;
		} 
		else 
		{
			return false;
		}
	}

	/*----------Method to create an AlertBox ------------- */
	protected void alertbox(String title, String mymessage) 
	{
		// The dialog cannot be dismissed by Back or an outside tap; its single OK button closes
		// it.
		new AlertDialog.Builder(this)
				.setMessage(mymessage)
				.setCancelable(false)
				.setTitle("GPS Status")
				.setNegativeButton("OK",new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{dialog.cancel();}
				}).show();
	}

	/*----------Listener class to get coordinates ------------- */
	private class MyLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location loc)
		{
			// Each fix hides the progress bar, even when geocoding then fails.
			pb.setVisibility(View.INVISIBLE);
			// Both coordinates are logged through one variable, longitude first.
			String latitude = "Longitude: " + loc.getLongitude();
			Log.v("Debug", latitude);
			latitude = "Latitude: " + loc.getLatitude();
			Log.v("Debug", latitude);

	    	Geocoder gc = new Geocoder(getBaseContext(),Locale.getDefault());
	    	
	    	try 
	    	{
	    		// Asks for at most maxResult addresses near the fix. An IOException lands in the
	    		// catch below, leaving the list and labels unchanged.
	    		final List<Address> addresses = gc.getFromLocation(loc.getLatitude(),loc.getLongitude(), maxResult);
	    		if (addresses != null && !addresses.isEmpty())
	    		{
	    			// The geocoder may find fewer addresses than asked for; the list shows those found.
	    			addressList = new String[Math.min(maxResult, addresses.size())];
	    			for (int j = 0; j < addressList.length; j++) 
	    			{
	    				final Address hit = addresses.get(j);
	    				final StringBuilder address = new StringBuilder();
	    				for (int i = 0; i <= hit.getMaxAddressLineIndex(); i++)
	    				{
	    					address.append(hit.getAddressLine(i)).append("\n");
	    				}
	    				addressList[j] =  address.toString();

	    			}
	    			adapter2 = new ArrayAdapter<String>(getApplicationContext(),R.layout.gen_custom_text_view, addressList);
	    			listView.setAdapter(adapter2);
	    			listView.setVisibility(View.VISIBLE);
	    		} 
	    		else 
	    		{
	    			// Returning here keeps the labels from any earlier fix, so an old position can
	    			// still be saved.
	    			Toast.makeText(getApplicationContext(),"No Address returned!",Toast.LENGTH_SHORT).show();
	    			return;
	    		}
	    		
	    		// The labels take the first geocoded address's coordinates, not the raw fix.
	    		// preserveReport later parses them as doubles.
	    		Address address = addresses.get(0);
	    		String latitudeStr = String.valueOf(address.getLatitude());
	    		String longitudeStr = String.valueOf(address.getLongitude());
	    		lbllatitude.setText(latitudeStr);
	    		lbllongitude.setText(longitudeStr);
	    		
	    	} 
	    	catch (IOException e) 
	    	{
	    		e.printStackTrace();
	    		Toast.makeText(getApplicationContext(),"can not get address", Toast.LENGTH_SHORT).show();
	    	}
		}

		@Override
		public void onProviderDisabled(String provider) {}

		@Override
		public void onProviderEnabled(String provider) {}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	}

	@Override
	public void onItemClick(AdapterView<?> view, View itemView, int position, long id) 
	{
		// Copies the tapped address, trailing newline included, into the location name, which is
		// saved as report.Location.
		String x =String.valueOf(listView.getItemAtPosition(position));
		locationName.setText(x);
	}
	
	/**
	 * Copies the form into the report. Drop-down keys are parsed as numbers: the status as a byte,
	 * so a key outside -128..127 throws, and the sub-status as a long. An unselected drop-down
	 * leaves the old report value. Each Long, Integer or Double parse of empty label text throws
	 * NumberFormatException. onClick logs and shows it, so nothing is saved until every numeric field,
	 * including latitude and longitude, has been filled.
	 */
	private void preserveReport()
    {
		if (callStatus.getSelectedItem() != null)
			report.CallStatus  = Byte.parseByte(((EKeyValuePair) callStatus.getSelectedItem()).Key);
		
    	report.ActionTakenRemarks = actionTakenRemarks.getText().toString();
    	
    	if (callSubStatus.getSelectedItem() != null)
			report.CallSubStatus = Long.parseLong(((EKeyValuePair) callSubStatus.getSelectedItem()).Key);
    	
    	// This and the other parses of label text throw on empty text. onClick catches the
    	// exception, so nothing is saved.
    	report.Code = Long.parseLong(voucherCode.getText().toString());
    	report.Location = locationName.getText().toString(); 
    	// Status is set to 0 on every copy, whatever it held before.
    	report.Status = 0; 
    	report.Latitude = Double.parseDouble(lbllatitude.getText().toString()); 
    	report.Longitude = Double.parseDouble(lbllongitude.getText().toString()); 
    	report.Trantype = Integer.parseInt(tranType.getText().toString());
    	report.CompanyID = Long.parseLong(compId.getText().toString()); 
    	report.Type = report.Type;
    	report.DateString = creationDateTime.getText().toString();
		try {
			// On ParseException the stack trace is printed and CurrentDateString keeps its earlier
			// value.
			report.CurrentDateString = Utility.getCurrentDate() + " " + Utility.getCurrentTime();
		} catch (ParseException e) {e.printStackTrace();}
		report.ExecutiveCode = Long.parseLong(executiveCode.getText().toString());
		report.SeriesCode = Long.parseLong(seriesCode.getText().toString());
		report.CallNo = callNo.getText().toString();
		
		// A status key of 0 is treated as an open call. For example, key "0" parses to byte 0, so
		// the next action and action date are copied. A nonzero key, or key 0 with no next action
		// chosen, copies the closure remarks instead.
		if(report.CallStatus == 0 && nextAction.getSelectedItem() != null)
		{
			report.CallNextAction = Long.parseLong(((EKeyValuePair) nextAction.getSelectedItem()).Key);
			String dateTimeStr = this.dateTime.getText().toString();
			report.ActionDateString = dateTimeStr;
		}
		else
			report.ClosureRemarks = this.closureRemarks.getText().toString();

    }
}
