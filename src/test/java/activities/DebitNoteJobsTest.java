/*
 * Exercises the debit note screens of the accounting menu against a local data server, logging in
 * and configuring again before each test. Most tests build a note with addDebitNote. It fills the
 * add screen with one debit line and one credit line of the same amount and follows the save into
 * the edit screen. The stored voucher is then read back by its MID. Later steps edit, list,
 * filter, search, delete, sync and share that note. The checks look both at the device's store and
 * at the server's store.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import aloof.peddle.R;
import business.MobileDebitNote;
import dataserver.DataServer;
import entities.EMobileDebitNoteVoucher;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import testkit.TestApp;

/** J27-J29 and J51 for debit notes, from the accounting menu's Voucher tab. */
@RunWith(RobolectricTestRunner.class)
public class DebitNoteJobsTest {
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

    /** Adds a debit note of Aloof Traders, Metro Supplies debited and Purchase credited, and returns the Edit screen the save opened. */
    private EditDebitNoteActivity addDebitNote(String amount) {
        // The new note goes to the first company in the picker labels, with one account line on
        // each side of the same amount.
        AddDebitNoteActivity add = AccountingKit.tile("Add Debit Note", AddDebitNoteActivity.class);
        TestApp.pickText(add, R.id.ddlCompany, "Aloof Traders");
        // The last argument picks the side of the line: false for the debit and true for the
        // credit. j27 finds them stored with AmountType 2 and 1.
        AccountingKit.line(add, "Metro Supplies", amount, false);
        AccountingKit.line(add, "Purchase", amount, true);
        // option is true when the save menu item was handled; a balanced save then opens the edit
        // screen that follow returns.
        assertTrue(TestApp.option(add, R.id.save_menu));
        return TestApp.follow(add, EditDebitNoteActivity.class);
    }

    /**
     * Reads the note back for the logged-in user by MID. After a delete it returns null, which the
     * list test checks.
     */
    private static EMobileDebitNoteVoucher stored(long mid) {
        return new MobileDebitNote(TestApp.context()).getVoucher(TestApp.userId(), mid, true);
    }

    @Test
    public void j27_addDebitNoteSavesAndOpensEdit() {
        EMobileDebitNoteVoucher note = stored(TestApp.mid(addDebitNote("700")));
        // The amount stored is one side's total, 700, not the 1400 that both lines add up to.
        assertEquals(700, note.Amount, 0.001);
        assertEquals(2, note.DebitNotes.size());
        assertEquals(204, note.DebitNotes.get(0).Code);
        assertEquals(2, note.DebitNotes.get(0).AmountType);
        assertEquals(1, note.DebitNotes.get(1).AmountType);
    }

    @Test
    public void unbalancedDebitNoteIsRefused() {
        AddDebitNoteActivity add = AccountingKit.tile("Add Debit Note", AddDebitNoteActivity.class);
        TestApp.pickText(add, R.id.ddlCompany, "Aloof Traders");
        AccountingKit.line(add, "Metro Supplies", "700", false);
        AccountingKit.line(add, "Purchase", "600", true);
        assertTrue(TestApp.option(add, R.id.save_menu));
        // Debits of 700 against credits of 600 are refused with this message.
        assertEquals("Debit and Credit amounts should be equal.", TestApp.lastMessage());
        // Nothing is started after the refusal, so no edit screen opens.
        assertNull(TestApp.nextStarted(add));
    }

    @Test
    public void j28_balancedDecimalLinesAreSavedFromEdit() {
        EditDebitNoteActivity edit = addDebitNote("700");
        // Debits 700 + 0.1 + 0.2 and credits 700 + 0.3 both come to 700.3. Added as doubles the
        // two sides can differ in the last bits, so this checks that such decimal lines still
        // count as equal.
        AccountingKit.line(edit, "Gupta & Sons", "0.1", false);
        AccountingKit.line(edit, "Ravi Traders", "0.2", false);
        AccountingKit.line(edit, "Freight", "0.3", true);
        assertTrue(TestApp.option(edit, R.id.save_menu));
        // The two original lines plus the three added give 5 stored lines.
        assertEquals(TestApp.lastMessage(), 5, stored(TestApp.mid(edit)).DebitNotes.size());
    }

    @Test
    public void j28_closingTheEditScreenReleasesTheVoucherLock() {
        long mid = TestApp.mid(addDebitNote("700"));
        // The edit screen takes the MID as a string, plus an FTE extra of "false".
        Intent open = new Intent(TestApp.context(), EditDebitNoteActivity.class).putExtra("MID", String.valueOf(mid)).putExtra("FTE", "false");
        ActivityController<EditDebitNoteActivity> edit = Robolectric.buildActivity(EditDebitNoteActivity.class, open).setup();
        // An open edit screen holds the lock on the voucher, so getLock reads 1.
        assertEquals(1, new MobileDebitNote(TestApp.context()).getLock(mid));
        edit.pause().stop().destroy();
        // Destroying the screen sets the lock back to 0.
        assertEquals(0, new MobileDebitNote(TestApp.context()).getLock(mid));
    }

