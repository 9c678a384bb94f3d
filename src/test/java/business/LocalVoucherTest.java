/*
 * Saves sales vouchers and party masters through MobileSaleVoucher and MobilePartyMaster, then
 * checks what other calls make of them. These are reads and deletes, status lists, searches, sync
 * updates through SyncData, and the date purge of Configuration.purgeDatabase. The helpers sale
 * and party write a row dated a given number of days back and return the entity, whose MID the
 * tests use as its key. rows counts child-table rows through its own database.Configuration
 * helper. partyCode is an instance field, so a test can point the sales it saves afterwards at a
 * local party.
 */
package business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.DatabaseUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import entities.EMobileAccount;
import entities.EMobileItem;
import entities.EMobilePartyMaster;
import entities.EMobileSalesVoucher;
import entities.EMobileVoucher;
import entities.EMobileVoucherTax;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import utilities.Constants;
import utilities.Utility;

/**
 * The local rows the voucher and party jobs rest on, through business.* on a fresh database: a
 * sale with its items, taxes and amounts; the list, search, sync and purge rules over them.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalVoucherTest {
    private static final long USER = 1;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The party code that sale() puts on each voucher. The sync test replaces it with a local
     * party's MID before it saves a sale.
     */
    private long partyCode = 201;

    /**
     * Takes the current time, moves it back by whole days and writes it in the pattern MMM dd,
     * yyyy HH:mm:ss with the app's default locale. The saved vouchers and parties carry these
     * dates.
     */
    private static String daysAgo(int days) {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DATE, -days);
        return new SimpleDateFormat("MMM dd, yyyy HH:mm:ss", Utility.getDefaultLocale()).format(date.getTime());
    }

    /** A sale of one box of tea with 5% GST, saved as the Add Sale screen saves it. */
    private EMobileSalesVoucher sale(int daysAgo, String narration, int status) {
        EMobileSalesVoucher sale = new EMobileSalesVoucher();
        sale.CompanyID = 1;
        sale.SeriesCode = 909;
        sale.PartyCode = partyCode;
        sale.DateString = daysAgo(daysAgo);
        sale.Narration = narration;
        // The tests pass 0 for a sale not yet synced, 1 for one whose sync failed and 2 for a
        // synced one, as their narrations say.
        sale.Status = (byte) status;
        // The amounts add up. One unit costs 2400, and 5% GST on 2400 is 120, so the item's
        // AmountWithTax and the voucher's Amount are both 2520. The account line carries the 2400
        // before tax.
        sale.Amount = 2520;
        EMobileItem tea = new EMobileItem();
        tea.SerialNo = 1;
        tea.Code = 701;
        tea.Quantity = 1;
        tea.Unit = 401;
        tea.Price = tea.Amount = 2400;
        tea.AmountWithTax = 2520;
        EMobileVoucherTax gst = new EMobileVoucherTax();
        gst.SerialNo = 1;
        gst.Code = 801;
        gst.BillSundryName = "GST 5%";
        gst.TaxNature = 1;
        gst.Rate = 5;
        gst.Amount = 120;
        EMobileAccount account = new EMobileAccount();
        account.SerialNo = 1;
        account.Code = 4;
        account.Amount = 2400;
        sale.Items = new ArrayList<>(Collections.singletonList(tea));
        sale.Taxes = new ArrayList<>(Collections.singletonList(gst));
        sale.Accounts = new ArrayList<>(Collections.singletonList(account));
        MobileSaleVoucher sales = new MobileSaleVoucher(context);
        // The tests read sale.MID after this call, so saveVoucher must have set it on the passed
        // object.
        sales.saveVoucher(USER, sale);
        sales.destroy();
        return sale;
    }

    private EMobilePartyMaster party(int daysAgo, String name) {
        EMobilePartyMaster party = new EMobilePartyMaster();
        party.CompanyID = 1;
        party.DateString = daysAgo(daysAgo);
        party.Name = party.Alias = party.Print = name;
        party.GroupCode = 116;
        MobilePartyMaster parties = new MobilePartyMaster(context);
        parties.saveMaster(USER, party);
        parties.destroy();
        return party;
    }

    /** The rows of a child table that belong to the voucher. */
    private long rows(String table, long voucher) {
        // Opens its own helper for each call and closes it in finally. It counts the rows whose
        // VoucherID equals the voucher's MID.
        database.Configuration helper = new database.Configuration(context);
        try {
            return DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), table, "VoucherID = ?", new String[]{String.valueOf(voucher)});
        } finally {
            helper.close();
        }
    }

    private static List<Long> mids(List<? extends EMobileVoucher> vouchers) {
        List<Long> mids = new ArrayList<>();
        // A null list gives an empty one, so an assertion reports a mismatch instead of throwing.
        if (vouchers != null)
            for (EMobileVoucher voucher : vouchers)
                mids.add(voucher.MID);
        return mids;
    }

    @Test
    public void saleComesBackWithItsItemsTaxesAndAmountsAndDeletesWithThem() {
        EMobileSalesVoucher saved = sale(0, "First sale", 0);
        MobileSaleVoucher sales = new MobileSaleVoucher(context);
        // A read with true returns the Items, Taxes and Accounts lists together with the header.
        EMobileSalesVoucher read = sales.getVoucher(USER, saved.MID, true);
        assertEquals(2520, read.Amount, 0.001);
        assertEquals(701, read.Items.get(0).Code);
        assertEquals(2520, read.Items.get(0).AmountWithTax, 0.001);
        assertEquals(120, read.Taxes.get(0).Amount, 0.001);
        assertEquals(4, read.Accounts.get(0).Code);

        // After the delete, getVoucher returns null, and the three child tables must hold no rows
        // for that MID.
        sales.deleteVoucher(USER, saved.MID, saved.CompanyID);
        assertNull(sales.getVoucher(USER, saved.MID, true));
        sales.destroy();
        for (String table : new String[]{"ItemLocal", "TaxLocal", "AmountLocal"})
            assertEquals(table, 0, rows(table, saved.MID));
    }

    @Test
    public void listShowsOneStatusInTheChosenDateOrder() {
        // Status 0 holds the sales 1 and 3 days old. Ascending order puts the 3-day-old sale first
        // and descending order puts it last. The status 1 and 2 lists each hold only their own
        // sale, though those sales are dated between the other two.
        long newer = sale(1, "Newer", 0).MID;
        long older = sale(3, "Older", 0).MID;
        long failed = sale(2, "Failed", 1).MID;
        long synced = sale(2, "Synced", 2).MID;
        MobileSaleVoucher sales = new MobileSaleVoucher(context);
        assertEquals(Arrays.asList(older, newer), mids(sales.listVoucher(USER, (byte) 0, Constants.SORT_ASC)));
        assertEquals(Arrays.asList(newer, older), mids(sales.listVoucher(USER, (byte) 0, Constants.SORT_DESC)));
        assertEquals(Collections.singletonList(failed), mids(sales.listVoucher(USER, (byte) 1, Constants.SORT_DESC)));
        assertEquals(Collections.singletonList(synced), mids(sales.listVoucher(USER, (byte) 2, Constants.SORT_DESC)));
        sales.destroy();
    }

    @Test
    public void searchesTakeQuotesAndPercentSignsAsText() {
        // The search terms contain a single quote and a percent sign. Exactly the one matching
        // sale and the one matching party must come back.
        long offer = sale(0, "Ravi's 10% off", 0).MID;
        sale(0, "Plain sale", 0);
        MobileSaleVoucher sales = new MobileSaleVoucher(context);
        assertEquals(Collections.singletonList(offer), mids(sales.searchVoucher(USER, "Ravi's 10% off")));
        sales.destroy();

        party(0, "D'Souza 100% Traders");
        party(0, "Nair Agencies");
        MobilePartyMaster parties = new MobilePartyMaster(context);
        List<EMobilePartyMaster> found = parties.searchMaster(USER, "D'Souza 100%");
        assertEquals(1, found.size());
        assertEquals("D'Souza 100% Traders", found.get(0).Name);
        parties.destroy();
    }

    @Test
    public void syncedPartyGivesItsServerCodeToItsSalesAndAFailedOneKeepsTheError() {
        EMobilePartyMaster nair = party(0, "Nair Agencies");
        EMobilePartyMaster dsouza = party(0, "D'Souza Traders");
        partyCode = nair.MID;
        EMobileSalesVoucher sale = sale(0, "To a new party", 0);

        // These objects carry only MID and Status, plus the server Code for the synced party or
        // the Error for the failed one.
        EMobilePartyMaster synced = new EMobilePartyMaster();
        synced.MID = nair.MID;
        synced.Status = 2;
        synced.Code = 207;
        EMobilePartyMaster failed = new EMobilePartyMaster();
        failed.MID = dsouza.MID;
        failed.Status = 1;
        failed.Error = "Alias already exists.";
        SyncData sync = new SyncData(context);
        sync.updateMaster(synced);
        sync.updateMaster(failed);
        assertEquals(2, sync.getMaster(nair.MID).Status);
        assertEquals(1, sync.getMaster(dsouza.MID).Status);
        sync.destroy();

        MobilePartyMaster parties = new MobilePartyMaster(context);
        assertEquals("Alias already exists.", parties.getError(dsouza.MID));
        parties.destroy();
        MobileSaleVoucher sales = new MobileSaleVoucher(context);
        // The sale was saved with Nair's local MID as its PartyCode. After Nair syncs with code
        // 207, the sale reads back 207.
        assertEquals(207, sales.getVoucher(USER, sale.MID, false).PartyCode);
        sales.destroy();
    }

    @Test
    public void onlyUnsyncedVouchersOlderThanTheIntervalAreListedToSync() {
        // With 10 as the argument, the 1-day-old sales with status 0 and 1 are listed, in that
        // order. The sale saved today is not listed, and neither is the synced one.
        long due = sale(1, "Due", 0).MID;
        long failedBefore = sale(1, "Failed before", 1).MID;
        sale(0, "Just saved", 0);
        sale(1, "Synced", 2);
        SyncData sync = new SyncData(context);
        assertEquals(Arrays.asList(due, failedBefore), mids(sync.listVoucher(10)));
        sync.destroy();
    }

    @Test
    public void purgeRemovesRowsDatedBeforeTheDateAndKeepsNewerOnes() {
        EMobileSalesVoucher old = sale(10, "Old", 2);
        EMobileSalesVoucher fresh = sale(1, "Fresh", 0);
        EMobilePartyMaster oldParty = party(10, "Old Party");
        EMobilePartyMaster newParty = party(1, "New Party");

        // The cut-off is five days back. The 10-day-old sale, its item rows and the 10-day-old
        // party must be gone. The 1-day-old sale must keep its one item, and the new party must
        // remain.
        Configuration.purgeDatabase(context, daysAgo(5));

        MobileSaleVoucher sales = new MobileSaleVoucher(context);
        assertNull(sales.getVoucher(USER, old.MID, false));
        assertEquals(0, rows("ItemLocal", old.MID));
        assertEquals(1, sales.getVoucher(USER, fresh.MID, true).Items.size());
        sales.destroy();
        MobilePartyMaster parties = new MobilePartyMaster(context);
        assertNull(parties.getMaster(USER, oldParty.MID));
        assertEquals("New Party", parties.getMaster(USER, newParty.MID).Name);
        parties.destroy();
    }
}
