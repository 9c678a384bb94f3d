/*
 * Drives the journal voucher screens under Robolectric against a DataServer that each test starts
 * and stops. addJournal fills the Add screen with a company, a debit line and an equal credit
 * line, saves, and returns the Edit screen the save opened. stored reads the voucher back by MID,
 * so asserts check what was written, not what the screen shows. The asserts expect status 2 after
 * a sync that succeeded and 1 after one that failed.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import aloof.peddle.R;
import business.MobileJournalVoucher;
import dataserver.DataServer;
import entities.EMobileJournalVoucher;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testkit.TestApp;

/** J24-J26 and J51 for journals, from the accounting menu's Voucher tab. */
@RunWith(RobolectricTestRunner.class)
public class JournalJobsTest {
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

    /** Adds a journal of Aloof Traders, Rent debited and Cash credited, and returns the Edit screen the save opened. */
    private EditJournalVoucherActivity addJournal(String amount) {
        AddJournalVoucherActivity add = AccountingKit.tile("Add Journal", AddJournalVoucherActivity.class);
        TestApp.pickText(add, R.id.ddlCompany, "Aloof Traders");
        // The last argument to line is false for the debit side and true for the credit side. Both
        // lines carry the same amount, so the voucher balances.
        AccountingKit.line(add, "Rent", amount, false);
        AccountingKit.line(add, "Cash", amount, true);
        assertTrue(TestApp.option(add, R.id.save_menu));
        return TestApp.follow(add, EditJournalVoucherActivity.class);
    }

    private static EMobileJournalVoucher stored(long mid) {
        // Returns null once the voucher is deleted, which the delete tests rely on.
        return new MobileJournalVoucher(TestApp.context()).getVoucher(TestApp.userId(), mid, true);
    }

    @Test
    public void j24_addJournalSavesAndOpensEdit() {
        EMobileJournalVoucher journal = stored(TestApp.mid(addJournal("700")));
        // Amount is one side's total: 700 debited to Rent, not the 1400 of both lines added
        // together.
        assertEquals(700, journal.Amount, 0.001);
        assertEquals(2, journal.Journals.size());
        // Lines keep their entry order. Index 0 is the Rent debit, with type 2, and index 1 is the
        // Cash credit, with type 1.
        assertEquals(7, journal.Journals.get(0).Code);
        assertEquals(2, journal.Journals.get(0).AmountType);
        assertEquals(1, journal.Journals.get(1).AmountType);
    }

    @Test
    public void j24_decimalLinesThatBalanceAreSaved() {
        AddJournalVoucherActivity add = AccountingKit.tile("Add Journal", AddJournalVoucherActivity.class);
        TestApp.pickText(add, R.id.ddlCompany, "Aloof Traders");
        AccountingKit.line(add, "Rent", "0.1", false);
        AccountingKit.line(add, "Rent", "0.2", false);
        // In double arithmetic 0.1 + 0.2 is 0.30000000000000004. This save reaching the Edit
        // screen shows that the balance check accepts that rounding gap.
        AccountingKit.line(add, "Cash", "0.3", true);
        assertTrue(TestApp.option(add, R.id.save_menu));
        TestApp.follow(add, EditJournalVoucherActivity.class);
    }

    @Test
    public void unbalancedJournalIsRefused() {
        AddJournalVoucherActivity add = AccountingKit.tile("Add Journal", AddJournalVoucherActivity.class);
        TestApp.pickText(add, R.id.ddlCompany, "Aloof Traders");
        AccountingKit.line(add, "Rent", "700", false);
        AccountingKit.line(add, "Cash", "600", true);
        assertTrue(TestApp.option(add, R.id.save_menu));
        assertEquals("Debit and Credit amounts should be equal.", TestApp.lastMessage());
        assertNull(TestApp.nextStarted(add));
    }

