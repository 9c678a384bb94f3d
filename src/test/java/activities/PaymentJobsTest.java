/*
 * Covers payment vouchers through add, list, search, edit, delete, sync from three screens, a
 * failed sync and sharing, each test against its own DataServer. addPayment picks company and
 * party, enters one Cash line, saves, and returns the Edit screen. stored reads the voucher back
 * by MID and returns null once it is deleted. The asserts expect status 2 after a sync that
 * succeeded and 1 after one that failed.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import aloof.peddle.R;
import business.MobilePaymentVoucher;
import dataserver.DataServer;
import entities.EMobilePaymentVoucher;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testkit.TestApp;

/** J21-J23 and J51 for payments, from the accounting menu's Voucher tab. */
@RunWith(RobolectricTestRunner.class)
public class PaymentJobsTest {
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

    /** Adds a payment of Aloof Traders to Metro Supplies from Cash and returns the Edit screen the save opened. */
    private EditPaymentVoucherActivity addPayment(String amount) {
        AddPaymentVoucherActivity add = AccountingKit.tile("Add Payment", AddPaymentVoucherActivity.class);
        TestApp.pickText(add, R.id.ddlCompany, "Aloof Traders");
        TestApp.pickText(add, R.id.ddlParty, "Metro Supplies");
        AccountingKit.line(add, "Cash", amount);
        assertTrue(TestApp.option(add, R.id.save_menu));
        return TestApp.follow(add, EditPaymentVoucherActivity.class);
    }

    private static EMobilePaymentVoucher stored(long mid) {
        return new MobilePaymentVoucher(TestApp.context()).getVoucher(TestApp.userId(), mid, true);
    }

    @Test
    public void j21_addPaymentSavesAndOpensEdit() {
        EditPaymentVoucherActivity edit = addPayment("1500");
        EMobilePaymentVoucher payment = stored(TestApp.mid(edit));
        // The party picked by name is stored by its code, 204. Later tests count vouchers and
        // remove the party by that code.
        assertEquals(204, payment.PartyCode);
        assertEquals(1500, payment.Amount, 0.001);
        assertEquals(1, payment.Payments.size());
        assertEquals(1, payment.Payments.get(0).Code);
        // One Cash line, with account code 1, holds all 1500, and the count label shows 1.
        assertEquals("1", ((TextView) edit.findViewById(R.id.lblCount)).getText().toString());
    }

    @Test
    public void paymentWithoutPartyIsRefused() {
        AddPaymentVoucherActivity add = AccountingKit.tile("Add Payment", AddPaymentVoucherActivity.class);
        TestApp.pickText(add, R.id.ddlCompany, "Aloof Traders");
        AccountingKit.line(add, "Cash", "100");
        assertTrue(TestApp.option(add, R.id.save_menu));
        // Without a party the save is refused, and no screen starts.
        assertEquals("Party is required.", TestApp.lastMessage());
        assertNull(TestApp.nextStarted(add));
    }

    @Test
    public void j22_listSearchOpenEditAndDeletePayments() {
        long mid = TestApp.mid(addPayment("1500"));
        ListPaymentVoucherActivity list = AccountingKit.tile("List Payment", ListPaymentVoucherActivity.class);
        assertEquals(1, TestApp.rows(list, R.id.lstVouchers));
        // Filter 2 shows only synced vouchers, so the unsynced one is hidden until filter 0.
        AccountingKit.filter(list, 2);
        assertEquals(0, TestApp.rows(list, R.id.lstVouchers));
        AccountingKit.filter(list, 0);
        TestApp.tapRow(list, R.id.lstVouchers, 0);
        EditPaymentVoucherActivity edit = TestApp.follow(list, EditPaymentVoucherActivity.class);
        AccountingKit.line(edit, "State Bank", "500");
        assertTrue(TestApp.option(edit, R.id.save_menu));
        // A second line of 500 raises the total from 1500 to 2000 and the lines from 1 to 2.
        assertEquals(2000, stored(mid).Amount, 0.001);
        assertEquals(2, stored(mid).Payments.size());

        SearchPaymentVoucherActivity search = AccountingKit.tile("Search Payment", SearchPaymentVoucherActivity.class);
        AccountingKit.search(search, "Metro");
        assertEquals(1, TestApp.rows(search, R.id.lstVouchers));
        TestApp.rowMenu(search, R.id.lstVouchers, 0, R.id.delete);
        TestApp.confirm();
        assertNull(stored(mid));
    }

