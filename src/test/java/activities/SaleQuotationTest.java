/*
 * Tests sales quotations of company 2, whose lines carry GST, through the quotation tiles opened
 * with SalesSteps. fillQuotation enters two taxed lines and a 2% discount sundry; addQuotation
 * checks the totals, saves and follows the Edit screen, whose MID leads back to the quotation in
 * the app's local store. Other tests change the server's store, either dropping an item so a sync
 * fails, or setting up a round-up on series 926 and the company's amount decimals; masters are
 * then downloaded again through ConfigureActivity.
 */
package activities;

import static activities.SalesSteps.*;
import static testkit.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import aloof.peddle.R;
import business.MobileSaleQuotationVoucher;
import dataserver.DataServer;
import dataserver.Store;
import entities.EMobileCompanyFull;
import entities.EMobileMasterFull;
import entities.EMobileSaleQuotationVoucher;
import entities.EMobileVoucherConfiguration;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import testkit.TestApp;

/** J33-J35: sales quotations of the GST company (2), from the inventory menu's voucher tiles. */
@RunWith(RobolectricTestRunner.class)
public class SaleQuotationTest {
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
     * Reads the quotation from the local store by MID; tests expect null once it is deleted.
     */
    static EMobileSaleQuotationVoucher stored(long mid) {
        return new MobileSaleQuotationVoucher(TestApp.context()).getVoucher(TestApp.userId(), mid, true);
    }

    /**
     * For Ravi Traders: 10 Pcs biscuits at 30 less 10% (270 + 18% GST) and 5 Kg sugar at 45
     * (225 + 5% GST), less a 2% discount sundry; saved, which opens the Edit screen.
     */
    static EditSaleQuotationVoucherActivity addQuotation() {
        AddSaleQuotationVoucherActivity add = fillQuotation();
        // The item total with tax shows 554.84; the discount is 2% of the untaxed 270 + 225 = 495,
        // i.e. 9.9, so the grand total is 554.84 - 9.9 = 544.94.
        assertEquals("554.84", text(add, R.id.itemTotal));
        assertEquals("9.9", text(add, R.id.taxTotal));
        assertEquals("544.94", text(add, R.id.lblGrandTotal));
        option(add, R.id.save_menu);
        return follow(add, EditSaleQuotationVoucherActivity.class);
    }

    /** The lines and sundry of addQuotation, entered but not saved. */
    static AddSaleQuotationVoucherActivity fillQuotation() {
        AddSaleQuotationVoucherActivity add = openTile(QUOTATION + ADD, AddSaleQuotationVoucherActivity.class);
        header(add, 2, 201);
        tab(add, 1);
        // Biscuits: 10 at 30 less 10% is 270, taxed at 18%; sugar: 5 at 45 is 225, taxed at 5%.
        addItem(add, 703, "10", "30", "10", true);
        addItem(add, 705, "5", "45", null, true);
        tab(add, 2);
        // Sundry 851 gets a 2% rate and no amount, so its amount follows from the lines.
        addSundry(add, 851, "2", null);
        return add;
    }

    @Test
    public void j33_addQuotationSavesLinesTaxesAndTotalsAndOpensEdit() {
        EditSaleQuotationVoucherActivity edit = addQuotation();

        assertEquals("544.94", text(edit, R.id.lblGrandTotal));
        assertEquals("2", text(edit, R.id.lblCount));
        EMobileSaleQuotationVoucher v = stored(mid(edit));
        assertEquals(201, v.PartyCode);
        assertEquals(301, v.SaleTypeCode);
        assertEquals(544.94, v.Amount, 0.001);
        assertEquals(2, v.Items.size());
        // The 10% discount of 300 is 30; CGST is half of the 18%, so 9% of 270 = 24.3, and 270
        // plus 18% is 318.6 with tax.
        assertEquals(30, v.Items.get(0).DiscountAmount, 0.001);
        assertEquals(24.3, v.Items.get(0).Tax.CgstAmount, 0.001);
        assertEquals(318.6, v.Items.get(0).AmountWithTax, 0.001);
        assertEquals(225, v.Items.get(1).Amount, 0.001);
        assertEquals(9.9, v.Taxes.get(0).Amount, 0.001);
    }

    @Test
    public void j33_deletingALineKeepsTheSundryInTheGrandTotal() {
        AddSaleQuotationVoucherActivity add = fillQuotation();
        tab(add, 1);
        // The second line is deleted on the unsaved Add screen; the grand total shows the sundry
        // is still applied to what remains.
        rowMenu(add.findViewById(R.id.lstItems), 1, R.id.delete);
        assertEquals("313.2", text(add, R.id.lblGrandTotal)); // 318.6 with tax, less 2% of 270
    }

