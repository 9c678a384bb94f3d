/*
 * Edits one party master record, chosen by the "MID" intent extra, on a General tab and a Contact
 * tab. The record is locked while the screen is open and unlocked when the user leaves or the
 * activity is destroyed. Widget values are copied into masterInfo by preserveHeader and
 * preserveContact, checked by validateMaster, and stored through MobilePartyMaster.saveMaster.
 * Syncing first saves the record, then tests the primary data service and falls back to the
 * secondary one. It then posts the stored record and writes the server's reply back through
 * SyncData. A record with Status 2, which a successful sync sets, is shown read-only with a
 * different action menu.
 */
package activities;

import aloof.peddle.R;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupMenu;
import android.widget.TabHost;

import business.Configuration;
import business.MobileCompanyFull;
import business.MobileMasterFull;
import business.MobilePartyMaster;
import business.SyncData;

import com.google.android.gms.ads.AdSize;

import controls.ArrayAdapterEx;
import controls.DateTimePickerEx;
import controls.DropDownListEx;
import controls.EditTextEx;

import entities.EKeyValuePair;
import entities.EKeyValuePairEx;
import entities.EMobileCompanyFull;
import entities.EMobileMaster;
import entities.EMobileMasterFull;
import entities.EMobilePartyMaster;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import requests.SyncPartyMasterRequest;
import requests.TestConnectionRequest;

import responses.SyncPartyMasterResponse;
import responses.TestConnectionResponse;

import utilities.Constants;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;

/**
 * Listens for tab changes so that leaving the General tab copies its values into masterInfo before
 * the user edits the Contact tab.
 */
public class EditPartyMasterActivity extends ActivityBase implements TabHost.OnTabChangeListener {
    /**
     * Record being edited; the widgets are filled from it and the preserve methods write back into
     * it. After initializeMaster it is never null, because a missing record is replaced by a blank
     * one.
     */
    EMobilePartyMaster masterInfo;
    /**
     * Party master data access, created in loadData and destroyed in onDestroy; every load, save,
     * lock, delete and message-building call goes through it.
     */
    MobilePartyMaster bal;

    TabHost tabHost;
    /**
     * Parsed from the "FTE" extra; when true, each back press must pass validation and save before
     * the exit check runs.
     */
    boolean firstTimeEdit;

    DateTimePickerEx dtpDate;
    DropDownListEx ddlCompany;
    EditTextEx txtName;
    EditTextEx txtAlias;
    EditTextEx txtPrint;
    DropDownListEx ddlGroup;
    DropDownListEx ddlCountry;
    DropDownListEx ddlState;
    EditTextEx txtAddressLine1;
    EditTextEx txtAddressLine2;
    EditTextEx txtAddressLine3;
    EditTextEx txtPincode;
    EditTextEx txtMobile;
    EditTextEx txtEmail;

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();

