package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.InputStream;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import aloof.peddle.R;
import business.MobilePurchaseQuotationVoucher;
import dataserver.DataServer;
import dataserver.Store;
import entities.EMobilePurchaseQuotationVoucher;
import testkit.TestApp;

/** J42-J44 purchase quotations, and J51/J52 from their Edit screen (company 1, no GST). */
@RunWith(RobolectricTestRunner.class)
public class PurchaseQuotationTest {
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
     * Biscuits 10 x 30 = 300 and Sugar 4 x 45 less 10 % = 162: 462, less freight of 100 on the
     * sundries tab (a sundry of nature 0 in the seed). Returns the Edit screen it opened.
     */
    private Intent addQuotation() {
        AddPurchaseQuotationVoucherActivity add = TestApp.start(AddPurchaseQuotationVoucherActivity.class,
                PurchaseKit.tile("Add Purchase Quotation"));
        PurchaseKit.header(add, 1, 201, 501, 0);
        PurchaseKit.line(add, 703, "10", "30", null, false);
        PurchaseKit.line(add, 705, "4", "45", "10", false);
        assertEquals("462.0", TestApp.text(add, R.id.itemTotal));
        PurchaseKit.sundry(add, 852, "100");
        assertEquals("362.0", TestApp.text(add, R.id.lblGrandTotal));
        TestApp.option(add, R.id.save_menu);
        return TestApp.nextStarted(add);
    }

    private EditPurchaseQuotationVoucherActivity edit() {
        return TestApp.start(EditPurchaseQuotationVoucherActivity.class, addQuotation());
    }

    private static EMobilePurchaseQuotationVoucher stored(long mid) {
        return new MobilePurchaseQuotationVoucher(TestApp.context())
                .getVoucher(TestApp.userId(), mid, true);
    }

    @Test
    public void j42_addPurchaseQuotationSavesAndOpensEdit() {
        Intent edit = addQuotation();
        assertEquals(EditPurchaseQuotationVoucherActivity.class.getName(), edit.getComponent().getClassName());
        EMobilePurchaseQuotationVoucher voucher = stored(Long.parseLong(edit.getStringExtra("MID")));
        assertEquals(2, voucher.Items.size());
        assertEquals(162, voucher.Items.get(1).Amount, 0.001);
        assertEquals(462, voucher.PurchaseAmount, 0.001);
        assertEquals(362, voucher.Amount, 0.001);
        assertEquals(1, voucher.Taxes.size());
    }