    @Test
    public void j34_listSearchOpenEditALineDropTheSundryAndDelete() {
        long mid = mid(addQuotation());

        ListSaleQuotationVoucherActivity list = openTile(QUOTATION + LIST, ListSaleQuotationVoucherActivity.class);
        ListView rows = list.findViewById(R.id.lstVouchers);
        assertEquals(1, rows(rows));
        ((Spinner) list.findViewById(R.id.spnFilter)).setSelection(2); // synced ones
        TestApp.idle();
        // The new quotation is not synced, so the synced filter shows no rows.
        assertEquals(0, rows(rows));

        SearchSaleQuotationVoucherActivity search = openTile(QUOTATION + SEARCH, SearchSaleQuotationVoucherActivity.class);
        TestApp.type(search, R.id.txtFilter, "Ravi");
        TestApp.click(search, R.id.btnSearch);
        ListView found = search.findViewById(R.id.lstVouchers);
        assertEquals(1, rows(found));
        tapRow(found, 0);
        EditSaleQuotationVoucherActivity edit = follow(search, EditSaleQuotationVoucherActivity.class);

        tab(edit, 1);
        // Sugar becomes 8 at 45 = 360, or 378 with 5% tax; with biscuits at 318.6 the lines come
        // to 696.6, less 2% of 270 + 360 = 630, i.e. 12.6, giving 684.0.
        rowMenu(edit.findViewById(R.id.lstItems), 1, R.id.edit);
        android.app.AlertDialog item = topDialog();
        fillItem(item, 0, "8", "45", null, true);
        ok(item);
        assertEquals("684.0", text(edit, R.id.lblGrandTotal));
        tab(edit, 2);
        rowMenu(edit.findViewById(R.id.lstTaxes), 0, R.id.delete); // the discount sundry
        // Without the sundry the grand total is the taxed lines alone, and the saved quotation
        // then has null Taxes.
        assertEquals("696.6", text(edit, R.id.lblGrandTotal));
        option(edit, R.id.save_menu);
        assertEquals(8, stored(mid).Items.get(1).Quantity, 0.001);
        assertEquals(696.6, stored(mid).Amount, 0.001);
        assertNull(stored(mid).Taxes);

        ((Spinner) list.findViewById(R.id.spnFilter)).setSelection(0);
        TestApp.idle();
        // The earlier List screen, set back to all quotations, deletes its only row after
        // confirmation, and both the row and the local copy go.
        rowMenu(rows, 0, R.id.delete);
        TestApp.confirm();
        assertEquals(0, rows(rows));
        assertNull(stored(mid));
    }

    @Test
    public void j35_failedSyncShowsTheServersErrorThenSyncStoresTheQuotation() {
        EditSaleQuotationVoucherActivity edit = addQuotation();
        long mid = mid(edit);
        ListSaleQuotationVoucherActivity list = openTile(QUOTATION + LIST, ListSaleQuotationVoucherActivity.class);
        ListView rows = list.findViewById(R.id.lstVouchers);

        // Sugar is dropped from company 2's masters on the server so the sync fails; the saved
        // masters are put back before a second sync from the Edit screen.
        List<EMobileMasterFull> sugar = dropItem(server, 2, 705);
        rowMenu(rows, 0, R.id.sync);
        assertEquals("Sale Quotation \"MID-" + mid + "\" could not be synced.", TestApp.lastMessage());
        ((Spinner) list.findViewById(R.id.spnFilter)).setSelection(1); // failed ones
        TestApp.idle();
        // Under the failed filter the row's Error option shows the server's reason.
        rowMenu(rows, 0, R.id.error);
        assertEquals("Item not found: 705.", TestApp.lastMessage());

        server.store().Masters.addAll(sugar);
        tapRow(rows, 0);
        edit = follow(list, EditSaleQuotationVoucherActivity.class);
        option(edit, R.id.sync);
        // The Edit screen's sync is given two seconds before its message and status are read.
        waitSeconds(2);
        assertEquals("Sale Quotation \"MID-" + mid + "\" synced successfully.", TestApp.lastMessage());
        assertEquals(2, stored(mid).Status);
        // The server's newest voucher is the synced quotation: type 26, party 201, grand total
        // 544.94 and untaxed items of 495, with one sundry.
        Store.Voucher held = server.store().Vouchers.get(server.store().Vouchers.size() - 1);
        assertEquals(26, held.Type);
        assertEquals(201, held.PartyCode);
        assertEquals(544.94, held.Amount, 0.001);
        assertEquals(495, held.ItemsAmount, 0.001);
        assertEquals(2, held.Items.size());
        assertEquals(1, held.Taxes.size());
    }

