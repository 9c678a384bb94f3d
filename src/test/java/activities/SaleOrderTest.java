/*
 * Tests sales orders of company 1 through the Add, List and Search tiles opened with openTile,
 * using the steps of SalesSteps and TestApp. addOrder builds one known order, checks its item and
 * grand totals on the Add screen, saves it and follows the Edit screen; the tests then read the
 * stored order by that screen's MID. A sync failure is made by dropping an item from the server's
 * masters and later putting the same masters back, after which the server's last stored voucher is
 * checked.
 */
package activities;

import static activities.SalesSteps.*;
import static testkit.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.Spinner;

import aloof.peddle.R;
import business.MobileSaleOrderVoucher;
import dataserver.DataServer;
import dataserver.Store;
import entities.EMobileMasterFull;
import entities.EMobileSaleOrderVoucher;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testkit.TestApp;

/** J36-J38: sales orders of the company without GST (1); EditSaleOrderVoucherActivity. */
@RunWith(RobolectricTestRunner.class)
public class SaleOrderTest {
    private DataServer server;

    @Before
    public void start() throws Exception {
        server = TestApp.startServer();
        TestApp.loginAndConfigure();
        TestApp.clearDialogs();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Reads the order from the app's local store by MID; j37 expects null after it is deleted.
     */
    static EMobileSaleOrderVoucher stored(long mid) {
        return new MobileSaleOrderVoucher(TestApp.context()).getVoucher(TestApp.userId(), mid, true);
    }

    /**
     * For Ravi Traders: 10 Pcs biscuits at 30 less 10% and 5 Kg sugar at 45, with 50 of freight
     * (a sundry that the company's masters deduct); saved, which opens the Edit screen.
     */
    static EditSaleOrderVoucherActivity addOrder() {
        AddSaleOrderVoucherActivity add = openTile(ORDER + ADD, AddSaleOrderVoucherActivity.class);
        // Company 1 and party 201; tab 1 holds the item lines and tab 2 the sundries.
        header(add, 1, 201);
        tab(add, 1);
        // Biscuits: 10 at 30 less 10% gives 300 - 30 = 270; sugar: 5 at 45 gives 225, so the item
        // total is 270 + 225 = 495.
        addItem(add, 703, "10", "30", "10", false);
        addItem(add, 705, "5", "45", null, false);
        tab(add, 2);
        // The freight sundry of 50 is deducted, so the grand total is 495 - 50 = 445.
        addSundry(add, 852, null, "50");
        assertEquals("495.0", text(add, R.id.itemTotal));
        assertEquals("445.0", text(add, R.id.lblGrandTotal));
        option(add, R.id.save_menu);
        return follow(add, EditSaleOrderVoucherActivity.class);
    }

    @Test
    public void j36_addOrderSavesLinesAndTotalsAndOpensEdit() {
        EditSaleOrderVoucherActivity edit = addOrder();

        assertEquals("445.0", text(edit, R.id.lblGrandTotal));
        assertEquals("495.0", text(edit, R.id.itemTotal));
        EMobileSaleOrderVoucher v = stored(mid(edit));
        assertEquals(1, v.CompanyID);
        assertEquals(501, v.GodownCode);
        assertEquals(445, v.Amount, 0.001);
        assertEquals(495, v.SaleAmount, 0.001);
        assertEquals(2, v.Items.size());
        // The stored price is net of the 10% line discount: 30 - 3 = 27.
        assertEquals(27, v.Items.get(0).Price, 0.001);
        assertEquals(852, v.Taxes.get(0).Code);
        assertEquals(50, v.Taxes.get(0).Amount, 0.001);
    }

    @Test
    public void j37_listSearchEditALineAndASundryThenDeleteFromEdit() {
        long mid = mid(addOrder());

        ListSaleOrderVoucherActivity list = openTile(ORDER + LIST, ListSaleOrderVoucherActivity.class);
        ListView rows = list.findViewById(R.id.lstVouchers);
        // The new unsynced order shows under the default filter but not among the failed ones.
        assertEquals(1, rows(rows));
        ((Spinner) list.findViewById(R.id.spnFilter)).setSelection(1); // failed ones
        TestApp.idle();
        assertEquals(0, rows(rows));

        SearchSaleOrderVoucherActivity search = openTile(ORDER + SEARCH, SearchSaleOrderVoucherActivity.class);
        TestApp.type(search, R.id.txtFilter, "Nobody");
        TestApp.click(search, R.id.btnSearch);
        ListView found = search.findViewById(R.id.lstVouchers);
        // A search with no match shows no rows before the real search for Ravi.
        assertEquals(0, rows(found));
        TestApp.type(search, R.id.txtFilter, "Ravi");
        TestApp.click(search, R.id.btnSearch);
        tapRow(found, 0);
        EditSaleOrderVoucherActivity edit = follow(search, EditSaleOrderVoucherActivity.class);

        tab(edit, 1);
        // The second line, sugar, is changed to 8 at 45 = 360; with the sundry raised to 60 the
        // total is 270 + 360 - 60 = 570.
        rowMenu(edit.findViewById(R.id.lstItems), 1, R.id.edit);
        AlertDialog item = topDialog();
        fillItem(item, 0, "8", "45", null, false);
        ok(item);
        tab(edit, 2);
        rowMenu(edit.findViewById(R.id.lstTaxes), 0, R.id.edit);
        AlertDialog sundry = topDialog();
        type(sundry.getWindow().getDecorView(), R.id.txtAmount, "60");
        ok(sundry);
        assertEquals("570.0", text(edit, R.id.lblGrandTotal));
        option(edit, R.id.save_menu);
        assertEquals(360, stored(mid).Items.get(1).Amount, 0.001);
        assertEquals(60, stored(mid).Taxes.get(0).Amount, 0.001);
        assertEquals(570, stored(mid).Amount, 0.001);

        // Deleting from the Edit screen, after confirmation, finishes that screen and removes the
        // order from the local store.
        option(edit, R.id.delete);
        TestApp.confirm();
        assertTrue(edit.isFinishing());
        assertNull(stored(mid));
    }

    @Test
    public void j38_failedSyncShowsTheServersErrorThenSyncStoresTheOrder() {
        long mid = mid(addOrder());
        SearchSaleOrderVoucherActivity search = openTile(ORDER + SEARCH, SearchSaleOrderVoucherActivity.class);
        TestApp.type(search, R.id.txtFilter, "Ravi");
        TestApp.click(search, R.id.btnSearch);
        ListView found = search.findViewById(R.id.lstVouchers);

        // dropItem removes sugar (705) from company 1's masters on the server and returns what it
        // removed, so the sync fails and the same masters can be put back.
        List<EMobileMasterFull> sugar = dropItem(server, 1, 705);
        rowMenu(found, 0, R.id.sync);
        assertEquals("Sales Order \"MID-" + mid + "\" could not be synced.", TestApp.lastMessage());
        // The row's Error option shows the reason the server gave.
        rowMenu(found, 0, R.id.error);
        assertEquals("Item not found: 705.", TestApp.lastMessage());

        server.store().Masters.addAll(sugar);
        rowMenu(found, 0, R.id.sync);
        assertEquals("Sales Order \"MID-" + mid + "\" synced successfully.", TestApp.lastMessage());
        // Status 2 is what the order holds after the successful sync.
        assertEquals(2, stored(mid).Status);
        // The server's newest voucher is taken as the one just synced; its figures match
        // addOrder's 445, 495 and sugar line of 225.
        Store.Voucher held = server.store().Vouchers.get(server.store().Vouchers.size() - 1);
        assertEquals(12, held.Type);
        assertEquals(1, held.CompanyID);
        assertEquals(445, held.Amount, 0.001);
        assertEquals(495, held.ItemsAmount, 0.001);
        assertEquals(2, held.Items.size());
        assertEquals(225, held.Items.get(1).Amount, 0.001);
        assertEquals(1, held.Taxes.size());
    }

    @Test
    public void orderWithoutQuantityOrItemsIsRefused() {
        AddSaleOrderVoucherActivity add = openTile(ORDER + ADD, AddSaleOrderVoucherActivity.class);
        header(add, 1, 201);
        tab(add, 1);
        // A line without quantity is refused and its dialog stays open; dismissing it leaves the
        // order without items, so the save is refused as well and no Edit screen starts.
        AlertDialog item = openItem(add);
        fillItem(item, 703, null, "30", null, false);
        ok(item);
        assertEquals("Quantity is required.", TestApp.lastMessage());
        assertTrue(item.isShowing());
        item.dismiss();

        option(add, R.id.save_menu);
        assertEquals("Items are required.", TestApp.lastMessage());
        assertNull(TestApp.nextStarted(add));
    }
}
