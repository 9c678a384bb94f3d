package activities;

import adapters.MenuAdapter;

import aloof.peddle.R;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.google.android.gms.ads.AdSize;

import entities.EKeyValuePair;

import java.util.ArrayList;
import java.util.List;

import utilities.LogHelper;

/**
 * Approval menu shown as a grid. Each tile's drawable id identifies it, and the matching
 * permission is checked before any navigation.
 */
public class MenuApprovalActivity extends ActivityBase {
    /* control references */
    GridView gridViewMenu;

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
        // The parent onCreate must inflate the layout first, because the ad container and grid
        // lookups below depend on it.
        try {
            /* call parent */
            super.onCreate(savedInstanceState, R.layout.gen_menu_approval_screen, false);
            /* show ad */
            super.loadAds(findViewById(R.id.adContainer), R.string.menu_miscellaneous_screen_ad_unit_id, AdSize.SMART_BANNER);
            /* get control references */
            this.gridViewMenu = findViewById(R.id.gridViewMenu);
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
        /* get menu items */
        final List<EKeyValuePair<String, Integer>> menuItems = new ArrayList<>();
        // The drawable id doubles as the item's key in the click handler. Changing an icon here
        // means changing the matching check there too.
        menuItems.add(new EKeyValuePair<>("Master Approval", R.drawable.master_approval));
        menuItems.add(new EKeyValuePair<>("Voucher Approval", R.drawable.voucher_approval));
        // This blank tile only fills the grid. Its drawable matches no branch, so tapping it does
        // nothing.
        menuItems.add(new EKeyValuePair<>("", R.drawable.place_holder));
        /* load menu items */
        MenuAdapter adapter = new MenuAdapter(this, menuItems);
        /* bind grid view */
        this.gridViewMenu.setAdapter(adapter);
        /* handle click event */
        this.gridViewMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Any failure while handling a tap is logged and shown, and the user stays on this
                // screen.
                try {
                    /* check menu item tag */
                    int itemTag = menuItems.get(position).Value;
                    /* if Master Approval option clicked */
                    if (itemTag == R.drawable.master_approval) {
                        onMasterApprovalClick(v);
                    }
                    /* if Voucher Approval option click */
                    else if (itemTag == R.drawable.voucher_approval) {
                        onVoucherApprovalClick(v);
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
    }

    /**
     * Called when Master Approval menu item clicked
     */
    private void onMasterApprovalClick(View v) {
        // Permission is re-checked on every tap for the cached user id. If it is denied, only a
        // message is shown.
        try {
            /* if user has master approval permission */
            if (this.userPermissions.hasMasterApprovalPermission(this.cache.getUserId())) {
                /* navigate user to master approval filter screen */
                super.navigateFromRightToLeft(MasterApprovalFilterActivity.class, false);
            } else {
                /* show permission denial message */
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
     * Called when Voucher Approval menu item clicked
     */
    private void onVoucherApprovalClick(View v) {
        try {
            /* if user has voucher approval permission */
            if (this.userPermissions.hasVoucherApprovalPermission(this.cache.getUserId())) {
                /* navigate user to voucher approval filter screen */
                super.navigateFromRightToLeft(VoucherApprovalFilterActivity.class, false);
            } else {
                /* show permission denial message */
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
