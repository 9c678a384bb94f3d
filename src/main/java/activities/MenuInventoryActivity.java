/*
 * Builds the inventory menu screen: a tab host with Master, Voucher and Report tabs, each holding
 * a grid of labelled icon tiles shown through MenuAdapter. onCreate sets the layout, loads a
 * banner ad, looks up the grids, builds the tabs and then calls loadData, which fills all three
 * grids and gives each its own click listener. A click reads the tapped entry by position and
 * switches on its drawable id to pick a handler. Most handlers check a permission for the cached
 * user id and show a fixed refusal message when it is denied; the voucher and report handlers move
 * right-to-left to another activity when allowed. onCreate, onDestroy, every listener and every
 * handler catch Exception, log it through LogHelper and show its message instead of letting it
 * escape.
 */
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

public class MenuInventoryActivity extends ActivityBase
{
    /**
     * One grid per tab; each gets its own adapter and listener in loadMenuItems, so all three must
     * be looked up in onCreate before that runs.
     */
    GridView gridViewMasterMenu, gridViewReportMenu, gridViewVoucherMenu;

    /**
     * The tabs are built by hand from child layouts of this host rather than by a TabActivity,
     * which is why onCreate must call setup() on it first.
     */
    TabHost tabHost;

    /**
     * Wraps super.onDestroy in the class's usual catch, so a failure during teardown is logged and
     * shown rather than thrown.
     */
    @Override
    protected void onDestroy()
    {
        try
        {
            super.onDestroy();
        }
        catch(Exception e)
        {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    /**
     * Does not call super.onBackPressed, so back never falls through to the default behaviour
     * here; it sends the user to HomeActivity, moving left-to-right, the reverse of the
     * right-to-left moves made by the menu handlers.
     */
    @Override
    public void onBackPressed()
    {
        super.navigateFromLeftToRight(HomeActivity.class, false);
    }

    /**
     * The order of steps matters: layout, ad, grid lookups, tabs and only then loadData, because
     * loadMenuItems calls setAdapter on the three grid fields and would throw a
     * NullPointerException if they were still unset.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            // Runs first so that the findViewById lookups below can find the ad container, the
            // three grids, the tab host and the three tab contents. Any missing id gives null, and
            // the resulting NullPointerException lands in the catch below, which skips the rest of
            // the setup.
            super.onCreate(savedInstanceState, R.layout.inv_menu_inventory_screen, false);

            // Requests a SMART_BANNER ad whose unit id comes from a string resource; this happens
            // before the grids are wired, so an exception here leaves the whole menu empty.
            loadAds(findViewById(R.id.adContainer), R.string.menu_inventory_screen_ad_unit_id, AdSize.SMART_BANNER);

            gridViewMasterMenu = (GridView)findViewById(R.id.gridViewMasterMenu);
            gridViewVoucherMenu = (GridView)findViewById(R.id.gridViewVoucherMenu);
            gridViewReportMenu = (GridView)findViewById(R.id.gridViewReportMenu);

            tabHost = (TabHost)findViewById(R.id.tabHost);
            // A TabHost that is found through findViewById needs setup() before the first addTab
            // call, otherwise adding tabs fails.
            tabHost.setup();

            // Each TabSpec pairs a tag and indicator text, here the same string, with the id of a
            // child view inside the host that becomes the tab's content.
            TabHost.TabSpec ts = tabHost.newTabSpec("Master");
            ts.setIndicator("Master");
            ts.setContent(R.id.master_tab);

            TabHost.TabSpec tv = tabHost.newTabSpec("Voucher");
            tv.setIndicator("Voucher");
            tv.setContent(R.id.voucher_tab);

            TabHost.TabSpec tr = tabHost.newTabSpec("Report");
            tr.setIndicator("Report");
            tr.setContent(R.id.report_tab);

            // Tab indexes follow the order of these calls: Master is 0, Voucher is 1 and Report is
            // 2.
            tabHost.addTab(ts);
            tabHost.addTab(tv);
            tabHost.addTab(tr);

            // Index 1 is the second tab added, so the screen opens on Voucher rather than on
            // Master, the first tab shown.
            tabHost.setCurrentTab(1);

            // Runs last so that all three grid fields already point at their views when the
            // adapters are attached.
            loadData();
        }
        catch (Exception e)
        {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    /**
     * Its only step is loadMenuItems; anything thrown while building the menus reaches the catch
     * in onCreate.
     */
    private void loadData() throws Exception
    {
        loadMenuItems();
    }

    /**
     * For each tab this builds a list of (label, drawable id) pairs, hands it to a new MenuAdapter
     * and attaches a listener that dispatches on the drawable id rather than on the raw position.
     * Reordering a list therefore does not change which handler a tile runs. Each list is final so
     * that its anonymous listener can capture it.
     */
    private void loadMenuItems()
    {
        // The drawable id in each pair is also the dispatch key below, so within one list an id
        // must be unique for its tile to reach its own handler.
        final List<EKeyValuePair<String, Integer>> masterMenuItems = new ArrayList<>();

        masterMenuItems.add(new EKeyValuePair<>("Add Item", R.drawable.add_item_master));
        masterMenuItems.add(new EKeyValuePair<>("Search Item", R.drawable.search_item_master));
        masterMenuItems.add(new EKeyValuePair<>("List Item", R.drawable.list_item_master));

        MenuAdapter masterMenuAdapter = new MenuAdapter(MenuInventoryActivity.this, masterMenuItems);

        gridViewMasterMenu.setAdapter(masterMenuAdapter);

        // The position supplied by the grid is used directly as an index into masterMenuItems, the
        // same list passed to the adapter above.
        gridViewMasterMenu.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                try
                {
                    // Example: tapping the third tile gives position 2, the "List Item" pair,
                    // whose Value R.drawable.list_item_master routes to onListItemMasterClick.
                    EKeyValuePair<String, Integer> keyValuePairMaster = (EKeyValuePair<String, Integer>) masterMenuItems.get(position);
                    // Switching on the Integer Value unboxes it, and Java needs each case label to
                    // be a compile-time constant, which the R.drawable fields must be for this to
                    // compile. An id with no matching case does nothing.
                    switch (keyValuePairMaster.Value)
                    {
                        case R.drawable.add_item_master:
                            onAddItemMasterClick(v);
                            break;
                        case R.drawable.list_item_master:
                            onListItemMasterClick(v);
                            break;
                        case R.drawable.search_item_master:
                            onSearchItemMasterClick(v);
                            break;
                    }
                }
                catch (Exception e)
                {
                    LogHelper.writeLog(e);
                    MenuInventoryActivity.this.showMessageBox(e.getMessage());
                }
            }
        });

