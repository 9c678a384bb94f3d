/*
 * Lists one item's stock in each material centre. When a row is tapped, it fetches that centre's
 * stock ledger and opens DrillMcWise with it. onCreate deserializes the response and fills the
 * item header and date, then populateList binds the per-godown stocks and shows the row count. A
 * tap passes the row's GodownCode to HttpAsyncTaskForStockStatusReport, which tests the primary
 * data service and falls back to the secondary one. Only when a usable service URL comes back does
 * getStockStatusReportData build the request from the item code and date on screen and start
 * HttpAsyncTaskForStockReportData.
 */
package activities;

import adapters.AdapterForAllMc;

import aloof.peddle.R;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import business.Configuration;
import business.MobileCompanyFull;
import business.MobileReports;

import controls.ListViewEx;

import entities.EKeyValuePairEx;
import entities.EMobileCompanyFull;

import java.text.ParseException;

import org.json.JSONException;

import requests.StockLedgerMcWiseRequest;
import requests.TestConnectionRequest;

import responses.GetGodownStockStatusResponse;
import responses.TestConnectionResponse;

import utilities.Constants;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;
import utilities.TaskResult;
import utilities.Utility;

/**
 * Shows one item's stock across all material centres. The response is read from the file named by
 * the "FilePath" extra, or else taken from the "Stock_response" extra.
 */
public class DrillForAllMc extends ActivityBase {
	/**
	 * Used here only to read the response file named by "FilePath".
	 */
	MobileReports bal;
	ListViewEx materialCentreList;
	TextView itemName;
	TextView itemCode;
	TextView date;
	TextView totalAmount;
	TextView count;
	/**
	 * Set in populateList and read by the click listener to find the tapped row's GodownCode.
	 */
	AdapterForAllMc adapter;

	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
			try {
				// The godown code is turned into a string here and parsed back to a long in
				// getStockStatusReportData.
				getStockStatusReport(String.valueOf(adapter.getItem(position).GodownCode));
			} catch (Exception e) {
				LogHelper.writeLog(e);
				showMessageBox(e.getMessage());
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		try {
			super.onCreate(savedInstanceState, R.layout.inv_drill_all_mc,false);
			bal = new MobileReports(this);

			Intent intent = getIntent();
			String filePath = intent.getStringExtra("FilePath");
			// Without either, response stays null and loadData throws, which is logged and shown.
			// In that case the list and its click listener are never set.
			GetGodownStockStatusResponse response = null;
			if (filePath != null && !filePath.isEmpty()) {
				String jsonString = bal.load(filePath);
				response = deserializeData(jsonString, GetGodownStockStatusResponse.class);
			} else {
				// The drills from items performance and stock analysis pass the reply itself.
				response = deserializeData(intent.getStringExtra("Stock_response"), GetGodownStockStatusResponse.class);
			}

			itemName = (TextView) findViewById(R.id.itemName);
			totalAmount = (TextView) findViewById(R.id.totalAmount);
			date = (TextView) findViewById(R.id.date);
			itemCode = (TextView) findViewById(R.id.itemCode);
			count = (TextView) findViewById(R.id.count);
			materialCentreList = (ListViewEx) findViewById(R.id.materialCentreList);

			loadData(response);
			materialCentreList.setOnItemClickListener(this.onItemClickListener);
		} catch (Exception e) {
			LogHelper.writeLog(e);
			showMessageBox(e.getMessage());
		}
	}

