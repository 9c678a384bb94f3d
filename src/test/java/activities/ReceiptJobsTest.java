/*
 * Drives the receipt voucher screens against a local data server: each test starts the server,
 * logs in and configures the app, then works the screens and checks the voucher read back from the
 * app's store by its MID. Receipts are added through addReceipt, which saves and follows the Edit
 * screen the save starts, so later steps can take that screen's MID. List, search, sync and error
 * actions reach a voucher through its row's menu. A sync is made to fail by editing the server's
 * masters directly.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import aloof.peddle.R;
import business.MobileReceiptVoucher;
import dataserver.DataServer;
import entities.EMobileReceiptVoucher;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testkit.TestApp;

/** J18-J20 and J51 for receipts, from the accounting menu's Voucher tab. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptJobsTest {
    /**
     * Started before each test and stopped after it; tests also edit its store directly.
     */
    private DataServer server;

    @Before
    public void start() throws Exception {
        server = TestApp.startServer();
        TestApp.loginAndConfigure();
        // Dialogs left by login and configuration are cleared before the test's own steps, so
        // later message checks read only this test's dialogs.
        TestApp.clearDialogs();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Adds a receipt of Aloof Traders from Ravi Traders into Cash and returns the Edit screen the save opened. */
    private EditReceiptVoucherActivity addReceipt(String amount) {
        AddReceiptVoucherActivity add = AccountingKit.tile("Add Receipt", AddReceiptVoucherActivity.class);
        TestApp.pickText(add, R.id.ddlCompany, "Aloof Traders");
        TestApp.pickText(add, R.id.ddlParty, "Ravi Traders");
        AccountingKit.line(add, "Cash", amount);
        // The save option must be handled; the save then starts the Edit screen that follow picks
        // up.
        assertTrue(TestApp.option(add, R.id.save_menu));
        return TestApp.follow(add, EditReceiptVoucherActivity.class);
    }

    private static EMobileReceiptVoucher stored(long mid) {
        // Reads the voucher from the app's local store for the logged-in user by MID; j19 expects
        // null here once it is deleted.
        return new MobileReceiptVoucher(TestApp.context()).getVoucher(TestApp.userId(), mid, true);
    }

    @Test
    public void j18_addReceiptSavesAndOpensEdit() {
        EditReceiptVoucherActivity edit = addReceipt("1500");
        EMobileReceiptVoucher receipt = stored(TestApp.mid(edit));
        // Party 201 is the one picked as Ravi Traders in addReceipt; one Cash line of 1500 makes
        // both the total and a single receipt line, which carries code 1.
        assertEquals(201, receipt.PartyCode);
        assertEquals(1500, receipt.Amount, 0.001);
        assertEquals(1, receipt.Receipts.size());
        assertEquals(1, receipt.Receipts.get(0).Code);
        assertEquals("1", ((TextView) edit.findViewById(R.id.lblCount)).getText().toString());
    }

    @Test
    public void receiptWithoutPartyIsRefused() {
        AddReceiptVoucherActivity add = AccountingKit.tile("Add Receipt", AddReceiptVoucherActivity.class);
        TestApp.pickText(add, R.id.ddlCompany, "Aloof Traders");
        AccountingKit.line(add, "Cash", "100");
        assertTrue(TestApp.option(add, R.id.save_menu));
        // Without a party the save shows this message and starts no screen.
        assertEquals("Party is required.", TestApp.lastMessage());
        assertNull(TestApp.nextStarted(add));
    }

    @Test
    public void j19_listSearchOpenEditAndDeleteReceipts() {
        long mid = TestApp.mid(addReceipt("1500"));
        ListReceiptVoucherActivity list = AccountingKit.tile("List Receipt", ListReceiptVoucherActivity.class);
        assertEquals(1, TestApp.rows(list, R.id.lstVouchers));
        // Filter 2 lists the receipts with status 2, which j20 shows a synced receipt gets, so the
        // new unsynced one drops out; filter 0 brings it back before its row is tapped.
        AccountingKit.filter(list, 2);
        assertEquals(0, TestApp.rows(list, R.id.lstVouchers));
        AccountingKit.filter(list, 0);
        TestApp.tapRow(list, R.id.lstVouchers, 0);
        EditReceiptVoucherActivity edit = TestApp.follow(list, EditReceiptVoucherActivity.class);
        // A second line of 500 on the opened voucher makes the saved total 1500 + 500 = 2000 over
        // two lines.
        AccountingKit.line(edit, "State Bank", "500");
        assertTrue(TestApp.option(edit, R.id.save_menu));
        assertEquals(2000, stored(mid).Amount, 0.001);
        assertEquals(2, stored(mid).Receipts.size());

        SearchReceiptVoucherActivity search = AccountingKit.tile("Search Receipt", SearchReceiptVoucherActivity.class);
        AccountingKit.search(search, "Ravi");
        assertEquals(1, TestApp.rows(search, R.id.lstVouchers));
        // Deleting from the search row's menu asks for confirmation; after it the voucher is gone
        // from the local store.
        TestApp.rowMenu(search, R.id.lstVouchers, 0, R.id.delete);
        TestApp.confirm();
        assertNull(stored(mid));
    }

    @Test
    public void j20_syncReceiptsFromListSearchAndEdit() {
        long fromList = TestApp.mid(addReceipt("100"));
        ListReceiptVoucherActivity list = AccountingKit.tile("List Receipt", ListReceiptVoucherActivity.class);
        TestApp.rowMenu(list, R.id.lstVouchers, 0, R.id.sync);
        // The last message is the assertion's failure text, so a failed sync reports what the app
        // showed; status 2 is what makes the row appear under filter 2 next.
        assertEquals(TestApp.lastMessage(), 2, stored(fromList).Status);
        AccountingKit.filter(list, 2);
        assertEquals(1, TestApp.rows(list, R.id.lstVouchers));

        long fromSearch = TestApp.mid(addReceipt("200"));
        SearchReceiptVoucherActivity search = AccountingKit.tile("Search Receipt", SearchReceiptVoucherActivity.class);
        AccountingKit.search(search, "Ravi");
        // The search finds both Ravi receipts, so the row is picked by MID rather than by
        // position.
        for (int i = 0; i < TestApp.rows(search, R.id.lstVouchers); i++)
            if (((EMobileReceiptVoucher) AccountingKit.row(search, R.id.lstVouchers, i)).MID == fromSearch)
                TestApp.rowMenu(search, R.id.lstVouchers, i, R.id.sync);
        assertEquals(TestApp.lastMessage(), 2, stored(fromSearch).Status);

        EditReceiptVoucherActivity edit = addReceipt("300");
        assertTrue(TestApp.option(edit, R.id.sync));
        // The status of a sync started from the Edit screen is read only after TestApp.later has
        // run.
        TestApp.later();
        assertEquals(TestApp.lastMessage(), 2, stored(TestApp.mid(edit)).Status);
        // All three receipts, one synced from each screen, are now held by the server for company
        // 1 and party 201.
        assertEquals(3, AccountingKit.vouchers(server, 1, 201).size());
    }

    @Test
    public void j20_failedSyncShowsTheServersError() {
        long mid = TestApp.mid(addReceipt("100"));
        // Removing party 201 from company 1's masters on the server makes the next sync fail,
        // leaving status 1 and an error that the row's Error option shows.
        server.store().Masters.removeIf(m -> m.CompanyID == 1 && m.Code == 201);
        ListReceiptVoucherActivity list = AccountingKit.tile("List Receipt", ListReceiptVoucherActivity.class);
        TestApp.rowMenu(list, R.id.lstVouchers, 0, R.id.sync);
        assertEquals(1, stored(mid).Status);
        AccountingKit.filter(list, 1);
        // Dialogs from the failed sync are cleared so the message read next is the error's.
        TestApp.clearDialogs();
        TestApp.rowMenu(list, R.id.lstVouchers, 0, R.id.error);
        assertEquals("Party not found: 201.", TestApp.lastMessage());
    }

    @Test
    public void j51_shareReceiptAsSmsWhatsAppAndWhatsAppBusiness() {
        EditReceiptVoucherActivity edit = addReceipt("1500");
        // WhatsApp is installed first, as both WhatsApp options are tried in the loop.
        TestApp.installWhatsApp();
        for (int option : new int[]{R.id.sms, R.id.whatsapp, R.id.whatsappb}) {
            assertTrue(TestApp.option(edit, option));
            TestApp.later();
            Intent sent = TestApp.nextStarted(edit);
            // SMS carries its text in the sms_body extra, the WhatsApp options in EXTRA_TEXT;
            // either the formatted 1,500.00 or the plain 1500 passes.
            String text = option == R.id.sms ? sent.getStringExtra("sms_body") : sent.getStringExtra(Intent.EXTRA_TEXT);
            assertTrue(text, text.contains("1,500.00") || text.contains("1500"));
        }
    }
}