        // Eighteen voucher tiles: sales quotation, sales order and sales, then the same three
        // purchase document types, each in Add, Search, List order.
        final List<EKeyValuePair<String, Integer>> voucherMenuItems = new ArrayList<>();

        voucherMenuItems.add(new EKeyValuePair<>("Add Sales Quotation", R.drawable.add_sale_quotation_voucher));
        voucherMenuItems.add(new EKeyValuePair<>("Search Sales Quotation", R.drawable.search_sale_quotation_voucher));
        voucherMenuItems.add(new EKeyValuePair<>("List Sales Quotation", R.drawable.list_sale_quotation_voucher));
        voucherMenuItems.add(new EKeyValuePair<>("Add Sales Order", R.drawable.add_sale_order_voucher));
        voucherMenuItems.add(new EKeyValuePair<>("Search Sales Order", R.drawable.search_sale_order_voucher));
        voucherMenuItems.add(new EKeyValuePair<>("List Sales Order", R.drawable.list_sale_order_voucher));
        voucherMenuItems.add(new EKeyValuePair<>("Add Sales", R.drawable.add_sale_voucher));
        voucherMenuItems.add(new EKeyValuePair<>("Search Sales", R.drawable.search_sale_voucher));
        voucherMenuItems.add(new EKeyValuePair<>("List Sales", R.drawable.list_sale_voucher));

