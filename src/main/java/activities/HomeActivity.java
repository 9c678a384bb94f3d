/*
 * Runs the home screen shown after login: a tab host with a menu grid, a master-data lookup, an
 * optional dashboard and a live clock. onCreate finds the views first. loadData then creates the
 * shared MobileUser, starts the clock thread, checks the license once per successful day, and
 * fills the menu, company and period lists; the location permission check comes last because it
 * reads that MobileUser. The lookup tab is a cascade of dropdowns, where each selection reloads
 * the next list from local data and the last one ends in loadMasterData. Dashboard refresh and
 * license validation both begin with a background connection test that picks the primary or
 * secondary endpoint, or falls back to local handling, and their onPostExecute callbacks update
 * views on the UI thread.
 */
package activities;

import adapters.DashboardItemAdapter;
import adapters.HighLowItemAdapter;
import adapters.MenuAdapter;

import aloof.peddle.R;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.legacy.app.ActivityCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import business.Configuration;
import business.MobileCompanyFull;
import business.MobileDashboard;
import business.MobileMasterFull;
import business.MobileUser;

import com.google.android.gms.ads.AdSize;

import controls.ArrayAdapterEx;
import controls.DropDownListEx;

import entities.EKeyValuePair;
import entities.EKeyValuePairEx;
import entities.EMobileCompanyFull;
import entities.EMobileDashboard;
import entities.EMobileDashboardItem;
import entities.EMobileMasterFull;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

import requests.DashboardRequest;
import requests.TestConnectionRequest;
import requests.ValidateLicenseRequest;

import responses.DashboardResponse;
import responses.TestConnectionResponse;
import responses.ValidateLicenseResponse;

import services.PeddleLocationService;

import utilities.Constants;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;
import utilities.TaskResult;
import utilities.Utility;

/**
 * Views and selections are kept in fields because listeners and background-task callbacks read the
 * current dropdown selections from them later, not from their event arguments.
 */
public class HomeActivity extends ActivityBase {
    TextView lblUsername, lblDatetime;
    GridView gridViewMenu;
    /**
     * Lookup cascade: choosing a company reloads types, a type reloads groups, a group reloads
     * names, and a name shows its details. Each list gets a default entry at index 0 before the
     * real entries.
     */
    DropDownListEx ddlCompany, ddlMasterType, ddlMasterGroup, ddlMasterName;
    Button btnExpand, btnRefresh;
    /**
     * Dashboard filters. ddlDBCompany shares the company adapter with ddlCompany, and
     * onExpandClick shows or hides both filters together. Loading, saving and populating a
     * dashboard all read these selections again at the time they run, so a saved dashboard is
     * keyed by whatever is selected when the response arrives.
     */
    DropDownListEx ddlDBCompany, ddlDBPeriod;
    RecyclerView lvOverview;
    RecyclerView.LayoutManager layoutManager;
    DashboardItemAdapter dashboardAdapter;
    /**
     * Group titles of the high/low list. Each title string is also the key of its rows in
     * listDataChild, so both must be built from the same strings.
     */
    List<String> listDataHeader;
    HashMap<String, List<EMobileDashboardItem>> listDataChild;
    ExpandableListView elvHighLow;
    HighLowItemAdapter highLowAdapter;
    /**
     * Request code sent with the location permission request so the permission result can be
     * matched to it.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;

    TabHost tabHost;
    TabHost tabDashboard;
    TextView lblInfoLabel, lblInfoColon, lblInfoValue;
    TextView lblInfoLabel2, lblInfoColon2, lblInfoValue2;
    TextView lblInfoLabel3, lblInfoColon3, lblInfoValue3;
    TextView lblInfoLabel4, lblInfoColon4, lblInfoValue4;
    TextView lblErrorLabel;
    ImageView imgUserPhoto;

    /**
     * Backing list of the menu grid. The click listener maps a tapped position to the drawable id
     * stored as that entry's Value, so the grid's order is this list's order.
     */
    List<EKeyValuePair> menuItems;