	private void loadData(GetGodownStockStatusResponse resp) {

		setTitle("All Material Centre");

		itemCode.setText(getIntent().getStringExtra("ItemCode"));
		// The unit name is appended in parentheses after two spaces, so "Rice" and "Kg" show as
		// "Rice  (Kg)". A missing extra appears as the text null.
		itemName.setText(getIntent().getStringExtra("ItemName") + "  ("+getIntent().getStringExtra("UnitName")+")" );

		try {
			// If parsing fails, only the trace is printed and the date view keeps its layout text,
			// which getStockStatusReportData later sends as the date.
			date.setText("" + Utility.convertDateToString(Utility.convertStringToDate(resp.StockStatus.StatusDateString, true)));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		populateList(resp);
	}

	private void populateList(GetGodownStockStatusResponse data) {

		MobileCompanyFull mCompany = new MobileCompanyFull(this);
		long CID = Long.parseLong(getIntent().getStringExtra("SID"));
		EMobileCompanyFull companyInfo = mCompany.getCompany(cache.getUserId(), CID);

		adapter = new AdapterForAllMc(this,data.StockStatus.Stocks,companyInfo.CountryCode);
		materialCentreList.setAdapter(adapter);
		// The count label shows how many rows the adapter holds, read back from the list as a
		// string.
		String r = String.valueOf(materialCentreList.getAdapter().getCount());
		count.setText(r);

	}

	public void getStockStatusReport(String primaryDataService) throws Exception {
		try {
			// The parameter carries the tapped godown code, which the task keeps as its store
			// code. The three null arguments are ignored; the task reads what it needs from its
			// fields and Configuration.
			new HttpAsyncTaskForStockStatusReport(DrillForAllMc.this, primaryDataService).execute(null, null, null);
		} catch (Exception e) {
			LogHelper.writeLog(e);
			showMessageBox(e.getMessage());
		}
	}

	class HttpAsyncTaskForStockStatusReport extends AsyncTask<String, Void, EKeyValuePairEx> {
		ProgressDialog progressDialog;
		Context context;
		/**
		 * The tapped row's godown code, handed on to getStockStatusReportData once a service
		 * answers.
		 */
		String storeCode;


		public HttpAsyncTaskForStockStatusReport(Context context, String storeCode) {

			this.context = context;
			this.storeCode = storeCode;
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();


			// This non-cancellable dialog stays up until onPostExecute dismisses it.
			progressDialog = new ProgressDialog(this.context);
			progressDialog.setMessage("Connecting to server. Please wait...");
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(false);
			progressDialog.show();

		}

		@Override
		protected EKeyValuePairEx doInBackground(String... params) {
			// Key ends up as the working service's base URL, or empty when no service is usable.
			// Value holds the test HttpResult when there is a server reply to explain the failure,
			// or null when there is nothing to show.
			EKeyValuePairEx result = null;
			try {
				result = new EKeyValuePairEx();
				String data = "";
				TestConnectionRequest request = new TestConnectionRequest();
				request.ConsoleIdentifier = Configuration.getConsoleIdentifier(this.context);
				data = serializeData(request);

				boolean getPrimaryDataService = true;
				String dataService = Configuration.getDataService(DrillForAllMc.this, getPrimaryDataService);
				// The timeout is looked up for the primary test URL and reused for the fallback
				// request below.
				int timeOut = Configuration.getTimeOut(context, dataService + "/Test");

				// The second slot of the argument array is null for this test call; the report
				// call puts the user info there.
				HttpResult httpResultTest = ServiceHelper.doHttpPost(context, timeOut, new String[]{dataService + "/Test", null, data});

				if (httpResultTest.Status == 0) {
					try {
						TestConnectionResponse response = deserializeData(httpResultTest.Message, TestConnectionResponse.class);
						if (response == null)
							response = new TestConnectionResponse();

						// A reply carrying either the invalid identifier code or the proxy timeout
						// code is treated as unusable, but it is kept so onPostExecute can read it
						// again.
						if (response.Code != Constants.INVALID_IDENTIFIER_CODE && response.Code != Constants.PROXY_TIMEOUT_CODE) {
							result.Key = dataService;
							result.Value = httpResultTest;
						} else {
							result.Key = "";
							result.Value = httpResultTest;
						}

					} catch (JSONException e) {
						// An unreadable primary reply leaves Key empty and Value null, which is
						// reported as a connection failure; the secondary service is not tried.
						result.Key = "";
						result.Value = null;
					}

				} else {
					// Primary service failed; fall back to the secondary one
					getPrimaryDataService = false;
					dataService = Configuration.getDataService(DrillForAllMc.this, getPrimaryDataService);

					HttpResult httpResultTest2 = ServiceHelper.doHttpPost(context, timeOut, new String[]{dataService + "/Test", null, data});

					if (httpResultTest2.Status == 0) {
						// Here a JSONException is not caught locally; it reaches the outer catch,
						// which sets the same empty key and null value.
						TestConnectionResponse response = deserializeData(httpResultTest2.Message, TestConnectionResponse.class);
						if (response == null)
							response = new TestConnectionResponse();

						if (response.Code != Constants.INVALID_IDENTIFIER_CODE && response.Code != Constants.PROXY_TIMEOUT_CODE) {
							result.Key = dataService;
							result.Value = httpResultTest2;
						} else {
							result.Key = "";
							result.Value = httpResultTest2;
						}
					} else {
						result.Key = "";
						result.Value = null;
					}
				}

			} catch (Exception e) {
				result.Key = "";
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
				// An empty key means no usable service. A null value shows the generic connection
				// message; otherwise the stored reply is deserialized again.
				if (result.Key.isEmpty()) {

					if (result.Value == null) {
						showMessageBox("Could not connect to server.");
					} else {

						HttpResult httpResult = (HttpResult) (result.Value);
						TestConnectionResponse response = deserializeData(httpResult.Message, TestConnectionResponse.class);
						if (response == null)
							response = new TestConnectionResponse();

						// Only a false Status with one of the two codes raises the server's
						// message, through the catch below. With a true Status, nothing is shown
						// and no report is requested.
						if (!response.Status && response.Code == Constants.INVALID_IDENTIFIER_CODE) {
							throw new Exception(response.Message);
						} else if (!response.Status && response.Code == Constants.PROXY_TIMEOUT_CODE) {
							throw new Exception(response.Message);
						}
					}
				} else {
					// The test reply is discarded; only the service URL and the stored godown code
					// are used.
					getStockStatusReportData(result.Key, storeCode);
				}
			} catch (Exception e) {
				LogHelper.writeLog(e);
				showMessageBox(e.getMessage());
			}
		}
	}

	private void getStockStatusReportData(String url, String MCCode) throws JSONException {


		// SID comes as a string, as every screen opening this one passes it.
		long CID = Long.parseLong(getIntent().getStringExtra("SID"));

		// unitType defaults to 0 when the extra is absent.
		Byte unitType = getIntent().getByteExtra("unitType",(byte) 0);

		StockLedgerMcWiseRequest request = new StockLedgerMcWiseRequest();
		request.CompanyID = CID;
		request.StoreCode = Long.parseLong(MCCode);
		// The date sent is the text on screen with a midnight time appended, as "<shown date>
		// 00:00:00", so its format follows Utility.convertDateToString.
		request.StatusDateString = date.getText().toString() + " 00:00:00";
		// The item code is read back from its view, which holds the "ItemCode" extra. A
		// non-numeric value throws NumberFormatException, which the calling onPostExecute catches
		// and shows.
		request.ItemCode = Long.parseLong(itemCode.getText().toString());
		request.UnitType = unitType;
		url = url + "/StockLedgerMcWise";
		String userInfo = cache.getUserInfo();
		String data = serializeData(request);

		// The arguments are URL, user info and body, passed unchanged to ServiceHelper.doHttpPost.
		new HttpAsyncTaskForStockReportData(this).execute(url, userInfo, data);

	}


	/**
	 * This task shows no progress dialog, unlike the connection test.
	 */
	class HttpAsyncTaskForStockReportData extends AsyncTask<String, Void, TaskResult> {
		Context context;

		public HttpAsyncTaskForStockReportData(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected TaskResult doInBackground(String... params) {
			TaskResult taskOutCome = null;
			try {
				taskOutCome = new TaskResult();
				// The timeout is looked up for the full report URL.
				int timeOut = Configuration.getTimeOut(this.context, params[0]);

				HttpResult httpResult = ServiceHelper.doHttpPost(this.context, timeOut, params);
				if (httpResult.Status == 0) {
					taskOutCome.Status = httpResult.Status;
					taskOutCome.Response = httpResult.Message;
					taskOutCome.Message = "Report generated successfully.";
				} else {
					taskOutCome.Status = httpResult.Status;
					taskOutCome.Message = httpResult.Message;
				}
			} catch (Exception e) {
				// Any exception becomes status 1 with its message, so onPostExecute shows the
				// message instead of opening the next screen.
				taskOutCome.Status = 1;
				taskOutCome.Message = e.getMessage();
			}
			return taskOutCome;
		}

		@Override
		protected void onPostExecute(TaskResult result) {
			super.onPostExecute(result);

			try {
				// Only status 0 opens DrillMcWise. Any other status shows the stored message.
				if (result.Status == 0) {

					// SID is parsed and turned back into a string before it is passed on, so a
					// malformed SID fails here rather than in DrillMcWise.
					long CID = Long.parseLong(getIntent().getStringExtra("SID"));
					Intent i = new Intent(getApplicationContext(), DrillMcWise.class);
					i.putExtra("response_for_particular_mc", result.Response);
					i.putExtra("SID",String.valueOf(CID));
					startActivity(i);
				} else {
					showMessageBox(result.Message);
				}
			} catch (Exception e) {
				LogHelper.writeLog(e);
				showMessageBox(e.getMessage());
			}
		}
	}

}
