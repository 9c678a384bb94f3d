package activities;

import adapters.MenuAdapter;

import aloof.peddle.R;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TabHost;

import com.google.android.gms.ads.AdSize;

import entities.EKeyValuePair;

import java.util.ArrayList;
import java.util.List;

import utilities.LogHelper;

/**
 * CRM menu with Master, Voucher and Report tabs, plus a Dashboard tab only for users who have that
 * permission.
 */
public class MenuCRMActivity extends ActivityBase {
    /* control references */
    GridView gridViewMasterMenu, gridViewVoucherMenu, gridViewReportMenu;
    TabHost tabHost;


    /**
     * Called when activity destroyed
     */
    @Override
    protected void onDestroy() {
        // A failure during teardown is logged and shown to the user instead of being rethrown.
        try {
            /* call parent */
            super.onDestroy();
        } catch (Exception ex) {
            /* log error */
            LogHelper.writeLog(ex);
            /* show user message */
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Called when activity navigates back
     */
    @Override
    public void onBackPressed() {
        // Back always goes to HomeActivity with the left-to-right transition, whatever screen
        // opened this one.
        super.navigateFromLeftToRight(HomeActivity.class, false);
    }

    /**
     * Called when activity first created
     *
     * @param savedInstanceState any saved state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The parent onCreate must inflate the layout before any lookup below. tabHost.setup()
        // must then run before addTab, because the TabHost comes from the layout.
        try {
            /* call parent */
            super.onCreate(savedInstanceState, R.layout.crm_menu_screen, false);
            /* show ad */
            super.loadAds(findViewById(R.id.adContainer), R.string.menu_advance_screen_ad_unit_id, AdSize.SMART_BANNER);
            /* get control references */
            this.gridViewMasterMenu = findViewById(R.id.gridViewMasterMenu);
            this.gridViewVoucherMenu = findViewById(R.id.gridViewVoucherMenu);
            this.gridViewReportMenu = findViewById(R.id.gridViewReportMenu);
            this.tabHost = findViewById(R.id.tabHost);
            /* allow to add tabs */
            this.tabHost.setup();
            /* configure tabs */
            TabHost.TabSpec spec = this.tabHost.newTabSpec("Master");
            // The tag, indicator text and content id must each match the layout. Each content id
            // must name a view inside the tab host's content area.
            spec.setIndicator("Master");
            spec.setContent(R.id.master_tab);

            TabHost.TabSpec spec1 = this.tabHost.newTabSpec("Voucher");
            spec1.setIndicator("Voucher");
            spec1.setContent(R.id.voucher_tab);

            TabHost.TabSpec spec2 = this.tabHost.newTabSpec("Report");
            spec2.setIndicator("Report");
            spec2.setContent(R.id.report_tab);

            // The Dashboard spec is always built, but it is attached further down only if the user
            // has permission.
            TabHost.TabSpec spec3 = this.tabHost.newTabSpec("Dashboard");
            spec3.setIndicator("Dashboard");
            spec3.setContent(R.id.dashboard_tab);

            /* attach tabs */
            this.tabHost.addTab(spec);
            // Tabs are indexed in the order they are added: Master 0, Voucher 1, Report 2, and
            // Dashboard 3 when present. Because of this, setCurrentTab(1) below opens the Voucher
            // tab, and reordering these calls changes which tab opens first.
            this.tabHost.addTab(spec1);
            this.tabHost.addTab(spec2);

            /* if user has CRM dashboard permission */
            if (this.userPermissions.hasCRMDashboardPermission(cache.getUserId())) {
                /* add tab */
                this.tabHost.addTab(spec3);
            }

            /* by default set active tab */
            this.tabHost.setCurrentTab(1);
            /* load data */
            this.loadData();
        }
        /* manage errors */
        catch (Exception ex) {
            /* log error */
            LogHelper.writeLog(ex);
            /* show user message */
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Loads data in controls
     */
    private void loadData() throws Exception {
        /* load menu items */
        this.loadMenuItems();
    }

    /**
     * Loads menu items in grid view
     */
    private void loadMenuItems() {
        /* configure report menu items */
        final List<EKeyValuePair<String, Integer>> reportMenuItems = new ArrayList<>();
        // List order sets the grid position. The handler finds the item by position and then
        // dispatches on its drawable id, so items can be reordered without touching the handler.
        reportMenuItems.add(new EKeyValuePair<>("Pending Calls", R.drawable.pending));
        reportMenuItems.add(new EKeyValuePair<>("Closed Calls", R.drawable.closed));
        reportMenuItems.add(new EKeyValuePair<>("All Calls", R.drawable.all_calls));
        /* load menu items */
        MenuAdapter adapter = new MenuAdapter(this, reportMenuItems);
        /* bind grid view */
        this.gridViewReportMenu.setAdapter(adapter);
        /* handle click event */
        this.gridViewReportMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // The listener reads the list at tap time, so the final list captured here must not be
            // replaced after binding.
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Any failure while handling a tap is logged and shown, and the user stays on this
                // screen.
                try {
                    /* check menu item tag */
                    int itemTag = reportMenuItems.get(position).Value;
                    /* if all calls option clicked */
                    if (itemTag == R.drawable.all_calls) {
                        onAllCallsClick(v);
                    }
                    /* if Closed Calls option clicked */
                    else if (itemTag == R.drawable.closed) {
                        onClosedCallsClick(v);
                    }
                    /* if Pending calls option clicked */
                    else if (itemTag == R.drawable.pending) {
                        onPendingCallsClick(v);
                    }
                }
                /* manage errors */
                catch (Exception ex) {
                    /* log error */
                    LogHelper.writeLog(ex);
                    /* show user message */
                    showMessageBox(ex.getMessage());
                }
            }
        });


