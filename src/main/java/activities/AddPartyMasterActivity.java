/*
 * Builds and saves a new party record from a two-tab form (General and Contact) whose drop-downs
 * fill in a cascade. Companies load at creation, picking a company reloads groups, date and
 * countries, and picking a country reloads states. Each list gets a default entry at index 0. When
 * exactly one real entry exists it is selected; otherwise the position is restored from a stored
 * preference. The Save menu item validates the form, copies the widgets into the shared masterInfo
 * object, saves it through bal, and opens the edit screen for the saved record's MID.
 */
package activities;

import aloof.peddle.R;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TabHost;

import business.MobileCompanyFull;
import business.MobileMasterFull;
import business.MobilePartyMaster;

import com.google.android.gms.ads.AdSize;

import controls.ArrayAdapterEx;
import controls.DateTimePickerEx;
import controls.DropDownListEx;
import controls.EditTextEx;

import entities.EMobileCompanyFull;
import entities.EMobileMasterFull;
import entities.EMobilePartyMaster;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import utilities.LogHelper;

public class AddPartyMasterActivity extends ActivityBase implements TabHost.OnTabChangeListener {
    TabHost tabHost;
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

    /**
     * Party-master data helper, created in loadData and released in onDestroy. validateMaster and
     * saveMaster both use it.
     */
    MobilePartyMaster bal;
    /**
     * Record being built. initializeMaster replaces it whenever the company changes, and
     * preserveMaster fills it just before saving.
     */
    EMobilePartyMaster masterInfo;

