/*
 * Drives the filter screen for a bills-payable report, which has an Online tab and an Offline tab.
 * On the Online tab, the chosen company, party, dates and bill status are checked. HttpAsyncTask
 * then probes the first data service address and falls back to the second. HttpAsyncTaskForReport
 * posts the report request to whichever address answered, saves the reply as an offline report and
 * opens BillsPayableDataActivity with the saved file path. On the Offline tab, reports saved
 * earlier for the user are listed, one can be picked and it is opened the same way. The fields bal
 * and lstReport's tag are shared across these steps, and onCreate must find every view before
 * loadData fills them.
 */
package activities;

import adapters.OfflineReportAdapter;

import aloof.peddle.R;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import business.Configuration;
import business.MobileCompanyFull;
import business.MobileMasterFull;
import business.MobileReports;

import controls.ArrayAdapterEx;
import controls.DateTimePickerEx;
import controls.DropDownListEx;
import controls.ListViewEx;

import entities.EKeyValuePair;
import entities.EKeyValuePairEx;
import entities.EMobileCompanyFull;
import entities.EMobileMasterFull;
import entities.EMobileReport;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;

import requests.BillsPayableRequest;
import requests.TestConnectionRequest;

import responses.BillsPayableResponse;
import responses.TestConnectionResponse;

import utilities.Constants;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;
import utilities.TaskResult;
import utilities.Utility;

public class BillsPayableFilterActivity extends ActivityBase {
	/**
	 * Created in loadData and used by listOfflineReports and saveOfflineReport to read and write
	 * saved reports. It stays null until loadData runs, which is why onDestroy checks it before
	 * destroy.
	 */
	MobileReports bal;
	TabHost tabHost;
	DropDownListEx ddlCompany;
	DropDownListEx ddlParty;
	DateTimePickerEx dtpFromDate;
	DateTimePickerEx dtpToDate;
    DateTimePickerEx dtpStatusDate;
    DropDownListEx ddlBillStatus;
	TextView lblRefresh;
	ListViewEx lstReport;
	TextView txtFilter;
	Button btnGenerateReport;

    OfflineReportAdapter adapter;

	/**
	 * The tab ids are the tags given to newTabSpec in onCreate. Switching to "Offline" rebuilds
	 * the saved-report list, which also clears any earlier selection.
	 */
	TabHost.OnTabChangeListener onTabChangeListener = new TabHost.OnTabChangeListener() {
        @Override
        public void onTabChanged(String tabId) {
            try {
                if (tabId.equalsIgnoreCase("Offline")) {
                    listOfflineReports(cache.getUserId());
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

	/**
	 * Re-reads the saved reports so a report saved by a recent online run shows up without
	 * switching tabs.
	 */
	View.OnClickListener lblRefreshClickListener= new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			try{
				listOfflineReports(cache.getUserId());				
			}catch (Exception ex) {
				LogHelper.writeLog(ex);
				showMessageBox(ex.getMessage());
			}
		}
	};

	View.OnClickListener btnGenerateClickListener= new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			try{
				// Tab index 1 is the Offline tab because it is the second tab added in onCreate.
				// The online path first validates the filter, then starts the connection probe.
				// The three null strings are never read by HttpAsyncTask.doInBackground.
				if(tabHost.getCurrentTab() == 1)
					generateReportOffline();
				else{
					if(validateData()){
						HttpAsyncTask httpAsyncTask  = new HttpAsyncTask(BillsPayableFilterActivity.this);
						httpAsyncTask.execute(new String[]{null, null, null});
					}
				}					
			}catch (Exception ex) {
				LogHelper.writeLog(ex);
				showMessageBox(ex.getMessage());
			}
		}
	};

