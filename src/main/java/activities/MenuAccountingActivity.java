/*
 * Builds the accounting menu screen: three tile grids, for master records, vouchers and reports,
 * placed on three tabs, with a banner ad above them. onCreate installs the layout and ad, finds
 * the views, builds the tabs and then fills the grids through loadData and loadMenuItems. Each
 * grid gets a list of label and drawable pairs. Its click listener reads the tapped pair back from
 * that same list and switches on the drawable id to pick a handler. Every handler asks the
 * inherited userPermissions object whether the cached user id may use that area, then either
 * slides to the matching activity or shows a refusal message; exceptions are logged and their
 * message is shown.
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

/**
 * Relies on ActivityBase for the three-argument onCreate, ad loading, the two slide navigations,
 * showMessageBox, and the userPermissions and cache fields used by every click handler below,
 * since none of these are declared here.
 */
public class MenuAccountingActivity extends ActivityBase
{
    // Control declarations.
    GridView gridViewMasterMenu;
    /**
     * These grids are assigned in onCreate before loadMenuItems sets their adapters and listeners,
     * so loadMenuItems must not run before the lookups.
     */
    GridView gridViewVoucherMenu;
    GridView gridViewReportMenu;
    /**
     * Holds the three tabs whose content views contain the grids; it is configured once in
     * onCreate.
     */
    TabHost tabHost;
    // End of control declarations.