        /* configure voucher menu items */
        final List<EKeyValuePair<String, Integer>> voucherMenuItems = new ArrayList<>();
        // A single Call Report tile. Setting the listener before the adapter is harmless, because
        // the list is only read when a tile is tapped.
        voucherMenuItems.add(new EKeyValuePair<>("Call Report", R.drawable.call_report));
        /* handle click event */
        this.gridViewVoucherMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                try {
                    /* if call report option clicked */
                    if (voucherMenuItems.get(position).Value == R.drawable.call_report) {
                        onCallReportClick(v);
                    }
                }
                /* manage errors */
                catch (Exception ex) {
                    /* log error */
                    LogHelper.writeLog(ex);
                    /* show user message */
                    showMessageBox(ex.getMessage());
                }
            }
        });
        /* load menu items */
        MenuAdapter voucherAdapter = new MenuAdapter(this, voucherMenuItems);
        /* bind grid view */
        this.gridViewVoucherMenu.setAdapter(voucherAdapter);
    }

    /**
     * Called when Pending Calls menu item clicked
     */
    public void onPendingCallsClick(View v) {
        // Every call screen re-checks its own permission for the cached user id on each tap. If it
        // is denied, the user stays here with a message.
        try {
            /* if user has permission to view pending calls */
            if (this.userPermissions.hasPendingCallsPermission(this.cache.getUserId())) {
                /* navigate user to pending calls screen */
                super.navigateFromRightToLeft(PendingCallsActivity.class, false);
            } else {
                /* Show error message */
                this.showMessageBox("You do not have permission to perform this operation.");
            }
        }
        /* manage errors */
        catch (Exception ex) {
            /* log error */
            LogHelper.writeLog(ex);
            /* show user message */
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Called when Call Report menu item clicked
     */
    public void onCallReportClick(View v) {
        // Call Report navigates only when the cached user has call report permission.
        try {
            /* if user has permission to view call report */
            if (this.userPermissions.hasCallReportPermission(this.cache.getUserId())) {
                /* navigate user to call report screen */
                super.navigateFromRightToLeft(CallReport.class, false);
            } else {
                /* Show error message */
                this.showMessageBox("You do not have permission to perform this operation.");
            }
        }
        /* manage errors */
        catch (Exception ex) {
            /* log error */
            LogHelper.writeLog(ex);
            /* show user message */
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Called when All Calls menu item clicked
     */
    public void onAllCallsClick(View v) {
        // All Calls checks the all-allocated-calls permission, not a separate all-calls
        // permission.
        try {
            /* if user has permission to view all allocated calls */
            if (this.userPermissions.hasAllAllocatedCallsPermission(this.cache.getUserId())) {
                /* navigate user to all calls screen */
                super.navigateFromRightToLeft(AllCallsActivity.class, false);
            } else {
                /* Show error message */
                this.showMessageBox("You do not have permission to perform this operation.");
            }
        }
        /* manage errors */
        catch (Exception ex) {
            /* log error */
            LogHelper.writeLog(ex);
            /* show user message */
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Called when Closed Calls menu item clicked
     */
    public void onClosedCallsClick(View v) {
        try {
            /* if user has permission to view closed calls */
            if (this.userPermissions.hasClosedCallsPermission(this.cache.getUserId())) {
                /* navigate user to closed calls screen */
                super.navigateFromRightToLeft(ClosedCallsActivity.class, false);
            } else {
                /* Show error message */
                this.showMessageBox("You do not have permission to perform this operation.");
            }
        }
        /* manage errors */
        catch (Exception ex) {
            /* log error */
            LogHelper.writeLog(ex);
            /* show user message */
            showMessageBox(ex.getMessage());
        }
    }
}