    /**
     * Created in loadData, used by logout and checkLocationPermission, and released in onDestroy.
     * Several methods below declare a local named bal of another type that hides this field.
     */
    MobileUser bal;
    /**
     * Kept so onDestroy can interrupt the once-a-second loop that displayDateTime starts.
     */
    Thread clockThread;

    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
            // Interrupting ends the clock loop, so it stops posting label updates once the
            // activity is gone.
            if (clockThread != null)
                clockThread.interrupt();
            // Stops the service that checkLocationPermission may have started, so it does not keep
            // running after the home screen is destroyed.
            if (isMyServiceRunning(PeddleLocationService.class))
                stopService(new Intent(this, PeddleLocationService.class));
            if (bal != null)
                bal.destroy();
        } catch (Exception e) {
            LogHelper.writeLog(e);
            super.showMessageBox(e.getMessage());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.home_action_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.log_out:
                // Logout asks for confirmation first. The negative button only cancels the dialog.
                super.showConfirmBox("Are you sure to logout?", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            bal.logoutUser(cache.getUserId());
                        } catch (Exception e) {
                            LogHelper.writeLog(e);
                            showMessageBox(e.getMessage());
                        } finally {
                            // Placed in finally so the app still switches to the login screen when
                            // the server-side logout throws.
                            logoff(LoginActivity.class);
                        }
                    }
                }, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                // Returning true marks the logout item as handled. Every other item goes to the
                // base class.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // Inflates the home layout through the base class. Every findViewById below depends on
            // it, so it must come first.
            super.onCreate(savedInstanceState, R.layout.gen_home_screen, true);

            super.loadAds(findViewById(R.id.adContainer), R.string.home_screen_ad_unit_id, AdSize.SMART_BANNER);

            // The title is the app title and the app version joined by one space.
            super.setTitle(String.format("%s %s", super.getAppTitle(), super.getAppVersion()));

            tabHost = findViewById(R.id.tabHost);
            tabHost.setup();

            TabHost.TabSpec spec1 = tabHost.newTabSpec("Home");
            spec1.setIndicator("Home");
            spec1.setContent(R.id.home_tab);

            TabHost.TabSpec spec2 = tabHost.newTabSpec("Menu");
            spec2.setIndicator("Menu");
            spec2.setContent(R.id.menu_tab);

            TabHost.TabSpec spec3 = tabHost.newTabSpec("Dashboard");
            spec3.setIndicator("Dashboard");
            spec3.setContent(R.id.dashboard_tab);

            TabHost.TabSpec spec4 = tabHost.newTabSpec("Lookup");
            spec4.setIndicator("Lookup");
            spec4.setContent(R.id.lookup_tab);

            // Tabs are added in the order Home, Menu, optional Dashboard, Lookup. Home is
            // therefore always index 0 and Menu index 1, while Lookup is index 2 or 3 depending on
            // the Dashboard permission.
            tabHost.addTab(spec1);
            tabHost.addTab(spec2);

            // The Dashboard tab exists only for users with dashboard permission. The refresh
            // button checks the same permission again before loading.
            if (userPermissions.hasDashboardPermission(cache.getUserId()))
                tabHost.addTab(spec3);

            tabHost.addTab(spec4);

            // Opens on the Menu tab at index 1, whether or not the Dashboard tab was added.
            tabHost.setCurrentTab(1);

            // Nested tab host inside the dashboard tab. It is set up even when the Dashboard tab
            // itself was not added.
            tabDashboard = findViewById(R.id.tabDashboard);
            tabDashboard.setup();

            TabHost.TabSpec spec5 = tabDashboard.newTabSpec("Overview");
            spec5.setIndicator("Overview");
            spec5.setContent(R.id.overview_tab);

            TabHost.TabSpec spec6 = tabDashboard.newTabSpec("High & Low");
            spec6.setIndicator("High & Low");
            spec6.setContent(R.id.highlow_tab);

            tabDashboard.addTab(spec5);

            tabDashboard.addTab(spec6);

            tabDashboard.setCurrentTab(0);

            lblUsername = findViewById(R.id.lblUsername);
            lblDatetime = findViewById(R.id.lblDatetime);

            gridViewMenu = findViewById(R.id.gridViewMenu);
            gridViewMenu.setOnItemClickListener(menuItemClickListener);

            // Each lookup dropdown gets the listener that loads the next level of the cascade.
            ddlCompany = findViewById(R.id.ddlCompany);
            ddlCompany.setOnItemClickListener(ddlCompanyClickListener);

            ddlMasterType = findViewById(R.id.ddlMasterType);
            ddlMasterType.setOnItemClickListener(ddlTypeClickListener);

            ddlMasterGroup = findViewById(R.id.ddlMasterGroup);
            ddlMasterGroup.setOnItemClickListener(ddlGroupClickListener);

            ddlMasterName = findViewById(R.id.ddlMasterName);
            ddlMasterName.setOnItemClickListener(ddlMasterClickListener);

            btnExpand = findViewById(R.id.btnExpand);
            btnExpand.setOnClickListener(onExpandClick);

            // The two dashboard dropdowns get no click listener. Their values are read only when
            // Refresh is pressed and when its result arrives.
            ddlDBCompany = findViewById(R.id.ddlDBCompany);

            ddlDBPeriod = findViewById(R.id.ddlDBPeriod);

            btnRefresh = findViewById(R.id.btnRefresh);
            btnRefresh.setOnClickListener(onRefreshClickListener);

            lvOverview = findViewById(R.id.lvOverview);
            // Tells the RecyclerView that its own size does not depend on adapter contents, so it
            // can skip relayout when items change.
            lvOverview.setHasFixedSize(true);

            elvHighLow = findViewById(R.id.elvHighLow);

            lblInfoLabel = findViewById(R.id.lblInfoLabel);
            lblInfoColon = findViewById(R.id.lblInfoColon);
            lblInfoValue = findViewById(R.id.lblInfoValue);

            lblInfoLabel2 = findViewById(R.id.lblInfoLabel2);
            lblInfoColon2 = findViewById(R.id.lblInfoColon2);
            lblInfoValue2 = findViewById(R.id.lblInfoValue2);

            lblInfoLabel3 = findViewById(R.id.lblInfoLabel3);
            lblInfoColon3 = findViewById(R.id.lblInfoColon3);
            lblInfoValue3 = findViewById(R.id.lblInfoValue3);

            lblInfoLabel4 = findViewById(R.id.lblInfoLabel4);
            lblInfoColon4 = findViewById(R.id.lblInfoColon4);
            lblInfoValue4 = findViewById(R.id.lblInfoValue4);

            lblErrorLabel = findViewById(R.id.lblErrorLabel);

            // loadData fills views found above and creates bal. It must run after the lookups and
            // before checkLocationPermission, which reads bal.
            loadData();

            checkLocationPermission();
        } catch (Exception e) {
            // A failure anywhere during setup is logged and shown. The screen stays open with
            // whatever loaded before the exception.
            LogHelper.writeLog(e);
            super.showMessageBox(e.getMessage());
        }
    }

    /**
     * Returns false when the permission is missing; a request or an explanation dialog is then
     * started and the answer arrives later. When the permission is granted, it returns true if bal
     * is not created yet, if the user's TrackLocation flag started the service, or if the user
     * lookup failed. It returns false when the user does not track location.
     */
    public boolean checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                new AlertDialog.Builder(this)
                        .setTitle("Permission Required")
                        .setMessage("In order to send location to server, this application requires Location permission. Please press OK to continue")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                //Prompt the user once explanation has been shown
                                ActivityCompat.requestPermissions(HomeActivity.this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        MY_PERMISSIONS_REQUEST_LOCATION);
                            }
                        })
                        .create()
                        .show();
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);
            }
            // False here only means the request was started. Whether the user grants it is decided
            // asynchronously.
            return false;
        }
        else {
            try {
                // Without bal the user record cannot be read, so true is returned without starting
                // the service.
                if (bal == null)
                    return true;
                // The service starts only for users whose record has TrackLocation set.
                if (bal.getUser(cache.getUserId()).TrackLocation) {
                    startService(new Intent(this, PeddleLocationService.class));
                    return true;
                }
                return false;
            } catch (Exception ex) {
                // A failed user lookup is logged and reported as true, so callers cannot tell it
                // apart from a started service.
                LogHelper.writeLog(ex);
                return true;
            }
        }
    }

    /**
     * The empty override makes the back key do nothing on this screen.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * The order of steps matters. bal is created first, the clock and the asynchronous license
     * check start next, and the company and period lists are filled last; a dashboard refresh
     * reads those lists. An exception in any step skips the remaining steps and reaches onCreate's
     * handler.
     */
    private void loadData() throws Exception {
        bal = new MobileUser(this);
        loadUserProfile();
        validateLicense();
        // Location updates are scheduled here, before onCreate calls checkLocationPermission to
        // request the permission.
        locationService.scheduleLocationUpdates();
        loadMenuItems();
        loadCompanies(cache.getUserId());
        loadDateTypes();
    }

    private void loadUserProfile() {
        lblUsername.setText(cache.getUserName());
        displayDateTime();
    }

    /**
     * Starts a background thread that wakes once a second and posts the formatted current time to
     * the UI thread, because views may only be changed there. The loop sleeps before its first
     * update, so the label keeps its layout text for the first second.
     */
    private void displayDateTime() {
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    // isInterrupted is checked on each pass. An interrupt during sleep throws
                    // InterruptedException instead, which ends the loop through the catch below.
                    while (!isInterrupted()) {
                        Thread.sleep(1000);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    lblDatetime.setText(Utility.getCurrentDateFull());
                                } catch (ParseException e) {
                                    LogHelper.writeLog(e);
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (InterruptedException e) {
                    LogHelper.writeLog(e);
                    e.printStackTrace();
                }
            }
        };
        // Stored before start so onDestroy can always reach the thread.
        clockThread = t;
        t.start();
    }

    /**
     * Runs the online check only when the stored validation date differs from today's date string,
     * compared ignoring case. The date is saved only after a successful server answer, so a failed
     * or offline check runs again the next time this screen is created that day.
     */
    private void validateLicense() throws Exception {
        String validationDate = Configuration.getLicenseValidationDate(this, cache.getUserId());
        // The three nulls only fill the varargs. HttpAsyncTask builds its own connection-test
        // request.
        if (!Utility.getCurrentDate().equalsIgnoreCase(validationDate))
            new HttpAsyncTask(this).execute(null, null, null);
    }

    /**
     * Called from HttpAsyncTask once a reachable endpoint is known. It appends /ValidateLicense
     * and passes the url, the cached user info and the JSON body, in that order.
     * HttpAsyncTaskForLicenseValidation forwards that array unchanged to ServiceHelper.doHttpPost.
     */
    private void validateLicenseOnline(String endpointURL) throws JSONException {
        ValidateLicenseRequest request = new ValidateLicenseRequest();
        request.KeptForFuture = true;
        String url = endpointURL + "/ValidateLicense";
        String connection = cache.getUserInfo();
        String data = serializeData(request);
        new HttpAsyncTaskForLicenseValidation(this).execute(url, connection, data);
    }

    private void validateLicenseOffline() {
    }

    /**
     * Builds eleven entries, each pairing a caption with its icon resource id. The id also serves
     * as the action key in menuItemClickListener.
     */
    private void loadMenuItems() {
        menuItems = new ArrayList<>();
        menuItems.add(new EKeyValuePair("ACCOUNTING", R.drawable.accounting));
        menuItems.add(new EKeyValuePair("INVENTORY", R.drawable.inventory));
        menuItems.add(new EKeyValuePair("ATTENDANCE", R.drawable.attendance));
        menuItems.add(new EKeyValuePair("VISIT", R.drawable.visit));
        menuItems.add(new EKeyValuePair("LOCATION", R.drawable.location));
        menuItems.add(new EKeyValuePair("APPROVAL", R.drawable.approval));
        menuItems.add(new EKeyValuePair("CRM", R.drawable.crm));
        menuItems.add(new EKeyValuePair("MISCELLANEOUS", R.drawable.miscellaneous));
        menuItems.add(new EKeyValuePair("CONFIGURE", R.drawable.configure));
        menuItems.add(new EKeyValuePair("SETTINGS", R.drawable.settings));
        menuItems.add(new EKeyValuePair("ABOUT", R.drawable.app_about));

        MenuAdapter adapter = new MenuAdapter(this, menuItems);
        gridViewMenu.setAdapter(adapter);
    }

    /**
     * Handles taps on the menu grid by looking up the tapped entry in menuItems.
     */
    AdapterView.OnItemClickListener menuItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            try {
                // Switches on the drawable id rather than the position, so reordering
                // loadMenuItems needs no change here as long as each id stays unique. Value is
                // cast to int because it holds that resource id.
                switch ((int) menuItems.get(position).Value) {
                    case R.drawable.accounting:
                        navigateFromRightToLeft(MenuAccountingActivity.class, false);
                        break;
                    case R.drawable.approval:
                        navigateFromRightToLeft(MenuApprovalActivity.class, false);
                        break;
                    case R.drawable.attendance:
                        // Attendance, location and visit each check a permission before
                        // navigating. The other entries open their screens directly.
                        if(userPermissions.hasAttendencePermission(cache.getUserId()))
                            navigateFromRightToLeft(ListAttendanceActivity.class, false);
                        else
                            showMessageBox("You do not have permission to perform this operation.");
                        break;
                    case R.drawable.location:
                        if(userPermissions.hasViewUsersLocationPermission(cache.getUserId()))
                            navigateFromRightToLeft(UserLocationTrackingActivity.class, false);
                        else
                            showMessageBox("You do not have permission to perform this operation.");
                        break;
                    case R.drawable.inventory:
                        navigateFromRightToLeft(MenuInventoryActivity.class, false);
                        break;
                    case R.drawable.crm:
                        navigateFromRightToLeft(MenuCRMActivity.class, false);
                        break;
                    case R.drawable.miscellaneous:
                        navigateFromRightToLeft(MenuMiscellaneousActivity.class, false);
                        break;
                    case R.drawable.visit:
                        if(userPermissions.hasVisitPermission(cache.getUserId()))
                            navigateFromRightToLeft(ListVisitActivity.class, false);
                        else
                            showMessageBox("You do not have permission to perform this operation.");
                        break;
                    case R.drawable.configure:
                        navigateFromRightToLeft(ConfigureActivity.class, false);
                        break;
                    case R.drawable.settings:
                        navigateFromRightToLeft(SettingsActivity.class, false);
                        break;
                    case R.drawable.app_about:
                        navigateFromRightToLeft(AppAboutActivity.class, false);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // Navigation or permission errors are logged and shown instead of closing the
                // screen.
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    };

    public void adapterItemMenuClick(int itemIndex, int itemId) {
    }

    View.OnClickListener onExpandClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The company dropdown's visibility serves as the toggle state. The period dropdown
            // always follows it, and the button icon swaps between expand and collapse.
            if (ddlDBCompany.getVisibility() == View.VISIBLE) {
                btnExpand.setBackgroundResource(R.drawable.expand);
                ddlDBCompany.setVisibility(View.GONE);
                ddlDBPeriod.setVisibility(View.GONE);
            } else {
                btnExpand.setBackgroundResource(R.drawable.collapse);
                ddlDBCompany.setVisibility(View.VISIBLE);
                ddlDBPeriod.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Checks the permission and that both selections are present, hides the keyboard, then starts
     * HttpAsyncTaskTest. Its result decides between loadDashboardOnline and loadDashboardOffline.
     */
    View.OnClickListener onRefreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if(!userPermissions.hasDashboardPermission(cache.getUserId())) {
                    showMessageBox("You do not have permission to perform this operation.");
                    return;
                }
                EMobileCompanyFull companyFull = (EMobileCompanyFull) ddlDBCompany.getSelectedItem();
                EKeyValuePair type = (EKeyValuePair) ddlDBPeriod.getSelectedItem();
                if (companyFull == null) {
                    showMessageBox("Company is required.");
                    return;
                }
                if (type == null) {
                    showMessageBox("Dashboard period is required.");
                    return;
                }
                View currentFocus = getCurrentFocus();
                hideKeyboard(HomeActivity.this, currentFocus);
                // The nulls only fill the varargs. HttpAsyncTaskTest ignores its parameters and
                // reads the endpoints from Configuration.
                new HttpAsyncTaskTest(HomeActivity.this).execute(null, null, null);
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    };

    /**
     * Reads the dashboard that saveDashboard stored for the selected company and period. The
     * period key is parsed with Byte.valueOf, so "5" becomes 5, and a key outside -128..127 or one
     * that is not numeric throws NumberFormatException to the caller.
     */
    private void loadDashboardOffline() throws Exception {
        EMobileCompanyFull companyFull = (EMobileCompanyFull) ddlDBCompany.getSelectedItem();
        EKeyValuePair type = (EKeyValuePair) ddlDBPeriod.getSelectedItem();
        EMobileDashboard dashboard = getDashboard(companyFull.SID, Byte.valueOf(type.Key));
        populateDashboard(dashboard);
    }

    /**
     * Builds the request for the selected company and period. The start date gets 00:00:00 and the
     * end date 23:59:59, so both boundary days are covered in full. For period 2 both bounds come
     * from Utility.DateAdd(-1), which gives one whole day.
     */
    private void loadDashboardOnline(String endpointURL) throws Exception {
        EMobileCompanyFull companyFull = (EMobileCompanyFull) ddlDBCompany.getSelectedItem();
        EKeyValuePair type = (EKeyValuePair) ddlDBPeriod.getSelectedItem();
        DashboardRequest request = new DashboardRequest();
        request.UserID = cache.getUserId();
        request.CompanyID = companyFull.SID;
        request.Type = Byte.valueOf(type.Key);
        request.FromDateString = getStartDateFromDateType(request.Type) + " 00:00:00";
        request.ToDateString = getEndDateFromDateType(request.Type) + " 23:59:59";
        String url = endpointURL + "/DashboardReport";
        String connection = cache.getUserInfo();
        String data = serializeData(request);
        // Posts to the endpoint plus /DashboardReport. The reply is handled in
        // HttpAsyncTaskForDashboard.onPostExecute.
        new HttpAsyncTaskForDashboard(this).execute(url, connection, data);
    }

    /**
     * Rebuilds both views from scratch on each call: the overview as a one-column vertical grid,
     * and the high/low list as four groups. The selected company's CountryCode is passed to both
     * adapters.
     */
    private void populateDashboard(EMobileDashboard dashboard) {
        layoutManager = new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false);
        lvOverview.setLayoutManager(layoutManager);
        EMobileCompanyFull companyFull = (EMobileCompanyFull) ddlDBCompany.getSelectedItem();
        dashboardAdapter = new DashboardItemAdapter(this, lvOverview, dashboard.overviewItems, companyFull.CountryCode);
        lvOverview.setAdapter(dashboardAdapter);

        listDataHeader = new ArrayList<String>();
        listDataChild = new HashMap<String, List<EMobileDashboardItem>>();
        // Each header shows a fixed 5 in brackets, such as "Accounts - High [5]", whatever the
        // length of its list.
        listDataHeader.add(String.format("Accounts - High [%s]", 5));
        listDataHeader.add(String.format("Accounts - Low [%s]", 5));
        listDataHeader.add(String.format("Items - High [%s]", 5));
        listDataHeader.add(String.format("Items - Low [%s]", 5));
        // Rows are keyed by the exact header strings fetched back through listDataHeader.get, so
        // headers and map keys cannot drift apart.
        listDataChild.put(listDataHeader.get(0), dashboard.highPerformingAccounts);
        listDataChild.put(listDataHeader.get(1), dashboard.lowPerformingAccounts);
        listDataChild.put(listDataHeader.get(2), dashboard.highPerformingItems);
        listDataChild.put(listDataHeader.get(3), dashboard.lowPerformingItems);
        highLowAdapter = new HighLowItemAdapter(this, listDataHeader, listDataChild, companyFull.CountryCode);
        elvHighLow.setAdapter(highLowAdapter);
        // Opens groups 0 and 2, the two High groups. Both Low groups start collapsed.
        elvHighLow.expandGroup(0);
        elvHighLow.expandGroup(2);
    }

    /**
     * Stores the dashboard under the same company SID and period key that loadDashboardOffline
     * reads, so a later offline refresh shows the last fetched result. The local bal is a
     * MobileDashboard and hides the MobileUser field.
     */
    private void saveDashboard(EMobileDashboard dashboard) {
        MobileDashboard bal = new MobileDashboard(this);
        EMobileCompanyFull companyFull = (EMobileCompanyFull) ddlDBCompany.getSelectedItem();
        EKeyValuePair type = (EKeyValuePair) ddlDBPeriod.getSelectedItem();
        bal.save(companyFull.SID, Byte.valueOf(type.Key), dashboard);
    }

    private EMobileDashboard getDashboard(long companyID, byte type) {
        MobileDashboard bal = new MobileDashboard(this);
        return bal.get(companyID, type);
    }

    /**
     * Maps a period key to the first day of its range by calling Utility. Keys 1, 15 and any
     * unknown key give today, 2 gives DateAdd(-1), 3 getWeekStartDate, 4 and 5 getMonthStartDate
     * with 0 and -1, and 6 getQtrStartDate.
     */
    private String getStartDateFromDateType(byte type) throws Exception {
        String filterStartDate = "";
        switch (type) {
            case 1:
                filterStartDate = Utility.getCurrentDate();
                break;
            case 2:
                filterStartDate = Utility.DateAdd(-1);
                break;
            case 3:
                filterStartDate = Utility.getWeekStartDate();
                break;
            case 4:
                filterStartDate = Utility.getMonthStartDate(0);
                break;
            case 5:
                filterStartDate = Utility.getMonthStartDate(-1);
                break;
            case 6:
                filterStartDate = Utility.getQtrStartDate();
                break;
            case 7:
                // Calendar.MONTH is zero-based, so in April it is 3 and the argument is -3.
                filterStartDate = Utility.getMonthStartDate(-Calendar.getInstance().get(Calendar.MONTH));
                break;
            case 8:
                // Twelve further back than key 7. In April the argument is -3 - 12 = -15.
                filterStartDate = Utility.getMonthStartDate(-Calendar.getInstance().get(Calendar.MONTH) - 12);
                break;
            case 15:
                filterStartDate = Utility.getCurrentDate();
                break;
            default:
                filterStartDate = Utility.getCurrentDate();
                break;
        }
        return filterStartDate;
    }

    /**
     * End bound for the same keys. It is today except for 2 (DateAdd(-1), the same as its start),
     * 5 (getMonthEndDate(-1)) and 8.
     */
    private String getEndDateFromDateType(byte type) throws Exception {
        String filterEndDate = "";
        switch (type) {
            case 1:
                filterEndDate = Utility.getCurrentDate();
                break;
            case 2:
                filterEndDate = Utility.DateAdd(-1);
                break;
            case 3:
                filterEndDate = Utility.getCurrentDate();
                break;
            case 4:
                filterEndDate = Utility.getCurrentDate();
                break;
            case 5:
                filterEndDate = Utility.getMonthEndDate(-1);
                break;
            case 6:
                filterEndDate = Utility.getCurrentDate();
                break;
            case 7:
                filterEndDate = Utility.getCurrentDate();
                break;
            case 8:
                // In April this passes -3 - 1 = -4, three months later than key 8's start argument
                // of -15.
                filterEndDate = Utility.getMonthEndDate(-Calendar.getInstance().get(Calendar.MONTH) - 1);
                break;
            case 15:
                filterEndDate = Utility.getCurrentDate();
                break;
            default:
                filterEndDate = Utility.getCurrentDate();
                break;
        }
        return filterEndDate;
    }

    /**
     * Fetches the user's companies and releases the data object in finally, even when the lookup
     * throws. It then prepends a default entry and binds the same adapter to both the lookup and
     * the dashboard company dropdowns.
     */
    private void loadCompanies(long userID) throws Exception {
        MobileCompanyFull bal = null;
        List<EMobileCompanyFull> companies;
        try {
            bal = new MobileCompanyFull(this);
            companies = bal.listCompany(userID);
        } catch (Exception e) {
            throw e;
        } finally {
            if (bal != null)
                bal.destroy();
        }
        // A null result is treated as no companies, so the list still gets its default entry.
        if (companies == null)
            companies = new ArrayList<EMobileCompanyFull>();
        companies.add(0, getDefaultCompanyDataObject());
        ArrayAdapterEx adapter = new ArrayAdapterEx(this, R.layout.gen_spinner_item, companies, null);
        ddlCompany.setAdapter(adapter, companies);
        ddlDBCompany.setAdapter(adapter, companies);
        // A size of 2 means exactly one real company after the default entry, so it is selected in
        // both dropdowns. Otherwise the company saved by loadMasterData under LookupCompany is
        // restored; the fallback "0" parses to 0.
        if (companies.size() == 2) {
            ddlCompany.setSelectedItem(1);
            ddlDBCompany.setSelectedItem(1);
        } else {
            int index = getCompanyPosition(companies, Long.parseLong(super.getPreference("LookupCompany", "0")));
            // A negative index means the saved company was not found, and both dropdowns keep
            // their initial state.
            if (index >= 0) {
                ddlCompany.setSelectedItem(index);
                ddlDBCompany.setSelectedItem(index);
            }
        }
    }

    /**
     * Same pattern for dashboard periods: the default entry goes first, and a single real period
     * is preselected.
     */
    private void loadDateTypes() throws Exception {
        MobileDashboard bal = null;
        List<EKeyValuePair> dateTypes;
        try {
            bal = new MobileDashboard(this);
            dateTypes = bal.listDateTypes();
        } catch (Exception e) {
            throw e;
        } finally {
            if (bal != null)
                bal.destroy();
        }
        if (dateTypes == null)
            dateTypes = new ArrayList<EKeyValuePair>();
        dateTypes.add(0, getDefaultKeyValuePairDataObject());
        ArrayAdapterEx adapter = new ArrayAdapterEx(this, R.layout.gen_spinner_item, dateTypes, null);
        ddlDBPeriod.setAdapter(adapter, dateTypes);
        if (dateTypes.size() == 2)
            ddlDBPeriod.setSelectedItem(1);
    }

    /**
     * Called when a company is picked. Company 0 is passed when nothing is selected.
     */
    private void loadMasterTypes(long userID, long companyID) throws Exception {
        MobileMasterFull bal = null;
        List<EKeyValuePair> types;
        try {
            bal = new MobileMasterFull(this);
            types = bal.listMasterTypes(userID, companyID);
        } catch (Exception e) {
            throw e;
        } finally {
            if (bal != null)
                bal.destroy();
        }
        if (types == null)
            types = new ArrayList<EKeyValuePair>();
        types.add(0, getDefaultKeyValuePairDataObject());
        ArrayAdapterEx adapter = new ArrayAdapterEx(this, R.layout.gen_spinner_item, types, null);
        ddlMasterType.setAdapter(adapter, types);
        if (types.size() == 2)
            ddlMasterType.setSelectedItem(1);
    }

    /**
     * The default entry is named "All" when a company is given and left blank for company 0, so
     * the group filter reads All or stays empty.
     */
    private void loadAccountGroups(long userID, long companyID) throws Exception {
        MobileMasterFull bal = null;
        List<EMobileMasterFull> groups;
        try {
            bal = new MobileMasterFull(this);
            groups = bal.listAccountGroups(userID, companyID);
        } catch (Exception e) {
            throw e;
        } finally {
            if (bal != null)
                bal.destroy();
        }
        if (groups == null)
            groups = new ArrayList<EMobileMasterFull>();
        EMobileMasterFull dataObject = getDefaultMasterDataObject();
        dataObject.Name = companyID > 0 ? "All" : "";
        groups.add(0, dataObject);
        ArrayAdapterEx adapter = new ArrayAdapterEx(this, R.layout.gen_spinner_item, groups, "Alias");
        ddlMasterGroup.setAdapter(adapter, groups);
        // The list holds at least the default entry, so index 0 is selected, which resets the
        // group filter on every reload.
        if (groups.size() > 0)
            ddlMasterGroup.setSelectedItem(0);
    }

    /**
     * Same as loadAccountGroups but lists item groups. Both methods fill ddlMasterGroup.
     */
    private void loadItemGroups(long userID, long companyID) throws Exception {
        MobileMasterFull bal = null;
        List<EMobileMasterFull> groups;
        try {
            bal = new MobileMasterFull(this);
            groups = bal.listItemGroups(userID, companyID);
        } catch (Exception e) {
            throw e;
        } finally {
            if (bal != null)
                bal.destroy();
        }
        if (groups == null)
            groups = new ArrayList<EMobileMasterFull>();
        EMobileMasterFull dataObject = getDefaultMasterDataObject();
        dataObject.Name = companyID > 0 ? "All" : "";
        groups.add(0, dataObject);
        ArrayAdapterEx adapter = new ArrayAdapterEx(this, R.layout.gen_spinner_item, groups, "Alias");
        ddlMasterGroup.setAdapter(adapter, groups);
        if (groups.size() > 0)
            ddlMasterGroup.setSelectedItem(0);
    }

    /**
     * A group code above 0 narrows the accounts to that group. A code of 0 or less lists the
     * company's accounts without a group filter.
     */
    private void loadAccounts(long userID, long companyID, long groupCode) throws Exception {
        MobileMasterFull bal = null;
        List<EMobileMasterFull> accounts;
        try {
            bal = new MobileMasterFull(this);
            if (groupCode > 0)
                accounts = bal.listAccounts(userID, companyID, groupCode);
            else
                accounts = bal.listAccounts(userID, companyID);
        } catch (Exception e) {
            throw e;
        } finally {
            if (bal != null)
                bal.destroy();
        }
        if (accounts == null)
            accounts = new ArrayList<EMobileMasterFull>();
        accounts.add(0, getDefaultMasterDataObject());
        ArrayAdapterEx adapter = new ArrayAdapterEx(this, R.layout.gen_spinner_item, accounts, "Alias");
        ddlMasterName.setAdapter(adapter, accounts);
        // Exactly one real account after the default entry is preselected.
        if (accounts.size() == 2)
            ddlMasterName.setSelectedItem(1);
    }

    /**
     * Item counterpart of loadAccounts, with the same group rule and the same preselection of a
     * single entry.
     */
    private void loadItems(long userID, long companyID, long groupCode) throws Exception {
        MobileMasterFull bal = null;
        List<EMobileMasterFull> items;
        try {
            bal = new MobileMasterFull(this);
            if (groupCode > 0)
                items = bal.listItems(userID, companyID, groupCode);
            else
                items = bal.listItems(userID, companyID);
        } catch (Exception e) {
            throw e;
        } finally {
            if (bal != null)
                bal.destroy();
        }
        if (items == null)
            items = new ArrayList<EMobileMasterFull>();
        items.add(0, getDefaultMasterDataObject());
        ArrayAdapterEx adapter = new ArrayAdapterEx(this, R.layout.gen_spinner_item, items, "Alias");
        ddlMasterName.setAdapter(adapter, items);
        if (items.size() == 2)
            ddlMasterName.setSelectedItem(1);
    }

    /**
     * First link of the cascade. Reloads master types for the picked company, or for company 0
     * when the selection is null.
     */
    AdapterView.OnItemClickListener ddlCompanyClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                EMobileCompanyFull companyFull = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                if (companyFull != null)
                    loadMasterTypes(cache.getUserId(), companyFull.SID);
                else
                    loadMasterTypes(cache.getUserId(), 0);
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    };

    AdapterView.OnItemClickListener ddlTypeClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                EMobileCompanyFull companyFull = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                EKeyValuePair type = (EKeyValuePair) ddlMasterType.getSelectedItem();
                if (companyFull != null && type != null)
                {
                    // Type key 2 loads account groups and key 6 loads item groups. Any other key,
                    // or a missing company or type, reloads account groups for company 0, which
                    // leaves only the blank default entry.
                    if (Integer.parseInt(type.Key) == 2)
                        loadAccountGroups(cache.getUserId(), companyFull.SID);
                    else if (Integer.parseInt(type.Key) == 6)
                        loadItemGroups(cache.getUserId(), companyFull.SID);
                    else
                        loadAccountGroups(cache.getUserId(), 0);
                }
                else
                    loadAccountGroups(cache.getUserId(), 0);
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    };

    AdapterView.OnItemClickListener ddlGroupClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                EMobileCompanyFull companyFull = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                EKeyValuePair type = (EKeyValuePair) ddlMasterType.getSelectedItem();
                EMobileMasterFull master = (EMobileMasterFull) ddlMasterGroup.getSelectedItem();
                if (companyFull != null && type != null && master != null)
                {
                    if (Integer.parseInt(type.Key) == 2) {
                        loadAccounts(cache.getUserId(), companyFull.SID, master.Code);
                        // After the names are reloaded, the name text and the info rows are
                        // emptied, so details of a previously chosen name do not stay next to the
                        // new list.
                        ddlMasterName.setText("");
                        clearMasterData();
                    }
                    else if (Integer.parseInt(type.Key) == 6) {
                        loadItems(cache.getUserId(), companyFull.SID, master.Code);
                        ddlMasterName.setText("");
                        clearMasterData();
                    }
                    else {
                        // For types other than 2 and 6, or when a selection is missing, the name
                        // list is refilled with accounts for company 0.
                        loadAccounts(cache.getUserId(), 0, 0);
                        ddlMasterName.setText("");
                        clearMasterData();
                    }
                }
                else {
                    loadAccounts(cache.getUserId(), 0, 0);
                    ddlMasterName.setText("");
                    clearMasterData();
                }
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    };

    /**
     * Empties the error line and all four label, colon and value rows. Only text is reset: text
     * colors and the error line's visibility stay as last set.
     */
    private void clearMasterData() {
        lblErrorLabel.setText("");
        lblInfoLabel.setText("");
        lblInfoColon.setText("");
        lblInfoValue.setText("");
        lblInfoLabel2.setText("");
        lblInfoColon2.setText("");
        lblInfoValue2.setText("");
        lblInfoLabel3.setText("");
        lblInfoColon3.setText("");
        lblInfoValue3.setText("");
        lblInfoLabel4.setText("");
        lblInfoColon4.setText("");
        lblInfoValue4.setText("");
    }

    /**
     * Last link of the cascade. It hides the keyboard, then shows details only when all four
     * dropdowns have a selection, and clears the info rows otherwise.
     */
    AdapterView.OnItemClickListener ddlMasterClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                Utility.hideKeyboard(HomeActivity.this, ddlMasterName);
                EMobileCompanyFull companyFull = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                EKeyValuePair type = (EKeyValuePair) ddlMasterType.getSelectedItem();
                EMobileMasterFull masterGroup = (EMobileMasterFull) ddlMasterGroup.getSelectedItem();
                EMobileMasterFull masterName = (EMobileMasterFull) ddlMasterName.getSelectedItem();
                if (companyFull != null && type != null && masterGroup != null && masterName != null)
                {
                    loadMasterData();
                }
                else
                    clearMasterData();
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    };

    /**
     * Reads the selected company, type and name and fills up to four info rows from the stored
     * master record. With no company, or company 0, it shows a message; with type key 0 or a name
     * whose code is 0 it returns without changing anything.
     */
    private void loadMasterData()
    {
        try {
            EMobileCompanyFull companyFull = (EMobileCompanyFull) ddlCompany.getSelectedItem();
            if (companyFull == null || companyFull.SID == 0) {
                showMessageBox("Company is required.");
                return;
            }
            EKeyValuePair type = (EKeyValuePair) ddlMasterType.getSelectedItem();
            if (type == null || Integer.parseInt(type.Key) == 0)
                return;
            EMobileMasterFull master = (EMobileMasterFull) ddlMasterName.getSelectedItem();
            if (master == null || master.Code == 0)
                return;
            // Records with Type 2 and SubType 0 need full account access. Without it the rows are
            // cleared and a red error line is shown instead.
            if (master.Type == 2 && master.SubType == 0) {
                boolean hasFullAccess = userPermissions.hasFullAccountAccessPermission(cache.getUserId());
                if (!hasFullAccess) {
                    clearMasterData();
                    lblErrorLabel.setVisibility(View.VISIBLE);
                    lblErrorLabel.setText("You do not have permission to perform this operation.");
                    lblErrorLabel.setTextColor(getResourceColor(R.color.red));
                    return;
                }
            }
            // The error line is hidden once access is allowed, so it does not sit above fresh
            // details.
            lblErrorLabel.setText("");
            lblErrorLabel.setVisibility(View.GONE);
            EMobileMasterFull details = getMaster(cache.getUserId(), companyFull.SID, master.Code);
            // Keys 2 and 6 fill rows. Keys 4 and 5 leave the rows as they are but still reach the
            // preference save below.
            switch (Integer.parseInt(type.Key)) {
                case 2:
                    lblInfoLabel.setText("Current Balance");
                    lblInfoColon.setText(" : ");
                    // A negative PD1 is shown negated with Dr. in red; anything else is shown as
                    // is with Cr. in green. For example, PD1 = -250 is formatted from 250 and
                    // marked Dr., and PD1 = 0 is marked Cr.
                    if (details.PD1 < 0) {
                        lblInfoValue.setText(String.format("%s Dr.", Utility.roundOff3Decimal(companyFull.CountryCode, (details.PD1 * -1))));
                        lblInfoValue.setTextColor(getResourceColor(R.color.red));
                    }
                    else {
                        lblInfoValue.setText(String.format("%s Cr.", Utility.roundOff3Decimal(companyFull.CountryCode, details.PD1)));
                        lblInfoValue.setTextColor(getResourceColor(R.color.green));
                    }
                    lblInfoLabel2.setText("Credit Limit");
                    lblInfoColon2.setText(" : ");
                    lblInfoValue2.setText(String.format("%s", Utility.roundOff3Decimal(companyFull.CountryCode, details.D1)));
                    lblInfoValue2.setTextColor(getResourceColor(R.color.blue));
                    lblInfoLabel3.setText("Mobile Number");
                    lblInfoColon3.setText(" : ");
                    // An empty or whitespace-only PS1 is shown as N/A.
                    lblInfoValue3.setText(String.format("%s", details.PS1.trim().isEmpty() ? "N/A" : details.PS1));
                    lblInfoValue3.setTextColor(getResourceColor(R.color.blue));
                    lblInfoLabel4.setText("Last updated on");
                    lblInfoColon4.setText(" : ");
                    lblInfoValue4.setText(String.format("%s", Configuration.getAccountUpdatesDownloadDateTime(this, cache.getUserId())));
                    lblInfoValue4.setTextColor(getResourceColor(R.color.black));
                    break;
                case 4:
                    break;
                case 5:
                    break;
                case 6:
                    lblInfoLabel.setText("Current Stock");
                    lblInfoColon.setText(" : ");
                    // With the stock-quantity permission the number itself is shown, brown when
                    // negative, red at zero and green when positive. Without it only In Stock (PD1
                    // above 0) or Out of Stock (zero or below) is shown.
                    if (userPermissions.hasShowStockQuantityPermission(cache.getUserId())) {
                        if (details.PD1 < 0) {
                            lblInfoValue.setText(String.format("%s", Utility.roundOff3Decimal(companyFull.CountryCode, details.PD1)));
                            lblInfoValue.setTextColor(getResourceColor(R.color.brown));
                        } else if (details.PD1 == 0) {
                            lblInfoValue.setText(String.format("%s", Utility.roundOff3Decimal(companyFull.CountryCode, details.PD1)));
                            lblInfoValue.setTextColor(getResourceColor(R.color.red));
                        } else {
                            lblInfoValue.setText(String.format("%s", Utility.roundOff3Decimal(companyFull.CountryCode, details.PD1)));
                            lblInfoValue.setTextColor(getResourceColor(R.color.green));
                        }
                    }
                    else
                    {
                        if(details.PD1 > 0) {
                            lblInfoValue.setText("In Stock");
                            lblInfoValue.setTextColor(getResourceColor(R.color.green));
                        }
                        else {
                            lblInfoValue.setText("Out of Stock");
                            lblInfoValue.setTextColor(getResourceColor(R.color.red));
                        }
                    }
                    String baseUnitName = "", packageUnitName = "", amount = "";
                    // Unit 0 is treated as the base unit and unit 1, when present, as the package
                    // unit; with a single unit both names are the same. loadUnits never returns
                    // null, but an empty list makes get(0) throw, and the outer catch shows that
                    // message.
                    List<EMobileMasterFull> units = loadUnits(cache.getUserId(), companyFull.SID, details.Code, companyFull.PackagingUnit);
                    baseUnitName = units.get(0).Name;
                    if(units.size() > 1)
                        packageUnitName = units.get(1).Name;
                    else
                        packageUnitName = baseUnitName;
                    // For company versions "16" and "17", I7 == 1 shows D21 per package unit,
                    // otherwise D3 per base unit. Other versions always show D3 and use B20 only
                    // to choose the unit name, per package unit when B20 is true.
                    if("16".equals(companyFull.Version) || "17".equals(companyFull.Version)) {
                        amount = details.I7 == 1 ? String.format("%s /%s", Utility.roundOff3Decimal(companyFull.CountryCode, details.D21), packageUnitName) : String.format("%s /%s", Utility.roundOff3Decimal(companyFull.CountryCode, details.D3), baseUnitName);
                    }
                    else {
                        amount = details.B20 ? String.format("%s /%s", Utility.roundOff3Decimal(companyFull.CountryCode, details.D3), packageUnitName) : String.format("%s /%s", Utility.roundOff3Decimal(companyFull.CountryCode, details.D3), baseUnitName);
                    }
                    lblInfoLabel2.setText("Sale Price");
                    lblInfoColon2.setText(" : ");
                    lblInfoValue2.setText(String.format("%s", amount));
                    lblInfoValue2.setTextColor(getResourceColor(R.color.blue));
                    // The purchase price follows the same rule with I8, D22 and D4. It is set only
                    // with the purchase-price permission; otherwise this method does not write row
                    // 3.
                    if (userPermissions.hasShowItemPurchasePricePermission(cache.getUserId())) {
                        amount = "";
                        if("16".equals(companyFull.Version) || "17".equals(companyFull.Version))
                        {
                            amount = details.I8 == 1 ? String.format("%s /%s", Utility.roundOff3Decimal(companyFull.CountryCode, details.D22), packageUnitName) : String.format("%s /%s", Utility.roundOff3Decimal(companyFull.CountryCode, details.D4), baseUnitName);
                        }
                        else
                        {
                            amount = details.B20 ? String.format("%s /%s", Utility.roundOff3Decimal(companyFull.CountryCode, details.D4), packageUnitName) : String.format("%s /%s", Utility.roundOff3Decimal(companyFull.CountryCode, details.D4), baseUnitName);
                        }
                        lblInfoLabel3.setText("Purchase Price");
                        lblInfoColon3.setText(" : ");
                        lblInfoValue3.setText(String.format("%s", amount));
                        lblInfoValue3.setTextColor(getResourceColor(R.color.blue));
                    }
                    lblInfoLabel4.setText("Last updated on");
                    lblInfoColon4.setText(" : ");
                    lblInfoValue4.setText(String.format("%s", Configuration.getItemUpdatesDownloadDateTime(this, cache.getUserId())));
                    lblInfoValue4.setTextColor(getResourceColor(R.color.black));
                    break;
            }
            // Remembers the company after each lookup that gets this far, so loadCompanies can
            // preselect it next time. This runs for every type key, including 4 and 5.
            super.setPreference("LookupCompany", String.valueOf(companyFull.SID));
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    /**
     * Scans the running services, asking for up to Integer.MAX_VALUE entries, and matches them by
     * fully qualified class name.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Posts the dashboard request off the UI thread and applies the reply on it. Its params are
     * the url, the connection info and the JSON data, and the timeout is looked up by the url in
     * params[0].
     */
    class HttpAsyncTaskForDashboard extends AsyncTask<String, Void, TaskResult> {
        ProgressDialog progressDialog;
        Context context;

        public HttpAsyncTaskForDashboard(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(this.context);
            progressDialog.setMessage("Authenticating the user. Please wait...");
            progressDialog.setIndeterminate(false);
            // The dialog cannot be dismissed with the back key; only onPostExecute closes it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected TaskResult doInBackground(String... params) {
            TaskResult task = null;
            try {
                task = new TaskResult();
                int timeout = Configuration.getTimeOut(this.context, params[0]);
                HttpResult result = ServiceHelper.doHttpPost(this.context, timeout, params);
                // Status 0 means success. The reply body arrives in result.Message and is copied
                // to task.Response, and the request body (the last param) to task.Request.
                if (result.Status == 0) {
                    task.Request = params[params.length - 1];
                    task.Response = result.Message;
                    task.Status = result.Status;
                    task.Message = "Report generated successfully.";
                } else {
                    task.Status = result.Status;
                    task.Message = result.Message;
                }
            } catch (Exception ex) {
                // An exception becomes Status 1 with the exception text, so onPostExecute shows it
                // the same way as a server error.
                task.Status = 1;
                task.Message = ex.getMessage();
            }
            return task;
        }

        @Override
        protected void onPostExecute(TaskResult result) {
            super.onPostExecute(result);
            // The dialog is dismissed before the result is examined, on both the success and the
            // failure path.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            if (result.Status == 0) {
                try {
                    DashboardResponse response = deserializeData(result.Response, DashboardResponse.class);
                    // The view is filled before saving, so if saveDashboard throws, the new data
                    // is still on screen while its error is shown.
                    populateDashboard(response.Dashboard);
                    saveDashboard(response.Dashboard);
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }
            } else {
                LogHelper.writeLog(result.Message, 2);
                showMessageBox(result.Message);
            }
        }
    }

    /**
     * Connection test that decides where the dashboard comes from. The returned pair has the
     * working endpoint as Key, or an empty Key when none is usable. Value holds the HttpResult of
     * a server that answered, or null when neither server answered or the reply could not be
     * parsed.
     */
    class HttpAsyncTaskTest extends AsyncTask<String, Void, EKeyValuePairEx> {
        ProgressDialog progressDialog;
        Context context;

        public HttpAsyncTaskTest(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(this.context);
            progressDialog.setMessage("Connecting to server. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected EKeyValuePairEx doInBackground(String... params) {
            EKeyValuePairEx keyValuePair = null;
            try {
                keyValuePair = new EKeyValuePairEx();
                TestConnectionRequest request = new TestConnectionRequest();
                request.ConsoleIdentifier = Configuration.getConsoleIdentifier(this.context);
                String data = serializeData(request);
                // true selects the primary data service. On a non-zero status the secondary one
                // (false) is tried with the same body and timeout.
                String endpointURL = Configuration.getDataService(HomeActivity.this, true);
                String url = endpointURL + "/Test";
                int timeout = Configuration.getTimeOut(this.context, url);
                HttpResult result = ServiceHelper.doHttpPost(this.context, timeout, new String[]{url, null, data});
                if (result.Status == 0) {
                    try {
                        TestConnectionResponse response = deserializeData(result.Message, TestConnectionResponse.class);
                        if (response == null)
                            response = new TestConnectionResponse();
                        // A server that answers with the invalid-identifier or proxy-timeout code
                        // still yields an empty Key, but its result is kept so onPostExecute can
                        // report the reason.
                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            keyValuePair.Key = "";
                            keyValuePair.Value = result;
                        } else {
                            keyValuePair.Key = endpointURL;
                            keyValuePair.Value = result;
                        }
                    } catch (JSONException e) {
                        // A reply from the primary server that cannot be parsed counts as no
                        // connection, and the secondary server is not tried.
                        keyValuePair.Key = "";
                        keyValuePair.Value = null;
                    }
                } else {
                    // Fall back to the secondary data service
                    endpointURL = Configuration.getDataService(HomeActivity.this, false);
                    url = endpointURL + "/Test";
                    result = ServiceHelper.doHttpPost(this.context, timeout, new String[]{url, null, data});
                    if (result.Status == 0) {
                        TestConnectionResponse response = deserializeData(result.Message, TestConnectionResponse.class);
                        if (response == null)
                            response = new TestConnectionResponse();
                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            keyValuePair.Key = "";
                            keyValuePair.Value = result;
                        } else {
                            keyValuePair.Key = endpointURL;
                            keyValuePair.Value = result;
                        }
                    } else {
                        keyValuePair.Key = "";
                        keyValuePair.Value = null;
                    }
                }
            } catch (Exception e) {
                // Any other exception, including a parse failure of the secondary reply, also
                // counts as no connection.
                keyValuePair.Key = "";
                keyValuePair.Value = null;
            }
            return keyValuePair;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx keyValuePair) {
            super.onPostExecute(keyValuePair);
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            try {
                // An empty Key with a null Value loads the stored dashboard. An empty Key with a
                // result throws the server's message for an invalid identifier or a proxy timeout
                // when Status is false, and otherwise falls back to the stored dashboard. A
                // non-empty Key loads online from that endpoint.
                if (keyValuePair.Key.isEmpty()) {
                    if (keyValuePair.Value == null) {
                        loadDashboardOffline();
                    } else {
                        HttpResult result = ((HttpResult) keyValuePair.Value);
                        TestConnectionResponse response = deserializeData(result.Message, TestConnectionResponse.class);
                        if (response == null)
                            response = new TestConnectionResponse();
                        if (response.Status == false && response.Code == Constants.INVALID_IDENTIFIER_CODE)
                            throw new Exception(response.Message);
                        if (response.Status == false && response.Code == Constants.PROXY_TIMEOUT_CODE)
                            throw new Exception(response.Message);
                        loadDashboardOffline();
                    }
                } else {
                    loadDashboardOnline(keyValuePair.Key);
                }
            } catch (Exception e) {
                // Thrown server messages end here and are shown to the user, and no dashboard is
                // loaded in that case.
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    }

    /**
     * Sends the license request and folds two levels of failure into Status. A transport failure
     * keeps ServiceHelper's status and message, while a server's answer maps Status true to 0 and
     * false to 1.
     */
    class HttpAsyncTaskForLicenseValidation extends AsyncTask<String, Void, HttpResult> {
        Context context;

        public HttpAsyncTaskForLicenseValidation(Context context) {
            this.context = context;
        }

        @Override
        protected HttpResult doInBackground(String... params) {
            HttpResult task = null;
            try {
                task = new HttpResult();
                int timeout = Configuration.getTimeOut(this.context, params[0]);
                HttpResult result = ServiceHelper.doHttpPost(this.context, timeout, params);
                if (result.Status == 0) {
                    ValidateLicenseResponse response = deserializeData(result.Message, ValidateLicenseResponse.class);
                    task.Status = response.Status ? 0 : 1;
                    task.Message = response.Message;
                } else {
                    task.Status = result.Status;
                    task.Message = result.Message;
                }
            } catch (Exception ex) {
                // An exception also yields 1, which onPostExecute handles like a refused license.
                task.Status = 1;
                task.Message = ex.getMessage();
            }
            return task;
        }

        @Override
        protected void onPostExecute(HttpResult result) {
            super.onPostExecute(result);
            // Status 0 shows any server message, then saves today's date so validateLicense skips
            // the check for the rest of that day. Status 1 shows the message and logs off to the
            // login screen when the box is closed. Any other status only shows the message.
            if (result.Status == 0) {
                try {
                    if (!result.Message.isEmpty())
                        showMessageBox(result.Message);
                    Configuration.saveLicenseValidationDate(context, cache.getUserId(), Utility.getCurrentDate());
                } catch (Exception e) {
                    // If saving the date fails, the server's message is logged and shown instead.
                    LogHelper.writeLog(result.Message, 2);
                    showMessageBox(result.Message);
                }
            } else if (result.Status == 1) {
                HomeActivity.this.showMessageBox(result.Message, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        logoff(LoginActivity.class);
                        dialog.cancel();
                    }
                });
            } else
                HomeActivity.this.showMessageBox(result.Message);
        }
    }

    /**
     * Connection test for license validation, built like HttpAsyncTaskTest but without a progress
     * dialog, so it runs unseen while the screen loads.
     */
    class HttpAsyncTask extends AsyncTask<String, Void, EKeyValuePairEx> {
        Context context;

        public HttpAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected EKeyValuePairEx doInBackground(String... params) {
            EKeyValuePairEx keyValuePair = null;
            try {
                keyValuePair = new EKeyValuePairEx();
                TestConnectionRequest request = new TestConnectionRequest();
                request.ConsoleIdentifier = Configuration.getConsoleIdentifier(this.context);
                String data = serializeData(request);
                String endpointURL = Configuration.getDataService(HomeActivity.this, true);
                String url = endpointURL + "/Test";
                int timeout = Configuration.getTimeOut(this.context, url);
                HttpResult result = ServiceHelper.doHttpPost(this.context, timeout, new String[]{url, null, data});
                if (result.Status == 0) {
                    try {
                        TestConnectionResponse response = deserializeData(result.Message, TestConnectionResponse.class);
                        if (response == null)
                            response = new TestConnectionResponse();
                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            keyValuePair.Key = "";
                            keyValuePair.Value = result;
                        } else {
                            keyValuePair.Key = endpointURL;
                            keyValuePair.Value = result;
                        }
                    } catch (JSONException e) {
                        keyValuePair.Key = "";
                        keyValuePair.Value = null;
                    }
                } else {
                    // Fall back to the secondary data service
                    endpointURL = Configuration.getDataService(HomeActivity.this, false);
                    url = endpointURL + "/Test";
                    result = ServiceHelper.doHttpPost(this.context, timeout, new String[]{url, null, data});
                    if (result.Status == 0) {
                        TestConnectionResponse response = deserializeData(result.Message, TestConnectionResponse.class);
                        if (response == null)
                            response = new TestConnectionResponse();
                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            keyValuePair.Key = "";
                            keyValuePair.Value = result;
                        } else {
                            keyValuePair.Key = endpointURL;
                            keyValuePair.Value = result;
                        }
                    } else {
                        keyValuePair.Key = "";
                        keyValuePair.Value = null;
                    }
                }
            } catch (Exception e) {
                keyValuePair.Key = "";
                keyValuePair.Value = null;
            }
            return keyValuePair;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx keyValuePair) {
            super.onPostExecute(keyValuePair);
            try {
                // Same branching as HttpAsyncTaskTest, except that only the invalid-identifier
                // code is raised as an error. A proxy timeout goes to validateLicenseOffline, just
                // like a missing connection.
                if (keyValuePair.Key.isEmpty()) {
                    if (keyValuePair.Value == null) {
                        validateLicenseOffline();
                    } else {
                        HttpResult result = ((HttpResult) keyValuePair.Value);
                        TestConnectionResponse response = deserializeData(result.Message, TestConnectionResponse.class);
                        if (response == null)
                            response = new TestConnectionResponse();
                        if (response.Status == false && response.Code == Constants.INVALID_IDENTIFIER_CODE)
                            throw new Exception(response.Message);
                        validateLicenseOffline();
                    }
                } else {
                    // A working endpoint leads to the online check, which starts
                    // HttpAsyncTaskForLicenseValidation.
                    validateLicenseOnline(keyValuePair.Key);
                }
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    }

    /**
     * Opens a MobileMasterFull for a single read and destroys it in finally, even when getMaster
     * throws. The exception is rethrown to loadMasterData, whose catch shows it.
     */
    private EMobileMasterFull getMaster(long userID, long companyID, long code) throws Exception {
        MobileMasterFull bal = null;
        EMobileMasterFull master = null;
        try {
            bal = new MobileMasterFull(this);
            master = bal.getMaster(userID, companyID, code);
        } catch (Exception e) {
            throw e;
        } finally {
            if (bal != null)
                bal.destroy();
        }
        return master;
    }

    /**
     * Returns the unit records for an item, passing the company's packaging flag through. Null
     * becomes an empty list, so callers always get a list, though it may have no entries.
     */
    private List<EMobileMasterFull> loadUnits(long userID, long companyID, long code, boolean packaging) throws Exception {
        MobileMasterFull bal = null;
        List<EMobileMasterFull> items;
        try {
            bal = new MobileMasterFull(this);
            items = bal.listUnits(userID, companyID, code, packaging);
        } catch (Exception e) {
            throw e;
        } finally {
            if (bal != null)
                bal.destroy();
        }
        if (items == null)
            items = new ArrayList<EMobileMasterFull>();
        return items;
    }
}