    @Override
    protected void onDestroy()
    {
        // The base teardown is wrapped so that a failure there is logged and shown as a message
        // instead of escaping the lifecycle callback.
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

    /**
     * Back does not pop this screen the default way: it navigates to HomeActivity with the
     * left-to-right slide, and super.onBackPressed is not called.
     */
    @Override
    public void onBackPressed()
    {
        super.navigateFromLeftToRight(HomeActivity.class, false);
    }

    /**
     * Order matters: the layout must be installed by the base call before any findViewById, and
     * the tabs are built before the grids are filled. Any exception in these steps is caught, so
     * the screen still opens with a message.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            // Every view looked up below comes from the layout id passed here; the last argument
            // is passed through to ActivityBase as false.
            super.onCreate(savedInstanceState, R.layout.acc_menu_accounting_screen, false);

            // Requests a smart banner into the ad container, using the ad unit id held in the
            // string resource for this screen.
            super.loadAds(findViewById(R.id.adContainer), R.string.menu_accounting_screen_ad_unit_id, AdSize.SMART_BANNER);

            // Initialize control objects.
            gridViewMasterMenu = (GridView)findViewById(R.id.gridViewMasterMenu);
            gridViewVoucherMenu = (GridView)findViewById(R.id.gridViewVoucherMenu);
            gridViewReportMenu = (GridView)findViewById(R.id.gridViewReportMenu);
            // If the layout lacked one of these ids, the field would be null and the first use
            // below would throw, to be handled by this method's catch.
            tabHost = (TabHost)findViewById(R.id.tabHost);
            // End of initialize control objects.

            // Configure tabhost.
            tabHost.setup();
            // A TabHost obtained with findViewById needs setup() before any tab is added. Each
            // spec then uses the same text for its tag and its visible indicator and names a child
            // view of the layout as its content.
            TabHost.TabSpec spec1 = tabHost.newTabSpec("Master");
            spec1.setIndicator("Master");
            spec1.setContent(R.id.master_tab);
            TabHost.TabSpec spec2 = tabHost.newTabSpec("Voucher");
            spec2.setIndicator("Voucher");
            spec2.setContent(R.id.voucher_tab);
            TabHost.TabSpec spec3 = tabHost.newTabSpec("Report");
            spec3.setIndicator("Report");
            spec3.setContent(R.id.report_tab);
            // Tabs are indexed in the order they are added: Master is 0, Voucher is 1 and Report
            // is 2.
            tabHost.addTab(spec1);
            tabHost.addTab(spec2);
            tabHost.addTab(spec3);
            // Index 1 selects the Voucher tab, so the screen opens on vouchers rather than on the
            // first tab added.
            tabHost.setCurrentTab(1);
            // End of configure tabhost.

            loadData();
        }
        catch (Exception ex)
        {
            // Failures anywhere in creation, including while building the menus, end up here: they
            // are logged first, then the message is shown.
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * The single loading step called from onCreate; because it declares Exception, onCreate's
     * catch handles anything thrown from it.
     */
    private void loadData() throws Exception
    {
        loadMenuItems();
    }

    /**
     * Fills the three grids in turn. For each one, the list is final so that the anonymous click
     * listener can capture it, and the adapter is built over that same list. The listener maps a
     * tapped position back to the list entry. Dispatch keys on the drawable id in the entry's
     * Value, not on the label or the position, so two tiles in one grid must not share a drawable,
     * or both would reach the same handler.
     */
    private void loadMenuItems()
    {
        // Populate Master Menu items.
        final List<EKeyValuePair> masterMenuItems = new ArrayList<EKeyValuePair>();
        // Tiles are added in this order. For example, position 0 is Add Party; a tap there
        // resolves to add_party_master and so to onAddPartyMasterClick.
        masterMenuItems.add(new EKeyValuePair("Add Party", R.drawable.add_party_master));
        masterMenuItems.add(new EKeyValuePair("Search Party", R.drawable.search_party_master));
        masterMenuItems.add(new EKeyValuePair("List Party", R.drawable.list_party_master));
        // End of populate Master Menu items.

        // Initialize the grid adapter.
        final MenuAdapter mMenuAdapter = new MenuAdapter(this, masterMenuItems);
        // The adapter is given the same list instance that the listener below indexes by position.
        gridViewMasterMenu.setAdapter(mMenuAdapter);
        // End of initialize the grid adapter.

        gridViewMasterMenu.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            // Runs on each tap of a master tile, with the tile's position in the grid.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                try
                {
                    // An out-of-range position, or a Value that is not an Integer, would throw
                    // here and be handled by the catch below.
                    EKeyValuePair clickedItem = masterMenuItems.get(position);
                    // Value holds the drawable resource id stored when the item was created;
                    // unboxing it gives the switch key.
                    int image = (Integer)clickedItem.Value;

                    // Case labels are R.drawable constants, so a drawable id with no case falls
                    // through the switch and the tap does nothing.
                    switch (image)
                    {
                        // Listing, adding and searching parties all pass through the same party
                        // master permission check in their handlers.
                        case R.drawable.list_party_master:

                            // Call method to list parties.
                            onListPartyMasterClick(view);
                            // End of call method to list parties.

                            break;

                        case R.drawable.add_party_master:

                            // Call method to add a new party.
                            onAddPartyMasterClick(view);
                            // End of call method to add a new party.

                            break;

                        case R.drawable.search_party_master:

                            // Call method to search parties.
                            onSearchPartyMasterClick(view);
                            // End of call method to search parties.

                            break;
                    }
                }
                catch (Exception ex)
                {
                    // A failure while dispatching a tap leaves the screen unchanged and only
                    // reports the error.
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });

        // Populate Voucher Menu items.
        final List<EKeyValuePair> voucherMenuItems = new ArrayList<EKeyValuePair>();
        // Fifteen voucher tiles, in five groups of add, search and list: receipts, payments,
        // journals, debit notes and credit notes.
        voucherMenuItems.add(new EKeyValuePair("Add Receipt", R.drawable.add_receipt_voucher));
        voucherMenuItems.add(new EKeyValuePair("Search Receipt", R.drawable.search_receipt_voucher));
        voucherMenuItems.add(new EKeyValuePair("List Receipt", R.drawable.list_receipt_voucher));
        voucherMenuItems.add(new EKeyValuePair("Add Payment", R.drawable.add_payment_voucher));
        voucherMenuItems.add(new EKeyValuePair("Search Payment", R.drawable.search_payment_voucher));
        voucherMenuItems.add(new EKeyValuePair("List Payment", R.drawable.list_payment_voucher));
        voucherMenuItems.add(new EKeyValuePair("Add Journal", R.drawable.add_journal_voucher));
        voucherMenuItems.add(new EKeyValuePair("Search Journal", R.drawable.search_journal_voucher));
        voucherMenuItems.add(new EKeyValuePair("List Journal", R.drawable.list_journal_voucher));
        voucherMenuItems.add(new EKeyValuePair("Add Debit Note", R.drawable.add_debit_note_voucher));
        voucherMenuItems.add(new EKeyValuePair("Search Debit Note", R.drawable.search_debit_note_voucher));
        voucherMenuItems.add(new EKeyValuePair("List Debit Note", R.drawable.list_debit_note_voucher));
        voucherMenuItems.add(new EKeyValuePair("Add Credit Note", R.drawable.add_credit_note_voucher));
        voucherMenuItems.add(new EKeyValuePair("Search Credit Note", R.drawable.search_credit_note_voucher));
        voucherMenuItems.add(new EKeyValuePair("List Credit Note", R.drawable.list_credit_note_voucher));
        // End of populate Voucher Menu items.

        // Initialize the grid adapter.
        final MenuAdapter voucherMenuAdapter = new MenuAdapter(this, voucherMenuItems);
        // Same pattern as the master grid: the adapter and the listener share this list.
        gridViewVoucherMenu.setAdapter(voucherMenuAdapter);
        // End of initialize the grid adapter.

        gridViewVoucherMenu.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            // Runs on each tap of a voucher tile; the position indexes voucherMenuItems.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                try
                {
                    EKeyValuePair clickedItem = voucherMenuItems.get(position);
                    int image = (Integer)clickedItem.Value;

                    // The three cases for each voucher type share one permission in their
                    // handlers; for example, all three receipt cases end in a hasReceiptPermission
                    // check.
                    switch (image)
                    {
                        case R.drawable.list_receipt_voucher:

                            // Call method to list receipts.
                            onListReceiptVoucherClick(view);
                            // End of call method to list receipts.

                            break;

                        case R.drawable.add_receipt_voucher:

                            // Call method to add a new receipt.
                            onAddReceiptVoucherClick(view);
                            // End of call method to add a new receipt.

                            break;

                        case R.drawable.search_receipt_voucher:

                            // Call method to search receipts.
                            onSearchReceiptVoucherClick(view);
                            // End of call method to search receipts.

                            break;

                        case R.drawable.list_payment_voucher:

                            // Call method to list payments.
                            onListPaymentVoucherClick(view);
                            // End of call method to list payments.

                            break;

                        case R.drawable.add_payment_voucher:

                            // Call method to add a new payment.
                            onAddPaymentVoucherClick(view);
                            // End of call method to add a new payment.

                            break;

                        case R.drawable.search_payment_voucher:

                            // Call method to search payments.
                            onSearchPaymentVoucherClick(view);
                            // End of call method to search payments.

                            break;

                        case R.drawable.list_journal_voucher:

                            // Call method to list journals.
                            onListJournalVoucherClick(view);
                            // End of call method to list journals.

                            break;

                        case R.drawable.add_journal_voucher:

                            // Call method to add a new journal.
                            onAddJournalVoucherClick(view);
                            // End of call method to add a new journal.

                            break;

                        case R.drawable.search_journal_voucher:

                            // Call method to search journals.
                            onSearchJournalVoucherClick(view);
                            // End of call method to search journals.

                            break;

                        // The debit and credit note cases call handlers whose names lack the
                        // Voucher suffix, but those handlers follow the same check-then-navigate
                        // shape.
                        case R.drawable.list_debit_note_voucher:

                            // Call method to list debit notes.
                            onListDebitNoteClick(view);
                            // End of call method to list debit notes.

                            break;

                        case R.drawable.add_debit_note_voucher:

                            // Call method to add a new debit note.
                            onAddDebitNoteClick(view);
                            // End of call method to add a new debit note.

                            break;

                        case R.drawable.search_debit_note_voucher:

                            // Call method to search debit notes.
                            onSearchDebitNoteClick(view);
                            // End of call method to search debit notes.

                            break;

                        case R.drawable.list_credit_note_voucher:

                            // Call method to list credit notes.
                            onListCreditNoteClick(view);
                            // End of call method to list credit notes.

                            break;

                        case R.drawable.add_credit_note_voucher:

                            // Call method to add a new credit note.
                            onAddCreditNoteClick(view);
                            // End of call method to add a new credit note.

                            break;

                        case R.drawable.search_credit_note_voucher:

                            // Call method to search credit notes.
                            onSearchCreditNoteClick(view);
                            // End of call method to search credit notes.

                            break;
                    }
                }
                catch (Exception ex)
                {
                    // Errors in voucher dispatch are handled as in the master grid: logged, then
                    // shown.
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });

