/*
 * Drives the purchase order screens end to end under Robolectric against a local data server that
 * each test starts before it runs and stops after. addOrder enters one order on the Add screen
 * through PurchaseKit's header, line and parameter steps, saves it and returns the Intent for the
 * Edit screen it starts. edit() opens that screen, and stored reads the saved voucher back from
 * the device by its MID. The tests then check what the List, Search and Edit screens show, what a
 * sync puts into the server's store, and how a missing godown or a master removed on the server is
 * reported.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import aloof.peddle.R;
import business.MobilePurchaseOrderVoucher;
import dataserver.DataServer;
import dataserver.Store;
import entities.EMobilePurchaseOrderVoucher;
import testkit.TestApp;

/** J45-J47 purchase orders, and J51 from their Edit screen (company 1). */
@RunWith(RobolectricTestRunner.class)
public class PurchaseOrderTest {
    /**
     * Holds the server started for the current test, so stop can shut it down and the sync tests
     * can read its store.
     */
    private DataServer server;

    @Before
    public void start() throws Exception {
        server = TestApp.startServer();
        TestApp.loginAndConfigure();
        // Clears recorded dialogs before the test opens its own, since the helpers act on the top
        // dialog.
        TestApp.clearDialogs();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Tea 2 boxes x 2000 and Potato Chips 5 x 60 (parameters: 3 Salted Small and 2 Masala Large):
     * 4,300. Returns the Edit screen it opened.
     */
    private Intent addOrder() {
        AddPurchaseOrderVoucherActivity add = TestApp.start(AddPurchaseOrderVoucherActivity.class,
                PurchaseKit.tile("Add Purchase Order"));
        // Company 1, party 202, godown 501; a purchase type of 0 leaves that drop-down as shown.
        PurchaseKit.header(add, 1, 202, 501, 0);
        // First line: item 701, 2 at 2000, no discount and no tax detail, which is 4,000.
        PurchaseKit.line(add, 701, "2", "2000", null, false);
        // The second line is filled by hand rather than through PurchaseKit.line because its
        // quantity comes from parameter rows added inside this same item dialog.
        TestApp.click(add, R.id.btnAdd);
        AlertDialog dialog = TestApp.topDialog();
        View v = shadowOf(dialog).getView();
        TestApp.pick(v, R.id.ddlItem, "Code", 704);
        PurchaseKit.parameters(v, "3", Map.of("Batch", "B1", "Flavour", "Salted", "Pack", "Small"));
        PurchaseKit.parameters(v, "2", Map.of("Batch", "B2", "Flavour", "Masala", "Pack", "Large"));
        // The two parameter rows of 3 and 2 set the line's quantity to 3 + 2 = 5.
        assertEquals("5.0", ((TextView) v.findViewById(R.id.txtQuantity)).getText().toString());
        TestApp.type(v, R.id.txtPrice, "60");
        TestApp.ok(dialog);
        // 4,000 plus 5 x 60 = 300 gives 4,300.
        assertEquals("4,300.00", TestApp.text(add, R.id.lblGrandTotal));
        TestApp.option(add, R.id.save_menu);
        // Saving starts the Edit screen; its Intent carries the new voucher's MID as a string
        // extra.
        return TestApp.nextStarted(add);
    }

    private EditPurchaseOrderVoucherActivity edit() {
        return TestApp.start(EditPurchaseOrderVoucherActivity.class, addOrder());
    }

    /**
     * Reads the saved order back for the logged-in user; the delete test expects null once the
     * order is gone.
     */
    private static EMobilePurchaseOrderVoucher stored(long mid) {
        return new MobilePurchaseOrderVoucher(TestApp.context())
                .getVoucher(TestApp.userId(), mid, true);
    }

    @Test
    public void j45_addPurchaseOrderSavesAndOpensEdit() {
        Intent edit = addOrder();
        assertEquals(EditPurchaseOrderVoucherActivity.class.getName(), edit.getComponent().getClassName());
        EMobilePurchaseOrderVoucher voucher = stored(Long.parseLong(edit.getStringExtra("MID")));
        assertEquals(2, voucher.Items.size());
        // The first line stores an alternate quantity of 48 for the 2 entered.
        assertEquals(48, voucher.Items.get(0).AltQuantity, 0.001);
        // Item 704 keeps both parameter rows, the first with quantity 3.
        assertEquals(2, voucher.Items.get(1).Parameters.size());
        assertEquals(3, voucher.Items.get(1).Parameters.get(0).Quantity, 0.001);
        assertEquals(4300, voucher.Amount, 0.001);
    }

    @Test
    public void j46_reviewEditSearchAndDeletePurchaseOrders() {
        addOrder();
        ListPurchaseOrderVoucherActivity list = TestApp.start(ListPurchaseOrderVoucherActivity.class,
                PurchaseKit.tile("List Purchase Order"));
        assertEquals("1", TestApp.text(list, R.id.lblCount));
        ((ListView) list.findViewById(R.id.lstVouchers)).performItemClick(null, 0, 0);
        EditPurchaseOrderVoucherActivity edit = TestApp.start(EditPurchaseOrderVoucherActivity.class, TestApp.nextStarted(list));
        // Raising the first line to 3 gives 3 x 2000 + 300 = 6,300.
        PurchaseKit.editQuantity(edit, 0, "3", false);
        assertEquals("6,300.00", TestApp.text(edit, R.id.lblGrandTotal));
        TestApp.option(edit, R.id.save_menu);
        TestApp.click(list, R.id.btnRefresh);
        // The list shows its total without grouping, unlike the Edit screen's grand total.
        assertEquals("6300.0", TestApp.text(list, R.id.lblTotal));
        ((Spinner) list.findViewById(R.id.spnFilter)).setSelection(2);
        TestApp.idle();
        assertEquals("0", TestApp.text(list, R.id.lblCount));

        SearchPurchaseOrderVoucherActivity search = TestApp.start(SearchPurchaseOrderVoucherActivity.class,
                PurchaseKit.tile("Search Purchase Order"));
        TestApp.type(search, R.id.txtFilter, "Sharma");
        TestApp.click(search, R.id.btnSearch);
        ListView found = search.findViewById(R.id.lstVouchers);
        assertEquals(1, found.getAdapter().getCount());
        found.performItemClick(null, 0, 0);
        edit = TestApp.start(EditPurchaseOrderVoucherActivity.class, TestApp.nextStarted(search));
        TestApp.option(edit, R.id.delete);
        TestApp.confirm();
        assertTrue(edit.isFinishing());
        // Relies on the one order this test saved having MID 1.
        assertNull(stored(1));
    }

    @Test
    public void j47_syncSendsThePurchaseOrderWithItsLines() {
        EditPurchaseOrderVoucherActivity edit = edit();
        TestApp.option(edit, R.id.sync);
        assertTrue(TestApp.lastMessage(), TestApp.lastMessage().contains("synced successfully"));
        // The newest voucher in the server's store is the one just sent.
        Store.Voucher synced = server.store().Vouchers.get(server.store().Vouchers.size() - 1);
        assertEquals(13, synced.Type);
        assertEquals(202, synced.PartyCode);
        assertEquals(2, synced.Items.size());
        assertEquals(4300, synced.Amount, 0.001);
        assertEquals(2, synced.Items.get(1).Parameters.size());
        // After a successful sync the stored order has status 2.
        assertEquals(2, stored(1).Status);
    }

    @Test
    public void failedSyncShowsTheServersErrorFromTheEditScreen() {
        EditPurchaseOrderVoucherActivity edit = edit();
        // Removing item 704 from company 1's masters on the server makes the sync fail.
        server.store().Masters.removeIf(m -> m.CompanyID == 1 && m.Code == 704);
        TestApp.option(edit, R.id.sync);
        assertTrue(TestApp.lastMessage(), TestApp.lastMessage().contains("could not be synced"));
        ListPurchaseOrderVoucherActivity list = TestApp.start(ListPurchaseOrderVoucherActivity.class,
                PurchaseKit.tile("List Purchase Order"));
        ((Spinner) list.findViewById(R.id.spnFilter)).setSelection(1);
        TestApp.idle();
        TestApp.rowMenu(list.findViewById(R.id.lstVouchers), 0, R.id.error);
        assertEquals("Item not found: 704.", TestApp.lastMessage());
    }

    @Test
    public void emptyGodownIsRefused() {
        AddPurchaseOrderVoucherActivity add = TestApp.start(AddPurchaseOrderVoucherActivity.class,
                PurchaseKit.tile("Add Purchase Order"));
        // A godown of 0 skips that pick, so save refuses the order and starts no screen.
        PurchaseKit.header(add, 1, 202, 0, 0);
        PurchaseKit.line(add, 706, "5", "60", null, false);
        TestApp.option(add, R.id.save_menu);
        assertEquals("Godown is required.", TestApp.lastMessage());
        assertNull(TestApp.nextStarted(add));
    }

    @Test
    public void j51_shareSendsThePurchaseOrderAsText() {
        EditPurchaseOrderVoucherActivity edit = edit();
        TestApp.option(edit, R.id.sms);
        Intent sms = TestApp.nextStarted(edit);
        String body = sms.getStringExtra("sms_body");
        assertTrue(body, body.contains("PURCHASE ORDER") && body.contains("Tea 250g") && body.contains("Potato Chips"));
    }
}
