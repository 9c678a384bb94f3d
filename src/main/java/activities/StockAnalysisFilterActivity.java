/*
 * Drives a filter screen for a stock analysis report with two tabs: Online requests a fresh report
 * from a data service, and Offline reopens reports saved earlier on the device. Choosing a company
 * reloads the godown, stock mode and unit lists, and choosing a mode decides whether the item
 * dropdown holds item groups, single items, or is hidden. Online generation validates the filters,
 * then runs HttpAsyncTask to test the service, retrying once at a second configured address. If
 * the test passes, generateReportOnline posts a StockAnalysisRequest through
 * HttpAsyncTaskForReport. The answer is saved through the shared MobileReports field and opened in
 * StockAnalysisDataActivity, which is also where the Offline path sends a saved entry.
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
import android.widget.ListView;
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

import requests.StockAnalysisRequest;
import requests.TestConnectionRequest;

import responses.StockAnalysisResponse;
import responses.TestConnectionResponse;

import utilities.Constants;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;
import utilities.TaskResult;
import utilities.Utility;

public class StockAnalysisFilterActivity extends ActivityBase {
    /**
     * Created in loadData and destroyed in onDestroy; listOfflineReports and saveOfflineReport
     * both use it, so loadData must have run first. The loader methods below declare locals also
     * named bal that shadow this field.
     */
    MobileReports bal;
    
    TabHost tabHost;
    
    DropDownListEx ddlCompany;
    DropDownListEx ddlGodown;
    DropDownListEx ddlMode;
    TextView lblItem;
    DropDownListEx ddlItem;
    DropDownListEx ddlUnit;
    DateTimePickerEx dtpFromDate;
    DateTimePickerEx dtpToDate;
    
    ListViewEx lstReport;
    OfflineReportAdapter adapter;
    TextView txtFilter;
    
    TextView lblRefresh;
    
    Button btnGenerateReport;
    

    /**
     * The base class is torn down first, then the shared MobileReports is released; bal stays null
     * if onCreate failed before loadData ran.
     */
    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            if (bal != null) {
                bal.destroy();
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // A first press only shows the toast, and a second press within BACK_PRESS_DELAY
        // milliseconds of the previous one closes the screen.
        if (backPressed + BACK_PRESS_DELAY > System.currentTimeMillis()) {
            super.close();
        } else {
            showMessageToast("Press BACK again to exit", false);
        }
        
        // The timestamp is updated in both branches, so each press starts a new window for the
        // next one.
        backPressed = System.currentTimeMillis();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState, R.layout.inv_stock_analysis_filter_screen);
            
            tabHost = (TabHost)findViewById(R.id.tabHost);
            tabHost.setOnTabChangedListener(onTabChangeListener);
            // setup() must run before addTab when the TabHost is found with findViewById rather
            // than hosted by a TabActivity.
            tabHost.setup();

            TabHost.TabSpec tabSpec = tabHost.newTabSpec("Online");
            tabSpec.setIndicator("Online");
            tabSpec.setContent(R.id.online_tab);
            
            TabHost.TabSpec offlineTabSpec = tabHost.newTabSpec("Offline");
            offlineTabSpec.setIndicator("Offline");
            offlineTabSpec.setContent(R.id.offline_tab);
            
            // Order matters: Online becomes tab index 0 and Offline index 1, which
            // btnGenerateClickListener checks through getCurrentTab().
            tabHost.addTab(tabSpec);
            tabHost.addTab(offlineTabSpec);

            ddlCompany = (DropDownListEx)findViewById(R.id.ddlCompany);
            ddlCompany.setOnItemClickListener(ddlCompanyClickListener);
            ddlGodown = (DropDownListEx)findViewById(R.id.ddlGodown);
            ddlMode = (DropDownListEx)findViewById(R.id.ddlMode);
            ddlMode.setOnItemClickListener(ddlModeClickListener);
            lblItem = (TextView)findViewById(R.id.lblItem);
            ddlItem = (DropDownListEx)findViewById(R.id.ddlItem);
            ddlUnit = (DropDownListEx)findViewById(R.id.ddlUnit);
            dtpFromDate = (DateTimePickerEx)findViewById(R.id.dtpFromDate);
            dtpToDate = (DateTimePickerEx)findViewById(R.id.dtpToDate);
            
            lblRefresh = (TextView)findViewById(R.id.lblRefresh);
            lblRefresh.setOnClickListener(lblRefreshClickListener);
            
            lstReport = (ListViewEx)findViewById(R.id.lstReport);
            // Single choice keeps at most one saved report highlighted, matching the single report
            // held in the list's tag.
            lstReport.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            txtFilter = (TextView)findViewById(R.id.txtFilter);
            
            btnGenerateReport = (Button)findViewById(R.id.btnGenerateReport);
            btnGenerateReport.setOnClickListener(btnGenerateClickListener);
            
            // Runs last because it fills the views looked up above.
            loadData();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }
    
    /**
     * Creates the shared MobileReports and sets the from date to one calendar month before now,
     * e.g. a date in mid-May when run in mid-June. The to date picker is left as it is, and the
     * company list is loaded for the cached user.
     */
    private void loadData() throws Exception {
        bal = new MobileReports(this);
        
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -1);
        dtpFromDate.setDate(cal.getTime());
        
        loadCompanies(cache.getUserId());
    }
    
    /**
     * The business object is destroyed in the finally block even when listing throws, and the
     * exception still reaches the caller. A null result becomes an empty list, so the placeholder
     * below is always present.
     */
    private void loadCompanies(long userId) throws Exception {
        List<EMobileCompanyFull> dsCompany = null;
        MobileCompanyFull bal = null;
        try {
            bal = new MobileCompanyFull(this);
            dsCompany = bal.listCompany(userId);
        } finally {
            if (bal != null) {
                bal.destroy();
            }
        }
        if (dsCompany == null) {
            dsCompany = new ArrayList();
        }
        // Position 0 is a placeholder; validateData rejects a selected company whose SID is 0.
        dsCompany.add(0, getDefaultCompanyDataObject());
        ArrayAdapterEx<EMobileCompanyFull> adapter = new ArrayAdapterEx<EMobileCompanyFull>(this, R.layout.gen_spinner_item, dsCompany, null);
        ddlCompany.setAdapter(adapter, dsCompany);
        
        // A size of 2 means exactly one real company besides the placeholder, so it is selected
        // for the user.
        if (dsCompany.size() == 2) {
            ddlCompany.setSelectedItem(1);
        }
    }
    
    /**
     * Fills the godown list for one company using the same load, destroy and placeholder pattern
     * as loadCompanies.
     */
    private void loadGodowns(long userId, long companyId) throws Exception {
        List<EMobileMasterFull> dsGodown = null;
        MobileMasterFull bal = null;
        try {
            bal = new MobileMasterFull(this);
            dsGodown = bal.listGodowns(userId, companyId);
        } finally {
            if (bal != null) {
                bal.destroy();
            }
        }
        if (dsGodown == null) {
            dsGodown = new ArrayList();
        }
        dsGodown.add(0, getDefaultMasterDataObject());
        // An extra entry from getAllMasterDataObject goes in at position 1 only when more than one
        // real godown exists. For example, three godowns give four entries after the placeholder,
        // so five in all; one godown gives two entries and is auto-selected below; none leaves
        // only the placeholder.
        if (dsGodown.size() > 2) {
            dsGodown.add(1, getAllMasterDataObject());
        }
        ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, dsGodown, null);
        ddlGodown.setAdapter(adapter, dsGodown);
        
        if (dsGodown.size() == 2) {
            ddlGodown.setSelectedItem(1);
        }
    }
    
    /**
     * Stock modes get no placeholder, so the first mode is selected whenever any exist. Their Key
     * strings are later parsed as bytes 0, 1 or 2 by the mode listener, validateData and
     * generateReportOnline.
     */
    private void loadStockModes(long userId, long companyId) throws Exception {
        List<EKeyValuePair> dsMode = null;
        MobileMasterFull bal = null;
        try {
            bal = new MobileMasterFull(this);
            dsMode = bal.listStockModes(userId, companyId);
        } finally {
            if (bal != null) {
                bal.destroy();
            }
        }
        if (dsMode == null) {
            dsMode = new ArrayList();
        }
        ArrayAdapterEx<EKeyValuePair> adapter = new ArrayAdapterEx<EKeyValuePair>(this, R.layout.gen_spinner_item, dsMode, null);
        ddlMode.setAdapter(adapter, dsMode);
        
        if (dsMode.size() > 0) {
            ddlMode.setSelectedItem(0);
        }
    }
    
    /**
     * Shares ddlItem with loadItems; whichever ran last decides what the dropdown holds, and the
     * mode listener chooses between them.
     */
    private void loadItemGroups(long userId, long companyId) throws Exception {
        List<EMobileMasterFull> dsItemGroup = null;
        MobileMasterFull bal = null;
        try {
            bal = new MobileMasterFull(this);
            dsItemGroup = bal.listItemGroups(userId, companyId);
        } finally {
            if (bal != null) {
                bal.destroy();
            }
        }
        if (dsItemGroup == null) {
            dsItemGroup = new ArrayList();
        }
        dsItemGroup.add(0, getDefaultMasterDataObject());
        ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, dsItemGroup, null);
        ddlItem.setAdapter(adapter, dsItemGroup);
        
        if (dsItemGroup.size() == 2) {
            ddlItem.setSelectedItem(1);
        }
    }
    
    private void loadItems(long userId, long companyId) throws Exception {
        List<EMobileMasterFull> dsItem = null;
        MobileMasterFull bal = null;
        try {
            bal = new MobileMasterFull(this);
            dsItem = bal.listItems(userId, companyId);
        } finally {
            if (bal != null) {
                bal.destroy();
            }
        }
        if (dsItem == null) {
            dsItem = new ArrayList();
        }
        dsItem.add(0, getDefaultMasterDataObject());
        // Unlike the other lists, "Alias" is passed as the adapter's fourth argument, where every
        // other adapter here gets null.
        ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, dsItem, "Alias");
        ddlItem.setAdapter(adapter, dsItem);
        
        if (dsItem.size() == 2) {
            ddlItem.setSelectedItem(1);
        }
    }
    
    /**
     * Unit types, like stock modes, get no placeholder; the first is selected when the list is
     * non-empty, and its Key is parsed as the request's UnitType byte.
     */
    private void loadUnitTypes(long userId, long companyId) throws Exception {
        List<EKeyValuePair> dsUnit = null;
        MobileMasterFull bal = null;
        try {
            bal = new MobileMasterFull(this);
            dsUnit = bal.listUnitTypes(userId, companyId);
        } finally {
            if (bal != null) {
                bal.destroy();
            }
        }
        if (dsUnit == null) {
            dsUnit = new ArrayList();
        }
        ArrayAdapterEx<EKeyValuePair> adapter = new ArrayAdapterEx<EKeyValuePair>(this, R.layout.gen_spinner_item, dsUnit, null);
        ddlUnit.setAdapter(adapter, dsUnit);
        
        if (dsUnit.size() > 0) {
            ddlUnit.setSelectedItem(0);
        }
    }
    
    /**
     * Lists the items inside one item group; validateData uses it to reject an empty group, and
     * listItemCodes uses it to build the request.
     */
    private List<EMobileMasterFull> listItems(long userId, long companyId, long itemGroupCode) throws Exception {
        List<EMobileMasterFull> ret = null;
        MobileMasterFull bal = null;
        try {
            bal = new MobileMasterFull(this);
            ret = bal.listItems(userId, companyId, itemGroupCode);
        } finally {
            if (bal != null) {
                bal.destroy();
            }
        }
        return ret;
    }
    
    /**
     * Collects each item's Code in list order, giving the item list sent for group mode.
     */
    private List<Long> listItemCodes(long userId, long companyId, long itemGroupCode) throws Exception {
        List<Long> ret = new ArrayList();
        List<EMobileMasterFull> ds = listItems(userId, companyId, itemGroupCode);
        for (int i = 0; i < ds.size(); i++) {
            ret.add(ds.get(i).Code);
        }
        return ret;
    }
    
    TabHost.OnTabChangeListener onTabChangeListener = new TabHost.OnTabChangeListener() {
        @Override
        public void onTabChanged(String s) {
            try {
                // Only switching to the Offline tab does work: it reloads the saved list each
                // time. Switching back to Online leaves the filters unchanged.
                if (s.equalsIgnoreCase("Offline")) {
                    listOfflineReports(cache.getUserId());
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };
    
    View.OnClickListener lblRefreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                listOfflineReports(cache.getUserId());
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };
    
    View.OnClickListener btnGenerateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                // The Offline tab skips validation and the network and opens the saved report held
                // in the list's tag.
                if (tabHost.getCurrentTab() == 1) {
                    generateReportOffline();
                } else {
                    if (!validateData()) {
                        return;
                    }
                    
                    // The three null arguments reach doInBackground as its varargs but are not
                    // read there.
                    new HttpAsyncTask(StockAnalysisFilterActivity.this).execute(null, null, null);
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };
    
    AdapterView.OnItemClickListener ddlCompanyClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
            // Reloads the company-dependent lists when a company is picked; items are not reloaded
            // here but when a mode is picked. With no selection, the lists load for company id 0.
            try {
                EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();
                if (company != null) {
                    loadGodowns(cache.getUserId(), company.SID);
                    loadStockModes(cache.getUserId(), company.SID);
                    loadUnitTypes(cache.getUserId(), company.SID);
                    // Replaces the one-month-back default from loadData with a date Utility
                    // derives from the company's BeginningYearString.
                    dtpFromDate.setDateString(Utility.getCurrentFinYear(company.BeginningYearString));
                } else {
                    loadGodowns(cache.getUserId(), 0);
                    loadStockModes(cache.getUserId(), 0);
                    loadUnitTypes(cache.getUserId(), 0);
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };
    
    AdapterView.OnItemClickListener ddlModeClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
            try {
                EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();
                EKeyValuePair stockMode = (EKeyValuePair)ddlMode.getSelectedItem();
                
                // Without both a company and a mode, the item list is reloaded for company id 0
                // and the label and dropdown visibility are left unchanged.
                if (company == null || stockMode == null) {
                    loadItems(cache.getUserId(), 0);
                    return;
                }
                
                // A non-numeric Key makes parseByte throw NumberFormatException, which the catch
                // below logs and shows.
                byte mode = Byte.parseByte(stockMode.Key);
                switch (mode) {
                    case 0: // item group
                        lblItem.setVisibility(View.VISIBLE);
                        lblItem.setText("Group:");
                        ddlItem.setVisibility(View.VISIBLE);
                        loadItemGroups(cache.getUserId(), company.SID);
                        break;
                    case 1: // single item
                        lblItem.setVisibility(View.VISIBLE);
                        lblItem.setText("Item:");
                        ddlItem.setVisibility(View.VISIBLE);
                        loadItems(cache.getUserId(), company.SID);
                        break;
                    // Mode values other than 0, 1 and 2 fall through and leave the item views as
                    // they were.
                    case 2: // no item selection
                        lblItem.setVisibility(View.GONE);
                        ddlItem.setVisibility(View.GONE);
                        break;
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };
    
    /**
     * Checks run in a fixed order, and the first failure shows its message and returns false, so
     * only one problem is reported per click.
     */
    private boolean validateData() throws Exception {
        if (ddlCompany.getSelectedItem() == null) {
            showMessageBox("Company is required.");
            return false;
        } else if (((EMobileCompanyFull)ddlCompany.getSelectedItem()).SID == 0) {
            showMessageBox("Company is required.");
            return false;
        } else if (ddlGodown.getSelectedItem() == null) {
            showMessageBox("Godown is required.");
            return false;
        } else if (((EMobileMasterFull)ddlGodown.getSelectedItem()).Code == 0 && ((EMobileMasterFull)ddlGodown.getSelectedItem()).Name.isEmpty()) {
            showMessageBox("Godown is required.");
            return false;
        }
        EKeyValuePair ddlModeItem = (EKeyValuePair)ddlMode.getSelectedItem();
        if (ddlModeItem == null) {
            showMessageBox("Mode is required.");
            return false;
        }
        
        byte mode = Byte.parseByte(ddlModeItem.Key);
        // Only modes 0 and 1 check the item dropdown; for mode 2 it is hidden and ignored.
        switch (mode) {
            case 0: // item group
                if (ddlItem.getSelectedItem() == null) {
                    showMessageBox("Item group is required.");
                    return false;
                } else if (((EMobileMasterFull)ddlItem.getSelectedItem()).Code == 0) {
                    showMessageBox("Item group is required.");
                    return false;
                }
                
                // The group must hold at least one item, because generateReportOnline sends that
                // group's item codes.
                List<EMobileMasterFull> ds = listItems(cache.getUserId(), ((EMobileCompanyFull)ddlCompany.getSelectedItem()).SID, ((EMobileMasterFull)ddlItem.getSelectedItem()).Code);
                if (ds == null || ds.size() <= 0) {
                    showMessageBox("Item group has no item.");
                    return false;
                }
                break;
            case 1: // single item
                if (ddlItem.getSelectedItem() == null) {
                    showMessageBox("Item is required.");
                    return false;
                } else if (((EMobileMasterFull)ddlItem.getSelectedItem()).Code == 0) {
                    showMessageBox("Item is required.");
                    return false;
                }
                break;
        }
        
        // Units have no placeholder entry, so any listed unit is valid and only a missing
        // selection fails.
        if (ddlUnit.getSelectedItem() == null) {
            showMessageBox("Unit is required.");
            return false;
        }
        
        // Each date must be non-empty and pass the picker's own check; the two dates are not
        // compared with each other.
        if (dtpFromDate.getText().toString().isEmpty()) {
            showMessageBox("From date is required.");
            return false;
        } else if (!dtpFromDate.validateDate()) {
            showMessageBox("From date is not valid.");
            return false;
        }
        
        if (dtpToDate.getText().toString().isEmpty()) {
            showMessageBox("To date is required.");
            return false;
        } else if (!dtpToDate.validateDate()) {
            showMessageBox("To date is not valid.");
            return false;
        }
        
        return true;
    }
    
    /**
     * Tests whether the data service accepts this console before the report is requested. Its
     * result's Key holds the service address that answered, or an empty string when none can be
     * used. Its Value holds the HttpResult when a server answered with a rejection, or null when
     * no server could be reached or its reply could not be read.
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
            
            // The dialog cannot be cancelled by the user; onPostExecute dismisses it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Connecting to server. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected EKeyValuePairEx doInBackground(String... strings) {
            EKeyValuePairEx ret = null;
            try {
                ret = new EKeyValuePairEx();
                
                TestConnectionRequest request = new TestConnectionRequest();
                request.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);
                // The same serialized request is reused for both addresses.
                String parameter = serializeData(request);
                
                String serviceUrl = Configuration.getDataService(StockAnalysisFilterActivity.this, true);
                String url = serviceUrl + "/Test";
                // The timeout is looked up for the first address and reused for the second.
                int timeOut = Configuration.getTimeOut(context, url);
                
                HttpResult httpResult = ServiceHelper.doHttpPost(context, timeOut, new String[] { url, null, parameter });
                // status 0 means success; response codes 403 and 408 reject the console
                if (httpResult.Status == 0) {
                    try {
                        TestConnectionResponse response = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (response == null) {
                            response = new TestConnectionResponse();
                        }
                        
                        // A rejection keeps the HttpResult with an empty Key so onPostExecute can
                        // read the server's message.
                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            ret.Key = "";
                            ret.Value = httpResult;
                        } else {
                            ret.Key = serviceUrl;
                            ret.Value = httpResult;
                        }
                    } catch (JSONException ex) {
                        ret.Key = "";
                        ret.Value = null;
                    }
                } else {
                    // The second address is tried only when the first post returned a non-zero
                    // status.
                    serviceUrl = Configuration.getDataService(StockAnalysisFilterActivity.this, false);
                    url = serviceUrl + "/Test";
                    
                    httpResult = ServiceHelper.doHttpPost(context, timeOut, new String[] { url, null, parameter });
                    if (httpResult.Status == 0) {
                        // A JSONException here is not caught locally; the outer catch turns it,
                        // like any other exception, into an empty Key with a null Value.
                        TestConnectionResponse response = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (response == null) {
                            response = new TestConnectionResponse();
                        }
                        
                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            ret.Key = "";
                            ret.Value = httpResult;
                        } else {
                            ret.Key = serviceUrl;
                            ret.Value = httpResult;
                        }
                    } else {
                        ret.Key = "";
                        ret.Value = null;
                    }
                }
            } catch (Exception ex) {
                // ret is created before any call that can throw, so it is never null here.
                ret.Key = "";
                ret.Value = null;
            }
            return ret;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx result) {
            super.onPostExecute(result);
            
            // The dialog is closed before any message box opens.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            
            try {
                // An empty Key with a null Value means no server was reachable. An empty Key with
                // an HttpResult is parsed again, and its message is raised as an exception so the
                // catch below logs and shows it.
                if (result.Key.isEmpty()) {
                    if (result.Value == null) {
                        showMessageBox("Could not connect to server.");
                    } else {
                        HttpResult httpResult = (HttpResult)result.Value;
                        TestConnectionResponse response = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (response == null) {
                            response = new TestConnectionResponse();
                        }

                        if (!response.Status && response.Code == Constants.INVALID_IDENTIFIER_CODE) {
                            throw new Exception(response.Message);
                        } else if (!response.Status && response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            throw new Exception(response.Message);
                        }
                    }
                } else {
                    // The report request goes to whichever address passed the test.
                    generateReportOnline(result.Key);
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }
    
    /**
     * Assumes validateData has passed, since it casts and parses the selections without null
     * checks. Mode 0 sends every item code of the chosen group, mode 1 sends the single item's
     * code, and mode 2 leaves Items unset.
     */
    private void generateReportOnline(String serviceUrl) throws Exception {
        EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();
        EMobileMasterFull godown = (EMobileMasterFull)ddlGodown.getSelectedItem();
        
        StockAnalysisRequest request = new StockAnalysisRequest();
        request.UserID = cache.getUserId();
        request.CompanyID = company.SID;
        request.GodownCode = godown.Code;

        byte mode = Byte.parseByte(((EKeyValuePair)ddlMode.getSelectedItem()).Key);
        if (mode == 0) {
            EMobileMasterFull itemGroup = (EMobileMasterFull)ddlItem.getSelectedItem();
            request.Items = listItemCodes(cache.getUserId(), company.SID, itemGroup.Code);
        } else if (mode == 1) {
            EMobileMasterFull item = (EMobileMasterFull)ddlItem.getSelectedItem();
            request.Items = new ArrayList();
            request.Items.add(item.Code);
        }

        request.UnitType = Byte.parseByte(((EKeyValuePair)ddlUnit.getSelectedItem()).Key);
        // Both dates get a midnight time appended, so a picker date string D is sent as "D
        // 00:00:00".
        request.FromDateString = dtpFromDate.getDateString() + " 00:00:00";
        request.ToDateString = dtpToDate.getDateString() + " 00:00:00";
        
        String url = serviceUrl + "/StockAnalysisReport";
        String userInfo = cache.getUserInfo();
        String parameter = serializeData(request);
        
        // The argument order matters: doInBackground takes the timeout key from strings[0] and
        // keeps the last element as the saved request text.
        new HttpAsyncTaskForReport(this).execute(url, userInfo, parameter);
    }
    
    /**
     * Posts the report request and, on success, saves the reply as an offline report before
     * opening it. A TaskResult with Status 0 carries the request and response texts, and any other
     * status carries the error message.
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
            
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Generating the report. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        
        @Override
        protected TaskResult doInBackground(String... strings) {
            TaskResult ret = null;
            try {
                ret = new TaskResult();
                int timeOut = Configuration.getTimeOut(context, strings[0]);

                // The whole argument array is passed through, so the user info sits where the
                // connection test passed null.
                HttpResult httpResult = ServiceHelper.doHttpPost(context, timeOut, strings);
                if (httpResult.Status == 0) {
                    ret.Request = strings[strings.length - 1]; // Set last value which is request parameter.
                    ret.Response = httpResult.Message;
                    ret.Status = httpResult.Status;
                    ret.Message = "Report generated successfully.";
                } else {
                    ret.Status = httpResult.Status;
                    ret.Message = httpResult.Message;
                }
            } catch (Exception ex) {
                // Status 1 marks a thrown exception; ret already exists, since it is created
                // before the first call that can throw.
                ret.Status = 1;
                ret.Message = ex.getMessage();
            }
            return ret;
        }

        @Override
        protected void onPostExecute(TaskResult result) {
            super.onPostExecute(result);
            try {
                // On success the response is parsed, saved through bal and opened online with the
                // saved file's path and the selected godown code. Failures are logged at level 2
                // and shown.
                if (result.Status == 0) {
                    StockAnalysisResponse dsObj = deserializeData(result.Response, StockAnalysisResponse.class);
                    // saveOfflineReport returns "" when the parsed response has no StockAnalysis,
                    // and showReport still runs with that empty path.
                    String filePath = saveOfflineReport(result.Request, result.Response, dsObj);
                    showReport(true, filePath, ((EMobileMasterFull)ddlGodown.getSelectedItem()).Code);
                } else {
                    LogHelper.writeLog(result.Message, 2);
                    showMessageBox(result.Message);
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            } finally {
                // Dismissal sits in finally so the dialog closes even if parsing, saving or
                // navigation throws.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    }
    
    /**
     * Rebuilds the offline list from reports of type 52 stored for this user. An empty result is
     * replaced by one entry whose FilePath carries the "none found" text for display.
     */
    private void listOfflineReports(long userId) throws Exception {
        // 52 is the stock analysis report type
        List<EMobileReport> ds = bal.list(userId, (byte) 52);
        if (ds == null) {
            ds = new ArrayList();
        }
        if (ds.size() <= 0) {
            EMobileReport ds1 = new EMobileReport();
            ds1.FilePath = "No offline report found.";
            ds.add(ds1);
        }
        adapter = new OfflineReportAdapter(this, ds);
        lstReport.setAdapter(adapter);
        // The listener is replaced on every refresh and reads the adapter field, which always
        // points at the newest adapter. A click shows the entry's filter text and keeps the entry
        // in the list's tag only when that text is non-empty; generateReportOffline reads the tag.
        lstReport.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                try {
                    EMobileReport ds = adapter.getItem(position);
                    txtFilter.setText(ds.FilterText);
                    if (ds.FilterText.equalsIgnoreCase("")) {
                        lstReport.setTag(null);
                    } else {
                        lstReport.setTag(ds);
                    }
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });
        
        // Clearing the tag and text after a reload keeps a selection from an older list from being
        // opened.
        lstReport.setTag(null);
        txtFilter.setText("");
    }
    
    /**
     * Stores the raw request and response with filter text taken from the server's reply, not from
     * the dropdown labels, and returns the path bal.save gives back. A reply without StockAnalysis
     * is not stored and yields "".
     */
    private String saveOfflineReport(String request, String response, StockAnalysisResponse dsObj) throws Exception {
        if (dsObj == null || dsObj.StockAnalysis == null) {
            return "";
        }
        
        // A UnitType of 1 prints "Alt" and any other value prints "Main", so UnitType 0 gives
        // "Unit: Main".
        String filterText = String.format("Company: %s \nGodown: %s \nUnit: %s \nFrom Date: %s \nTo Date: %s",
                dsObj.StockAnalysis.CompanyName,
                dsObj.StockAnalysis.GodownName,
                dsObj.StockAnalysis.UnitType == 1 ? "Alt" : "Main",
                dsObj.StockAnalysis.FromDateString,
                dsObj.StockAnalysis.ToDateString
                );
        
        EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();
        EMobileMasterFull godown = (EMobileMasterFull)ddlGodown.getSelectedItem();
        EMobileMasterFull item = (EMobileMasterFull)ddlItem.getSelectedItem();
        
        EMobileReport report = new EMobileReport();
        report.Type = 52;
        report.FilterField1 = godown.Code;
        // When ddlItem has no selection, as can happen when it is hidden for mode 2, FilterField2
        // is stored as 2 instead of an item code.
        report.FilterField2 = item == null ? 2 : item.Code;
        report.FilterText = filterText;
        report.Request = request;
        report.Response = response;
        
        return bal.save(cache.getUserId(), company.SID, report);
    }
    
    /**
     * Needs a report held in the list's tag, which a click on an entry with filter text sets. The
     * company id comes from the stored request, not the dropdown, so a saved report opens without
     * any company being chosen. FilterField1, the saved godown code, is passed as the store code.
     */
    private void generateReportOffline() throws Exception {
        if (lstReport.getTag() == null) {
            showMessageBox("Select offline report to show.");
            return;
        }
        
        EMobileReport ds = (EMobileReport)lstReport.getTag();
        StockAnalysisRequest request = deserializeData(ds.Request, StockAnalysisRequest.class);
        showReport(false, ds.FilePath, ds.FilterField1, request.CompanyID);
    }
    
    /**
     * The online path takes the company from the current dropdown selection.
     */
    private void showReport(boolean isOnline, String filePath, long storeCode) {
        showReport(isOnline, filePath, storeCode, ((EMobileCompanyFull)ddlCompany.getSelectedItem()).SID);
    }
    
    /**
     * Every extra is passed as a string; Mode is "true" for a fresh report and "false" for a saved
     * one.
     */
    private void showReport(boolean isOnline, String filePath, long storeCode, long companyId) {
        Intent intent = new Intent(this, StockAnalysisDataActivity.class);
        intent.putExtra("Mode", String.valueOf(isOnline));
        intent.putExtra("FilePath", filePath);
        intent.putExtra("SID", String.valueOf(companyId));
        // The godown the report was made for; the data screen's drill depends on it.
        intent.putExtra("StoreCode", String.valueOf(storeCode));
        navigateFromRightToLeft(intent, false);
    }
}