        // Populate Report Menu items.
        final List<EKeyValuePair> reportMenuItems = new ArrayList<EKeyValuePair>();
        // Twelve report entries: ten real reports, followed by two place_holder tiles.
        reportMenuItems.add(new EKeyValuePair("Account Ledger", R.drawable.account_ledger));
        reportMenuItems.add(new EKeyValuePair("Performance", R.drawable.accounts_performance));
        reportMenuItems.add(new EKeyValuePair("Inactive Accounts", R.drawable.account_inactive));
        reportMenuItems.add(new EKeyValuePair("Day Book", R.drawable.day_book));
        reportMenuItems.add(new EKeyValuePair("Sales Register", R.drawable.sale_register));
        reportMenuItems.add(new EKeyValuePair("Purchase Register", R.drawable.purchase_register));
        reportMenuItems.add(new EKeyValuePair("Amount Receivable", R.drawable.amount_receivable));
        reportMenuItems.add(new EKeyValuePair("Amount Payable", R.drawable.amount_payable));
        reportMenuItems.add(new EKeyValuePair("Bills Receivable", R.drawable.bills_receivable));
        reportMenuItems.add(new EKeyValuePair("Bills Payable", R.drawable.bills_payable));
        // The two place_holder entries have no matching case in the switch below, so tapping
        // either one neither navigates nor shows anything.
        reportMenuItems.add(new EKeyValuePair("", R.drawable.place_holder));
        reportMenuItems.add(new EKeyValuePair("", R.drawable.place_holder));
        // End of populate Report Menu items.

