/*
 * Drives a stock status report screen with two tabs: the online tab collects filters (company,
 * godown, mode, item or group, unit, quantity, date) from drop-downs filled from local master
 * data, and the offline tab lists previously saved reports. Picking a company reloads the godown,
 * mode, unit and quantity lists, and picking a mode switches the item drop-down between groups and
 * items or hides it. Generating online first validates the filters, then HttpAsyncTask tests a
 * primary and a fallback data service; with a working URL, generateReportOnline posts the request
 * through HttpAsyncTaskForReport, and its result is saved as an offline report and opened in
 * StockStatusDataActivity. The offline path opens the report held in the list's tag instead. The
 * MobileReports instance in bal is created in loadData, shared by listing and saving, and
 * destroyed in onDestroy.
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
import java.util.List;

import org.json.JSONException;

import requests.StockStatusRequest;
import requests.TestConnectionRequest;

import responses.StockStatusResponse;
import responses.TestConnectionResponse;

import utilities.Constants;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;
import utilities.TaskResult;

public class StockStatusFilterActivity extends ActivityBase {
    TabHost tabHost;
    /**
     * Each drop-down is refilled by a load method that replaces its adapter, and selections are
     * read back by casting getSelectedItem to the entity type that the load method put in.
     */
    DropDownListEx ddlCompany, ddlGodown, ddlMode, ddlItem, ddlUnit, ddlQuantity;
    TextView lblItem, lblRefresh;
    DateTimePickerEx dtpDate;
    ListViewEx lstReport;
    /**
     * Rebuilt on each listOfflineReports call; the list click handler reads the clicked entry
     * through it, so it must be the adapter currently set on lstReport.
     */
    OfflineReportAdapter adapter;
    TextView txtFilter;
    Button btnGenerateReport;
    /**
     * Kept for the whole life of the screen, unlike the loaders below, which each open and destroy
     * their own short-lived MobileMasterFull or MobileCompanyFull.
     */
    MobileReports bal;

    /**
     * Refreshes the saved report list whenever the user switches to the tab tagged "Offline",
     * compared without regard to case; switching to "Online" does nothing.
     */
    TabHost.OnTabChangeListener onTabChangeListener = new TabHost.OnTabChangeListener() {
        @Override
        public void onTabChanged(String tabID) {
            try {
                if (tabID.equalsIgnoreCase("Offline")) {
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

    /**
     * Index 1 is the second tab added in onCreate, "Offline", whose path only opens a report
     * already picked in the list. The online path validates the filters, then tests the
     * connection, and the actual report request is sent only after a working service URL comes
     * back.
     */
    View.OnClickListener btnGenerateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                if (tabHost.getCurrentTab() == 1) //Offline
                    generateReportOffline();
                else {
                    if (!validateData()) return;
                    // The three nulls fill the varargs only; HttpAsyncTask.doInBackground ignores
                    // its parameters and reads the service URLs from Configuration.
                    new HttpAsyncTask(StockStatusFilterActivity.this).execute(null, null, null);
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    /**
     * Every list that depends on the company is reloaded for the chosen company's SID; with no
     * selection the loaders get company ID 0 instead.
     */
    AdapterView.OnItemClickListener ddlCompanyClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                EMobileCompanyFull objCompanyFull = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                if (objCompanyFull != null) {
                    loadGodowns(cache.getUserId(), objCompanyFull.SID);
                    loadStockModes(cache.getUserId(), objCompanyFull.SID);
                    loadUnitTypes(cache.getUserId(), objCompanyFull.SID);
                    loadStockQuantities(cache.getUserId(), objCompanyFull.SID);
                } else {
                    loadGodowns(cache.getUserId(), 0);
                    loadStockModes(cache.getUserId(), 0);
                    loadUnitTypes(cache.getUserId(), 0);
                    loadStockQuantities(cache.getUserId(), 0);
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    /**
     * The mode key must parse as a byte; a non-numeric key throws NumberFormatException, which the
     * catch below logs and shows. Key 0 fills ddlItem with item groups, 1 fills it with items, and
     * 2 hides both the label and the list; any other value leaves the views as they are.
     */
    AdapterView.OnItemClickListener ddlModeClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                EMobileCompanyFull objCompanyFull = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                EKeyValuePair objStockModePair = (EKeyValuePair) ddlMode.getSelectedItem();
                if (objCompanyFull != null && objStockModePair != null) {
                    byte itemGroupID = Byte.parseByte(objStockModePair.Key);
                    switch (itemGroupID) {
                        case 0:
                            lblItem.setVisibility(View.VISIBLE);
                            lblItem.setText("Group:");
                            ddlItem.setVisibility(View.VISIBLE);
                            StockStatusFilterActivity.this.loadItemGroups(cache.getUserId(), objCompanyFull.SID);
                            break;
                        case 1:
                            lblItem.setVisibility(View.VISIBLE);
                            lblItem.setText("Item:");
                            ddlItem.setVisibility(View.VISIBLE);
                            StockStatusFilterActivity.this.loadItems(cache.getUserId(), objCompanyFull.SID);
                            break;
                        case 2:
                            lblItem.setVisibility(View.GONE);
                            ddlItem.setVisibility(View.GONE);
                            break;
                    }
                } else {
                    // Without a company or mode, the item list is filled for company ID 0, but the
                    // label text and visibility are left unchanged.
                    loadItems(cache.getUserId(), 0);
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState, R.layout.inv_stock_status_filter_screen);
            tabHost = (TabHost) findViewById(R.id.tabHost);
            // The listener is attached before the tabs are added, so it may also receive change
            // events raised while adding them; it acts only on "Offline", so the first, Online tab
            // triggers nothing.
            tabHost.setOnTabChangedListener(this.onTabChangeListener);
            tabHost.setup();
            TabHost.TabSpec tabSpec = tabHost.newTabSpec("Online");
            tabSpec.setIndicator("Online");
            tabSpec.setContent(R.id.online_tab);
            TabHost.TabSpec tabSpec2 = tabHost.newTabSpec("Offline");
            tabSpec2.setIndicator("Offline");
            tabSpec2.setContent(R.id.offline_tab);
            // The order of addTab fixes the indices: Online is 0 and Offline is 1, which
            // btnGenerateClickListener relies on.
            tabHost.addTab(tabSpec);
            tabHost.addTab(tabSpec2);

            ddlCompany = (DropDownListEx) findViewById(R.id.ddlCompany);
            ddlCompany.setOnItemClickListener(ddlCompanyClickListener);
            ddlGodown = (DropDownListEx) findViewById(R.id.ddlGodown);
            ddlMode = (DropDownListEx) findViewById(R.id.ddlMode);
            ddlMode.setOnItemClickListener(ddlModeClickListener);
            lblItem = (TextView) findViewById(R.id.lblItem);
            ddlItem = (DropDownListEx) findViewById(R.id.ddlItem);
            ddlUnit = (DropDownListEx) findViewById(R.id.ddlUnit);
            ddlQuantity = (DropDownListEx) findViewById(R.id.ddlQuantity);
            dtpDate = (DateTimePickerEx) findViewById(R.id.dtpDate);
            lblRefresh = (TextView) findViewById(R.id.lblRefresh);
            lblRefresh.setOnClickListener(this.lblRefreshClickListener);
            lstReport = (ListViewEx) findViewById(R.id.lstReport);
            // Single choice keeps one offline report highlighted; the chosen report itself is
            // stored in the list's tag by the click handler set in listOfflineReports.
            lstReport.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            txtFilter = (TextView) findViewById(R.id.txtFilter);
            btnGenerateReport = (Button) findViewById(R.id.btnGenerateReport);
            btnGenerateReport.setOnClickListener(this.btnGenerateClickListener);
            // Runs last because loading companies writes into ddlCompany, which must already be
            // bound by this point.
            loadData();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            // Only bal lives across the activity's life; every loader releases its own instance in
            // a finally block.
            if (bal != null) bal.destroy();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // A second press within BACK_PRESS_DELAY milliseconds of the previous one closes the
        // screen; otherwise a toast asks for another press. The timestamp is updated on every
        // press, so with a delay of 2000, presses at 0 and 1500 close, while presses at 0 and 2500
        // only show the toast again.
        if (this.backPressed + BACK_PRESS_DELAY > System.currentTimeMillis())
            super.close();
        else
            showMessageToast("Press BACK again to exit", false);
        this.backPressed = System.currentTimeMillis();
    }

    private void loadData() throws Exception {
        // bal must exist before the offline tab can be listed or a report saved, so it is created
        // before anything else loads.
        bal = new MobileReports(this);
        loadCompanies(cache.getUserId());
    }

    private void loadCompanies(long pintUserID) throws Exception {
        MobileCompanyFull bal = null;
        List<EMobileCompanyFull> lstData;
        try {
            bal = new MobileCompanyFull(this);
            lstData = bal.listCompany(pintUserID);
        } finally {
            if (bal != null) bal.destroy();
        }
        if (lstData == null) lstData = new ArrayList<>();
        // A default entry always sits at index 0, so the list is never empty and index 1 is the
        // first real company.
        lstData.add(0, this.getDefaultCompanyDataObject());
        ArrayAdapterEx<EMobileCompanyFull> adpData = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, lstData, null);
        ddlCompany.setAdapter(adpData, lstData);
        // Size 2 means exactly one real company besides the default: one company returned gives
        // [default, company], and index 1 is preselected. With two or more companies the user must
        // choose.
        if (lstData.size() == 2) ddlCompany.setSelectedItem(1);
    }

    private void loadGodowns(long pintUserID, long pintCompanyID) throws Exception {
        MobileMasterFull bal = null;
        List<EMobileMasterFull> lstData;
        try {
            bal = new MobileMasterFull(this);
            lstData = bal.listGodowns(pintUserID, pintCompanyID);
        } finally {
            if (bal != null) bal.destroy();
        }
        if (lstData == null) lstData = new ArrayList<>();
        lstData.add(0, this.getDefaultMasterDataObject());
        // When there are at least two real godowns (size above 2 after the default), the entry
        // from getAllMasterDataObject goes at index 1, so G1 and G2 give [default, that entry, G1,
        // G2]. With one godown the list is [default, G1], and G1 is preselected below.
        if (lstData.size() > 2) lstData.add(1, this.getAllMasterDataObject());
        ArrayAdapterEx<EMobileMasterFull> adpData = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, lstData, null);
        ddlGodown.setAdapter(adpData, lstData);
        if (lstData.size() == 2) ddlGodown.setSelectedItem(1);
    }

    private void loadStockModes(long pintUserID, long pintCompanyID) throws Exception {
        MobileMasterFull bal = null;
        List<EKeyValuePair> lstData;
        try {
            bal = new MobileMasterFull(this);
            lstData = bal.listStockModes(pintUserID, pintCompanyID);
        } finally {
            if (bal != null) bal.destroy();
        }
        // Mode lists get no default entry, so the first real mode is selected whenever any exist,
        // and validation fails only when the list is empty.
        if (lstData == null) lstData = new ArrayList<>();
        ArrayAdapterEx<EKeyValuePair> adpData = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, lstData, null);
        ddlMode.setAdapter(adpData, lstData);
        if (lstData.size() > 0) ddlMode.setSelectedItem(0);
    }

    private void loadItemGroups(long pintUserID, long pintCompanyID) throws Exception {
        MobileMasterFull bal = null;
        List<EMobileMasterFull> lstData;
        try {
            bal = new MobileMasterFull(this);
            lstData = bal.listItemGroups(pintUserID, pintCompanyID);
        } finally {
            if (bal != null) bal.destroy();
        }
        if (lstData == null) lstData = new ArrayList<>();
        // Uses the same default-at-0 layout as companies, so a single group is selected
        // automatically.
        lstData.add(0, this.getDefaultMasterDataObject());
        ArrayAdapterEx<EMobileMasterFull> adpData = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, lstData, null);
        ddlItem.setAdapter(adpData, lstData);
        if (lstData.size() == 2) ddlItem.setSelectedItem(1);
    }

    private void loadItems(long pintUserID, long pintCompanyID) throws Exception {
        MobileMasterFull bal = null;
        List<EMobileMasterFull> lstData;
        try {
            bal = new MobileMasterFull(this);
            lstData = bal.listItems(pintUserID, pintCompanyID);
        } finally {
            if (bal != null) bal.destroy();
        }
        if (lstData == null) lstData = new ArrayList<>();
        lstData.add(0, this.getDefaultMasterDataObject());
        // Items pass the extra "Alias" argument to ArrayAdapterEx, whereas the group list passes
        // null.
        ArrayAdapterEx<EMobileMasterFull> adpData = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, lstData, "Alias");
        ddlItem.setAdapter(adpData, lstData);
        if (lstData.size() == 2) ddlItem.setSelectedItem(1);
    }

    private void loadUnitTypes(long pintUserID, long pintCompanyID) throws Exception {
        MobileMasterFull bal = null;
        List<EKeyValuePair> lstData;
        try {
            bal = new MobileMasterFull(this);
            lstData = bal.listUnitTypes(pintUserID, pintCompanyID);
        } finally {
            if (bal != null) bal.destroy();
        }
        // Like modes, unit and quantity lists have no default entry and select their first entry
        // when one exists.
        if (lstData == null) lstData = new ArrayList<>();
        ArrayAdapterEx<EKeyValuePair> adpData = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, lstData, null);
        ddlUnit.setAdapter(adpData, lstData);
        if (lstData.size() > 0) ddlUnit.setSelectedItem(0);
    }

    private void loadStockQuantities(long pintUserID, long pintCompanyID) throws Exception {
        MobileMasterFull bal = null;
        List<EKeyValuePair> lstData;
        try {
            bal = new MobileMasterFull(this);
            lstData = bal.listStockQuantities(pintUserID, pintCompanyID);
        } finally {
            if (bal != null) bal.destroy();
        }
        if (lstData == null) lstData = new ArrayList<>();
        ArrayAdapterEx<EKeyValuePair> adpData = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, lstData, null);
        ddlQuantity.setAdapter(adpData, lstData);
        if (lstData.size() > 0) ddlQuantity.setSelectedItem(0);
    }

    /**
     * Lists only the items of one group, opening and destroying its own MobileMasterFull for the
     * call.
     */
    private List<EMobileMasterFull> listItems(long pintUserID, long pintCompanyID, long pintGroupID) throws Exception {
        MobileMasterFull bal = null;
        try {
            bal = new MobileMasterFull(this);
            return bal.listItems(pintUserID, pintCompanyID, pintGroupID);
        } finally {
            if (bal != null) bal.destroy();
        }
    }

    /**
     * Flattens the group's items into their Code values in list order; the result becomes
     * StockStatusRequest.Items in group mode. An empty group yields an empty list.
     */
    private List<Long> listItemCodes(long pintUserID, long pintCompanyID, long pintGroupID) throws Exception {
        List<Long> lstCode = new ArrayList<>();
        List<EMobileMasterFull> lstData = this.listItems(pintUserID, pintCompanyID, pintGroupID);
        for (int intCounter = 0; intCounter < lstData.size(); intCounter++) {
            lstCode.add(lstData.get(intCounter).Code);
        }
        return lstCode;
    }

    /**
     * Checks the filters in screen order and stops at the first failure after showing its message,
     * so the user sees one error at a time.
     */
    private boolean validateData() throws Exception {
        if (ddlCompany.getSelectedItem() == null) {
            showMessageBox("Company is required.");
            return false;
        }
        // The default company entry is recognised by its SID of 0.
        if (((EMobileCompanyFull) ddlCompany.getSelectedItem()).SID == 0) {
            showMessageBox("Company is required.");
            return false;
        }
        if (ddlGodown.getSelectedItem() == null) {
            showMessageBox("Godown is required.");
            return false;
        }
        // The godown is rejected only when Code is 0 and Name is also empty, so an entry with Code
        // 0 but a non-empty name passes.
        if (((EMobileMasterFull) ddlGodown.getSelectedItem()).Code == 0 &&
                ((EMobileMasterFull) ddlGodown.getSelectedItem()).Name.isEmpty()) {
            showMessageBox("Godown is required.");
            return false;
        }
        EKeyValuePair objStockModePair = (EKeyValuePair) ddlMode.getSelectedItem();
        if (objStockModePair == null) {
            showMessageBox("Mode is required.");
            return false;
        }
        // Mode 2 matches no case, so no item or group selection is checked for it.
        byte intStockMode = Byte.parseByte(objStockModePair.Key);
        switch (intStockMode) {
            case 0: //Group
                if (ddlItem.getSelectedItem() == null) {
                    showMessageBox("Item group is required.");
                    return false;
                }
                if (((EMobileMasterFull) ddlItem.getSelectedItem()).Code == 0) {
                    showMessageBox("Item group is required.");
                    return false;
                }
                // Group mode also requires the group to contain at least one item, because
                // generateReportOnline sends the group as its list of item codes; the items are
                // queried again when the request is built.
                List<EMobileMasterFull> lstData = this.listItems(cache.getUserId(),
                        ((EMobileCompanyFull) ddlCompany.getSelectedItem()).SID, ((EMobileMasterFull) ddlItem.getSelectedItem()).Code);
                if (lstData == null || lstData.size() <= 0) {
                    showMessageBox("Item group has no item.");
                    return false;
                }
                break;
            case 1: //Item
                if (ddlItem.getSelectedItem() == null) {
                    showMessageBox("Item is required.");
                    return false;
                }
                if (((EMobileMasterFull) ddlItem.getSelectedItem()).Code == 0) {
                    showMessageBox("Item is required.");
                    return false;
                }
                break;
        }
        if (ddlUnit.getSelectedItem() == null) {
            showMessageBox("Unit is required.");
            return false;
        }
        if (ddlQuantity.getSelectedItem() == null) {
            showMessageBox("Quantity is required.");
            return false;
        }
        // An empty date is reported separately from one that dtpDate.validateDate rejects.
        if (dtpDate.getText().toString().isEmpty()) {
            showMessageBox("Date is required.");
            return false;
        }
        if (!dtpDate.validateDate()) {
            showMessageBox("Date is not valid.");
            return false;
        }
        return true;
    }

    /**
     * Called only from HttpAsyncTask.onPostExecute, with the service URL that passed the
     * connection test. It reads the drop-downs as they are when the test finishes, not as they
     * were at the click.
     */
    private void generateReportOnline(String strServiceUrl) throws Exception {
        EMobileCompanyFull objCompanyFull = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        EMobileMasterFull objGodownFull = (EMobileMasterFull) ddlGodown.getSelectedItem();
        StockStatusRequest objRequest = new StockStatusRequest();
        objRequest.UserID = cache.getUserId();
        objRequest.CompanyID = objCompanyFull.SID;
        objRequest.GodownCode = objGodownFull.Code;
        EKeyValuePair objStockModePair = (EKeyValuePair) ddlMode.getSelectedItem();
        byte intStockMode = Byte.parseByte(objStockModePair.Key);
        // Group mode sends every item code of the chosen group and item mode sends one code; mode
        // 2 leaves Items as StockStatusRequest initialises it.
        if (intStockMode == 0) {//By Group
            EMobileMasterFull objItemFull = (EMobileMasterFull) ddlItem.getSelectedItem();
            objRequest.Items = this.listItemCodes(cache.getUserId(), objCompanyFull.SID, objItemFull.Code);
        } else if (intStockMode == 1) {//By Item
            EMobileMasterFull objItemFull = (EMobileMasterFull) ddlItem.getSelectedItem();
            objRequest.Items = new ArrayList<>();
            objRequest.Items.add(objItemFull.Code);
        }
        EKeyValuePair objUnitPair = (EKeyValuePair) ddlUnit.getSelectedItem();
        objRequest.UnitType = Byte.parseByte(objUnitPair.Key);
        EKeyValuePair objQuantityPair = (EKeyValuePair) ddlQuantity.getSelectedItem();
        objRequest.StockQuantity = Byte.parseByte(objQuantityPair.Key);
        // Only the date part comes from the picker, and a fixed midnight time is appended, so a
        // picker text D becomes "D 00:00:00".
        objRequest.StatusDateString = dtpDate.getText().toString() + " 00:00:00";
        String strURL = strServiceUrl + "/StockStatusReport";
        String strUserInfo = cache.getUserInfo();
        String strData = this.serializeData(objRequest);
        // The order of these three strings matters: HttpAsyncTaskForReport takes the first as the
        // URL and keeps the last as the request body it saves.
        new HttpAsyncTaskForReport(this).execute(strURL, strUserInfo, strData);
    }

    private void listOfflineReports(long pintUserID) throws Exception {
        // Type 51 is the same value that saveOfflineReport writes into EMobileReport.Type, which
        // ties the listed reports to the ones this screen saves.
        List<EMobileReport> lstData = bal.list(pintUserID, (byte) 51);
        if (lstData == null) lstData = new ArrayList<>();
        // An empty result is replaced by one placeholder entry whose FilePath holds a message, so
        // the list shows that text instead of staying blank.
        if (lstData.size() <= 0) {
            EMobileReport obj = new EMobileReport();
            obj.FilePath = "No offline report found.";
            lstData.add(obj);
        }
        adapter = new OfflineReportAdapter(this, lstData);
        lstReport.setAdapter(adapter);
        lstReport.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    EMobileReport obj = adapter.getItem(position);
                    txtFilter.setText(obj.FilterText);
                    // Clicking an entry with empty FilterText clears the tag, which makes
                    // generateReportOffline ask for a selection rather than open that entry.
                    if (obj.FilterText.equalsIgnoreCase(""))
                        lstReport.setTag(null);
                    else
                        lstReport.setTag(obj);
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });
        // Rebinding clears any earlier selection, so a report picked before the refresh cannot be
        // opened from a stale tag.
        lstReport.setTag(null);
        txtFilter.setText("");
    }

    /**
     * Returns an empty string without saving when the response has no StockStatus; otherwise it
     * returns whatever bal.save gives back, which the caller passes on as the report's file path.
     */
    private String saveOfflineReport(String strRequest, String strResponse,
                                     StockStatusResponse response) throws Exception {
        if (response == null || response.StockStatus == null) return "";
        // The summary text comes from the server's response, not from the drop-downs; UnitType 1
        // is shown as "Alt" and any other value as "Main".
        String strFilter = String.format("Company: %s \nGodown: %s \nUnit: %s \nZero Stock: %s \nDate: %s",
                response.StockStatus.CompanyName, response.StockStatus.GodownName,
                response.StockStatus.UnitType == 1 ? "Alt" : "Main", response.StockStatus.StockQuantity,
                response.StockStatus.StatusDateString);
        EMobileCompanyFull objCompanyFull = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        EMobileMasterFull objGodownFull = (EMobileMasterFull) ddlGodown.getSelectedItem();
        EMobileMasterFull objItemFull = (EMobileMasterFull) ddlItem.getSelectedItem();
        EMobileReport obj = new EMobileReport();
        obj.Type = 51;
        // The stored filter fields come from the current drop-down selections; when ddlItem has no
        // selection, FilterField2 is set to 2 instead of an item code.
        obj.FilterField1 = objGodownFull.Code;
        obj.FilterField2 = objItemFull == null ? 2 : objItemFull.Code;
        obj.FilterText = strFilter;
        obj.Request = strRequest;
        obj.Response = strResponse;
        return bal.save(cache.getUserId(), objCompanyFull.SID, obj);
    }

    /**
     * Opens the report that the list click handler stored in the tag, passing its FilePath on
     * unchanged.
     */
    private void generateReportOffline() throws Exception {
        if (lstReport.getTag() == null) {
            showMessageBox("Select offline report to show.");
            return;
        }
        this.showReport(false, ((EMobileReport) lstReport.getTag()).FilePath);
    }

    /**
     * Passes every extra as a string, so Mode is "true" or "false". In both modes the company,
     * godown and beginning-year extras come from the current drop-down selections, not from the
     * saved report.
     */
    private void showReport(boolean blnIsOnline, String strFilePath) {
        Intent ii = new Intent(this, StockStatusDataActivity.class);
        ii.putExtra("Mode", String.valueOf(blnIsOnline));
        ii.putExtra("FilePath", strFilePath);

        EMobileCompanyFull objCompanyFull = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        EMobileMasterFull objGodownFull = (EMobileMasterFull) ddlGodown.getSelectedItem();
        EKeyValuePair objUnitPair = (EKeyValuePair) ddlUnit.getSelectedItem();
        EKeyValuePair objQuantityPair = (EKeyValuePair) ddlQuantity.getSelectedItem();
        ii.putExtra("SID", String.valueOf(objCompanyFull.SID));
        ii.putExtra("StoreCode", String.valueOf(objGodownFull.Code));
        ii.putExtra("BegFY", objCompanyFull.BeginningYearString);
        navigateFromRightToLeft(ii, false);
    }

    /**
     * Posts the stock status request in the background while a non-cancelable progress dialog
     * blocks the screen, then saves and opens the result on the UI thread.
     */
    class HttpAsyncTaskForReport extends AsyncTask<String, Void, TaskResult> {
        ProgressDialog progressDialog;
        Context context;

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

        @Override
        protected TaskResult doInBackground(String... strings) {
            TaskResult objTaskResult = null;
            try {
                objTaskResult = new TaskResult();
                String strServiceUrl = strings[0];
                // The timeout is looked up for the URL in strings[0], and all of strings is then
                // handed unchanged to ServiceHelper.doHttpPost.
                int intTimeOut = Configuration.getTimeOut(this.context, strServiceUrl);
                HttpResult objHttpResult = ServiceHelper.doHttpPost(this.context, intTimeOut, strings);
                // Status 0 means success, and only then are the request body and the raw response
                // kept for saving; otherwise the HttpResult status and message are passed through.
                if (objHttpResult.Status == 0) {
                    objTaskResult.Request = strings[strings.length - 1];//Last params is request
                    objTaskResult.Response = objHttpResult.Message;
                    objTaskResult.Status = objHttpResult.Status;
                    objTaskResult.Message = "Report generated successfully.";
                } else {
                    objTaskResult.Status = objHttpResult.Status;
                    objTaskResult.Message = objHttpResult.Message;
                }
            } catch (Exception ex) {
                // Any exception becomes status 1 carrying the exception message, so onPostExecute
                // reports it as an error.
                objTaskResult.Status = 1;
                objTaskResult.Message = ex.getMessage();
            }
            return objTaskResult;
        }

        @Override
        protected void onPostExecute(TaskResult objTaskResult) {
            super.onPostExecute(objTaskResult);
            try {
                if (objTaskResult.Status == 0) {
                    // The raw response text is both parsed here and stored in the saved report, so
                    // the offline copy keeps exactly what the server sent.
                    StockStatusResponse objResponse = deserializeData(objTaskResult.Response, StockStatusResponse.class);
                    String strFilePath = saveOfflineReport(objTaskResult.Request, objTaskResult.Response, objResponse);
                    showReport(true, strFilePath);
                } else {
                    LogHelper.writeLog(objTaskResult.Message, 2);
                    showMessageBox(objTaskResult.Message);
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            } finally {
                // Dismissed in finally so that the dialog closes even when parsing, saving or
                // opening the report throws.
                if (this.progressDialog != null && this.progressDialog.isShowing())
                    this.progressDialog.dismiss();
            }
        }
    }

    /**
     * Tests connectivity before the report is built by posting a TestConnectionRequest to the
     * primary data service and, only when that post itself fails, to the fallback. The result's
     * Key holds the working service URL or an empty string, and its Value holds the HttpResult or
     * null.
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
            this.progressDialog = new ProgressDialog(this.context);
            this.progressDialog.setMessage("Connecting to server. Please wait...");
            this.progressDialog.setIndeterminate(false);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        @Override
        protected EKeyValuePairEx doInBackground(String... strings) {
            EKeyValuePairEx objKeyValuePair = null;
            try {
                objKeyValuePair = new EKeyValuePairEx();
                TestConnectionRequest objRequest = new TestConnectionRequest();
                objRequest.ConsoleIdentifier = Configuration.getConsoleIdentifier(this.context);
                String strData = serializeData(objRequest);
                // The boolean selects which configured data service is asked; the fallback below
                // passes false.
                String strServiceUrl = Configuration.getDataService(StockStatusFilterActivity.this, true);
                String strURL = strServiceUrl + "/Test";
                // This timeout is computed for the primary URL and reused for the fallback post.
                int intTimeOut = Configuration.getTimeOut(this.context, strURL);
                HttpResult objHttpResult = ServiceHelper.doHttpPost(this.context, intTimeOut,
                        new String[]{strURL, null, strData});
                if (objHttpResult.Status == 0) {
                    TestConnectionResponse objResponse = null;
                    try {
                        objResponse = deserializeData(objHttpResult.Message, TestConnectionResponse.class);
                        if (objResponse == null) objResponse = new TestConnectionResponse();
                        // The invalid identifier and proxy timeout codes both leave Key empty but
                        // keep the HttpResult, so onPostExecute can parse it again and show the
                        // server's message; any other code accepts this service.
                        if (objResponse.Code == Constants.INVALID_IDENTIFIER_CODE) {
                            objKeyValuePair.Key = "";
                            objKeyValuePair.Value = objHttpResult;
                        } else if (objResponse.Code == Constants.PROXY_TIMEOUT_CODE) {
                            objKeyValuePair.Key = "";
                            objKeyValuePair.Value = objHttpResult;
                        } else {
                            objKeyValuePair.Key = strServiceUrl;
                            objKeyValuePair.Value = objHttpResult;
                        }
                    } catch (JSONException e) {
                        // An unparsable reply from the primary counts as no connection, and the
                        // fallback is not tried in that case.
                        objKeyValuePair.Key = "";
                        objKeyValuePair.Value = null;
                    }
                } else {
                    //First service failed, try the other one
                    strServiceUrl = Configuration.getDataService(StockStatusFilterActivity.this, false);
                    strURL = strServiceUrl + "/Test";
                    objHttpResult = ServiceHelper.doHttpPost(this.context, intTimeOut,
                            new String[]{strURL, null, strData});
                    if (objHttpResult.Status == 0) {
                        // Unlike the primary branch, a parse failure here is not caught locally;
                        // it reaches the outer catch, which also reports no connection.
                        TestConnectionResponse objResponse = deserializeData(objHttpResult.Message, TestConnectionResponse.class);
                        if (objResponse == null) objResponse = new TestConnectionResponse();
                        if (objResponse.Code == Constants.INVALID_IDENTIFIER_CODE) {
                            objKeyValuePair.Key = "";
                            objKeyValuePair.Value = objHttpResult;
                        } else if (objResponse.Code == Constants.PROXY_TIMEOUT_CODE) {
                            objKeyValuePair.Key = "";
                            objKeyValuePair.Value = objHttpResult;
                        } else {
                            objKeyValuePair.Key = strServiceUrl;
                            objKeyValuePair.Value = objHttpResult;
                        }
                    } else {
                        objKeyValuePair.Key = "";
                        objKeyValuePair.Value = null;
                    }
                }
            } catch (Exception ex) {
                // Any other failure reports no connection through an empty Key and a null Value.
                objKeyValuePair.Key = "";
                objKeyValuePair.Value = null;
            }
            return objKeyValuePair;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx objKeyValuePair) {
            super.onPostExecute(objKeyValuePair);
            // The dialog is dismissed first because generateReportOnline starts
            // HttpAsyncTaskForReport, which shows its own dialog.
            if (this.progressDialog != null && this.progressDialog.isShowing())
                this.progressDialog.dismiss();
            try {
                // An empty Key with a null Value is a plain connection failure. With a Value, the
                // reply is parsed again, and if Status is false with either rejection code, its
                // message is thrown and shown by the catch below; other replies with an empty Key
                // show nothing.
                if (objKeyValuePair.Key.isEmpty()) {
                    if (objKeyValuePair.Value == null)
                        showMessageBox("Could not connect to server.");
                    else {
                        HttpResult objHttpResult = (HttpResult) objKeyValuePair.Value;
                        TestConnectionResponse objResponse = deserializeData(objHttpResult.Message, TestConnectionResponse.class);
                        if (objResponse == null) objResponse = new TestConnectionResponse();
                        if (!objResponse.Status && objResponse.Code == Constants.INVALID_IDENTIFIER_CODE) {
                            throw new Exception(objResponse.Message);
                        } else if (!objResponse.Status && objResponse.Code == Constants.PROXY_TIMEOUT_CODE) {
                            throw new Exception(objResponse.Message);
                        }
                    }
                } else {
                    // A non-empty Key is the service URL that answered the test, and it becomes
                    // the base for the report request.
                    generateReportOnline(objKeyValuePair.Key);
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }
}