    @Test
    public void j23_syncPaymentsFromListSearchAndEdit() {
        long fromList = TestApp.mid(addPayment("100"));
        ListPaymentVoucherActivity list = AccountingKit.tile("List Payment", ListPaymentVoucherActivity.class);
        TestApp.rowMenu(list, R.id.lstVouchers, 0, R.id.sync);
        assertEquals(TestApp.lastMessage(), 2, stored(fromList).Status);
        AccountingKit.filter(list, 2);
        assertEquals(1, TestApp.rows(list, R.id.lstVouchers));

        long fromSearch = TestApp.mid(addPayment("200"));
        SearchPaymentVoucherActivity search = AccountingKit.tile("Search Payment", SearchPaymentVoucherActivity.class);
        AccountingKit.search(search, "Metro");
        // The search also lists the voucher synced from the list, so rows are scanned for the new
        // MID instead of taking row 0.
        for (int i = 0; i < TestApp.rows(search, R.id.lstVouchers); i++)
            if (((EMobilePaymentVoucher) AccountingKit.row(search, R.id.lstVouchers, i)).MID == fromSearch)
                TestApp.rowMenu(search, R.id.lstVouchers, i, R.id.sync);
        assertEquals(TestApp.lastMessage(), 2, stored(fromSearch).Status);

        EditPaymentVoucherActivity edit = addPayment("300");
        assertTrue(TestApp.option(edit, R.id.sync));
        // The Edit screen's sync is checked only after later(), unlike the list and search rows,
        // which are read at once.
        TestApp.later();
        assertEquals(TestApp.lastMessage(), 2, stored(TestApp.mid(edit)).Status);
        // All three syncs reach the server under company 1 and party 204.
        assertEquals(3, AccountingKit.vouchers(server, 1, 204).size());
    }

    @Test
    public void j23_failedSyncShowsTheServersError() {
        long mid = TestApp.mid(addPayment("100"));
        // Removing party 204 of company 1 from the server's masters makes the next sync fail
        // there. That leaves status 1 and a server message naming the code.
        server.store().Masters.removeIf(m -> m.CompanyID == 1 && m.Code == 204);
        ListPaymentVoucherActivity list = AccountingKit.tile("List Payment", ListPaymentVoucherActivity.class);
        TestApp.rowMenu(list, R.id.lstVouchers, 0, R.id.sync);
        assertEquals(1, stored(mid).Status);
        AccountingKit.filter(list, 1);
        // Cleared first so that lastMessage is the error the row menu shows.
        TestApp.clearDialogs();
        TestApp.rowMenu(list, R.id.lstVouchers, 0, R.id.error);
        assertEquals("Party not found: 204.", TestApp.lastMessage());
    }

    @Test
    public void j51_sharePaymentAsSmsWhatsAppAndWhatsAppBusiness() {
        EditPaymentVoucherActivity edit = addPayment("1500");
        TestApp.installWhatsApp();
        for (int option : new int[]{R.id.sms, R.id.whatsapp, R.id.whatsappb}) {
            assertTrue(TestApp.option(edit, option));
            TestApp.later();
            Intent sent = TestApp.nextStarted(edit);
            String text = option == R.id.sms ? sent.getStringExtra("sms_body") : sent.getStringExtra(Intent.EXTRA_TEXT);
            // Both formats of the amount are accepted, with separator and decimals or bare. SMS
            // reads sms_body and the other options read EXTRA_TEXT.
            assertTrue(text, text.contains("1,500.00") || text.contains("1500"));
        }
    }
}