    @Test
    public void j35_syncOfTheCheckedQuotationsShowsNoFormatPlaceholder() {
        addQuotation();
        ListSaleQuotationVoucherActivity list = openTile(QUOTATION + LIST, ListSaleQuotationVoucherActivity.class);
        // The sync here goes through ApprovalJobsTest.action on row 0, and the message is compared
        // whole, so any format placeholder left in it fails the test.
        ApprovalJobsTest.action(list.findViewById(R.id.lstVouchers), 0, R.id.sync);
        assertEquals("Selected Sale Quotations synced successfully.", TestApp.lastMessage());
    }

    /**
     * The quotation series rounds the grand total up with a Freight Charges sundry. A save refused
     * for want of a party adds no round-off, so the one saved later rounds the lines then shown.
     */
    @Test
    public void j33_aRefusedSaveLeavesNoRoundOffBehind() {
        roundUpSeries926();

        AddSaleQuotationVoucherActivity add = openTile(QUOTATION + ADD, AddSaleQuotationVoucherActivity.class);
        // Party code 0 leaves the party unpicked, so the first save is refused.
        header(add, 2, 0);
        tab(add, 1);
        addItem(add, 703, "10", "30", "10", true);
        addItem(add, 705, "5", "45", null, true);
        option(add, R.id.save_menu);
        assertEquals("Party is required.", TestApp.lastMessage());
        // The refused save added no round-off sundry: the grand total still shows the unrounded
        // 554.84.
        assertEquals("554.84", text(add, R.id.lblGrandTotal));

        // Dropping sugar leaves 318.6; once party 201 is picked, the save rounds that up to 319
        // with a sundry of 0.4.
        rowMenu(add.findViewById(R.id.lstItems), 1, R.id.delete);
        TestApp.pick(add, R.id.ddlParty, "Code", 201L);
        option(add, R.id.save_menu);
        EMobileSaleQuotationVoucher v = stored(mid(follow(add, EditSaleQuotationVoucherActivity.class)));
        assertEquals(319, v.Amount, 0.001); // 318.6 rounded up
        assertEquals(1, v.Taxes.size());
        assertEquals(0.4, v.Taxes.get(0).Amount, 0.001);
    }

    /** Company 2 shows one amount decimal, so a whole grand total shows no point; it is saved all the same. */
    @Test
    public void j33_aRoundOffSeriesSavesAWholeTotalShownWithoutAPoint() {
        // Company 2's amount decimals are set to 1 in the server's store before roundUpSeries926
        // downloads company metadata again.
        for (EMobileCompanyFull c : server.store().Companies)
            if (c.SID == 2)
                c.AmountDecimals = 1;
        roundUpSeries926();

        AddSaleQuotationVoucherActivity add = openTile(QUOTATION + ADD, AddSaleQuotationVoucherActivity.class);
        header(add, 2, 201);
        tab(add, 1);
        // With the last flag false, the line's 10 at 30 makes a grand total of exactly 300, which
        // the round-up leaves at 300 and the screen shows without a point.
        addItem(add, 703, "10", "30", null, false);
        assertEquals("300", text(add, R.id.lblGrandTotal));
        option(add, R.id.save_menu);
        assertEquals(300, stored(mid(follow(add, EditSaleQuotationVoucherActivity.class))).Amount, 0.001);
    }

    /** Series 926 of company 2 rounds the grand total up with Freight Charges; masters are downloaded again. */
    void roundUpSeries926() {
        // Only configurations of company 2 and series 926 are changed: B63 set, I20 set to 1 and
        // L12 set to 852, the sundry code SaleOrderTest uses for freight.
        for (EMobileVoucherConfiguration c : server.store().VoucherConfigurations)
            if (c.CompanyID == 2 && c.SeriesCode == 926) {
                c.B63 = true;
                c.I20 = 1;
                c.L12 = 852;
            }
        ConfigureActivity configure = Robolectric.buildActivity(ConfigureActivity.class).setup().get();
        // Each download button opens a dialog; where it offers rbtnAllMasters that choice is
        // checked, and the dialog is then confirmed so the changed store is downloaded again.
        for (int id : new int[] {R.id.btnDownloadCompanyMetadata, R.id.btnDownloadAccounts, R.id.btnDownloadItems}) {
            TestApp.click(configure, id);
            RadioButton all = TestApp.topDialog().findViewById(R.id.rbtnAllMasters);
            if (all != null)
                all.setChecked(true);
            TestApp.confirm();
        }
    }

    @Test
    public void quotationWithoutPartyIsRefused() {
        AddSaleQuotationVoucherActivity add = openTile(QUOTATION + ADD, AddSaleQuotationVoucherActivity.class);
        // Party 0 leaves no party picked; the save is refused with a message and no Edit screen
        // starts.
        header(add, 2, 0);
        tab(add, 1);
        addItem(add, 703, "10", "30", null, true);
        option(add, R.id.save_menu);
        assertEquals("Party is required.", TestApp.lastMessage());
        assertNull(TestApp.nextStarted(add));
    }
}