    @Test
    public void j43_reviewEditSearchAndDeletePurchaseQuotations() {
        addQuotation();
        ListPurchaseQuotationVoucherActivity list = TestApp.start(ListPurchaseQuotationVoucherActivity.class,
                PurchaseKit.tile("List Purchase Quotation"));
        assertEquals("1", TestApp.text(list, R.id.lblCount));
        ListView rows = list.findViewById(R.id.lstVouchers);
        rows.performItemClick(null, 0, 0);
        EditPurchaseQuotationVoucherActivity edit = TestApp.start(EditPurchaseQuotationVoucherActivity.class, TestApp.nextStarted(list));
        PurchaseKit.editQuantity(edit, 0, "20", false);
        assertEquals("662.0", TestApp.text(edit, R.id.lblGrandTotal));
        TestApp.rowMenu(edit.findViewById(R.id.lstTaxes), 0, R.id.delete);
        assertEquals("762.0", TestApp.text(edit, R.id.lblGrandTotal));
        // Potato Chips 3 x 20 = 60: of two parameter rows, the second (2 Masala Large) comes off.
        TestApp.click(edit, R.id.btnAdd);
        AlertDialog item = TestApp.topDialog();
        View v = shadowOf(item).getView();
        TestApp.pick(v, R.id.ddlItem, "Code", 704);
        PurchaseKit.parameters(v, "3", Map.of("Batch", "B1", "Flavour", "Salted", "Pack", "Small"));
        PurchaseKit.parameters(v, "2", Map.of("Batch", "B2", "Flavour", "Masala", "Pack", "Large"));
        v.findViewById(R.id.lblParameter).performClick();
        AlertDialog parameters = TestApp.topDialog();
        TestApp.rowMenu(shadowOf(parameters).getView().findViewById(R.id.lstParameters), 1, R.id.delete);
        TestApp.ok(parameters);
        assertEquals("3.0", TestApp.text(v, R.id.txtQuantity));
        TestApp.type(v, R.id.txtPrice, "20");
        TestApp.ok(item);
        assertEquals("822.0", TestApp.text(edit, R.id.lblGrandTotal));
        TestApp.option(edit, R.id.save_menu);
        assertNull(stored(1).Taxes);
        assertEquals(1, stored(1).Items.get(2).Parameters.size());
        TestApp.click(list, R.id.btnRefresh);
        assertEquals("822.0", TestApp.text(list, R.id.lblTotal));
        ((Spinner) list.findViewById(R.id.spnFilter)).setSelection(2);
        TestApp.idle();
        assertEquals("0", TestApp.text(list, R.id.lblCount));

        SearchPurchaseQuotationVoucherActivity search = TestApp.start(SearchPurchaseQuotationVoucherActivity.class,
                PurchaseKit.tile("Search Purchase Quotation"));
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
    public void j44_syncSendsThePurchaseQuotationWithItsLines() {
        EditPurchaseQuotationVoucherActivity edit = edit();
        TestApp.option(edit, R.id.sync);
        assertTrue(TestApp.lastMessage(), TestApp.lastMessage().contains("synced successfully"));
        Store.Voucher synced = server.store().Vouchers.get(server.store().Vouchers.size() - 1);
        assertEquals(27, synced.Type);
        assertEquals(201, synced.PartyCode);
        assertEquals(2, synced.Items.size());
        assertEquals(462, synced.ItemsAmount, 0.001);
        assertEquals(362, synced.Amount, 0.001);
        assertEquals(1, synced.Taxes.size());
    }

    @Test
    public void failedSyncShowsTheServersErrorFromTheList() {
        addQuotation();
        server.store().Masters.removeIf(m -> m.CompanyID == 1 && m.Code == 201);
        ListPurchaseQuotationVoucherActivity list = TestApp.start(ListPurchaseQuotationVoucherActivity.class,
                PurchaseKit.tile("List Purchase Quotation"));
        TestApp.rowMenu(list.findViewById(R.id.lstVouchers), 0, R.id.sync);
        assertTrue(TestApp.lastMessage(), TestApp.lastMessage().contains("could not be synced"));
        ((Spinner) list.findViewById(R.id.spnFilter)).setSelection(1);
        TestApp.idle();
        TestApp.rowMenu(list.findViewById(R.id.lstVouchers), 0, R.id.error);
        assertEquals("Party not found: 201.", TestApp.lastMessage());
    }

    @Test
    public void emptyPartyIsRefused() {
        AddPurchaseQuotationVoucherActivity add = TestApp.start(AddPurchaseQuotationVoucherActivity.class,
                PurchaseKit.tile("Add Purchase Quotation"));
        PurchaseKit.header(add, 1, 0, 501, 0);
        PurchaseKit.line(add, 703, "10", "30", null, false);
        TestApp.option(add, R.id.save_menu);
        assertEquals("Party is required.", TestApp.lastMessage());
        assertNull(TestApp.nextStarted(add));
    }

    @Test
    public void j51_shareSendsThePurchaseQuotationAsText() {
        EditPurchaseQuotationVoucherActivity edit = edit();
        TestApp.option(edit, R.id.sms);
        Intent sms = TestApp.nextStarted(edit);
        String body = sms.getStringExtra("sms_body");
        assertTrue(body, body.contains("Biscuits") && body.contains("Sugar"));
    }

    @Test
    public void j52_printsThePurchaseQuotationOn3InchPaper() throws Exception {
        InputStream printer = PurchaseKit.printer("3");
        EditPurchaseQuotationVoucherActivity edit = edit();
        TestApp.option(edit, R.id.print);
        String printed = PurchaseKit.printed(printer);
        assertTrue(printed, printed.contains("Aloof Traders") && printed.contains("Biscuits") && printed.contains("362"));
        // 3 inch paper is 60 characters wide.
        assertTrue(printed, printed.contains("-".repeat(60) + "\n"));
        // Its lines are printed in font B (ESC ! with bit 0 set), in which 60 characters fit.
        assertTrue(printed, printed.contains("\u001b!\u0001\u001ba\u0000" + "-".repeat(60) + "\n"));
    }
}
