/*
 * Shows a grid of three menu entries and opens the screen that matches the tapped one. onCreate
 * sets the layout, loads a banner ad, binds the grid and then fills it through loadData and
 * loadMenuItems. Each entry pairs a label with a drawable id, and that id is what the click
 * listener switches on to pick a handler. The purge entry checks the user's permission before it
 * navigates, while the other two entries navigate directly. Pressing back returns to HomeActivity
 * with a left-to-right transition.
 */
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

public class MenuMiscellaneousActivity extends ActivityBase
{
    /**
     * Assigned in onCreate before loadData runs; loadMenuItems dereferences it, so the binding
     * must come first.
     */
    GridView gridViewMenu;

    @Override
    protected void onDestroy()
    {
        try
        {
            super.onDestroy();
        }
        catch (Exception ex)
        {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back opens HomeActivity explicitly instead of popping the activity stack.
        super.navigateFromLeftToRight(HomeActivity.class, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            //Set the layout
            super.onCreate(savedInstanceState, R.layout.gen_menu_miscellaneous_screen, false);

            //Load ads
            super.loadAds(findViewById(R.id.adContainer), R.string.menu_miscellaneous_screen_ad_unit_id, AdSize.SMART_BANNER);

            //Add references
            gridViewMenu = (GridView) findViewById(R.id.gridViewMenu);

            //Load data
            loadData();
        }
        catch (Exception ex)
        {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    private void loadData() throws Exception
    {
        loadMenuItems();
    }

    private void loadMenuItems()
    {
        //Create menu items and their resources
        final List<EKeyValuePair> menuItems = new ArrayList<>();

        //User profile
        EKeyValuePair data = new EKeyValuePair("User Profile", R.drawable.user_profile);
        menuItems.add(data);

        //Change password
        data = new EKeyValuePair("Change Password", R.drawable.change_password);
        menuItems.add(data);

        //Purge data
        data = new EKeyValuePair("Purge Data", R.drawable.purge);
        menuItems.add(data);

        // The adapter and the click listener share the same final list, so the listener's position
        // indexes exactly the entry the grid shows.
        MenuAdapter adapter = new MenuAdapter(this, menuItems);
        gridViewMenu.setAdapter(adapter);

        gridViewMenu.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
            {
            try
            {
                EKeyValuePair menuItem = menuItems.get(position);
                // The drawable id doubles as the entry's key, so each entry needs a distinct
                // drawable; an id that matches no case makes the tap do nothing.
                int drawableId = (int)menuItem.Value;

                switch(drawableId)
                {
                    case R.drawable.user_profile:
                        onUserProfileClick(view);
                        break;
                    case R.drawable.change_password:
                        onChangePasswordClick(view);
                        break;
                    case R.drawable.purge:
                        onPurgeDataClick(view);
                        break;
                }
            }
            catch (Exception ex)
            {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
            }
        });
    }

    private void onPurgeDataClick(View view)
    {
        try
        {
            // Permission is checked against the cached user id at tap time; a denied user sees a
            // message and stays on this screen.
            if(userPermissions.hasPurgeDataPermission(cache.getUserId())) {
                super.navigateFromRightToLeft(PurgeDataActivity.class, false);
            } else {
                showMessageBox("You do not have permission to perform this operation.");
            }
        }
        catch (Exception ex)
        {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    private void onUserProfileClick(View view)
    {
        try
        {
            super.navigateFromRightToLeft(UserProfileActivity.class, false);
        }
        catch (Exception ex)
        {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    private void onChangePasswordClick(View view)
    {
        try
        {
            super.navigateFromRightToLeft(ChangePasswordActivity.class, false);
        }
        catch (Exception ex)
        {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }
}