        voucherMenuItems.add(new EKeyValuePair<>("Add Purchase Quotation", R.drawable.add_purchase_quotation_voucher));
        voucherMenuItems.add(new EKeyValuePair<>("Search Purchase Quotation", R.drawable.search_purchase_quotation_voucher));
        voucherMenuItems.add(new EKeyValuePair<>("List Purchase Quotation", R.drawable.list_purchase_quotation_voucher));
        voucherMenuItems.add(new EKeyValuePair<>("Add Purchase Order", R.drawable.add_purchase_order_voucher));
        voucherMenuItems.add(new EKeyValuePair<>("Search Purchase Order", R.drawable.search_purchase_order_voucher));
        voucherMenuItems.add(new EKeyValuePair<>("List Purchase Order", R.drawable.list_purchase_order_voucher));
        voucherMenuItems.add(new EKeyValuePair<>("Add Purchase", R.drawable.add_purchase_voucher));
        voucherMenuItems.add(new EKeyValuePair<>("Search Purchase", R.drawable.search_purchase_voucher));
        voucherMenuItems.add(new EKeyValuePair<>("List Purchase", R.drawable.list_purchase_voucher));

        MenuAdapter voucherMenuAdapter = new MenuAdapter(MenuInventoryActivity.this, voucherMenuItems);

        gridViewVoucherMenu.setAdapter(voucherMenuAdapter);