            // Both checks are needed because onCreate catches its own exceptions, so bal or
            // masterInfo can still be null here. Clearing the lock undoes the value 1 set in
            // initializeMaster.
            if (bal != null) {
                if (masterInfo != null)
                    bal.setLock(masterInfo.MID, (byte) 0);
                bal.destroy();
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // A failed validation returns before backPressed is updated, so the user stays on the
            // screen and the two-press timer does not start.
            if (firstTimeEdit) {
                if (saveMasterInterim(true) == false)
                    return;
            }

            // Exit needs two presses within BACK_PRESS_DELAY milliseconds; backPressed holds the
            // time of the previous press. The lock is cleared here as well as in onDestroy.
            if (backPressed + BACK_PRESS_DELAY > System.currentTimeMillis()) {
                bal.setLock(masterInfo.MID, (byte) 0);
                super.close();
            } else {
                showMessageToast("Press BACK again to exit", false);
            }

            // Updated on every press that passes validation, so the delay is always measured from
            // the most recent press.
            backPressed = System.currentTimeMillis();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        // Status 2 gets the first menu resource and any other status the second;
        // invalidateOptionsMenu after a successful sync calls this again so the menu switches.
        if (masterInfo.Status == 2)
            menuInflater.inflate(R.menu.master_action_menu_1, menu);
        else
            menuInflater.inflate(R.menu.master_action_menu_2, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Save is handled here directly; every other item id is passed to optionMenuClick,
            // which reports its own errors.
            if (item.getItemId() == R.id.save_menu)
                saveMaster();
            else
                optionMenuClick(item.getItemId());

            return true;
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
            // Reached only if saveMaster throws; the error is shown and the item is handed to the
            // framework's default handling.
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState, R.layout.acc_edit_party_master_screen, true);

            super.loadAds(findViewById(R.id.adContainer), R.string.edit_party_master_ad_unit_id, AdSize.SMART_BANNER);

            tabHost = (TabHost) findViewById(R.id.tabHost);
            // onTabChanged ignores tab 0, so any change event raised while the tabs are added
            // below cannot call preserveHeader before the widgets are looked up.
            tabHost.setOnTabChangedListener(this);
            tabHost.setup();

            TabHost.TabSpec tabSpec = tabHost.newTabSpec("General");
            tabSpec.setIndicator("General");
            tabSpec.setContent(R.id.general_tab);

            TabHost.TabSpec tabSpec2 = tabHost.newTabSpec("Contact");
            tabSpec2.setIndicator("Contact");
            tabSpec2.setContent(R.id.contact_tab);

            tabHost.addTab(tabSpec);
            tabHost.addTab(tabSpec2);

            dtpDate = (DateTimePickerEx) findViewById(R.id.dtpDate);
            ddlCompany = (DropDownListEx) findViewById(R.id.ddlCompany);
            // Selecting a company reloads the group, date and country lists for it; selecting a
            // country reloads the state list.
            ddlCompany.setOnItemClickListener(ddlCompanyClickListener);
            txtName = (EditTextEx) findViewById(R.id.txtName);
            txtAlias = (EditTextEx) findViewById(R.id.txtAlias);
            txtPrint = (EditTextEx) findViewById(R.id.txtPrint);
            ddlGroup = (DropDownListEx) findViewById(R.id.ddlGroup);
            ddlCountry = (DropDownListEx) findViewById(R.id.ddlCountry);
            ddlCountry.setOnItemClickListener(ddlCountryClickListener);
            ddlState = (DropDownListEx) findViewById(R.id.ddlState);
            txtAddressLine1 = (EditTextEx) findViewById(R.id.txtAddressLine1);
            txtAddressLine2 = (EditTextEx) findViewById(R.id.txtAddressLine2);
            txtAddressLine3 = (EditTextEx) findViewById(R.id.txtAddressLine3);
            txtPincode = (EditTextEx) findViewById(R.id.txtPincode);
            txtMobile = (EditTextEx) findViewById(R.id.txtMobile);
            txtEmail = (EditTextEx) findViewById(R.id.txtEmail);

            // Must run after every widget field above is bound, because loading and preserveHeader
            // read and write these widgets.
            loadData();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Order matters here. bal must exist before initializeMaster reads the record, and masterInfo
     * must be loaded before loadCompanies picks the matching company. preserveHeader then copies
     * the selected company back into masterInfo.
     */
    private void loadData() throws Exception {
        bal = new MobilePartyMaster(this);

        initializeMaster();

        loadCompanies(cache.getUserId());

        // The company is fixed for the record being edited; only the fields below it can change.
        ddlCompany.setEnabled(false);

        preserveHeader();
    }

    @Override
    public void onTabChanged(String s) {
        try {
            // Header values are captured only when the user moves off the first tab; contact
            // values are captured later, in preserveMaster.
            if (tabHost.getCurrentTab() != 0)
                preserveHeader();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Lists the user's companies and closes the helper in finally even if listing throws. A null
     * list becomes empty, a default entry is put first, and the entry matching
     * masterInfo.CompanyID is selected. The local bal hides the field of the same name.
     */
    private void loadCompanies(final long userID) throws Exception {
        MobileCompanyFull bal = null;
        List<EMobileCompanyFull> companies = null;

        try {
            bal = new MobileCompanyFull(this);
            companies = bal.listCompany(userID);
        } finally {
            if (bal != null)
                bal.destroy();
        }

        if (companies == null)
            companies = new ArrayList<EMobileCompanyFull>();

        // The default entry sits at position 0, which shifts the real companies down by one;
        // validateMaster rejects a selected company whose SID is 0.
        companies.add(0, getDefaultCompanyDataObject());

        ArrayAdapterEx<EMobileCompanyFull> spinnerArrayAdapter = new ArrayAdapterEx<EMobileCompanyFull>(this, R.layout.gen_spinner_item, companies, null);
        ddlCompany.setAdapter(spinnerArrayAdapter, companies);

        int companyPosition = super.getCompanyPosition(companies, masterInfo.CompanyID);
        // A negative position means no company matched masterInfo.CompanyID, so the drop-down
        // keeps whatever selection the adapter gives it.
        if (companyPosition >= 0)
            ddlCompany.setSelectedItem(companyPosition);
    }

    /**
     * Same pattern as loadCompanies, for the sundry debtor groups of one company. It selects the
     * entry whose code matches masterInfo.GroupCode, after a default entry is put first.
     */
    private void loadGroup(final long userID, final long companyID) throws Exception {
        MobileMasterFull bal = null;
        List<EMobileMasterFull> masters = null;

        try {
            bal = new MobileMasterFull(this);
            masters = bal.listSundryDebtorGroups(userID, companyID);
        } finally {
            if (bal != null)
                bal.destroy();
        }

        if (masters == null)
            masters = new ArrayList<EMobileMasterFull>();

        masters.add(0, getDefaultMasterDataObject());

        ArrayAdapterEx<EMobileMasterFull> spinnerArrayAdapter = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, masters, null);
        ddlGroup.setAdapter(spinnerArrayAdapter, masters);

        int masterPosition = super.getMasterPosition(masters, masterInfo.GroupCode);
        if (masterPosition >= 0)
            ddlGroup.setSelectedItem(masterPosition);
    }

    /**
     * A positive company id shows the stored date string; with no company (0) the date field is
     * cleared, and validateMaster will then report that the date is required.
     */
    private void loadDate(final long userID, final long companyID) throws Exception {
        if (companyID > 0)
            dtpDate.setDateString(masterInfo.DateString);
        else
            dtpDate.setText("");
    }

    /**
     * Lists countries for the company with a default entry first and selects
     * masterInfo.CountryCode. States are not loaded here; they load only when a country is
     * clicked.
     */
    private void loadCountries(final long userID, final long companyID) throws Exception {
        MobileMasterFull bal = null;
        List<EMobileMasterFull> countries = null;

        try {
            bal = new MobileMasterFull(this);
            countries = bal.listCountries(userID, companyID);
        } finally {
            if (bal != null)
                bal.destroy();
        }

        if (countries == null)
            countries = new ArrayList<EMobileMasterFull>();

        countries.add(0, getDefaultMasterDataObject());

        ArrayAdapterEx<EMobileMasterFull> spinnerArrayAdapter = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, countries, null);
        ddlCountry.setAdapter(spinnerArrayAdapter, countries);

        int masterPosition = super.getMasterPosition(countries, masterInfo.CountryCode);
        if (masterPosition >= 0)
            ddlCountry.setSelectedItem(masterPosition);
    }

    /**
     * Lists states for the company and country, with a default entry first, and selects
     * masterInfo.StateCode. The only caller passes the country's Name as countryCode.
     */
    private void loadStates(final long userID, final long companyID, final String countryCode) throws Exception {
        MobileMasterFull bal = null;
        List<EMobileMasterFull> states = null;

        try {
            bal = new MobileMasterFull(this);
            states = bal.listStates(userID, companyID, countryCode);
        } finally {
            if (bal != null)
                bal.destroy();
        }

        if (states == null)
            states = new ArrayList<EMobileMasterFull>();

        states.add(0, getDefaultMasterDataObject());

        ArrayAdapterEx<EMobileMasterFull> spinnerArrayAdapter = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, states, null);
        ddlState.setAdapter(spinnerArrayAdapter, states);

        int masterPosition = super.getMasterPosition(states, masterInfo.StateCode);
        if (masterPosition >= 0)
            ddlState.setSelectedItem(masterPosition);
    }