    @Test
    public void j28_listSearchOpenEditAndDeleteDebitNotes() {
        long mid = TestApp.mid(addDebitNote("700"));
        ListDebitNoteActivity list = AccountingKit.tile("List Debit Note", ListDebitNoteActivity.class);
        assertEquals(1, TestApp.rows(list, R.id.lstVouchers));
        // Filter position 2 shows no rows for a note that has not been synced. The sync test later
        // finds its synced note under this filter, with Status 2. Position 0 brings the note back.
        AccountingKit.filter(list, 2);
        assertEquals(0, TestApp.rows(list, R.id.lstVouchers));
        AccountingKit.filter(list, 0);
        TestApp.tapRow(list, R.id.lstVouchers, 0);
        EditDebitNoteActivity edit = TestApp.follow(list, EditDebitNoteActivity.class);
        AccountingKit.line(edit, "Gupta & Sons", "50", false);
        AccountingKit.line(edit, "Freight", "50", true);
        assertTrue(TestApp.option(edit, R.id.save_menu));
        // 700 plus a balanced pair of 50 each side makes 750, stored on four lines.
        assertEquals(750, stored(mid).Amount, 0.001);
        assertEquals(4, stored(mid).DebitNotes.size());

        SearchDebitNoteActivity search = AccountingKit.tile("Search Debit Note", SearchDebitNoteActivity.class);
        AccountingKit.search(search, "Aloof");
        assertEquals(1, TestApp.rows(search, R.id.lstVouchers));
        // Delete from the row menu asks for confirmation first, and the note is removed only after
        // the confirm.
        TestApp.rowMenu(search, R.id.lstVouchers, 0, R.id.delete);
        TestApp.confirm();
        assertNull(stored(mid));
    }

    @Test
    public void j29_syncDebitNotesFromListSearchAndEdit() {
        long fromList = TestApp.mid(addDebitNote("100"));
        ListDebitNoteActivity list = AccountingKit.tile("List Debit Note", ListDebitNoteActivity.class);
        TestApp.rowMenu(list, R.id.lstVouchers, 0, R.id.sync);
        // A successful sync sets the stored status to 2.
        assertEquals(TestApp.lastMessage(), 2, stored(fromList).Status);
        AccountingKit.filter(list, 2);
        assertEquals(1, TestApp.rows(list, R.id.lstVouchers));

        long fromSearch = TestApp.mid(addDebitNote("200"));
        SearchDebitNoteActivity search = AccountingKit.tile("Search Debit Note", SearchDebitNoteActivity.class);
        AccountingKit.search(search, "Aloof");
        // The search shows every note that matches, so the row to sync is found by its MID rather
        // than by position.
        for (int i = 0; i < TestApp.rows(search, R.id.lstVouchers); i++)
            if (((EMobileDebitNoteVoucher) AccountingKit.row(search, R.id.lstVouchers, i)).MID == fromSearch)
                TestApp.rowMenu(search, R.id.lstVouchers, i, R.id.sync);
        assertEquals(TestApp.lastMessage(), 2, stored(fromSearch).Status);

        EditDebitNoteActivity edit = addDebitNote("300");
        assertTrue(TestApp.option(edit, R.id.sync));
        TestApp.later();
        assertEquals(TestApp.lastMessage(), 2, stored(TestApp.mid(edit)).Status);
        // All three notes synced, by the list, the search and the edit screen, reach the server.
        assertEquals(3, AccountingKit.vouchers(server, 1, 0).size());
    }

    @Test
    public void j29_failedSyncShowsTheServersError() {
        long mid = TestApp.mid(addDebitNote("100"));
        // Removing account 5 of company 1 from the server makes it reject the note, and it replies
        // with the error read below.
        server.store().Masters.removeIf(m -> m.CompanyID == 1 && m.Code == 5);
        ListDebitNoteActivity list = AccountingKit.tile("List Debit Note", ListDebitNoteActivity.class);
        TestApp.rowMenu(list, R.id.lstVouchers, 0, R.id.sync);
        // A failed sync leaves the note with status 1, and filter position 1 then lists it.
        assertEquals(1, stored(mid).Status);
        AccountingKit.filter(list, 1);
        TestApp.clearDialogs();
        TestApp.rowMenu(list, R.id.lstVouchers, 0, R.id.error);
        assertEquals("Account not found: 5.", TestApp.lastMessage());
    }

    @Test
    public void j51_shareDebitNoteAsSmsWhatsAppAndWhatsAppBusiness() {
        EditDebitNoteActivity edit = addDebitNote("700");
        // Installing the messaging app lets its two share options find something to start.
        TestApp.installWhatsApp();
        for (int option : new int[]{R.id.sms, R.id.whatsapp, R.id.whatsappb}) {
            assertTrue(TestApp.option(edit, option));
            TestApp.later();
            Intent sent = TestApp.nextStarted(edit);
            assertTrue("nothing sent for option " + option, sent != null);
            // The SMS intent carries the text in sms_body; the two other options carry it in
            // EXTRA_TEXT.
            String text = option == R.id.sms ? sent.getStringExtra("sms_body") : sent.getStringExtra(Intent.EXTRA_TEXT);
            // Each shared text includes the note's amount.
            assertTrue(text, text.contains("700"));
        }
    }
}