        // Same pattern as the master grid: the position indexes voucherMenuItems, and the entry's
        // drawable id selects the handler.
        gridViewVoucherMenu.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                try
                {
                    // Example: position 4 is the fifth entry, "Search Sales Order", which reaches
                    // onSearchSaleOrderVoucherClick through R.drawable.search_sale_order_voucher.
                    EKeyValuePair<String, Integer> keyValuePairVoucher = (EKeyValuePair<String, Integer>) voucherMenuItems.get(position);
                    // Each of the eighteen ids added above has a case here, so every voucher tile
                    // reaches a handler. The cases are grouped Add, List, Search, which is not the
                    // order of the list, but that does not matter because matching is by id.
                    switch (keyValuePairVoucher.Value)
                    {
                        case R.drawable.add_sale_quotation_voucher:
                            onAddSaleQuotationVoucherClick(v);
                            break;
                        case R.drawable.list_sale_quotation_voucher:
                            onListSaleQuotationVoucherClick(v);
                            break;
                        case R.drawable.search_sale_quotation_voucher:
                            onSearchSaleQuotationVoucherClick(v);
                            break;
                        case R.drawable.add_sale_order_voucher:
                            onAddSaleOrderVoucherClick(v);
                            break;
                        case R.drawable.list_sale_order_voucher:
                            onListSaleOrderVoucherClick(v);
                            break;
                        case R.drawable.search_sale_order_voucher:
                            onSearchSaleOrderVoucherClick(v);
                            break;
                        case R.drawable.add_sale_voucher:
                            onAddSaleVoucherClick(v);
                            break;
                        case R.drawable.list_sale_voucher:
                            onListSaleVoucherClick(v);
                            break;
                        case R.drawable.search_sale_voucher:
                            onSearchSaleVoucherClick(v);
                            break;
                        case R.drawable.add_purchase_quotation_voucher:
                            onAddPurchaseQuotationVoucherClick(v);
                            break;
                        case R.drawable.list_purchase_quotation_voucher:
                            onListPurchaseQuotationVoucherClick(v);
                            break;
                        case R.drawable.search_purchase_quotation_voucher:
                            onSearchPurchaseQuotationVoucherClick(v);
                            break;
                        case R.drawable.add_purchase_order_voucher:
                            onAddPurchaseOrderVoucherClick(v);
                            break;
                        case R.drawable.list_purchase_order_voucher:
                            onListPurchaseOrderVoucherClick(v);
                            break;
                        case R.drawable.search_purchase_order_voucher:
                            onSearchPurchaseOrderVoucherClick(v);
                            break;
                        case R.drawable.add_purchase_voucher:
                            onAddPurchaseVoucherClick(v);
                            break;
                        case R.drawable.list_purchase_voucher:
                            onListPurchaseVoucherClick(v);
                            break;
                        case R.drawable.search_purchase_voucher:
                            onSearchPurchaseVoucherClick(v);
                            break;
                    }
                }
                catch (Exception e)
                {
                    LogHelper.writeLog(e);
                    MenuInventoryActivity.this.showMessageBox(e.getMessage());
                }
            }
        });

        // Nine real report tiles followed by two padding tiles, eleven entries in all.
        final List<EKeyValuePair<String, Integer>> reportMenuItems = new ArrayList<>();
        // Holds the padding drawable id so that both padding entries can reuse the same value.
        Integer placeHolder;
        reportMenuItems.add(new EKeyValuePair<>("Item Ledger", R.drawable.item_ledger));
        reportMenuItems.add(new EKeyValuePair<>("Performance",R.drawable.items_performance));
        reportMenuItems.add(new EKeyValuePair<>("Inactive Items", R.drawable.item_inactive));
        reportMenuItems.add(new EKeyValuePair<>("Stock Status", R.drawable.stock_status));
        reportMenuItems.add(new EKeyValuePair<>("Stock Analysis", R.drawable.stock_analysis));
        reportMenuItems.add(new EKeyValuePair<>("Pending Sales Orders", R.drawable.pending_sale_orders));
        reportMenuItems.add(new EKeyValuePair<>("Pending Purchase Orders", R.drawable.pending_purchase_orders));
        reportMenuItems.add(new EKeyValuePair<>("Sales Order Processing", R.drawable.sale_order_processing));
        reportMenuItems.add(new EKeyValuePair<>("Purchase Order Processing", R.drawable.purchase_order_processing));

        // The assignment inside the argument stores R.drawable.place_holder in placeHolder and
        // passes that same value on, so both padding pairs end up with an empty label and an
        // identical id.
        reportMenuItems.add(new EKeyValuePair<>("", placeHolder = R.drawable.place_holder));
        reportMenuItems.add(new EKeyValuePair<>("", placeHolder));

        MenuAdapter reportMenuAdapter = new MenuAdapter(MenuInventoryActivity.this, reportMenuItems);

        gridViewReportMenu.setAdapter(reportMenuAdapter);

        // Each report tile is dispatched through the same lookup by position and then by drawable
        // id as the other two grids.
        gridViewReportMenu.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                try
                {
                    // Example: position 9 or 10 picks a padding entry whose Value is place_holder.
                    // No case below matches it, so tapping either padding tile does nothing.
                    EKeyValuePair<String, Integer> keyValuePairReport = (EKeyValuePair<String, Integer>) reportMenuItems.get(position);
                    // There are nine cases, one for each real report. The "Item Ledger" tile,
                    // whose drawable is item_ledger, is routed to onStockLedgerClick.
                    switch (keyValuePairReport.Value)
                    {
                        case R.drawable.item_inactive:
                            onInactiveItemsClick(v);
                            break;
                        case R.drawable.item_ledger:
                            onStockLedgerClick(v);
                            break;
                        case R.drawable.pending_sale_orders:
                            onPendingSaleOrdersClick(v);
                            break;
                        case R.drawable.pending_purchase_orders:
                            onPendingPurchaseOrdersClick(v);
                            break;
                        case R.drawable.sale_order_processing:
                            onSaleOrderProcessingClick(v);
                            break;
                        case R.drawable.purchase_order_processing:
                            onPurchaseOrderProcessingClick(v);
                            break;
                        case R.drawable.stock_analysis:
                            onStockAnalysisClick(v);
                            break;
                        case R.drawable.stock_status:
                            onStockStatusClick(v);
                            break;
                        case R.drawable.items_performance:
                            onItemsPerformanceClick(v);
                            break;
                    }
                }
                catch (Exception e)
                {
                    LogHelper.writeLog(e);
                    MenuInventoryActivity.this.showMessageBox(e.getMessage());
                }
            }
        });
    }

    /**
     * Handles the "Add Item" tile. userPermissions and cache are inherited fields; the check asks
     * about the user id held in cache, and a false result shows the standard refusal text. An
     * exception thrown by the check itself is logged and its message shown.
     */
    private void onAddItemMasterClick(View v)
    {
        try
        {
            if(userPermissions.hasItemMasterPermission(cache.getUserId()))
            {

            }
            else
            {
                // The same refusal text is written out as a literal in every gated handler in this
                // class, so changing the wording means editing each copy.
                showMessageBox("You do not have permission to perform this operation.");
            }
        }
        catch(Exception e)
        {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    /**
     * Handles the "List Item" tile, using the same hasItemMasterPermission check as the other two
     * master tiles, so that one permission governs all three.
     */
    private void onListItemMasterClick(View v)
    {
        try
        {
            if(userPermissions.hasItemMasterPermission(cache.getUserId()))
            {

            }
            else
            {
                showMessageBox("You do not have permission to perform this operation.");
            }
        }
        catch(Exception e)
        {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    /**
     * Handles the "Search Item" tile, gated like the other master tiles by
     * hasItemMasterPermission.
     */
    private void onSearchItemMasterClick(View v)
    {
        try
        {
            if(userPermissions.hasItemMasterPermission(cache.getUserId()))
            {

            }
            else
            {
                showMessageBox("You do not have permission to perform this operation.");
            }
        }
        catch(Exception e)
        {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    /**
     * Add, List and Search Sales Order all ask hasSaleOrderPermission, so granting that one
     * permission opens all three screens.
     */
    private void onAddSaleOrderVoucherClick(View v)
    {
        try
        {
            if(userPermissions.hasSaleOrderPermission(cache.getUserId()))
            {
                super.navigateFromRightToLeft(AddSaleOrderVoucherActivity.class, false);
            }
            else
            {
                showMessageBox("You do not have permission to perform this operation.");
            }
        }
        catch(Exception e)
        {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    /**
     * Handles the "List Sales Order" tile; when the sale-order permission is granted it moves
     * right-to-left to ListSaleOrderVoucherActivity.
     */
    private void onListSaleOrderVoucherClick(View v)
    {
        try
        {
            if(userPermissions.hasSaleOrderPermission(cache.getUserId()))
            {
                super.navigateFromRightToLeft(ListSaleOrderVoucherActivity.class, false);
            }
            else
            {
                showMessageBox("You do not have permission to perform this operation.");
            }
        }
        catch(Exception e)
        {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    /**
     * Handles the "Search Sales Order" tile and opens SearchSaleOrderVoucherActivity under the
     * same sale-order permission.
     */
    private void onSearchSaleOrderVoucherClick(View v)
    {
        try
        {
            if(userPermissions.hasSaleOrderPermission(cache.getUserId()))
            {
                super.navigateFromRightToLeft(SearchSaleOrderVoucherActivity.class, false);
            }
            else
            {
                showMessageBox("You do not have permission to perform this operation.");
            }
        }
        catch(Exception e)
        {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    /**
     * The plain sales tiles check hasSalesPermission, which is separate from the sale-order and
     * sales-quotation checks, so a user may be allowed one of these groups and refused another.
     */
    private void onAddSaleVoucherClick(View v)
    {
        try
        {
            if(userPermissions.hasSalesPermission(cache.getUserId()))
            {
                super.navigateFromRightToLeft(AddSaleVoucherActivity.class, false);
            }
            else
            {
                showMessageBox("You do not have permission to perform this operation.");
            }
        }
        catch(Exception e)
        {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    /**
     * Handles the "List Sales" tile under hasSalesPermission and opens ListSaleVoucherActivity.
     */
    private void onListSaleVoucherClick(View v)
    {
        try
        {
            if(userPermissions.hasSalesPermission(cache.getUserId()))
            {
                super.navigateFromRightToLeft(ListSaleVoucherActivity.class, false);
            }
            else
            {
                showMessageBox("You do not have permission to perform this operation.");
            }
        }
        catch(Exception e)
        {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    /**
     * Handles the "Search Sales" tile under hasSalesPermission and opens
     * SearchSaleVoucherActivity.
     */
    private void onSearchSaleVoucherClick(View v)
    {
        try
        {
            if(userPermissions.hasSalesPermission(cache.getUserId()))
            {
                super.navigateFromRightToLeft(SearchSaleVoucherActivity.class, false);
            }
            else
            {
                showMessageBox("You do not have permission to perform this operation.");
            }
        }
        catch(Exception e)
        {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    /**
     * The three sales-quotation tiles share hasSalesQuotationPermission; this one opens
     * AddSaleQuotationVoucherActivity.
     */
    private void onAddSaleQuotationVoucherClick(View v)
    {
        try
        {
            if(userPermissions.hasSalesQuotationPermission(cache.getUserId()))
            {
                super.navigateFromRightToLeft(AddSaleQuotationVoucherActivity.class, false);
            }
            else
            {
                showMessageBox("You do not have permission to perform this operation.");
            }
        }
        catch(Exception e)
        {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    /**
     * Handles the "List Sales Quotation" tile under the sales-quotation permission.
     */
    private void onListSaleQuotationVoucherClick(View v)
    {
        try
        {
            if(userPermissions.hasSalesQuotationPermission(cache.getUserId()))
            {
                super.navigateFromRightToLeft(ListSaleQuotationVoucherActivity.class, false);
            }
            else
            {
                showMessageBox("You do not have permission to perform this operation.");
            }
        }
        catch(Exception e)
        {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    /**
     * Handles the "Search Sales Quotation" tile under the sales-quotation permission.
     */
    private void onSearchSaleQuotationVoucherClick(View v)
    {
        try
        {
            if(userPermissions.hasSalesQuotationPermission(cache.getUserId()))
            {
                super.navigateFromRightToLeft(SearchSaleQuotationVoucherActivity.class, false);
            }
            else
            {
                showMessageBox("You do not have permission to perform this operation.");
            }
        }
        catch(Exception e)
        {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    /**
     * The purchase side mirrors the sales side: each purchase document type has one permission
     * covering its Add, List and Search tiles; here that permission is
     * hasPurchaseQuotationPermission.
     */
    private void onAddPurchaseQuotationVoucherClick(View v)
    {
        try
        {
            if(userPermissions.hasPurchaseQuotationPermission(cache.getUserId()))
            {
                super.navigateFromRightToLeft(AddPurchaseQuotationVoucherActivity.class, false);
            }
            else
            {
                showMessageBox("You do not have permission to perform this operation.");
            }
        }
        catch(Exception e)
        {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    /**
     * Handles the "List Purchase Quotation" tile and opens ListPurchaseQuotationVoucherActivity.
     */
    private void onListPurchaseQuotationVoucherClick(View v)
    {
        try
        {
            if(userPermissions.hasPurchaseQuotationPermission(cache.getUserId()))
            {
                super.navigateFromRightToLeft(ListPurchaseQuotationVoucherActivity.class, false);
            }
            else
            {
                showMessageBox("You do not have permission to perform this operation.");
            }
        }
        catch(Exception e)
        {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    /**
     * Handles the "Search Purchase Quotation" tile and opens
     * SearchPurchaseQuotationVoucherActivity.
     */
    private void onSearchPurchaseQuotationVoucherClick(View v)
    {
        try
        {
            if(userPermissions.hasPurchaseQuotationPermission(cache.getUserId()))
            {
                super.navigateFromRightToLeft(SearchPurchaseQuotationVoucherActivity.class, false);
            }
            else
            {
                showMessageBox("You do not have permission to perform this operation.");
            }
        }
        catch(Exception e)
        {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    /**
     * The three purchase-order tiles are gated by hasPurchaseOrderPermission; this one opens
     * AddPurchaseOrderVoucherActivity.
     */
    private void onAddPurchaseOrderVoucherClick(View v)
    {
        try
        {
            if(userPermissions.hasPurchaseOrderPermission(cache.getUserId()))
            {
                super.navigateFromRightToLeft(AddPurchaseOrderVoucherActivity.class, false);
            }
            else
            {
                showMessageBox("You do not have permission to perform this operation.");
            }
        }
        catch(Exception e)
        {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    /**
     * Handles the "List Purchase Order" tile under the purchase-order permission.
     */
    private void onListPurchaseOrderVoucherClick(View v)
    {
        try
        {
            if(userPermissions.hasPurchaseOrderPermission(cache.getUserId()))
            {
                super.navigateFromRightToLeft(ListPurchaseOrderVoucherActivity.class, false);
            }
            else
            {
                showMessageBox("You do not have permission to perform this operation.");
            }
        }
        catch(Exception e)
        {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    /**
     * Handles the "Search Purchase Order" tile under the purchase-order permission.
     */
    private void onSearchPurchaseOrderVoucherClick(View v)
    {
        try
        {
            if(userPermissions.hasPurchaseOrderPermission(cache.getUserId()))
            {
                super.navigateFromRightToLeft(SearchPurchaseOrderVoucherActivity.class, false);
            }
            else
            {
                showMessageBox("You do not have permission to perform this operation.");
            }
        }
        catch(Exception e)
        {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    /**
     * The three plain purchase tiles are gated by hasPurchasePermission, which is separate from
     * the purchase-order and purchase-quotation checks.
     */
    private void onAddPurchaseVoucherClick(View v)
    {
        try
        {
            if(userPermissions.hasPurchasePermission(cache.getUserId()))
            {
                super.navigateFromRightToLeft(AddPurchaseVoucherActivity.class, false);
            }
            else
            {
                showMessageBox("You do not have permission to perform this operation.");
            }
        }
        catch(Exception e)
        {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    /**
     * Handles the "List Purchase" tile and opens ListPurchaseVoucherActivity.
     */
    private void onListPurchaseVoucherClick(View v)
    {
        try
        {
            if(userPermissions.hasPurchasePermission(cache.getUserId()))
            {
                super.navigateFromRightToLeft(ListPurchaseVoucherActivity.class, false);
            }
            else
            {
                showMessageBox("You do not have permission to perform this operation.");
            }
        }
        catch(Exception e)
        {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    /**
     * Handles the "Search Purchase" tile and opens SearchPurchaseVoucherActivity.
     */
    private void onSearchPurchaseVoucherClick(View v)
    {
        try
        {
            if(userPermissions.hasPurchasePermission(cache.getUserId()))
            {
                super.navigateFromRightToLeft(SearchPurchaseVoucherActivity.class, false);
            }
            else
            {
                showMessageBox("You do not have permission to perform this operation.");
            }
        }
        catch(Exception e)
        {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    /**
     * From here on, each report tile has its own permission, unlike the voucher groups where one
     * permission covers three tiles. The "Stock Status" tile leads to StockStatusFilterActivity.
     */
    private void onStockStatusClick(View v)
    {
        try
        {
            if(userPermissions.hasStockStatusPermission(cache.getUserId()))
            {
                super.navigateFromRightToLeft(StockStatusFilterActivity.class, false);
            }
            else
            {
                showMessageBox("You do not have permission to perform this operation.");
            }
        }
        catch(Exception e)
        {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    /**
     * Handles the "Stock Analysis" tile: it checks hasStockAnalysisPermission and moves to
     * StockAnalysisFilterActivity.
     */
    private void onStockAnalysisClick(View v)
    {
        try
        {
            if(userPermissions.hasStockAnalysisPermission(cache.getUserId()))
            {
                super.navigateFromRightToLeft(StockAnalysisFilterActivity.class, false);
            }
            else
            {
                showMessageBox("You do not have permission to perform this operation.");
            }
        }
        catch(Exception e)
        {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    /**
     * Handles the "Item Ledger" tile: the permission checked is hasStockLedgerPermission, and the
     * screen opened is ItemLedgerFilterActivity.
     */
    private void onStockLedgerClick(View v)
    {
        try
        {
            if(userPermissions.hasStockLedgerPermission(cache.getUserId()))
            {
                super.navigateFromRightToLeft(ItemLedgerFilterActivity.class, false);
            }
            else
            {
                showMessageBox("You do not have permission to perform this operation.");
            }
        }
        catch(Exception e)
        {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    /**
     * Handles the "Pending Sales Orders" tile and opens PendingSaleOrdersFilterActivity, with a
     * plural "Orders" in the name.
     */
    private void onPendingSaleOrdersClick(View v)
    {
        try
        {
            if(userPermissions.hasPendingSaleOrdersPermission(cache.getUserId()))
            {
                super.navigateFromRightToLeft(PendingSaleOrdersFilterActivity.class, false);
            }
            else
            {
                showMessageBox("You do not have permission to perform this operation.");
            }
        }
        catch(Exception e)
        {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    /**
     * Handles the "Pending Purchase Orders" tile and opens PendingPurchaseOrdersFilterActivity
     * under its own permission.
     */
    private void onPendingPurchaseOrdersClick(View v)
    {
        try
        {
            if(userPermissions.hasPendingPurchaseOrdersPermission(cache.getUserId()))
            {
                super.navigateFromRightToLeft(PendingPurchaseOrdersFilterActivity.class, false);
            }
            else
            {
                showMessageBox("You do not have permission to perform this operation.");
            }
        }
        catch(Exception e)
        {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    /**
     * The order-processing reports have no permission of their own.
     */
    private void onSaleOrderProcessingClick(View v)
    {
        try
        {
            // Moves to PendingSaleOrderFilterActivity, with a singular "Order" in the name, which
            // is a different class from the PendingSaleOrdersFilterActivity opened by the "Pending
            // Sales Orders" tile.
            super.navigateFromRightToLeft(PendingSaleOrderFilterActivity.class, false);
        }
        catch(Exception e)
        {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    /**
     * Handles the "Purchase Order Processing" tile with no permission check, moving to
     * PendingPurchaseOrderFilterActivity, with a singular "Order" in the name.
     */
    private void onPurchaseOrderProcessingClick(View v)
    {
        try
        {
            // This is a different target from the PendingPurchaseOrdersFilterActivity used by
            // onPendingPurchaseOrdersClick.
            super.navigateFromRightToLeft(PendingPurchaseOrderFilterActivity.class, false);
        }
        catch(Exception e)
        {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    /**
     * Handles the "Inactive Items" tile: it checks hasInactiveItemsPermission and opens
     * InactiveItemsFilterActivity.
     */
    private void onInactiveItemsClick(View v)
    {
        try
        {
            if(userPermissions.hasInactiveItemsPermission(cache.getUserId()))
            {
                super.navigateFromRightToLeft(InactiveItemsFilterActivity.class, false);
            }
            else
            {
                showMessageBox("You do not have permission to perform this operation.");
            }
        }
        catch(Exception e)
        {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    /**
     * Handles the "Performance" tile, whose drawable is items_performance: it checks
     * hasItemsPerformancePermission and opens ItemsPerformanceFilterActivity.
     */
    private void onItemsPerformanceClick(View v)
    {
        try
        {
            if(userPermissions.hasItemsPerformancePermission(cache.getUserId()))
            {
                super.navigateFromRightToLeft(ItemsPerformanceFilterActivity.class, false);
            }
            else
            {
                showMessageBox("You do not have permission to perform this operation.");
            }
        }
        catch(Exception e)
        {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

}