    View.OnClickListener btnSaveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                saveMaster();
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    /**
     * Shows the master option menu in a popup styled by custom_popup_menu_style and anchored to
     * the tapped view; each item is sent to optionMenuClick.
     */
    View.OnClickListener btnMoreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                ContextThemeWrapper ctw = new ContextThemeWrapper(EditPartyMasterActivity.this, R.style.custom_popup_menu_style);
                PopupMenu popup = new PopupMenu(ctw, v);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.master_option_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        optionMenuClick(item.getItemId());
                        return false;
                    }
                });
                popup.show(); //showing popup menu
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    /**
     * Reloads the lists that depend on the company, using id 0 when nothing is selected. It then
     * refills the text fields from masterInfo, so text typed since the last preserve step is
     * replaced.
     */
    AdapterView.OnItemClickListener ddlCompanyClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                if (company != null) {
                    loadGroup(cache.getUserId(), company.SID);
                    loadDate(cache.getUserId(), company.SID);
                    loadCountries(cache.getUserId(), company.SID);
                } else {
                    loadGroup(cache.getUserId(), 0);
                    loadDate(cache.getUserId(), 0);
                    loadCountries(cache.getUserId(), 0);
                }

                txtName.setText(masterInfo.Name);
                txtAlias.setText(masterInfo.Alias);
                txtPrint.setText(masterInfo.Print);

                txtAddressLine1.setText(masterInfo.AddressLine1);
                txtAddressLine2.setText(masterInfo.AddressLine2);
                txtAddressLine3.setText(masterInfo.AddressLine3);
                txtPincode.setText(masterInfo.Pincode);
                txtMobile.setText(masterInfo.Mobile);
                txtEmail.setText(masterInfo.Email);
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    /**
     * Reloads states filtered by the selected country's Name; with no country selected it uses
     * company 0 and an empty code.
     */
    AdapterView.OnItemClickListener ddlCountryClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                EMobileMasterFull country = (EMobileMasterFull) ddlCountry.getSelectedItem();
                if (country != null)
                    loadStates(cache.getUserId(), company.SID, country.Name);
                else
                    loadStates(cache.getUserId(), 0, "");
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    /**
     * With no company selected, it returns before touching masterInfo. Otherwise it copies the
     * company, date, names and group into masterInfo and stores the company SID and group code as
     * preferences. A missing group sets code 0 and empty names.
     */
    private void preserveHeader() {
        EMobileCompanyFull company = ((EMobileCompanyFull) ddlCompany.getSelectedItem());
        if (company == null)
            return;
        masterInfo.CompanyID = company.SID;
        masterInfo.CompanyName = company.Name;
        masterInfo.CompanyPrint = company.Print;
        super.setPreference("PartyMasterCompany", String.valueOf(company.SID));

        masterInfo.DateString = dtpDate.getDateString();
        masterInfo.Name = txtName.getText().toString();
        masterInfo.Alias = txtAlias.getText().toString();
        masterInfo.Print = txtPrint.getText().toString();

        EMobileMasterFull group = ((EMobileMasterFull) ddlGroup.getSelectedItem());
        if (group != null) {
            masterInfo.GroupCode = group.Code;
            masterInfo.GroupName = group.Name;
            masterInfo.GroupPrint = group.Print;
            super.setPreference("PartyMasterGroup", String.valueOf(group.Code));
        } else {
            masterInfo.GroupCode = 0;
            masterInfo.GroupName = "";
            masterInfo.GroupPrint = "";
        }
    }

    /**
     * Copies the country and state codes, or 0 when none is selected, and stores each chosen code
     * as a preference. It then copies the address, pincode, mobile and email text as typed,
     * without trimming.
     */
    private void preserveContact() {
        EMobileMasterFull country = ((EMobileMasterFull) ddlCountry.getSelectedItem());
        if (country != null) {
            masterInfo.CountryCode = country.Code;
            super.setPreference("PartyMasterCountry", String.valueOf(country.Code));
        } else {
            masterInfo.CountryCode = 0;
        }

        EMobileMasterFull state = ((EMobileMasterFull) ddlState.getSelectedItem());
        if (state != null) {
            masterInfo.StateCode = state.Code;
            super.setPreference("PartyMasterState", String.valueOf(state.Code));
        } else {
            masterInfo.StateCode = 0;
        }

        masterInfo.AddressLine1 = txtAddressLine1.getText().toString();
        masterInfo.AddressLine2 = txtAddressLine2.getText().toString();
        masterInfo.AddressLine3 = txtAddressLine3.getText().toString();
        masterInfo.Pincode = txtPincode.getText().toString();
        masterInfo.Mobile = txtMobile.getText().toString();
        masterInfo.Email = txtEmail.getText().toString();
    }

    /**
     * Header is copied before contact; both read the current widgets, so the record ends up
     * matching the screen.
     */
    private void preserveMaster(final boolean validate) throws Exception {
        preserveHeader();
        preserveContact();
    }

    private void initializeMaster() throws Exception {
        // Long.parseLong throws NumberFormatException when the extra is absent or not numeric, and
        // onCreate catches it. A missing "FTE" extra parses as false.
        long masterID = Long.parseLong(getIntent().getStringExtra("MID"));
        firstTimeEdit = Boolean.parseBoolean(getIntent().getStringExtra("FTE"));

        masterInfo = bal.getMaster(cache.getUserId(), masterID);

        // An id with no stored record gives a blank EMobilePartyMaster, so the later reads of
        // masterInfo do not fail on null.
        if (masterInfo == null)
            masterInfo = new EMobilePartyMaster();

        // Status 2 makes both tabs read-only; saveMasterInterim also skips saving for this status.
        if (masterInfo.Status == 2) {
            enableDisableView(findViewById(R.id.general_tab), false);
            enableDisableView(findViewById(R.id.contact_tab), false);
        }

        // The lock is set with the id from the intent; onDestroy and onBackPressed clear it using
        // masterInfo.MID.
        bal.setLock(masterID, (byte) 1);
    }

    /**
     * Reads the widgets directly, not masterInfo, and stops at the first failed rule. The rules
     * are a company with a non-zero SID, a non-blank and valid date, a non-blank name, an alias
     * unused in that company, a group with a non-zero code, and a non-blank mobile.
     */
    private boolean validateMaster(final boolean validate) {
        if (ddlCompany.getSelectedItem() == null) {
            showMessageBox("Company is required.");
            return false;
        }

        if (((EMobileCompanyFull) ddlCompany.getSelectedItem()).SID == 0) {
            showMessageBox("Company is required.");
            return false;
        }

        // The blank check comes first so an empty date gets "required" rather than "not valid".
        if (dtpDate.getText().toString().trim().isEmpty()) {
            showMessageBox("Date is required.");
            return false;
        }

        if (dtpDate.validateDate() == false) {
            showMessageBox("Date is not valid.");
            return false;
        }

        if (txtName.getText().toString().trim().isEmpty()) {
            showMessageBox("Name is required.");
            return false;
        }

        // An alias is optional; when one is given, the lookup is scoped to the company and given
        // this record's MID. The alias is passed untrimmed.
        if (txtAlias.getText().toString().trim().isEmpty() == false) {
            if (bal.isMasterAliasExists(cache.getUserId(), ((EMobileCompanyFull) ddlCompany.getSelectedItem()).SID, masterInfo.MID, txtAlias.getText().toString())) {
                showMessageBox("Alias is already used.");
                return false;
            }
        }

        if (ddlGroup.getSelectedItem() == null) {
            showMessageBox("Group is required.");
            return false;
        }

        if (((EMobileMasterFull) ddlGroup.getSelectedItem()).Code == 0) {
            showMessageBox("Group is required.");
            return false;
        }

        if (txtMobile.getText().toString().trim().isEmpty()) {
            showMessageBox("Mobile is required.");
            return false;
        }

        return true;
    }

    /**
     * Validation runs on the widgets before preserveMaster copies them, so an invalid form never
     * changes masterInfo or the stored record.
     */
    private void saveMaster() throws Exception {
        if (validateMaster(true) == false)
            return;

        preserveMaster(true);

        bal.saveMaster(cache.getUserId(), masterInfo);

        showMessageToast("Party master saved successfully.");
    }

    /**
     * Shared by back press, share and sync. It returns false only when validation fails; a Status
     * 2 record returns true without validating or saving, because its fields cannot be edited.
     */
    private boolean saveMasterInterim(final boolean validate) throws Exception {
        if (masterInfo.Status == 2)
            return true;

        if (validateMaster(validate) == false)
            return false;

        showMessageToast("Saving master changes...");

        preserveMaster(validate);

        bal.saveMaster(cache.getUserId(), masterInfo);

        return true;
    }

    /**
     * Print only shows a toast, and unknown ids are ignored. Exceptions from sync and share are
     * caught here, so menu callers never see them.
     */
    private void optionMenuClick(int itemID) {
        try {
            switch (itemID) {
                case R.id.sync:
                    syncMaster();
                    break;
                case R.id.delete:
                    deleteMaster();
                    break;
                case R.id.sms:
                    optionShare(true);
                    break;
                case R.id.whatsapp:
                    optionShare(false);
                    break;
                case R.id.print:
                    showMessageToast("Coming soon...");
                    break;
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Saves first, then builds the message and sends it 1500 ms later on the thread that created
     * the Handler. SMS or WhatsApp is chosen by sendAsSms, and a null mobile becomes an empty
     * string.
     */
    private void optionShare(final boolean sendAsSms) throws Exception {
        if (saveMasterInterim(false) == false)
            return;

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    String mobile = masterInfo.Mobile == null ? "" : masterInfo.Mobile;
                    String message = bal.createMessage(cache.getUserId(), masterInfo);

                    if (sendAsSms)
                        sendMessage(mobile, message);
                    else
                        sendWhatsApp(mobile, message);
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        }, 1500);
    }

    /**
     * Deletes only after the user confirms, then closes the screen; the negative button just
     * cancels the dialog. The MID is shown in the text as "MID-" followed by the id.
     */
    private void deleteMaster() {
        showConfirmBox(String.format("Are you sure to delete the Party master \"MID-%s\"?", masterInfo.MID), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    bal.deleteMaster(cache.getUserId(), masterInfo.MID);

                    showMessageToast(String.format("Party master \"MID-%s\" deleted successfully.", masterInfo.MID));
                    close();
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        }, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
    }

    /**
     * Saves first, then starts the connection test 1500 ms later; HttpAsyncTask ignores the null
     * arguments passed to execute.
     */
    private void syncMaster() throws Exception {
        if (saveMasterInterim(true) == false)
            return;

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    new HttpAsyncTask(EditPartyMasterActivity.this).execute(null, null, null);
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        }, 1500);
    }

    /**
     * Finds a usable data service. Key is the service URL when one answered with a usable code,
     * and "" otherwise. Value is the HttpResult when a reply was received, and null when no reply
     * could be used.
     */
    class HttpAsyncTask extends AsyncTask<String, Void, EKeyValuePairEx> {
        Context context;
        ProgressDialog progressDialog;

        public HttpAsyncTask(Context context) {
            super();
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog cannot be cancelled by the user and is dismissed in onPostExecute, which
            // blocks the screen until the test finishes.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Connecting to server. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected EKeyValuePairEx doInBackground(String... params) {
            EKeyValuePairEx response = null;

            try {
                response = new EKeyValuePairEx();

                TestConnectionRequest request = new TestConnectionRequest();
                request.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);

                String body = serializeData(request);
                String dataService = Configuration.getDataService(EditPartyMasterActivity.this, true);

                // The timeout is looked up once for the primary test URL and used for the fallback
                // request too.
                int timeOut = Configuration.getTimeOut(context, dataService + "/Test");

                HttpResult result = ServiceHelper.doHttpPost(context, timeOut, new String[]{dataService + "/Test", null, body});
                if (result.Status == 0) {
                    try {
                        TestConnectionResponse connectionResponse = deserializeData(result.Message, TestConnectionResponse.class);
                        if (connectionResponse == null)
                            connectionResponse = new TestConnectionResponse();

                        // These two codes mean the service replied but must not be used. Key stays
                        // empty while Value keeps the reply, so onPostExecute can show the
                        // server's message.
                        if (connectionResponse.Code == Constants.INVALID_IDENTIFIER_CODE || connectionResponse.Code == Constants.PROXY_TIMEOUT_CODE) {
                            response.Key = "";
                            response.Value = result;
                        } else {
                            response.Key = dataService;
                            response.Value = result;
                        }
                    } catch (JSONException jsonEx) {
                        response.Key = "";
                        response.Value = null;
                    }
                } else {
                    // Reached only when the primary request's status is not 0; the secondary
                    // service from getDataService(false) is tried with the same body and timeout.
                    dataService = Configuration.getDataService(EditPartyMasterActivity.this, false);

                    result = ServiceHelper.doHttpPost(context, timeOut, new String[]{dataService + "/Test", null, body});
                    if (result.Status == 0) {
                        TestConnectionResponse connectionResponse = deserializeData(result.Message, TestConnectionResponse.class);
                        if (connectionResponse == null)
                            connectionResponse = new TestConnectionResponse();

                        if (connectionResponse.Code == Constants.INVALID_IDENTIFIER_CODE || connectionResponse.Code == Constants.PROXY_TIMEOUT_CODE) {
                            response.Key = "";
                            response.Value = result;
                        } else {
                            response.Key = dataService;
                            response.Value = result;
                        }
                    } else {
                        response.Key = "";
                        response.Value = null;
                    }
                }
            } catch (Exception ex) {
                response.Key = "";
                response.Value = null;
            }

            return response;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            try {
                // Three outcomes are possible. An empty key with no reply shows "Could not
                // connect". An empty key with a reply throws the server message for the two
                // rejection codes and otherwise shows nothing. A non-empty key starts the sync
                // against that URL.
                if (result.Key.isEmpty()) {
                    if (result.Value == null) {
                        showMessageBox("Could not connect to server.");
                    } else {
                        HttpResult httpResult = (HttpResult) result.Value;

                        TestConnectionResponse response = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (response == null)
                            response = new TestConnectionResponse();

                        if (response.Status == false && response.Code == Constants.INVALID_IDENTIFIER_CODE) {
                            throw new Exception(response.Message);
                        } else if (response.Status == false && response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            throw new Exception(response.Message);
                        }
                    }
                } else {
                    new HttpAsyncTaskForSyncing(EditPartyMasterActivity.this).execute(result.Key, null, null);
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Posts the stored copy of the record, written by the interim save, to the chosen service. It
     * returns the MID as text paired with whether the post succeeded, or null when anything
     * throws. SyncData is always destroyed.
     */
    class HttpAsyncTaskForSyncing extends AsyncTask<String, Void, EKeyValuePair> {
        Context context;
        ProgressDialog progressDialog;

        public HttpAsyncTaskForSyncing(Context context) {
            super();
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Syncing the data. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected EKeyValuePair doInBackground(String... params) {
            EKeyValuePair response = null;

            SyncData sync = new SyncData(EditPartyMasterActivity.this);

            try {
                boolean posted = false;

                EMobilePartyMaster master = (EMobilePartyMaster) sync.getMaster(masterInfo.MID);

                SyncPartyMasterRequest request = new SyncPartyMasterRequest();
                request.UserID = master.UserID;
                request.PartyMaster = master;

                // params[0] is the service URL chosen by HttpAsyncTask; the sync endpoint name is
                // appended to it.
                posted = sendDataToServer(params[0] + "/SyncPartyMaster", request);

                response = new EKeyValuePair(String.valueOf(masterInfo.MID), posted);
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                return null;
            } finally {
                sync.destroy();
            }

            return response;
        }

        @Override
        protected void onPostExecute(EKeyValuePair result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            try {
                if (result == null) {
                    showMessageBox("Could not perform the operation.");
                } else {
                    // Success sets Status 2 in memory, disables both tabs and rebuilds the options
                    // menu. Failure sets Status 1; the stored copy was already updated by
                    // sendDataToServer.
                    if ((boolean) result.Value) {
                        showMessageBox(String.format("Party master \"MID-%s\" synced successfully.", result.Key));

                        masterInfo.Status = 2;

                        enableDisableView(findViewById(R.id.general_tab), false);
                        enableDisableView(findViewById(R.id.contact_tab), false);

                        invalidateOptionsMenu();
                    } else {
                        showMessageBox(String.format("Party master \"MID-%s\" could not be synced.", result.Key));

                        masterInfo.Status = 1;
                    }
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Posts the record with an authorization token built from it. A transport status of -1, a null
     * reply or an unparsable reply is stored as an error record with Status 1 and the reply text
     * as Error. In those cases the method returns false.
     */
    private boolean sendDataToServer(final String urlString, final SyncPartyMasterRequest request) throws Exception {
        String authorization = buildAuthToken(request.PartyMaster);
        String body = serializeData(request);

        int timeOut = Configuration.getTimeOut(this, urlString);

        HttpResult result = ServiceHelper.doHttpPost(this, timeOut, new String[]{urlString, authorization, body});
        if (result.Status == -1) {
            EMobilePartyMaster errorReturn = new EMobilePartyMaster();
            errorReturn.Status = 1;
            errorReturn.Error = result.Message;
            errorReturn.MID = request.PartyMaster.MID;

            updateMaster(errorReturn);

            // errorReturn.Status was set to 1 just above, so this branch always returns false.
            return errorReturn.Status == 1 ? false : true;
        }

        SyncPartyMasterResponse response;
        try {
            response = deserializeData(result.Message, SyncPartyMasterResponse.class);
            if (response == null)
                throw new Exception(result.Message);
        } catch (Exception ex) {
            EMobilePartyMaster errorReturn = new EMobilePartyMaster();
            errorReturn.Status = 1;
            errorReturn.Error = result.Message;
            errorReturn.MID = request.PartyMaster.MID;

            response = new SyncPartyMasterResponse();
            response.PartyMaster = errorReturn;
        }

        // The server's record is written locally whatever its status. The return value is true
        // unless that status is 1; for example, a reply with Status 2 returns true.
        updateMaster(response.PartyMaster);

        return response.PartyMaster.Status == 1 ? false : true;
    }

    /**
     * Opens SyncData only for this update and destroys it in finally, so a failing update does not
     * leave it open.
     */
    private void updateMaster(final EMobileMaster master) throws Exception {
        SyncData sync = null;

        try {
            sync = new SyncData(this);
            sync.updateMaster(master);
        } finally {
            if (sync != null)
                sync.destroy();
        }
    }
}
