/*
 * Drives the sale voucher screens under Robolectric against a local data server. Before each test
 * a server is started, the app is logged in and configured, and dialogs are cleared; after it the
 * server is stopped. addSale builds one sale through the Add screen and returns the Edit screen
 * that saving opens. The tests then read that voucher back with stored(), go through the list,
 * search, edit and delete paths, and sync it once with an item missing on the server and once
 * after it is put back.
 */
package activities;

import static activities.SalesSteps.*;
import static testkit.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import aloof.peddle.R;
import business.MobileSaleVoucher;
import controls.DropDownListEx;
import dataserver.DataServer;
import dataserver.Store;
import entities.EMobileItemParameter;
import entities.EMobileMasterFull;
import entities.EMobileSalesVoucher;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testkit.TestApp;

/** J39-J41: sales (invoices) of the GST company (2), one line entered by item parameters. */
@RunWith(RobolectricTestRunner.class)
public class SaleTest {
    /**
     * Set in start() and stopped in stop(), so each test gets its own server.
     */
    private DataServer server;

    @Before
    public void start() throws Exception {
        // The server comes first because the login and configuration step that follows talks to
        // it.
        server = TestApp.startServer();
        TestApp.loginAndConfigure();
        TestApp.clearDialogs();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Reads the voucher back from the device's own store by the given id, for the logged-in user;
     * j40 expects null once the voucher is deleted.
     */
    static EMobileSalesVoucher stored(long mid) {
        return new MobileSaleVoucher(TestApp.context()).getVoucher(TestApp.userId(), mid, true);
    }

    /** One row of the item's parameter popup: flavour and pack by list position, batch, quantity. */
    static void parameterRow(View popup, int flavour, int pack, String batch, String qty) {
        ((DropDownListEx) popup.findViewById(R.id.ddlParameter1)).setSelectedItem(flavour);
        ((DropDownListEx) popup.findViewById(R.id.ddlParameter2)).setSelectedItem(pack);
        // Batch and quantity are typed into the popup's own fields, and Add then appends them as
        // one row, so each call adds one row.
        type(popup, R.id.txtParameter3, batch);
        type(popup, R.id.txtQuantity, qty);
        popup.findViewById(R.id.btnAdd).performClick();
    }

    /**
     * For Ravi Traders: 10 Pcs biscuits at 30 less 10% (270 + 18% GST), and potato chips at 20
     * entered as 4 Masala Small (batch B7) and 2 Salted Large (batch B8) (120 + 18% GST), less a 2%
     * discount sundry; saved, which opens the Edit screen.
     */
    static EditSaleVoucherActivity addSale() {
        AddSaleVoucherActivity add = openTile(SALE + ADD, AddSaleVoucherActivity.class);
        // Company 2 makes header() also pick the sale type.
        header(add, 2, 201);
        tab(add, 1);
        // Biscuits: 10 x 30 = 300, less 10% = 270, plus 18% GST = 318.6.
        addItem(add, 703, "10", "30", "10", true);

        AlertDialog item = openItem(add);
        View v = item.getWindow().getDecorView();
        // Chips are picked by hand rather than through fillItem, because the parameter rows must
        // be entered before the price.
        pick(v, R.id.ddlItem, "Code", 704L);
        ((DropDownListEx) v.findViewById(R.id.ddlUnit)).setSelectedItem(1);
        v.findViewById(R.id.lblParameter).performClick();
        AlertDialog parameters = topDialog();
        View p = parameters.getWindow().getDecorView();
        // Flavour position 1 and pack position 0 are stored as Masala and Small, which j39 checks.
        parameterRow(p, 1, 0, "B7", "4");
        parameterRow(p, 0, 1, "B8", "2");
        ok(parameters);
        // The quantity field sums the parameter rows: 4 + 2 = 6.
        assertEquals("6.0", text(v, R.id.txtQuantity));
        // Code 0 keeps the chips and a null quantity keeps the summed 6, so 6 x 20 = 120, plus 18%
        // GST = 141.6.
        fillItem(item, 0, null, "20", null, true);
        ok(item);

        tab(add, 2);
        // The 2% discount is taken on the pre-tax 390 (270 + 120), which gives 7.8.
        addSundry(add, 851, "2", null);
        // 318.6 + 141.6 = 460.2.
        assertEquals("460.2", text(add, R.id.itemTotal));
        // 460.2 - 7.8 = 452.4.
        assertEquals("452.4", text(add, R.id.lblGrandTotal));
        option(add, R.id.save_menu);
        return follow(add, EditSaleVoucherActivity.class);
    }

    @Test
    public void j39_addSaleSavesLinesParametersTaxesAndTotalsAndOpensEdit() {
        EditSaleVoucherActivity edit = addSale();

        assertEquals("452.4", text(edit, R.id.lblGrandTotal));
        EMobileSalesVoucher v = stored(mid(edit));
        assertEquals(452.4, v.Amount, 0.001);
        // 390 is the pre-tax sum of the lines, 270 + 120.
        assertEquals(390, v.SaleAmount, 0.001);
        assertEquals(2, v.Items.size());
        // Index 1 is the chips line, the second one added.
        assertEquals(141.6, v.Items.get(1).AmountWithTax, 0.001);
        List<EMobileItemParameter> rows = v.Items.get(1).Parameters;
        assertEquals(2, rows.size());
        assertEquals("Masala", rows.get(0).P1Value);
        assertEquals("Large", rows.get(1).P2Value);
        assertEquals("B8", rows.get(1).P3Value);
        assertEquals(2, rows.get(1).Quantity, 0.001);
        // The only tax row is the 2% discount sundry, 7.8.
        assertEquals(7.8, v.Taxes.get(0).Amount, 0.001);
    }

    @Test
    public void j40_listSearchOpenEditALinesParametersAndDelete() {
        long mid = mid(addSale());

        ListSaleVoucherActivity list = openTile(SALE + LIST, ListSaleVoucherActivity.class);
        ListView rows = list.findViewById(R.id.lstVouchers);
        // The single row is the unsynced sale that was just added.
        assertEquals(1, rows(rows));
        ((Spinner) list.findViewById(R.id.spnFilter)).setSelection(2); // synced ones
        // Lets the filter change take effect before the rows are counted.
        TestApp.idle();
        assertEquals(0, rows(rows));
        ((Spinner) list.findViewById(R.id.spnFilter)).setSelection(0);
        TestApp.idle();
        tapRow(rows, 0);
        EditSaleVoucherActivity edit = follow(list, EditSaleVoucherActivity.class);

        // The chips line: one of its two parameter rows (4 Masala Small) comes off.
        tab(edit, 1);
        rowMenu(edit.findViewById(R.id.lstItems), 1, R.id.edit);
        AlertDialog item = topDialog();
        View v = item.getWindow().getDecorView();
        v.findViewById(R.id.lblParameter).performClick();
        AlertDialog parameters = topDialog();
        // Row 0 is the 4 Masala Small parameter row.
        rowMenu(parameters.getWindow().getDecorView().findViewById(R.id.lstParameters), 0, R.id.delete);
        ok(parameters);
        // The quantity now follows the one remaining row, which is 2.
        assertEquals("2.0", text(v, R.id.txtQuantity));
        // 2 x 20 = 40, plus 18% = 47.2.
        fillItem(item, 0, null, "20", null, true);
        ok(item);
        // 318.6 + 47.2 = 365.8.
        assertEquals("365.8", text(edit, R.id.itemTotal));
        // The discount is now 2% of 310 (270 + 40) = 6.2, and 365.8 - 6.2 = 359.6.
        assertEquals("359.6", text(edit, R.id.lblGrandTotal)); // the 2% discount follows the line
        tab(edit, 3);
        ignoreSignature(edit);
        // The signature prompt is skipped on tab 3 before saving.
        option(edit, R.id.save_menu);
        assertEquals(2, stored(mid).Items.get(1).Quantity, 0.001);
        assertEquals(1, stored(mid).Items.get(1).Parameters.size());
        assertEquals(359.6, stored(mid).Amount, 0.001);
        // The party is charged the grand total: the 2% discount sundry is counted once.
        assertEquals(359.6, stored(mid).Accounts.get(0).Amount, 0.001);

        SearchSaleVoucherActivity search = openTile(SALE + SEARCH, SearchSaleVoucherActivity.class);
        // The filter text matches the party's name.
        TestApp.type(search, R.id.txtFilter, "Ravi");
        TestApp.click(search, R.id.btnSearch);
        ListView found = search.findViewById(R.id.lstVouchers);
        assertEquals(1, rows(found));
        rowMenu(found, 0, R.id.delete);
        // Only after the confirmation does the row leave the list and the voucher leave the device
        // store.
        TestApp.confirm();
        assertEquals(0, rows(found));
        assertNull(stored(mid));
    }

    @Test
    public void j41_failedSyncShowsTheServersErrorThenSyncStoresTheSale() {
        long mid = mid(addSale());
        ListSaleVoucherActivity list = openTile(SALE + LIST, ListSaleVoucherActivity.class);
        ListView rows = list.findViewById(R.id.lstVouchers);

        // The item's masters are removed from the server, so the server rejects the sync.
        List<EMobileMasterFull> chips = dropItem(server, 2, 704);
        rowMenu(rows, 0, R.id.sync);
        assertEquals("Sales Voucher \"MID-" + mid + "\" could not be synced.", TestApp.lastMessage());
        ((Spinner) list.findViewById(R.id.spnFilter)).setSelection(1); // failed ones
        TestApp.idle();
        // With the failed filter showing, the row's error option shows the server's reason.
        rowMenu(rows, 0, R.id.error);
        assertEquals("Item not found: 704.", TestApp.lastMessage());

        // The removed masters go back, so the same voucher can now sync.
        server.store().Masters.addAll(chips);
        rowMenu(rows, 0, R.id.sync);
        assertEquals("Sales Voucher \"MID-" + mid + "\" synced successfully.", TestApp.lastMessage());
        assertEquals(2, stored(mid).Status);
        // The voucher just synced is the last one in the server's store.
        Store.Voucher held = server.store().Vouchers.get(server.store().Vouchers.size() - 1);
        assertEquals(9, held.Type);
        assertEquals(301, held.TaxCode);
        assertEquals(452.4, held.Amount, 0.001);
        assertEquals(390, held.ItemsAmount, 0.001);
        assertEquals(2, held.Items.get(1).Parameters.size());
        // The one tax row is the discount sundry.
        assertEquals(1, held.Taxes.size());
        // Posted as the Add screen saved it: the party, and the sale type's sales account.
        assertEquals(201, held.Accounts.get(0).Code);
        assertEquals(3, held.Accounts.get(1).Code);
    }

    @Test
    public void saleOfTheGstCompanyWithoutSaleTypeIsRefused() {
        AddSaleVoucherActivity add = openTile(SALE + ADD, AddSaleVoucherActivity.class);
        header(add, 2, 201);
        ((DropDownListEx) add.findViewById(R.id.ddlSaleType)).setSelectedItem(0);
        tab(add, 1);
        // No item-wise tax popup and no discount are used here; the refusal comes from the missing
        // sale type.
        addItem(add, 703, "10", "30", null, false);
        option(add, R.id.save_menu);
        assertEquals("Sales Type is required.", TestApp.lastMessage());
        // No screen is started, so the save stayed on the Add screen.
        assertNull(TestApp.nextStarted(add));
    }
}
