/*
 * Exercises the credit note screens reached from the accounting menu: add, list, search, edit,
 * line delete, sync and share. addCreditNote builds a balanced two-line note on the Add screen and
 * returns the Edit screen the save opens; stored reads the note back from the local database by
 * its MID. The sync tests check the local status and the vouchers on the data server started
 * before each test.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import aloof.peddle.R;
import business.MobileCreditNote;
import dataserver.DataServer;
import entities.EMobileAccount;
import entities.EMobileCreditNoteVoucher;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testkit.TestApp;

/** J30-J32 and J51 for credit notes, from the accounting menu's Voucher tab. */
@RunWith(RobolectricTestRunner.class)
public class CreditNoteJobsTest {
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

    /** Adds a credit note of Aloof Traders, narration "alpha-CreditNote", Sales debited and Ravi Traders credited, and returns the Edit screen the save opened. */
    private EditCreditNoteActivity addCreditNote(String amount) {
        AddCreditNoteActivity add = AccountingKit.tile("Add Credit Note", AddCreditNoteActivity.class);
        TestApp.pickText(add, R.id.ddlCompany, "Aloof Traders");
        TestApp.type(add, R.id.txtNarration, "alpha-CreditNote");
        // A debit line (switch off) and a credit line (switch on) with the same amount, so the
        // note balances and the save goes through.
        AccountingKit.line(add, "Sales", amount, false);
        AccountingKit.line(add, "Ravi Traders", amount, true);
        // option reports whether the menu item was handled.
        assertTrue(TestApp.option(add, R.id.save_menu));
        return TestApp.follow(add, EditCreditNoteActivity.class);
    }

    private static EMobileCreditNoteVoucher stored(long mid) {
        // Returns null once the note has been deleted, which j31 checks.
        return new MobileCreditNote(TestApp.context()).getVoucher(TestApp.userId(), mid, true);
    }

    @Test
    public void j30_addCreditNoteSavesAndOpensEdit() {
        EMobileCreditNoteVoucher note = stored(TestApp.mid(addCreditNote("700")));
        assertEquals(700, note.Amount, 0.001);
        assertEquals(2, note.CreditNotes.size());
        // Row 0 is the debit line, account code 4 with AmountType 2; the credit line has
        // AmountType 1.
        assertEquals(4, note.CreditNotes.get(0).Code);
        assertEquals(2, note.CreditNotes.get(0).AmountType);
        assertEquals(1, note.CreditNotes.get(1).AmountType);
    }

    @Test
    public void unbalancedCreditNoteIsRefused() {
        AddCreditNoteActivity add = AccountingKit.tile("Add Credit Note", AddCreditNoteActivity.class);
        TestApp.pickText(add, R.id.ddlCompany, "Aloof Traders");
        AccountingKit.line(add, "Sales", "700", false);
        // 700 debit against 600 credit, so the save is refused and no screen opens.
        AccountingKit.line(add, "Ravi Traders", "600", true);
        assertTrue(TestApp.option(add, R.id.save_menu));
        assertEquals("Debit and Credit amounts should be equal.", TestApp.lastMessage());
        assertNull(TestApp.nextStarted(add));
    }

    @Test
    public void lineMenuOnTheEditScreenReachesIt() {
        EditCreditNoteActivity edit = addCreditNote("700");
        // Deleting row 1, the credit line, leaves only the debit line.
        TestApp.rowMenu(edit, R.id.lstAccounts, 1, R.id.delete);
        assertEquals(1, TestApp.rows(edit, R.id.lstAccounts));
        assertEquals("Sales", ((EMobileAccount) AccountingKit.row(edit, R.id.lstAccounts, 0)).AccountName);
    }