    @Override
    public void onBackPressed()
    {
        // Double-press exit: only a second press within BACK_PRESS_DELAY milliseconds of the
        // previous one closes the screen. The timestamp is updated after either branch, so every
        // press restarts the window.
        if (backPressed + BACK_PRESS_DELAY > System.currentTimeMillis())
            super.close();
        else
            showMessageToast("Press BACK again to exit", false);
        backPressed = System.currentTimeMillis();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.master_action_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        try {
            // Only the save item is handled here. Any exception from saving, including a
            // ParseException, is logged and shown, then the item falls through to the base class
            // like any other item.
            if (item.getItemId() == R.id.save_menu) {
                saveMaster();
                return true;
            }
        }
        catch (Exception e)
        {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState, R.layout.acc_add_party_master_screen, true, true);
            super.loadAds(findViewById(R.id.adContainer), R.string.add_party_master_ad_unit_id, AdSize.SMART_BANNER);

            tabHost = findViewById(R.id.tabHost);
            tabHost.setOnTabChangedListener(this);
            // setup() is required for a TabHost taken from the layout before tabs can be added to
            // it.
            tabHost.setup();

            TabHost.TabSpec spec1 = tabHost.newTabSpec("General");
            spec1.setIndicator("General");
            spec1.setContent(R.id.general_tab);

            TabHost.TabSpec spec2 = tabHost.newTabSpec("Contact");
            spec2.setIndicator("Contact");
            spec2.setContent(R.id.contact_tab);

            tabHost.addTab(spec1);
            tabHost.addTab(spec2);

            dtpDate = findViewById(R.id.dtpDate);
            ddlCompany = findViewById(R.id.ddlCompany);
            // Picking a company triggers the cascade that fills group, date and country; picking a
            // country fills states.
            ddlCompany.setOnItemClickListener(ddlCompanyClickListener);
            txtName = findViewById(R.id.txtName);
            txtAlias = findViewById(R.id.txtAlias);
            txtPrint = findViewById(R.id.txtPrint);
            ddlGroup = findViewById(R.id.ddlGroup);
            ddlCountry = findViewById(R.id.ddlCountry);
            ddlCountry.setOnItemClickListener(ddlCountryClickListener);
            ddlState = findViewById(R.id.ddlState);
            txtAddressLine1 = findViewById(R.id.txtAddressLine1);
            txtAddressLine2 = findViewById(R.id.txtAddressLine2);
            txtAddressLine3 = findViewById(R.id.txtAddressLine3);
            txtPincode = findViewById(R.id.txtPincode);
            txtMobile = findViewById(R.id.txtMobile);
            txtEmail = findViewById(R.id.txtEmail);

            // Runs last because loadCompanies needs ddlCompany, which is only assigned by the
            // findViewById calls above.
            loadData();
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            // bal stays null if onCreate failed before loadData ran, so it is only destroyed when
            // it exists.
            if (bal != null) {
                bal.destroy();
            }
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    /**
     * bal and masterInfo must exist before any drop-down listener can call validateMaster or
     * initializeMaster.
     */
    private void loadData() throws Exception {
        bal = new MobilePartyMaster(this);
        initializeMaster();
        loadCompanies(cache.getUserId());
    }

    @Override
    public void onTabChanged(String tabId) {
        try {
            this.tabHost.getCurrentTab();
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    /**
     * Fills the company list for a user. The helper is destroyed in finally even if listing
     * throws, and a null result becomes an empty list. With the default entry inserted at 0, a
     * size of 2 means exactly one real company, which is selected directly. Otherwise the SID
     * saved under "PartyMasterCompany" is looked up, and its position is selected only when
     * getCompanyPosition returns a non-negative index. A missing preference falls back to "0". A
     * non-numeric stored value makes Long.parseLong throw to the caller.
     */
    private void loadCompanies(long userId) throws Exception {
        MobileCompanyFull mobileCompanyFull = null;
        List<EMobileCompanyFull> companies;

        try {
            mobileCompanyFull = new MobileCompanyFull(this);
            companies = mobileCompanyFull.listCompany(userId);
        } finally {
            if (mobileCompanyFull != null) {
                mobileCompanyFull.destroy();
            }
        }

        if (companies == null) {
            companies = new ArrayList<>();
        }

        companies.add(0, getDefaultCompanyDataObject());

        ArrayAdapterEx<EMobileCompanyFull> dataAdapterDataafter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, companies, null);
        ddlCompany.setAdapter(dataAdapterDataafter, companies);

        if (companies.size() == 2)
            ddlCompany.setSelectedItem(1);
        else {
            int intPosition = super.getCompanyPosition(companies, Long.parseLong(super.getPreference("PartyMasterCompany", "0")));
            if (intPosition >= 0)
                ddlCompany.setSelectedItem(intPosition);
        }
    }

    /**
     * Same pattern as loadCompanies, but lists sundry debtor groups of one company. The restored
     * value is the group Code stored under "PartyMasterGroup" by preserveHeader.
     */
    private void loadGroup(long userId, long companyId) throws Exception {
        MobileMasterFull mobileMasterFull = null;
        List<EMobileMasterFull> companies;

        try {
            mobileMasterFull = new MobileMasterFull(this);
            companies = mobileMasterFull.listSundryDebtorGroups(userId, companyId);
        } finally {
            if (mobileMasterFull != null) {
                mobileMasterFull.destroy();
            }
        }

        if (companies == null) {
            companies = new ArrayList<>();
        }

        companies.add(0, getDefaultMasterDataObject());

        ArrayAdapterEx<EMobileMasterFull> dataAdapterDataafter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, companies, null);
        ddlGroup.setAdapter(dataAdapterDataafter, companies);

        if (companies.size() == 2)
            ddlGroup.setSelectedItem(1);
        else {
            int intPosition = super.getMasterPosition(companies, Long.parseLong(super.getPreference("PartyMasterGroup", "0")));
            if (intPosition >= 0)
                ddlGroup.setSelectedItem(intPosition);
        }
    }

    /**
     * A company SID of 0 clears the date text, so validateMaster would then report "Date is
     * required."
     */
    private void loadDate(long userId, long companyId) throws Exception {
        if (companyId > 0)
            dtpDate.setDate();
        else
            dtpDate.setText("");
    }

    /**
     * Same load-and-restore pattern for the countries of one company, using the country Code
     * stored under "PartyMasterCountry".
     */
    private void loadCountries(long userId, long companyId) throws Exception {
        MobileMasterFull mobileMasterFull = null;
        List<EMobileMasterFull> companies;

        try {
            mobileMasterFull = new MobileMasterFull(this);
            companies = mobileMasterFull.listCountries(userId, companyId);
        } finally {
            if (mobileMasterFull != null) {
                mobileMasterFull.destroy();
            }
        }

        if (companies == null) {
            companies = new ArrayList<>();
        }

        companies.add(0, getDefaultMasterDataObject());

        ArrayAdapterEx<EMobileMasterFull> dataAdapterDataafter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, companies, null);
        ddlCountry.setAdapter(dataAdapterDataafter, companies);

        if (companies.size() == 2)
            ddlCountry.setSelectedItem(1);
        else {
            int intPosition = super.getMasterPosition(companies, Long.parseLong(super.getPreference("PartyMasterCountry", "0")));
            if (intPosition >= 0)
                ddlCountry.setSelectedItem(intPosition);
        }
    }