        // Initialize the grid adapter.
        final MenuAdapter reportMenuAdapter = new MenuAdapter(this, reportMenuItems);
        // As with the other grids, the adapter and the listener below share this list.
        gridViewReportMenu.setAdapter(reportMenuAdapter);
        // End of initialize the grid adapter.

        gridViewReportMenu.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            // Runs on each tap of a report tile; the position indexes reportMenuItems.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                try
                {
                    EKeyValuePair clickedItem = reportMenuItems.get(position);
                    int image = (Integer)clickedItem.Value;

                    // Every report case leads to a filter screen, and each report has its own
                    // permission check rather than a shared one.
                    switch (image)
                    {
                        case R.drawable.account_ledger:

                            // Call method to show account ledger.
                            onAccountLedgerClick(view);
                            // End of call method to show account ledger.

                            break;

                        case R.drawable.accounts_performance:

                            // Call method to show accounts performance.
                            onAccountsPerformanceClick(view);
                            // End of call method to show accounts performance.

                            break;

                        case R.drawable.account_inactive:

                            // Call method to show inactive accounts.
                            onInactiveAccountsClick(view);
                            // End of call method to show inactive accounts.

                            break;

                        case R.drawable.day_book:

                            // Call method to show day book.
                            onDayBookClick(view);
                            // End of call method to show day book.

                            break;

                        case R.drawable.sale_register:

                            // Call method to show sale register.
                            onSaleRegisterClick(view);
                            // End of call method to show sale register.

                            break;

                        case R.drawable.purchase_register:

                            // Call method to show purchase register.
                            onPurchaseRegisterClick(view);
                            // End of call method to show purchase register.

                            break;

                        case R.drawable.amount_receivable:

                            // Call method to show amount receivable.
                            onAmountReceivableClick(view);
                            // End of call method to show amount receivable.

                            break;

                        case R.drawable.amount_payable:

                            // Call method to show amount payable.
                            onAmountPayableClick(view);
                            // End of call method to show amount payable.

                            break;

                        case R.drawable.bills_receivable:

                            // Call method to show bills receivable.
                            onBillsReceivableClick(view);
                            // End of call method to show bills receivable.

                            break;

                        case R.drawable.bills_payable:

                            // Call method to show bills payable.
                            onBillsPayableClick(view);
                            // End of call method to show bills payable.

                            break;
                    }
                }
                catch (Exception ex)
                {
                    // Report dispatch errors are logged and shown, like those of the other two
                    // grids.
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });
    }

    //region ACCOUNTS - MASTER CLICK EVENT METHODS
    private void onAddPartyMasterClick(View view)
    {
        // Opens the add-party screen only when the cached user id passes the party master
        // permission check.
        try
        {
            if (userPermissions.hasPartyMasterPermission(cache.getUserId()))
            {
                // Slides right to left, the opposite direction of the back navigation, with false
                // as the second argument.
                super.navigateFromRightToLeft(AddPartyMasterActivity.class, false);
            }
            else
            {
                // The refusal uses a fixed message, the same text in every handler of this class.
                showMessageBox("You do not have permission to perform this operation.");
            }
        }
        catch (Exception ex)
        {
            // Errors from the permission lookup or from navigation are logged and shown, so the
            // tap does not crash the screen.
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Same check as adding a party, but the target is the party list screen.
     */
    private void onListPartyMasterClick(View view)
    {
        try
        {
            if (userPermissions.hasPartyMasterPermission(cache.getUserId()))
            {
                super.navigateFromRightToLeft(ListPartyMasterActivity.class, false);
            }
            else
            {
                showMessageBox("You do not have permission to perform this operation.");
            }
        }
        catch (Exception ex)
        {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Shares the party master permission with the add and list handlers; the target is the party
     * search screen.
     */
    private void onSearchPartyMasterClick(View view)
    {
        try
        {
            if (userPermissions.hasPartyMasterPermission(cache.getUserId()))
            {
                super.navigateFromRightToLeft(SearchPartyMasterActivity.class, false);
            }
            else
            {
                showMessageBox("You do not have permission to perform this operation.");
            }
        }
        catch (Exception ex)
        {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }
    //endregion

    //region ACCOUNTS - VOUCHER CLICK EVENT METHODS
    private void onAddReceiptVoucherClick(View view)
    {
        // The receipt handlers are gated by hasReceiptPermission, evaluated for the user id taken
        // from the cache at the time of the tap.
        try
        {
            if (userPermissions.hasReceiptPermission(cache.getUserId()))
            {
                super.navigateFromRightToLeft(AddReceiptVoucherActivity.class, false);
            }
            else
            {
                showMessageBox("You do not have permission to perform this operation.");
            }
        }
        catch (Exception ex)
        {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Same receipt permission; navigates to the receipt list screen on success.
     */
    private void onListReceiptVoucherClick(View view)
    {
        try
        {
            if (userPermissions.hasReceiptPermission(cache.getUserId()))
            {
                super.navigateFromRightToLeft(ListReceiptVoucherActivity.class, false);
            }
            else
            {
                showMessageBox("You do not have permission to perform this operation.");
            }
        }
        catch (Exception ex)
        {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Same receipt permission; navigates to the receipt search screen on success.
     */
    private void onSearchReceiptVoucherClick(View view)
    {
        try
        {
            if (userPermissions.hasReceiptPermission(cache.getUserId()))
            {
                super.navigateFromRightToLeft(SearchReceiptVoucherActivity.class, false);
            }
            else
            {
                showMessageBox("You do not have permission to perform this operation.");
            }
        }
        catch (Exception ex)
        {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    private void onAddPaymentVoucherClick(View view)
    {
        try
        {
            // The payment handlers are gated by hasPaymentPermission rather than by the receipt
            // check above.
            if (userPermissions.hasPaymentPermission(cache.getUserId()))
            {
                super.navigateFromRightToLeft(AddPaymentVoucherActivity.class, false);
            }
            else
            {
                showMessageBox("You do not have permission to perform this operation.");
            }
        }
        catch (Exception ex)
        {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Same payment permission; the target is the payment list screen.
     */
    private void onListPaymentVoucherClick(View view)
    {
        try
        {
            if (userPermissions.hasPaymentPermission(cache.getUserId()))
            {
                super.navigateFromRightToLeft(ListPaymentVoucherActivity.class, false);
            }
            else
            {
                showMessageBox("You do not have permission to perform this operation.");
            }
        }
        catch (Exception ex)
        {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Same payment permission; the target is the payment search screen.
     */
    private void onSearchPaymentVoucherClick(View view)
    {
        try
        {
            if (userPermissions.hasPaymentPermission(cache.getUserId()))
            {
                super.navigateFromRightToLeft(SearchPaymentVoucherActivity.class, false);
            }
            else
            {
                showMessageBox("You do not have permission to perform this operation.");
            }
        }
        catch (Exception ex)
        {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    private void onAddJournalVoucherClick(View view)
    {
        try
        {
            // The journal handlers are gated by hasJournalPermission for the cached user id.
            if (userPermissions.hasJournalPermission(cache.getUserId()))
            {
                super.navigateFromRightToLeft(AddJournalVoucherActivity.class, false);
            }
            else
            {
                showMessageBox("You do not have permission to perform this operation.");
            }
        }
        catch (Exception ex)
        {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Same journal permission; the target is the journal list screen.
     */
    private void onListJournalVoucherClick(View view)
    {
        try
        {
            if (userPermissions.hasJournalPermission(cache.getUserId()))
            {
                super.navigateFromRightToLeft(ListJournalVoucherActivity.class, false);
            }
            else
            {
                showMessageBox("You do not have permission to perform this operation.");
            }
        }
        catch (Exception ex)
        {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Same journal permission; the target is the journal search screen.
     */
    private void onSearchJournalVoucherClick(View view)
    {
        try
        {
            if (userPermissions.hasJournalPermission(cache.getUserId()))
            {
                super.navigateFromRightToLeft(SearchJournalVoucherActivity.class, false);
            }
            else
            {
                showMessageBox("You do not have permission to perform this operation.");
            }
        }
        catch (Exception ex)
        {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    private void onAddDebitNoteClick(View view)
    {
        try
        {
            // The debit note handlers are gated by hasDebitNotePermission; a refusal shows the
            // shared message and stays on this screen.
            if (userPermissions.hasDebitNotePermission(cache.getUserId()))
            {
                super.navigateFromRightToLeft(AddDebitNoteActivity.class, false);
            }
            else
            {
                showMessageBox("You do not have permission to perform this operation.");
            }
        }
        catch (Exception ex)
        {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Same debit note permission; the target is the debit note list screen.
     */
    private void onListDebitNoteClick(View view)
    {
        try
        {
            if (userPermissions.hasDebitNotePermission(cache.getUserId()))
            {
                super.navigateFromRightToLeft(ListDebitNoteActivity.class, false);
            }
            else
            {
                showMessageBox("You do not have permission to perform this operation.");
            }
        }
        catch (Exception ex)
        {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Same debit note permission; the target is the debit note search screen.
     */
    private void onSearchDebitNoteClick(View view)
    {
        try
        {
            if (userPermissions.hasDebitNotePermission(cache.getUserId()))
            {
                super.navigateFromRightToLeft(SearchDebitNoteActivity.class, false);
            }
            else
            {
                showMessageBox("You do not have permission to perform this operation.");
            }
        }
        catch (Exception ex)
        {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    private void onAddCreditNoteClick(View view)
    {
        try
        {
            // The credit note handlers are gated by hasCreditNotePermission, separately from debit
            // notes.
            if (userPermissions.hasCreditNotePermission(cache.getUserId()))
            {
                super.navigateFromRightToLeft(AddCreditNoteActivity.class, false);
            }
            else
            {
                showMessageBox("You do not have permission to perform this operation.");
            }
        }
        catch (Exception ex)
        {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Same credit note permission; the target is the credit note list screen.
     */
    private void onListCreditNoteClick(View view)
    {
        try
        {
            if (userPermissions.hasCreditNotePermission(cache.getUserId()))
            {
                super.navigateFromRightToLeft(ListCreditNoteActivity.class, false);
            }
            else
            {
                showMessageBox("You do not have permission to perform this operation.");
            }
        }
        catch (Exception ex)
        {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Same credit note permission; the target is the credit note search screen.
     */
    private void onSearchCreditNoteClick(View view)
    {
        try
        {
            if (userPermissions.hasCreditNotePermission(cache.getUserId()))
            {
                super.navigateFromRightToLeft(SearchCreditNoteActivity.class, false);
            }
            else
            {
                showMessageBox("You do not have permission to perform this operation.");
            }
        }
        catch (Exception ex)
        {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }
    //endregion

    //region ACCOUNTS - REPORT CLICK EVENT METHODS
    private void onInactiveAccountsClick(View view)
    {
        try
        {
            // Each report handler opens a filter screen rather than the report itself, here
            // InactiveAccountsFilterActivity, behind its own permission.
            if (userPermissions.hasInactiveAccountsPermission(cache.getUserId()))
            {
                super.navigateFromRightToLeft(InactiveAccountsFilterActivity.class, false);
            }
            else
            {
                showMessageBox("You do not have permission to perform this operation.");
            }
        }
        catch (Exception ex)
        {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Gated by hasAccountsPerformancePermission; navigates to AccountsPerformanceFilterActivity on
     * success.
     */
    private void onAccountsPerformanceClick(View view)
    {
        try
        {
            if (userPermissions.hasAccountsPerformancePermission(cache.getUserId()))
            {
                super.navigateFromRightToLeft(AccountsPerformanceFilterActivity.class, false);
            }
            else
            {
                showMessageBox("You do not have permission to perform this operation.");
            }
        }
        catch (Exception ex)
        {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Gated by hasBillsReceivablePermission; navigates to BillsReceivableFilterActivity on
     * success.
     */
    private void onBillsReceivableClick(View view)
    {
        try
        {
            if (userPermissions.hasBillsReceivablePermission(cache.getUserId()))
            {
                super.navigateFromRightToLeft(BillsReceivableFilterActivity.class, false);
            }
            else
            {
                showMessageBox("You do not have permission to perform this operation.");
            }
        }
        catch (Exception ex)
        {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Gated by hasBillsPayablePermission, a separate check from bills receivable.
     */
    private void onBillsPayableClick(View view)
    {
        try
        {
            if (userPermissions.hasBillsPayablePermission(cache.getUserId()))
            {
                super.navigateFromRightToLeft(BillsPayableFilterActivity.class, false);
            }
            else
            {
                showMessageBox("You do not have permission to perform this operation.");
            }
        }
        catch (Exception ex)
        {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Gated by hasAmountReceivablePermission; navigates to AmountReceivableFilterActivity on
     * success.
     */
    private void onAmountReceivableClick(View view)
    {
        try
        {
            if (userPermissions.hasAmountReceivablePermission(cache.getUserId()))
            {
                super.navigateFromRightToLeft(AmountReceivableFilterActivity.class, false);
            }
            else
            {
                showMessageBox("You do not have permission to perform this operation.");
            }
        }
        catch (Exception ex)
        {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Gated by hasAmountPayablePermission, a separate check from amount receivable.
     */
    private void onAmountPayableClick(View view)
    {
        try
        {
            if (userPermissions.hasAmountPayablePermission(cache.getUserId()))
            {
                super.navigateFromRightToLeft(AmountPayableFilterActivity.class, false);
            }
            else
            {
                showMessageBox("You do not have permission to perform this operation.");
            }
        }
        catch (Exception ex)
        {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Reached from the first report tile; gated by hasAccountLedgerPermission before
     * AccountLedgerFilterActivity opens.
     */
    private void onAccountLedgerClick(View view)
    {
        try
        {
            if (userPermissions.hasAccountLedgerPermission(cache.getUserId()))
            {
                super.navigateFromRightToLeft(AccountLedgerFilterActivity.class, false);
            }
            else
            {
                showMessageBox("You do not have permission to perform this operation.");
            }
        }
        catch (Exception ex)
        {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Gated by hasDayBookPermission; navigates to DayBookFilterActivity on success.
     */
    private void onDayBookClick(View view)
    {
        try
        {
            if (userPermissions.hasDayBookPermission(cache.getUserId()))
            {
                super.navigateFromRightToLeft(DayBookFilterActivity.class, false);
            }
            else
            {
                showMessageBox("You do not have permission to perform this operation.");
            }
        }
        catch (Exception ex)
        {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Gated by hasSaleRegisterPermission; reached from the tile labelled Sales Register, whose
     * drawable is sale_register.
     */
    private void onSaleRegisterClick(View view)
    {
        try
        {
            if (userPermissions.hasSaleRegisterPermission(cache.getUserId()))
            {
                super.navigateFromRightToLeft(SaleRegisterFilterActivity.class, false);
            }
            else
            {
                showMessageBox("You do not have permission to perform this operation.");
            }
        }
        catch (Exception ex)
        {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Gated by hasPurchaseRegisterPermission; navigates to PurchaseRegisterFilterActivity on
     * success.
     */
    private void onPurchaseRegisterClick(View view)
    {
        try
        {
            if (userPermissions.hasPurchaseRegisterPermission(cache.getUserId()))
            {
                super.navigateFromRightToLeft(PurchaseRegisterFilterActivity.class, false);
            }
            else
            {
                // Same refusal text as every other handler, so the message does not say which
                // permission was missing.
                showMessageBox("You do not have permission to perform this operation.");
            }
        }
        catch (Exception ex)
        {
            // As in every handler, the exception is logged before its message is shown.
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }
    //endregion
}