    @Test
    public void j25_listSearchOpenEditAndDeleteJournals() {
        long mid = TestApp.mid(addJournal("700"));
        ListJournalVoucherActivity list = AccountingKit.tile("List Journal", ListJournalVoucherActivity.class);
        assertEquals(1, TestApp.rows(list, R.id.lstVouchers));
        // Filter 2 lists only synced vouchers, so the list empties until filter 0 shows them all
        // again.
        AccountingKit.filter(list, 2);
        assertEquals(0, TestApp.rows(list, R.id.lstVouchers));
        AccountingKit.filter(list, 0);
        TestApp.tapRow(list, R.id.lstVouchers, 0);
        EditJournalVoucherActivity edit = TestApp.follow(list, EditJournalVoucherActivity.class);
        AccountingKit.line(edit, "Freight", "50", false);
        AccountingKit.line(edit, "State Bank", "50", true);
        assertTrue(TestApp.option(edit, R.id.save_menu));
        // Adding 50 on each side raises the one-side total from 700 to 750 and the line count from
        // 2 to 4.
        assertEquals(750, stored(mid).Amount, 0.001);
        assertEquals(4, stored(mid).Journals.size());

        SearchJournalVoucherActivity search = AccountingKit.tile("Search Journal", SearchJournalVoucherActivity.class);
        AccountingKit.search(search, "Aloof");
        assertEquals(1, TestApp.rows(search, R.id.lstVouchers));
        TestApp.rowMenu(search, R.id.lstVouchers, 0, R.id.delete);
        TestApp.confirm();
        assertNull(stored(mid));
    }

    @Test
    public void j26_syncJournalsFromListSearchAndEdit() {
        long fromList = TestApp.mid(addJournal("100"));
        ListJournalVoucherActivity list = AccountingKit.tile("List Journal", ListJournalVoucherActivity.class);
        TestApp.rowMenu(list, R.id.lstVouchers, 0, R.id.sync);
        // lastMessage is the failure text, so the app's own message shows when the status is not
        // 2. List and search syncs are read at once, while the Edit screen's sync below needs
        // later() first.
        assertEquals(TestApp.lastMessage(), 2, stored(fromList).Status);
        AccountingKit.filter(list, 2);
        assertEquals(1, TestApp.rows(list, R.id.lstVouchers));

        long fromSearch = TestApp.mid(addJournal("200"));
        SearchJournalVoucherActivity search = AccountingKit.tile("Search Journal", SearchJournalVoucherActivity.class);
        AccountingKit.search(search, "Aloof");
        // The search also lists the voucher already synced from the list, so rows are scanned for
        // the new MID instead of taking row 0.
        for (int i = 0; i < TestApp.rows(search, R.id.lstVouchers); i++)
            if (((EMobileJournalVoucher) AccountingKit.row(search, R.id.lstVouchers, i)).MID == fromSearch)
                TestApp.rowMenu(search, R.id.lstVouchers, i, R.id.sync);
        assertEquals(TestApp.lastMessage(), 2, stored(fromSearch).Status);

        EditJournalVoucherActivity edit = addJournal("300");
        assertTrue(TestApp.option(edit, R.id.sync));
        TestApp.later();
        assertEquals(TestApp.lastMessage(), 2, stored(TestApp.mid(edit)).Status);
        // All three vouchers reach the server. The payment tests pass their party code here, and
        // journals pass 0.
        assertEquals(3, AccountingKit.vouchers(server, 1, 0).size());
    }

    @Test
    public void j26_unbalancedJournalSyncedFromEditFailsWithTheServersError() {
        EditJournalVoucherActivity edit = addJournal("100");
        // Deleting row 1, the Cash credit, leaves only the debit. The Edit screen's sync does not
        // refuse this locally the way Add's save does, so the server's check rejects it.
        TestApp.rowMenu(edit, R.id.lstAccounts, 1, R.id.delete);
        assertTrue(TestApp.option(edit, R.id.sync));
        TestApp.later();
        assertEquals(1, stored(TestApp.mid(edit)).Status);
        ListJournalVoucherActivity list = AccountingKit.tile("List Journal", ListJournalVoucherActivity.class);
        AccountingKit.filter(list, 1);
        // Clearing dialogs first makes lastMessage the error this row menu shows. That message is
        // the server's wording, not the local one Add gives.
        TestApp.clearDialogs();
        TestApp.rowMenu(list, R.id.lstVouchers, 0, R.id.error);
        assertEquals("Debit and credit amounts do not match.", TestApp.lastMessage());
    }

    @Test
    public void j51_shareJournalAsSmsWhatsAppAndWhatsAppBusiness() {
        EditJournalVoucherActivity edit = addJournal("700");
        TestApp.installWhatsApp();
        for (int option : new int[]{R.id.sms, R.id.whatsapp, R.id.whatsappb}) {
            assertTrue(TestApp.option(edit, option));
            TestApp.later();
            Intent sent = TestApp.nextStarted(edit);
            assertTrue("nothing sent for option " + option, sent != null);
            // SMS carries the text in the sms_body extra, and the other two options use
            // EXTRA_TEXT.
            String text = option == R.id.sms ? sent.getStringExtra("sms_body") : sent.getStringExtra(Intent.EXTRA_TEXT);
            assertTrue(text, text.contains("700"));
        }
    }
}