    @Test
    public void j31_listSearchOpenEditAndDeleteCreditNotes() {
        long mid = TestApp.mid(addCreditNote("700"));
        ListCreditNoteActivity list = AccountingKit.tile("List Credit Note", ListCreditNoteActivity.class);
        assertEquals(1, TestApp.rows(list, R.id.lstVouchers));
        // Filter 2 (Synced) shows nothing because the new note is unsynced; filter 0 (New) brings
        // it back.
        AccountingKit.filter(list, 2);
        assertEquals(0, TestApp.rows(list, R.id.lstVouchers));
        AccountingKit.filter(list, 0);
        TestApp.tapRow(list, R.id.lstVouchers, 0);
        EditCreditNoteActivity edit = TestApp.follow(list, EditCreditNoteActivity.class);
        AccountingKit.line(edit, "Freight", "50", false);
        // Another 50 on each side takes the total from 700 to 750 and the lines from 2 to 4.
        AccountingKit.line(edit, "Sharma Stores", "50", true);
        assertTrue(TestApp.option(edit, R.id.save_menu));
        assertEquals(750, stored(mid).Amount, 0.001);
        assertEquals(4, stored(mid).CreditNotes.size());
        assertEquals("alpha-CreditNote", stored(mid).Narration);

        SearchCreditNoteActivity search = AccountingKit.tile("Search Credit Note", SearchCreditNoteActivity.class);
        AccountingKit.search(search, "Aloof");
        assertEquals(1, TestApp.rows(search, R.id.lstVouchers));
        TestApp.rowMenu(search, R.id.lstVouchers, 0, R.id.delete);
        // Confirms the delete dialog, after which the note is gone locally.
        TestApp.confirm();
        assertNull(stored(mid));
    }

    @Test
    public void j32_syncCreditNotesFromListSearchAndEdit() {
        long fromList = TestApp.mid(addCreditNote("100"));
        ListCreditNoteActivity list = AccountingKit.tile("List Credit Note", ListCreditNoteActivity.class);
        TestApp.rowMenu(list, R.id.lstVouchers, 0, R.id.sync);
        // Status 2 after a sync is what the Synced filter (index 2) lists.
        assertEquals(TestApp.lastMessage(), 2, stored(fromList).Status);
        AccountingKit.filter(list, 2);
        assertEquals(1, TestApp.rows(list, R.id.lstVouchers));

        long fromSearch = TestApp.mid(addCreditNote("200"));
        SearchCreditNoteActivity search = AccountingKit.tile("Search Credit Note", SearchCreditNoteActivity.class);
        AccountingKit.search(search, "Aloof");
        // The search lists both notes, so the row is found by MID before syncing it.
        for (int i = 0; i < TestApp.rows(search, R.id.lstVouchers); i++)
            if (((EMobileCreditNoteVoucher) AccountingKit.row(search, R.id.lstVouchers, i)).MID == fromSearch)
                TestApp.rowMenu(search, R.id.lstVouchers, i, R.id.sync);
        assertEquals(TestApp.lastMessage(), 2, stored(fromSearch).Status);

        EditCreditNoteActivity edit = addCreditNote("300");
        assertTrue(TestApp.option(edit, R.id.sync));
        // Runs the delayed work the sync option posted.
        TestApp.later();
        assertEquals(TestApp.lastMessage(), 2, stored(TestApp.mid(edit)).Status);
        // All three syncs reached the server: the helper counts company 1's vouchers with party
        // code 0 and a UID.
        assertEquals(3, AccountingKit.vouchers(server, 1, 0).size());
    }

    @Test
    public void j32_failedSyncShowsTheServersError() {
        long mid = TestApp.mid(addCreditNote("100"));
        // Removing company 1's master 4, the debit line's account, makes the server reject the
        // sync.
        server.store().Masters.removeIf(m -> m.CompanyID == 1 && m.Code == 4);
        ListCreditNoteActivity list = AccountingKit.tile("List Credit Note", ListCreditNoteActivity.class);
        TestApp.rowMenu(list, R.id.lstVouchers, 0, R.id.sync);
        assertEquals(1, stored(mid).Status);
        AccountingKit.filter(list, 1);
        // Clears earlier dialogs so the last message read is the one the error option shows.
        TestApp.clearDialogs();
        TestApp.rowMenu(list, R.id.lstVouchers, 0, R.id.error);
        assertEquals("Account not found: 4.", TestApp.lastMessage());
    }

    @Test
    public void j51_shareCreditNoteAsSmsWhatsAppAndWhatsAppBusiness() {
        EditCreditNoteActivity edit = addCreditNote("700");
        TestApp.installWhatsApp();
        // The sms, whatsapp and whatsappb options are tried in turn, with the messaging apps
        // installed first.
        for (int option : new int[]{R.id.sms, R.id.whatsapp, R.id.whatsappb}) {
            assertTrue(TestApp.option(edit, option));
            TestApp.later();
            Intent sent = TestApp.nextStarted(edit);
            assertTrue("nothing sent for option " + option, sent != null);
            // The SMS text travels in the sms_body extra; the other two use EXTRA_TEXT.
            String text = option == R.id.sms ? sent.getStringExtra("sms_body") : sent.getStringExtra(Intent.EXTRA_TEXT);
            assertTrue(text, text.contains("700"));
        }
    }
}
