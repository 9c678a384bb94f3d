package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.InputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import aloof.peddle.R;
import business.MobilePurchaseVoucher;
import dataserver.DataServer;
import dataserver.Store;
import entities.EMobilePurchaseVoucher;
import testkit.TestApp;

/** J48-J50 purchases, and J51/J52 from their Edit screen (company 2, GST within the state). */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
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
     * Tea 2 boxes x 2000 with GST 5 % = 4,200 and Biscuits 10 x 30 with GST 18 % = 354, then
     * freight of 100 on the sundries tab. Returns the Edit screen it opened.
     */
    private Intent addPurchase() {
        AddPurchaseVoucherActivity add = TestApp.start(AddPurchaseVoucherActivity.class, PurchaseKit.tile("Add Purchase"));
        PurchaseKit.header(add, 2, 201, 501, 311);
        PurchaseKit.line(add, 701, "2", "2000", null, true);
        PurchaseKit.line(add, 703, "10", "30", null, true);
        assertEquals("4,554.0", TestApp.text(add, R.id.itemTotal));
        PurchaseKit.sundry(add, 852, "100");
        // Freight Charges is a sundry of nature 0 in the seed: it is taken off.
        assertEquals("-100.0", TestApp.text(add, R.id.taxTotal));
        assertEquals("4,454.0", TestApp.text(add, R.id.lblGrandTotal));
        TestApp.option(add, R.id.save_menu);
        Intent edit = TestApp.nextStarted(add);
        assertTrue(TestApp.lastMessage(), edit != null);
        return edit;
    }

    private EditPurchaseVoucherActivity edit() {
        return TestApp.start(EditPurchaseVoucherActivity.class, addPurchase());
    }

    private static EMobilePurchaseVoucher stored(long mid) {
        return new MobilePurchaseVoucher(TestApp.context())
                .getVoucher(TestApp.userId(), mid, true);
    }

    @Test
    public void j48_addPurchaseSavesAndOpensEdit() {
        Intent edit = addPurchase();
        assertEquals(EditPurchaseVoucherActivity.class.getName(), edit.getComponent().getClassName());
        EMobilePurchaseVoucher voucher = stored(Long.parseLong(edit.getStringExtra("MID")));
        assertEquals(2, voucher.Items.size());
        assertEquals(100, voucher.Items.get(0).Tax.SgstAmount, 0.001);
        assertEquals(27, voucher.Items.get(1).Tax.CgstAmount, 0.001);
        assertEquals(1, voucher.Taxes.size());
        assertEquals(4300, voucher.PurchaseAmount, 0.001);
        assertEquals(4454, voucher.Amount, 0.001);
    }

    @Test
    public void j49_reviewEditSearchAndDeletePurchases() {
        addPurchase();
        ListPurchaseVoucherActivity list = TestApp.start(ListPurchaseVoucherActivity.class, PurchaseKit.tile("List Purchase"));
        assertEquals("1", TestApp.text(list, R.id.lblCount));
        ((ListView) list.findViewById(R.id.lstVouchers)).performItemClick(null, 0, 0);
        EditPurchaseVoucherActivity edit = TestApp.start(EditPurchaseVoucherActivity.class, TestApp.nextStarted(list));
        PurchaseKit.editQuantity(edit, 1, "20", true);
        assertEquals("4,908.0", TestApp.text(edit, R.id.itemTotal));
        TestApp.rowMenu(edit.findViewById(R.id.lstTaxes), 0, R.id.delete);
        assertEquals("4,908.0", TestApp.text(edit, R.id.lblGrandTotal));
        TestApp.option(edit, R.id.save_menu);
        assertNull(stored(1).Taxes);
        TestApp.click(list, R.id.btnRefresh);
        assertEquals("4908.0", TestApp.text(list, R.id.lblTotal));
        ((Spinner) list.findViewById(R.id.spnFilter)).setSelection(2);
        TestApp.idle();
        assertEquals("0", TestApp.text(list, R.id.lblCount));

        SearchPurchaseVoucherActivity search = TestApp.start(SearchPurchaseVoucherActivity.class, PurchaseKit.tile("Search Purchase"));
        TestApp.type(search, R.id.txtFilter, "Ravi");
        TestApp.click(search, R.id.btnSearch);
        ListView found = search.findViewById(R.id.lstVouchers);
        assertEquals(1, found.getAdapter().getCount());
        TestApp.rowMenu(found, 0, R.id.delete);
        TestApp.confirm();
        assertEquals(0, found.getAdapter().getCount());
        assertNull(stored(1));
    }

    @Test
    public void j50_syncSendsThePurchaseWithItsLinesAndPostings() {
        EditPurchaseVoucherActivity edit = edit();
        TestApp.option(edit, R.id.sync);
        assertTrue(TestApp.lastMessage(), TestApp.lastMessage().contains("synced successfully"));
        Store.Voucher synced = server.store().Vouchers.get(server.store().Vouchers.size() - 1);
        assertEquals(2, synced.Type);
        assertEquals(201, synced.PartyCode);
        assertEquals(311, synced.TaxCode);
        assertEquals(2, synced.Items.size());
        assertEquals(1, synced.Taxes.size());
        assertEquals(4454, synced.Amount, 0.001);
        assertEquals(4300, synced.ItemsAmount, 0.001);
        // The party line, the purchase account and the CGST and SGST accounts (100 + 27 each).
        assertEquals(4, synced.Accounts.size());
        assertEquals(201, synced.Accounts.get(0).Code);
        assertEquals(-127, synced.Accounts.get(3).Amount, 0.001);
    }

    @Test
    public void failedSyncShowsTheServersErrorFromTheList() {
        addPurchase();
        server.store().Masters.removeIf(m -> m.CompanyID == 2 && m.Code == 201);
        ListPurchaseVoucherActivity list = TestApp.start(ListPurchaseVoucherActivity.class, PurchaseKit.tile("List Purchase"));
        TestApp.rowMenu(list.findViewById(R.id.lstVouchers), 0, R.id.sync);
        assertTrue(TestApp.lastMessage(), TestApp.lastMessage().contains("could not be synced"));
        ((Spinner) list.findViewById(R.id.spnFilter)).setSelection(1);
        TestApp.idle();
        TestApp.rowMenu(list.findViewById(R.id.lstVouchers), 0, R.id.error);
        assertEquals("Party not found: 201.", TestApp.lastMessage());
    }

    @Test
    public void emptyPurchaseTypeIsRefusedInATaxedCompany() {
        AddPurchaseVoucherActivity add = TestApp.start(AddPurchaseVoucherActivity.class, PurchaseKit.tile("Add Purchase"));
        PurchaseKit.header(add, 2, 201, 501, 0);
        PurchaseKit.line(add, 703, "10", "30", null, false);
        TestApp.option(add, R.id.save_menu);
        assertEquals("Purchase Type is required.", TestApp.lastMessage());
        assertNull(TestApp.nextStarted(add));
    }

    @Test
    public void j51_shareSendsThePurchaseAsText() {
        EditPurchaseVoucherActivity edit = edit();
        TestApp.option(edit, R.id.sms);
        Intent sms = TestApp.nextStarted(edit);
        String body = sms.getStringExtra("sms_body");
        assertTrue(body, body.contains("Tea 250g") && body.contains("Biscuits"));
    }

    @Test
    public void j52_printsThePurchaseOn2InchPaper() throws Exception {
        InputStream printer = PurchaseKit.printer("2");
        EditPurchaseVoucherActivity edit = edit();
        TestApp.option(edit, R.id.print);
        String printed = PurchaseKit.printed(printer);
        assertTrue(printed, printed.contains("Aloof Retail") && printed.contains("Biscuits") && printed.contains("Grand Total: 4,454.0"));
        // 2 inch paper is 32 characters wide.
        assertTrue(printed, printed.contains("\n" + "\u001b!\u0000\u001ba\u0000" + "-".repeat(32) + "\n"));
        // Printing leaves the Biscuits line's CGST 9 % as entered, so the sync (which saves first) sends it.
        TestApp.option(edit, R.id.sync);
        assertEquals(9, server.store().Vouchers.get(server.store().Vouchers.size() - 1).Items.get(1).Tax.CgstRate, 0.001);
    }
}