	/**
	 * Reloads the party and bill-status lists for the picked company. When a real company is
	 * picked, the from date is moved to the start of its current financial year, derived from
	 * BeginningYearString, which overrides the one-month default set in loadData. With no
	 * selection, both lists are loaded with company id 0.
	 */
	AdapterView.OnItemClickListener ddlCompanyClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				EMobileCompanyFull objCompany  = (EMobileCompanyFull) ddlCompany.getSelectedItem();
				if(objCompany != null){
					loadParties(cache.getUserId(), objCompany.SID);
                    loadBillStatuses(cache.getUserId(), objCompany.SID);
                    dtpFromDate.setDateString(Utility.getCurrentFinYear(objCompany.BeginningYearString));
				}
				else{
					loadParties(cache.getUserId(), 0);
                    loadBillStatuses(cache.getUserId(), 0);
                }
			}catch (Exception ex) {
				LogHelper.writeLog(ex);
				showMessageBox(ex.getMessage());
			}
		}
	};

	@Override
	public void onDestroy() {
		try {
			super.onDestroy();
			if (bal != null) bal.destroy();			
		}catch (Exception ex) {
			LogHelper.writeLog(ex);
			showMessageBox(ex.getMessage());
		}
	}

	/**
	 * A second BACK press within BACK_PRESS_DELAY milliseconds of the previous one closes the
	 * screen. backPressed is updated on every press, so the window is always measured from the
	 * latest press.
	 */
	@Override
	public void onBackPressed() {
		if (backPressed + BACK_PRESS_DELAY > System.currentTimeMillis()) super.close();
		else showMessageToast("Press BACK again to exit", false);
		backPressed = System.currentTimeMillis();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState, R.layout.acc_bills_payable_filter_screen);

			tabHost = (TabHost) findViewById(R.id.tabHost);
			tabHost.setOnTabChangedListener(onTabChangeListener);
			// TabHost.setup must run before addTab when the TabHost comes from findViewById.
			// Otherwise adding tabs fails.
			tabHost.setup();

			TabHost.TabSpec tab1 = tabHost.newTabSpec("Online");
			tab1.setIndicator("Online");
			tab1.setContent(R.id.online_tab);

			TabHost.TabSpec tab2 = tabHost.newTabSpec("Offline");
			tab2.setIndicator("Offline");
			tab2.setContent(R.id.offline_tab);

			tabHost.addTab(tab1);
			tabHost.addTab(tab2);

			ddlCompany = (DropDownListEx) findViewById(R.id.ddlCompany);
			ddlCompany.setOnItemClickListener(ddlCompanyClickListener);
			ddlParty = (DropDownListEx) findViewById(R.id.ddlParty);
			dtpFromDate = (DateTimePickerEx) findViewById(R.id.dtpFromDate);
			dtpToDate = (DateTimePickerEx) findViewById(R.id.dtpToDate);
            dtpStatusDate = (DateTimePickerEx) findViewById(R.id.dtpStatusDate);
            ddlBillStatus = (DropDownListEx) findViewById(R.id.ddlBillStatus);
			lblRefresh = (TextView) findViewById(R.id.lblRefresh);
			lblRefresh.setOnClickListener(lblRefreshClickListener);
			lstReport = (ListViewEx)findViewById(R.id.lstReport);
			lstReport.setChoiceMode(ListViewEx.CHOICE_MODE_SINGLE);
			txtFilter = (TextView) findViewById(R.id.txtFilter);
			btnGenerateReport = (Button) findViewById(R.id.btnGenerateReport);
			btnGenerateReport.setOnClickListener(btnGenerateClickListener);

			// Runs last because it writes to dtpFromDate and fills ddlCompany, so both must
			// already be bound.
			loadData();
		} catch (Exception ex) {
			LogHelper.writeLog(ex);
			showMessageBox(ex.getMessage());
		}
	}

	/**
	 * Sets the default from date to one month before today, so running it on 15 March gives 15
	 * February. It then fills the company list, and bal must exist before the Offline tab or a
	 * save needs it.
	 */
	private void loadData() throws Exception {
		bal = new MobileReports(this);

		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.MONTH, -1);

		dtpFromDate.setDate(calendar.getTime());
		loadCompanies(cache.getUserId());
	}

	/**
	 * The helper is destroyed in finally, so it is released whether listCompany succeeds or
	 * throws; the catch just passes the exception on. A null result becomes an empty list. A
	 * default entry is always put at index 0, and validateData treats it as "no company" through
	 * its SID of 0.
	 */
	private void loadCompanies(long userId) throws Exception {
		List<EMobileCompanyFull> lstCompany = new ArrayList<EMobileCompanyFull>();
		MobileCompanyFull bal = null;
		try {
			bal = new MobileCompanyFull(this);
			lstCompany = bal.listCompany(userId);
		}
		catch (Exception ex) { 
			throw ex;
		}
		finally {
			if (bal != null) bal.destroy();
		}
		
		if(lstCompany == null) lstCompany = new ArrayList<EMobileCompanyFull>();
		lstCompany.add(0, getDefaultCompanyDataObject());
		
		ArrayAdapterEx<EMobileCompanyFull> aaCompany = new ArrayAdapterEx<EMobileCompanyFull>(this, R.layout.gen_spinner_item, lstCompany, null);
		ddlCompany.setAdapter(aaCompany, lstCompany);
		
		// A size of 2 means the default entry plus exactly one real company, so that company is
		// preselected.
		if(lstCompany.size() == 2) ddlCompany.setSelectedItem(1);
	}
	
	/**
	 * Built like loadCompanies, but scoped to companyId and with "Alias" passed to the adapter.
	 * Its default entry at index 0 has a Code that validateData rejects when it is 0. When exactly
	 * one party exists, it is preselected.
	 */
	private void loadParties(long userId, long companyId) throws Exception {
		List<EMobileMasterFull> lstParty = new ArrayList<EMobileMasterFull>();
		MobileMasterFull bal = null;
		try {
			bal = new MobileMasterFull(this);
			lstParty = bal.listPartyAccounts(userId, companyId);
		}
		catch (Exception ex) { 
			throw ex;
		}
		finally {
			if (bal != null) bal.destroy();
		}
		
		if(lstParty == null) lstParty = new ArrayList<EMobileMasterFull>();
		lstParty.add(0, getDefaultMasterDataObject());
		
		ArrayAdapterEx<EMobileMasterFull> aaParty = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, lstParty, "Alias");
		ddlParty.setAdapter(aaParty, lstParty);
		
		if(lstParty.size() == 2) ddlParty.setSelectedItem(1);
	}

    /**
     * Unlike the company and party lists, no default entry is added, so the first status is
     * selected whenever any exist. An empty list leaves nothing selected, and validateData then
     * stops with "Bill status is required."
     */
    private void loadBillStatuses(long userId, long companyId) throws Exception {
        List<EKeyValuePair> lstBillStatus = new ArrayList<EKeyValuePair>();
        MobileMasterFull bal = null;
        try {
            bal = new MobileMasterFull(this);
            lstBillStatus = bal.listBillStatuses(userId, companyId);
        }
        catch (Exception ex) {
            throw ex;
        }
        finally {
            if (bal != null) bal.destroy();
        }

        if(lstBillStatus == null) lstBillStatus= new ArrayList<EKeyValuePair>();

        ArrayAdapterEx<EKeyValuePair> aaBillStatus = new ArrayAdapterEx<EKeyValuePair>(this, R.layout.gen_spinner_item, lstBillStatus, null);
        ddlBillStatus.setAdapter(aaBillStatus, lstBillStatus);

        if(lstBillStatus.size() > 0) ddlBillStatus.setSelectedItem(0);
    }

	/**
	 * Checks run in order and only the first failure is shown before false is returned. A company
	 * with SID 0 or a party with Code 0 counts as not chosen. Each date must be non-empty and must
	 * pass validateDate.
	 */
	private boolean validateData() {
		if(ddlCompany.getSelectedItem() == null){
			showMessageBox("Company is required.");
			return false;
		}

		if(((EMobileCompanyFull)ddlCompany.getSelectedItem()).SID == 0){
			showMessageBox("Company is required.");
			return false;
		}

		if(ddlParty.getSelectedItem() == null){
			showMessageBox("Party is required.");
			return false;
		}

		if(((EMobileMasterFull)ddlParty.getSelectedItem()).Code == 0){
			showMessageBox("Party is required.");
			return false;
		}

		if(dtpFromDate.getText().toString().isEmpty()){
			showMessageBox("From date is required.");
			return false;
		}

		if(!dtpFromDate.validateDate()){
			showMessageBox("From date is not valid.");
			return false;
		}

        if(dtpToDate.getText().toString().isEmpty()){
            showMessageBox("To date is required.");
            return false;
        }

        if(!dtpToDate.validateDate()){
            showMessageBox("To date is not valid.");
            return false;
        }

        if(dtpStatusDate.getText().toString().isEmpty()){
            showMessageBox("Status date is required.");
            return false;
        }

        if(!dtpStatusDate.validateDate()){
            showMessageBox("Status date is not valid.");
            return false;
        }

        if(ddlBillStatus.getSelectedItem() == null){
            showMessageBox("Bill status is required.");
            return false;
        }

		return true;
	}

    /**
     * Called from HttpAsyncTask.onPostExecute with the base address that answered the probe. Each
     * date gets a " 00:00:00" time part. BillStatus is parsed from the selected pair's Key, and a
     * non-numeric Key throws NumberFormatException, which the caller shows as a message. The array
     * order url, userInfo, body is what HttpAsyncTaskForReport posts, and it keeps the last
     * element as the saved request.
     */
    private void generateReportOnline(String dataService) throws JSONException {
        EMobileCompanyFull objCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        EMobileMasterFull objParty = (EMobileMasterFull) ddlParty.getSelectedItem();

        BillsPayableRequest request = new BillsPayableRequest();
        request.UserID = cache.getUserId();
        request.CompanyID = objCompany.SID;
        request.AccountCode = objParty.Code;
        request.FromDateString = dtpFromDate.getDateString() + " 00:00:00";
        request.ToDateString = dtpToDate.getDateString() + " 00:00:00";
        request.StatusDateString = dtpStatusDate.getText().toString() + " 00:00:00";
        request.BillStatus = Byte.parseByte(((EKeyValuePair)ddlBillStatus.getSelectedItem()).Key);

        String url = dataService + "/BillsPayableReport";
        String userInfo = cache.getUserInfo();
        String strData = serializeData(request);

        HttpAsyncTaskForReport httpAsyncTaskForReport = new HttpAsyncTaskForReport(this);
        httpAsyncTaskForReport.execute(new String[] { url, userInfo, strData });
    }

    private void listOfflineReports(long userId) throws Exception {
        // Report type 2 = bills payable
        List<EMobileReport> lstOfflineReport = bal.list(userId, (byte) 2);
        // When nothing is saved, a single entry whose FilePath carries a notice is shown, so the
        // list is never blank.
        if(lstOfflineReport == null) lstOfflineReport = new ArrayList<EMobileReport>();
        if(lstOfflineReport.size() <= 0){
            EMobileReport objOffline = new EMobileReport();
            objOffline.FilePath = "No offline report found.";
            lstOfflineReport.add(objOffline);
        }

        adapter = new OfflineReportAdapter(this, lstOfflineReport);
        lstReport.setAdapter(adapter);

        // A click shows the report's filter text and stores the report in lstReport's tag, which
        // generateReportOffline reads. An empty FilterText clears the tag so that entry cannot be
        // opened.
        lstReport.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    EMobileReport mr = adapter.getItem(position);
                    txtFilter.setText(mr.FilterText);
                    if(mr.FilterText.equalsIgnoreCase(""))
                        lstReport.setTag(null);
                    else
                        lstReport.setTag(mr);
                }
                catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });

        // Rebuilding the list always drops the previous selection and its filter text.
        lstReport.setTag(null);
        txtFilter.setText("");
    }

    /**
     * Returns "" when the reply or its BillsPayable part is null, and showReport is then called
     * with that empty path. The filter summary is built from values echoed back by the server, one
     * per line.
     */
    private String saveOfflineReport(String requestData, String response, BillsPayableResponse objResponse) throws Exception{
        if(objResponse == null || objResponse.BillsPayable == null)
            return "";

        String billStatus = "";
        // Maps the status code to a label: 0 is Pending, 1 is Due, 2 is Cleared and 3 is All. Any
        // other code leaves the label empty, so code 2 gives "Bill Status: Cleared".
        switch (objResponse.BillsPayable.BillStatus){
            case 1:
                billStatus = "Due";
                break;
            case 0:
                billStatus = "Pending";
                break;
            case 2:
                billStatus = "Cleared";
                break;
            case 3:
                billStatus = "All";
                break;
        }

        String filterText = String.format("Company: %s \nParty: %s \nFrom Date: %s \nTo Date: %s \nStatus Date: %s \nBill Status: %s",
                objResponse.BillsPayable.CompanyName,
                objResponse.BillsPayable.AccountName,
                objResponse.BillsPayable.FromDateString, objResponse.BillsPayable.ToDateString
                , objResponse.BillsPayable.StatusDateString, billStatus);

        EMobileCompanyFull objCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        EMobileMasterFull objParty = (EMobileMasterFull) ddlParty.getSelectedItem();

        EMobileReport eMobileReport = new EMobileReport();
        // Type 2 matches the type listOfflineReports queries, so this report appears on the
        // Offline tab. It is saved under the current user and the company selected at the time.
        eMobileReport.Type = 2;
        eMobileReport.FilterField1 = objParty.Code;
        eMobileReport.FilterText = filterText;
        eMobileReport.Request = requestData;
        eMobileReport.Response = response;

        String filePath = bal.save(cache.getUserId(), objCompany.SID, eMobileReport);

        return filePath;
    }

	/**
	 * Needs a report picked in the list, because the click handler puts it in lstReport's tag. The
	 * report is opened with Mode "false".
	 */
	private void generateReportOffline() throws Exception{
		if(lstReport.getTag() == null){
			showMessageBox("Select offline report to show.");
			return;
		}

		EMobileReport objOffline = (EMobileReport) lstReport.getTag();
		String filePath = objOffline.FilePath;
        showReport(false, filePath);
	}

    /**
     * Mode and SID are passed as strings. SID comes from the company currently selected in the
     * drop-down, including when an offline report is opened.
     */
    private void showReport(boolean fromOnlineReport, String filePath) {
        EMobileCompanyFull objCompany = (EMobileCompanyFull) this.ddlCompany.getSelectedItem();
        Intent intent = new Intent((Context) this, BillsPayableDataActivity.class);
        intent.putExtra("Mode", String.valueOf(fromOnlineReport));
        intent.putExtra("FilePath", filePath);
        intent.putExtra("SID", String.valueOf(objCompany.SID));
        navigateFromRightToLeft(intent, false);
    }
	
	/**
	 * Probes the data service before the report request. The result pair's Key holds the base
	 * address to use, or "" on failure. Its Value holds the HttpResult whose body onPostExecute
	 * re-reads, or null when there is nothing to show.
	 */
	class HttpAsyncTask extends AsyncTask<String, Void, EKeyValuePairEx> {
		Context context;
		ProgressDialog progressDialog;

		public HttpAsyncTask(Context context) {
			this.context = context;	
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The dialog cannot be cancelled, so the screen stays blocked until onPostExecute
			// dismisses it.
			progressDialog = new ProgressDialog(this.context);
			progressDialog.setMessage("Connecting to server. Please wait...");
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		protected EKeyValuePairEx doInBackground(String... strings) {
			EKeyValuePairEx objPair = null;

			try {
				objPair = new EKeyValuePairEx();
				TestConnectionRequest objRequest = new TestConnectionRequest();
				objRequest.ConsoleIdentifier = Configuration.getConsoleIdentifier(this.context);
				String strData = serializeData(objRequest);

				String dataServiceCustom = Configuration.getDataService(BillsPayableFilterActivity.this, true);
				String url = dataServiceCustom + "/Test";
				int timeout = Configuration.getTimeOut(this.context, url);

				HttpResult result = ServiceHelper.doHttpPost(this.context, timeout, new String[] { url, null, strData });
				// A status of 0 counts as a reply; any other status makes the probe retry against
				// the second address. The two listed codes produce an empty Key but keep the
				// result, so onPostExecute can show the server's message.
				if (result.Status == 0) {
					try{
						TestConnectionResponse objResponse  = deserializeData(result.Message, TestConnectionResponse.class);
						if(objResponse == null)	objResponse = new TestConnectionResponse();
						if(objResponse.Code == Constants.INVALID_IDENTIFIER_CODE || objResponse.Code == Constants.PROXY_TIMEOUT_CODE){
							objPair.Key = "";
							objPair.Value = result;								
						} 
						else {
							objPair.Key = dataServiceCustom;
							objPair.Value = result;
						}
					}
					catch(JSONException ejson){
						objPair.Key = "";
						objPair.Value = null;
					}
				}
				else{
					// Reached only when the first post returns a non-zero status. The same request
					// body and timeout are reused here.
					String dataServiceCloud = Configuration.getDataService(BillsPayableFilterActivity.this, false);
					url = dataServiceCloud + "/Test";

					result = ServiceHelper.doHttpPost(this.context, timeout, new String[] { url, null, strData });
					if (result.Status == 0) {
						TestConnectionResponse objResponse  = deserializeData(result.Message, TestConnectionResponse.class);
						if(objResponse == null)	objResponse = new TestConnectionResponse();
						if(objResponse.Code == Constants.INVALID_IDENTIFIER_CODE || objResponse.Code == Constants.PROXY_TIMEOUT_CODE) {
							objPair.Key = "";
							objPair.Value = result;								
						} 
						else {
							objPair.Key = dataServiceCloud;
							objPair.Value = result;
						}
					}
					else {
						objPair.Key = "";
						objPair.Value = null;
					}
				}
			} catch (Exception ex) {
				objPair.Key = "";
				objPair.Value = null;
			}
			return objPair;
		}

		/**
		 * The dialog is closed before the outcome is handled. With an empty Key, a null Value
		 * shows the connection message. A present Value is parsed again, and the server message is
		 * thrown for either listed code when Status is false, to be shown by the catch. A Status
		 * of true with those codes shows nothing. A non-empty Key starts the report request.
		 */
		protected void onPostExecute(EKeyValuePairEx pair) {
			super.onPostExecute(pair);

			if (this.progressDialog != null && this.progressDialog.isShowing()) {
				this.progressDialog.dismiss();
			}

			try {
				if(pair.Key.isEmpty()){
					if(pair.Value == null){
						showMessageBox("Could not connect to server.");
					}
					else {
						HttpResult result = (HttpResult)pair.Value;
						TestConnectionResponse objResponse  = deserializeData(result.Message, TestConnectionResponse.class);
						if(objResponse == null)	objResponse = new TestConnectionResponse();
						if(objResponse.Status == false && objResponse.Code == Constants.INVALID_IDENTIFIER_CODE){
							throw new Exception(objResponse.Message);
						}
						else if(objResponse.Status == false && objResponse.Code == Constants.PROXY_TIMEOUT_CODE){
							throw new Exception(objResponse.Message);
						}
					}					
				}
				else{
					generateReportOnline(pair.Key);
				}
			} catch (Exception ex) {
				LogHelper.writeLog(ex);
				showMessageBox(ex.getMessage());
			}
		} 
	}

    /**
     * Receives url, userInfo and body in that order, and the timeout is looked up by the url.
     */
    class HttpAsyncTaskForReport extends AsyncTask<String, Void, TaskResult> {
        Context context;
        ProgressDialog progressDialog;

        public HttpAsyncTaskForReport(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            this.progressDialog = new ProgressDialog(this.context);
            this.progressDialog.setMessage("Generating the report. Please wait...");
            this.progressDialog.setIndeterminate(false);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        protected TaskResult doInBackground(String... strings) {
            TaskResult objResponse = null;

            try {
                objResponse = new TaskResult();
                int timeout = Configuration.getTimeOut(this.context, strings[0]);

                HttpResult result = ServiceHelper.doHttpPost(this.context, timeout, strings);
                if (result.Status == 0) {
                    // The last array element is the serialized request. It is kept with the reply
                    // text so saveOfflineReport can store both.
                    objResponse.Request = strings[strings.length - 1];
                    objResponse.Response = result.Message;
                    objResponse.Status = result.Status;
                    objResponse.Message = "Report generated successfully.";
                } else {
                    objResponse.Status = result.Status;
                    objResponse.Message = result.Message;
                }
            } catch (Exception ex) {
                // An exception is reported as status 1 with its message, and onPostExecute then
                // shows that message.
                objResponse.Status = 1;
                objResponse.Message = ex.getMessage();
            }
            return objResponse;
        }

        /**
         * On status 0 the reply is parsed, saved as an offline report and opened with Mode "true".
         * Any other status is logged and shown. The dialog is dismissed in finally, so it closes
         * even when parsing or saving throws.
         */
        protected void onPostExecute(TaskResult objHttpResponse) {
            super.onPostExecute(objHttpResponse);

            try {
                if (objHttpResponse.Status == 0) {
                    BillsPayableResponse response = deserializeData(objHttpResponse.Response, BillsPayableResponse.class);
                    String filePath = saveOfflineReport(objHttpResponse.Request, objHttpResponse.Response, response);
                    showReport(true, filePath);
                } else {
                    LogHelper.writeLog(objHttpResponse.Message, 2);
                    showMessageBox(objHttpResponse.Message);
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            } finally {
                if (this.progressDialog != null && this.progressDialog.isShowing()) {
                    this.progressDialog.dismiss();
                }
            }
        }
    }
}