    /**
     * States are filtered by company and by the country's Name, not its code. The restored
     * position uses the state Code stored under "PartyMasterState".
     */
    private void loadStates(long userId, long companyId, String countryName) throws Exception {
        MobileMasterFull mobileMasterFull = null;
        List<EMobileMasterFull> companies;

        try {
            mobileMasterFull = new MobileMasterFull(this);
            companies = mobileMasterFull.listStates(userId, companyId, countryName);
        } finally {
            if (mobileMasterFull != null) {
                mobileMasterFull.destroy();
            }
        }

        if (companies == null) {
            companies = new ArrayList<>();
        }

        companies.add(0, getDefaultMasterDataObject());

        ArrayAdapterEx<EMobileMasterFull> dataAdapterDataafter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, companies, null);
        ddlState.setAdapter(dataAdapterDataafter, companies);

        if (companies.size() == 2)
            ddlState.setSelectedItem(1);
        else {
            int intPosition = super.getMasterPosition(companies, Long.parseLong(super.getPreference("PartyMasterState", "0")));
            if (intPosition >= 0)
                ddlState.setSelectedItem(intPosition);
        }
    }

    /**
     * Reloads the company-dependent lists for the selected SID, or for 0 when nothing is selected.
     * States are not reloaded here; only the country listener does that.
     */
    AdapterView.OnItemClickListener ddlCompanyClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            try {
                EMobileCompanyFull mobileCompanyFull = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                if (mobileCompanyFull != null) {
                    loadGroup(cache.getUserId(), mobileCompanyFull.SID);
                    loadDate(cache.getUserId(), mobileCompanyFull.SID);
                    loadCountries(cache.getUserId(), mobileCompanyFull.SID);
                } else {
                    loadGroup(cache.getUserId(), 0);
                    loadDate(cache.getUserId(), 0);
                    loadCountries(cache.getUserId(), 0);
                }

                // Starts a fresh record after any company pick, dropping values held by the
                // previous masterInfo.
                initializeMaster();
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    };

    /**
     * Reloads states for the selected company SID and country name. With no country selected, it
     * loads states for company 0 and an empty name.
     */
    AdapterView.OnItemClickListener ddlCountryClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            try {
                EMobileCompanyFull mobileCompanyFull = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                EMobileMasterFull mobileCountryFull = (EMobileMasterFull) ddlCountry.getSelectedItem();
                if (mobileCountryFull != null)
                    loadStates(cache.getUserId(), mobileCompanyFull.SID, mobileCountryFull.Name);
                else
                    loadStates(cache.getUserId(), 0, "");
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    };

    /**
     * Copies the General tab into masterInfo. With no company selected it returns before touching
     * any header field; preserveContact still runs afterwards.
     */
    private void preserveHeader() {
        EMobileCompanyFull companyFull = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        if (companyFull == null)
            return;

        masterInfo.CompanyID = companyFull.SID;
        masterInfo.CompanyName = companyFull.Name;

        // The chosen SID is remembered so loadCompanies can reselect it next time.
        super.setPreference("PartyMasterCompany", String.valueOf(companyFull.SID));
        masterInfo.DateString = dtpDate.getDateString();

        masterInfo.Name = txtName.getText().toString();
        masterInfo.Alias = txtAlias.getText().toString();
        masterInfo.Print = txtPrint.getText().toString();

        EMobileMasterFull groupFull = (EMobileMasterFull) ddlGroup.getSelectedItem();
        if (groupFull != null) {
            masterInfo.GroupCode = groupFull.Code;
            masterInfo.GroupName = groupFull.Name;

            super.setPreference("PartyMasterGroup", String.valueOf(groupFull.Code));
        } else {
            // No group clears both fields to 0 and "" rather than leaving earlier values.
            masterInfo.GroupCode = 0;
            masterInfo.GroupName = "";
        }
    }

    /**
     * Copies the Contact tab into masterInfo. Only the country and state codes are stored, not
     * their names. Each chosen code is also saved as a preference for the next visit.
     */
    private void preserveContact() {
        EMobileMasterFull countryFull = (EMobileMasterFull) ddlCountry.getSelectedItem();
        if (countryFull != null) {
            masterInfo.CountryCode = countryFull.Code;

            super.setPreference("PartyMasterCountry", String.valueOf(countryFull.Code));
        } else
            masterInfo.CountryCode = 0;

        EMobileMasterFull stateFull = (EMobileMasterFull) ddlState.getSelectedItem();
        if (stateFull != null) {
            masterInfo.StateCode = stateFull.Code;

            super.setPreference("PartyMasterState", String.valueOf(stateFull.Code));
        } else
            masterInfo.StateCode = 0;

        masterInfo.AddressLine1 = txtAddressLine1.getText().toString();
        masterInfo.AddressLine2 = txtAddressLine2.getText().toString();
        masterInfo.AddressLine3 = txtAddressLine3.getText().toString();
        masterInfo.Pincode = txtPincode.getText().toString();
        masterInfo.Mobile = txtMobile.getText().toString();
        masterInfo.Email = txtEmail.getText().toString();
    }

    /**
     * Header first, then contact; both read directly from the widgets at save time.
     */
    private void preserveMaster() throws ParseException {
        preserveHeader();
        preserveContact();
    }

    /**
     * Only Status is set explicitly; every other field keeps the default from the
     * EMobilePartyMaster constructor.
     */
    private void initializeMaster() {
        masterInfo = new EMobilePartyMaster();
        masterInfo.Status = 0;
    }

    /**
     * Checks run in a fixed order: company, date, name, alias, group, mobile. Each check runs only
     * while valid is still true, so only the first failure's message is shown. Address, pincode
     * and email are not checked.
     */
    private boolean validateMaster() {
        boolean valid = true;

        if (ddlCompany.getSelectedItem() == null) {
            showMessageBox("Company is required.");
            valid = false;
        } else {
            // An entry with SID 0 counts as no company, the same as having no selection.
            if (((EMobileCompanyFull) ddlCompany.getSelectedItem()).SID == 0) {
                showMessageBox("Company is required.");
                valid = false;
            }
        }

        if (valid) {
            if (dtpDate.getText().toString().trim().isEmpty()) {
                showMessageBox("Date is required.");
                valid = false;
            } else if (!dtpDate.validateDate()) {
                showMessageBox("Date is not valid.");
                valid = false;
            }
        }

        if (valid) {
            if (txtName.getText().toString().trim().isEmpty()) {
                showMessageBox("Name is required.");
                valid = false;
            }
        }

        if (valid) {
            // Alias uniqueness is checked only when an alias is entered. The check is scoped to
            // the selected company and passes the current record's MID to bal.
            if (!txtAlias.getText().toString().trim().isEmpty()) {
                if (bal.isMasterAliasExists(cache.getUserId(), ((EMobileCompanyFull) ddlCompany.getSelectedItem()).SID, masterInfo.MID, txtAlias.getText().toString())) {
                    showMessageBox("Alias is already used.");
                    valid = false;
                }
            }
        }

        if (valid) {
            if (ddlGroup.getSelectedItem() == null) {
                showMessageBox("Group is required.");
                valid = false;
            } else {
                // A group Code of 0 counts as no group.
                if (((EMobileMasterFull) ddlGroup.getSelectedItem()).Code == 0) {
                    showMessageBox("Group is required.");
                    valid = false;
                }
            }
        }

        if (valid) {
            if (txtMobile.getText().toString().trim().isEmpty()) {
                showMessageBox("Mobile is required.");
                valid = false;
            }
        }

        return valid;
    }

    /**
     * Validation runs before preserveMaster, so a rejected form leaves masterInfo unchanged.
     */
    private void saveMaster() throws ParseException {
        if (!validateMaster())
            return;

        preserveMaster();
        bal.saveMaster(cache.getUserId(), masterInfo);

        showMessageToast("Party master saved successfully.");

        // The edit screen receives MID and FTE as strings; MID is read from masterInfo after
        // bal.saveMaster has run.
        Intent intent = new Intent(this, EditPartyMasterActivity.class);
        intent.putExtra("MID", String.valueOf(masterInfo.MID));
        intent.putExtra("FTE", String.valueOf(true));
        navigateFromRightToLeft(intent, true);
    }
}
