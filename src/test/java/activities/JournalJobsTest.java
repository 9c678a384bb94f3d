package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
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
import utilities.Cache;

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
        AccountingKit.pick(add, R.id.ddlCompany, "Aloof Traders");
        AccountingKit.line(add, "Rent", amount, false);
        AccountingKit.line(add, "Cash", amount, true);
        AccountingKit.option(add, R.id.save_menu);
        return AccountingKit.follow(add, EditJournalVoucherActivity.class);
    }

    private static long mid(Activity edit) {
        return Long.parseLong(edit.getIntent().getStringExtra("MID"));
    }

    private static EMobileJournalVoucher stored(long mid) {
        return new MobileJournalVoucher(TestApp.context()).getVoucher(Cache.getInstance(TestApp.context()).getUserId(), mid, true);
    }

    @Test
    public void j24_addJournalSavesAndOpensEdit() {
        EMobileJournalVoucher journal = stored(mid(addJournal("700")));
        assertEquals(700, journal.Amount, 0.001);
        assertEquals(2, journal.Journals.size());
        assertEquals(7, journal.Journals.get(0).Code);
        assertEquals(2, journal.Journals.get(0).AmountType);
        assertEquals(1, journal.Journals.get(1).AmountType);
    }

    @Test
    public void unbalancedJournalIsRefused() {
        AddJournalVoucherActivity add = AccountingKit.tile("Add Journal", AddJournalVoucherActivity.class);
        AccountingKit.pick(add, R.id.ddlCompany, "Aloof Traders");
        AccountingKit.line(add, "Rent", "700", false);
        AccountingKit.line(add, "Cash", "600", true);
        AccountingKit.option(add, R.id.save_menu);
        assertEquals("Debit and Credit amounts should be equal.", TestApp.lastMessage());
        assertNull(TestApp.nextStarted(add));
    }

    @Test
    public void j25_listSearchOpenEditAndDeleteJournals() {
        long mid = mid(addJournal("700"));
        ListJournalVoucherActivity list = AccountingKit.tile("List Journal", ListJournalVoucherActivity.class);
        assertEquals(1, AccountingKit.rows(list, R.id.lstVouchers));
        AccountingKit.filter(list, 2);
        assertEquals(0, AccountingKit.rows(list, R.id.lstVouchers));
        AccountingKit.filter(list, 0);
        AccountingKit.openRow(list, R.id.lstVouchers, 0);
        EditJournalVoucherActivity edit = AccountingKit.follow(list, EditJournalVoucherActivity.class);
        AccountingKit.line(edit, "Freight", "50", false);
        AccountingKit.line(edit, "State Bank", "50", true);
        AccountingKit.option(edit, R.id.save_menu);
        assertEquals(750, stored(mid).Amount, 0.001);
        assertEquals(4, stored(mid).Journals.size());

        SearchJournalVoucherActivity search = AccountingKit.tile("Search Journal", SearchJournalVoucherActivity.class);
        AccountingKit.search(search, "Aloof");
        assertEquals(1, AccountingKit.rows(search, R.id.lstVouchers));
        AccountingKit.rowMenu(search, R.id.lstVouchers, 0, R.id.delete);
        TestApp.confirm();
        assertNull(stored(mid));
    }

    @Test
    public void j26_syncJournalsFromListSearchAndEdit() {
        long fromList = mid(addJournal("100"));
        ListJournalVoucherActivity list = AccountingKit.tile("List Journal", ListJournalVoucherActivity.class);
        AccountingKit.rowMenu(list, R.id.lstVouchers, 0, R.id.sync);
        assertEquals(TestApp.lastMessage(), 2, stored(fromList).Status);
        AccountingKit.filter(list, 2);
        assertEquals(1, AccountingKit.rows(list, R.id.lstVouchers));

        long fromSearch = mid(addJournal("200"));
        SearchJournalVoucherActivity search = AccountingKit.tile("Search Journal", SearchJournalVoucherActivity.class);
        AccountingKit.search(search, "Aloof");
        for (int i = 0; i < AccountingKit.rows(search, R.id.lstVouchers); i++)
            if (((EMobileJournalVoucher) AccountingKit.row(search, R.id.lstVouchers, i)).MID == fromSearch)
                AccountingKit.rowMenu(search, R.id.lstVouchers, i, R.id.sync);
        assertEquals(TestApp.lastMessage(), 2, stored(fromSearch).Status);

        EditJournalVoucherActivity edit = addJournal("300");
        AccountingKit.option(edit, R.id.sync);
        AccountingKit.later();
        assertEquals(TestApp.lastMessage(), 2, stored(mid(edit)).Status);
        assertEquals(3, AccountingKit.vouchers(server, 1, 0).size());
    }

    @Test
    public void j26_unbalancedJournalSyncedFromEditFailsWithTheServersError() {
        EditJournalVoucherActivity edit = addJournal("100");
        AccountingKit.rowMenu(edit, R.id.lstAccounts, 1, R.id.delete);
        AccountingKit.option(edit, R.id.sync);
        AccountingKit.later();
        assertEquals(1, stored(mid(edit)).Status);
        ListJournalVoucherActivity list = AccountingKit.tile("List Journal", ListJournalVoucherActivity.class);
        AccountingKit.filter(list, 1);
        TestApp.clearDialogs();
        AccountingKit.rowMenu(list, R.id.lstVouchers, 0, R.id.error);
        assertEquals("Debit and credit amounts do not match.", TestApp.lastMessage());
    }

    @Test
    public void j51_shareJournalAsSmsWhatsAppAndWhatsAppBusiness() {
        EditJournalVoucherActivity edit = addJournal("700");
        AccountingKit.installWhatsApp();
        for (int option : new int[]{R.id.sms, R.id.whatsapp, R.id.whatsappb}) {
            AccountingKit.option(edit, option);
            AccountingKit.later();
            Intent sent = TestApp.nextStarted(edit);
            assertTrue("nothing sent for option " + option, sent != null);
            String text = option == R.id.sms ? sent.getStringExtra("sms_body") : sent.getStringExtra(Intent.EXTRA_TEXT);
            assertTrue(text, text.contains("700"));
        }
    }
}
