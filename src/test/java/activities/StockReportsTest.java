/*
 * Walks the inventory reports end to end in Robolectric. A tile on the inventory menu's Report
 * grid opens a Filter screen; filter() picks company 1 and a period starting 60 days back;
 * generate() produces the Data screen; tap or longPress on a row opens the drill screens. Each
 * test logs in and configures against a fresh local server, then compares labels and joined row
 * texts with totals worked out from the seeded vouchers. Several tests then edit the server's
 * store, removing a voucher or changing passwords, to show that a later drill opens no screen and
 * shows the server's message. Others reopen a saved copy from the Offline tab, or leave a required
 * filter empty.
 */
package activities;

import static activities.ReportScreens.generate;
import static activities.ReportScreens.row;
import static activities.ReportScreens.tap;
import static activities.ReportScreens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testkit.TestApp.pick;
import static testkit.TestApp.text;

import android.app.Activity;
import android.os.Environment;
import android.widget.TabHost;

import aloof.peddle.R;
import controls.DateTimePickerEx;
import dataserver.DataServer;
import java.io.File;
import java.util.Calendar;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import testkit.TestApp;
import utilities.Utility;

/**
 * J64-J70, J73-J74: the inventory reports, from their tiles on the inventory menu's Report tab
 * through the Filter screen to the Data screen and its drills, against the stand-in's seeded
 * books of Aloof Traders (company 1).
 */
@RunWith(RobolectricTestRunner.class)
public class StockReportsTest {
    /**
     * Some tests edit its store() in place after a report is made, so that later drills fail.
     */
    private DataServer server;

    @Before
    public void start() throws Exception {
        TestApp.clearOfMidnight();
        server = TestApp.startServer();
        // Each test starts signed in with masters downloaded. clearDialogs then drops what that
        // left behind, so later checks see only this test's messages.
        TestApp.loginAndConfigure();
        TestApp.clearDialogs();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Taps the Report tile with this label on the inventory menu and starts the screen it opens. */
    static Activity tile(String label) throws Exception {
        // A fresh menu activity is built on each call, so every tile tap starts from a clean menu.
        MenuInventoryActivity menu = Robolectric.buildActivity(MenuInventoryActivity.class).setup().get();
        return TestApp.start(TestApp.tile(menu, label, R.id.gridViewReportMenu));
    }

    /**
     * Company 1 with the period (where the screen has one) starting 60 days back, so the seeded
     * vouchers all fall in it.
     */
    static Activity filter(String tile) throws Exception {
        Activity filter = tile(tile);
        pick(filter, R.id.ddlCompany, "SID", 1);
        DateTimePickerEx fromDate = filter.findViewById(R.id.dtpFromDate);
        Calendar from = Calendar.getInstance();
        from.add(Calendar.DATE, -60);
        // Only screens with a from-date picker get the period; the others keep their defaults.
        if (fromDate != null)
            fromDate.setDate(from.getTime());
        return filter;
    }

    static void assertScreen(Class<?> expected, Activity screen) {
        assertEquals(expected, screen.getClass());
        // An empty last message means the screen opened without an error or warning.
        assertEquals("", TestApp.lastMessage());
    }

    @Test
    public void j64_itemLedgerShowsTheItemsMovementsInTheGodown() throws Exception {
        Activity filter = filter("Item Ledger");
        pick(filter, R.id.ddlGodown, "Code", 501);
        pick(filter, R.id.ddlItem, "Code", 701);
        Activity data = generate(filter);
        assertScreen(ItemLedgerDataActivity.class, data);
        // Tea in Main Store: 40 opening, purchase P-101 +10, S-201 -6, PR-701 -1, S-204 -3.
        assertEquals("40.00", text(data, R.id.lblOpeningStock));
        // Stock in is P-101's 10. Stock out is 6 + 1 + 3 = 10, so closing is 40 + 10 - 10 = 40,
        // over 4 vouchers.
        assertEquals("10.00", text(data, R.id.lblTotalStockIn));
        assertEquals("10.00", text(data, R.id.lblTotalStockOut));
        assertEquals("40.00", text(data, R.id.lblClosingStock));
        assertEquals("4", text(data, R.id.lblCount));
        assertTrue(row(data, R.id.lstData, 0), row(data, R.id.lstData, 0).contains("P-101"));

        // P-101 left the server after the report was made: the long-press drill says so.
        server.store().Vouchers.removeIf(v -> "P-101".equals(v.Number));
        // longPress yields null when no screen opens.
        assertNull(ReportScreens.longPress(data, R.id.lstData, 0));
        assertEquals("Voucher not found.", TestApp.lastMessage());
    }

    @Test
    public void j65_itemsPerformanceRanksSalesAndDrillsIntoGodownsAndTheirLedger() throws Exception {
        Activity filter = filter("Performance");
        pick(filter, R.id.ddlItemGroup, "Code", 0);
        Activity data = generate(filter);
        assertScreen(ItemsPerformanceDataActivity.class, data);
        assertEquals("37,500.00", text(data, R.id.lblTotalAmount));
        assertEquals("6", text(data, R.id.lblCount));
        // Tea's row: 9 sold, 6 on S-201 and 3 on S-204, at 2,400 each gives 21,600.
        assertTrue(row(data, R.id.lstData, 0), row(data, R.id.lstData, 0).contains("Tea 250g|9.0|21600.0"));

        Activity godowns = TestApp.start(ReportScreens.tap(data, R.id.lstData, 0));
        assertScreen(DrillForAllMc.class, godowns);
        assertEquals("701", text(godowns, R.id.itemCode));
        assertEquals("2", text(godowns, R.id.count));
        assertTrue(row(godowns, R.id.materialCentreList, 0).contains("Main Store|40.00"));

        // The drill chain ends at the same ledger as j64: Main Store's 4 vouchers, closing at 40.
        Activity ledger = TestApp.start(ReportScreens.tap(godowns, R.id.materialCentreList, 0));
        assertScreen(DrillMcWise.class, ledger);
        assertEquals("Main Store", text(ledger, R.id.storeName));
        assertEquals("4", text(ledger, R.id.count));
        assertEquals("40.00", text(ledger, R.id.closingStock));

        // The password was changed on the server: the godown drill shows the refusal.
        server.store().Users.forEach(u -> u.Password = "changed");
        assertNull(tap(data, R.id.lstData, 0));
        assertEquals("Invalid email or password.", TestApp.lastMessage());
    }

    @Test
    public void j66_inactiveItemsListsItemsNoVoucherMoved() throws Exception {
        Activity data = generate(filter("Inactive Items"));
        assertScreen(InactiveItemsDataActivity.class, data);
        // Sugar (600 Kg at 38) and Rice Flour (80 Kg at 50) did not move.
        assertEquals("2", text(data, R.id.lblCount));
        // 600 + 80 = 680 units. 600 × 38 = 22,800 and 80 × 50 = 4,000, which total 26,800.
        assertEquals("680.00", text(data, R.id.lblTotalPendingQuantity));
        assertEquals("26,800.00", text(data, R.id.lblTotalPendingAmount));
        assertTrue(row(data, R.id.lstData, 0), row(data, R.id.lstData, 0).contains("Sugar|600.00|22,800.00"));
    }

    @Test
    public void j67_stockStatusOfAllGodownsDrillsIntoEachGodown() throws Exception {
        Activity filter = filter("Stock Status");
        pick(filter, R.id.ddlGodown, "Name", "All");
        // Mode key 2 over all godowns needs no item; with key 1 the same screen demands one, as
        // the last test shows.
        pick(filter, R.id.ddlMode, "Key", "2");
        Activity data = generate(filter);
        assertScreen(StockStatusDataActivity.class, data);
        assertEquals("1,527.00", text(data, R.id.lblTotalQuantity));
        assertEquals("6", text(data, R.id.lblCount));

        // A PDF folder that cannot be made: the share fails with a message, not a missing file.
        File pdfFolder = new File(Environment.getExternalStorageDirectory(),
                TestApp.context().getString(R.string.app_title) + "/Reports/PDF");
        // A plain file is created where the PDF folder would go. The folder then cannot be made,
        // so the email share must fail with a message instead of starting an intent.
        assertTrue((pdfFolder.getParentFile().mkdirs() || pdfFolder.getParentFile().isDirectory()) && pdfFolder.createNewFile());
        shadowOf(data).clickMenuItem(R.id.email);
        assertNull(TestApp.nextStarted(data));
        assertTrue(TestApp.lastMessage().length() > 0);
        // The file is removed and dialogs are cleared, so the drill below starts clean.
        assertTrue(pdfFolder.delete());
        TestApp.clearDialogs();

        Activity godowns = TestApp.start(ReportScreens.tap(data, R.id.lstData, 0));
        assertScreen(DrillForAllMc.class, godowns);
        assertEquals("Tea 250g  (Box)", text(godowns, R.id.itemName));
        assertTrue(row(godowns, R.id.materialCentreList, 1).contains("Branch Store|10.00"));

        // A drill the server refuses shows the server's reason.
        server.store().user(TestApp.MANAGER).Password = "changed";
        assertNull(ReportScreens.tap(data, R.id.lstData, 0));
        assertEquals("Invalid email or password.", TestApp.lastMessage());
    }

    @Test
    public void j68_stockAnalysisOfAllGodownsDrillsIntoEachGodown() throws Exception {
        Activity filter = filter("Stock Analysis");
        pick(filter, R.id.ddlGodown, "Name", "All");
        pick(filter, R.id.ddlMode, "Key", "2");
        Activity data = generate(filter);
        assertScreen(StockAnalysisDataActivity.class, data);
        // For the same filters the totals match Stock Status, and the drill lands on the same
        // godown list.
        assertEquals("1,527.00", text(data, R.id.lblTotalQuantity));
        assertEquals("6", text(data, R.id.lblCount));

        Activity godowns = TestApp.start(ReportScreens.tap(data, R.id.lstData, 0));
        assertScreen(DrillForAllMc.class, godowns);
        assertEquals("701", text(godowns, R.id.itemCode));
        assertTrue(row(godowns, R.id.materialCentreList, 0).contains("Main Store|40.00"));
    }

    @Test
    public void j69_pendingSalesOrdersShowsWhatSalesHaveNotBilled() throws Exception {
        Activity data = generate(filter("Pending Sales Orders"));
        assertScreen(PendingSaleOrdersDataActivity.class, data);
        // SO-1: 5 Tea, 3 billed by S-204; SO-2: 100 Biscuits, none billed.
        assertEquals("2", text(data, R.id.lblCount));
        // Pending is 5 - 3 = 2 Tea plus 100 Biscuits = 102. Tea's 2 × 2,400 = 4,800, which leaves
        // 3,000 of the 7,800 for the biscuits.
        assertEquals("102.00", text(data, R.id.lblTotalPendingQuantity));
        assertEquals("7,800.00", text(data, R.id.lblTotalPendingAmount));
        assertTrue(row(data, R.id.lstData, 0), row(data, R.id.lstData, 0).contains("Ravi Traders|2,400.00|2.00|4,800.00"));
    }

    @Test
    public void j70_pendingPurchaseOrdersShowsWhatPurchasesHaveNotBilled() throws Exception {
        Activity data = generate(filter("Pending Purchase Orders"));
        assertScreen(PendingPurchaseOrdersDataActivity.class, data);
        assertEquals("1", text(data, R.id.lblCount));
        assertEquals("5.00", text(data, R.id.lblTotalPendingQuantity));
        // One order, PO-1: 5 units × 2,550 = 12,750.
        assertEquals("12,750.00", text(data, R.id.lblTotalPendingAmount));
        assertTrue(row(data, R.id.lstData, 0), row(data, R.id.lstData, 0).contains("City Wholesale|2,550.00|5.00|12,750.00"));
    }

    @Test
    public void j73_salesOrderProcessingFromItsTileShowsEachPartysOpenOrders() throws Exception {
        Activity data = generate(filter("Sales Order Processing"));
        assertScreen(PendingSaleOrderDataActivity.class, data);
        assertEquals("2", text(data, R.id.lblCount));
        assertEquals("102.00", text(data, R.id.lblTotalQuantity));
        assertEquals("7,800.00", text(data, R.id.lblTotalBalance));
        assertTrue(row(data, R.id.lstData, 0), row(data, R.id.lstData, 0).contains("Ravi Traders"));

        // Tapping a party lists that party's open orders, and SO-1 is its only one.
        Activity orders = TestApp.start(tap(data, R.id.lstData, 0));
        assertScreen(PendingSaleOrderDataActivity1.class, orders);
        assertEquals("1", text(orders, R.id.lblCount));
        assertEquals("4,800.00", text(orders, R.id.lblTotalBalance)); // the 2 of SO-1's 5 not billed
        assertTrue(row(orders, R.id.lstData, 0), row(orders, R.id.lstData, 0).contains("SO-1"));
        // SO-1 and S-204, which billed 3 of its 5.
        Activity details = TestApp.start(tap(orders, R.id.lstData, 0));
        assertScreen(PendingSaleOrderDataActivity2.class, details);
        assertEquals("2", text(details, R.id.count));
        // SO-1, dated 4 days back, is due a week after.
        Calendar due = Calendar.getInstance();
        // Due date = order date + 7 days = today - 4 + 7 = today + 3, written in the app's own
        // date format.
        due.add(Calendar.DATE, 3);
        assertTrue(row(details, R.id.order_list, 0), row(details, R.id.order_list, 0).contains(Utility.convertDateToString(due.getTime())));
        // Row 1 is the sale; opening it must show S-204 in the voucher drill.
        Activity sale = TestApp.start(tap(details, R.id.order_list, 1));
        assertScreen(DrillSaleVoucher.class, sale);
        assertTrue(texts(sale), texts(sale).contains("Voucher No|S-204|"));
    }

    @Test
    public void j74_purchaseOrderProcessingFromItsTileShowsEachPartysOpenOrders() throws Exception {
        Activity data = generate(filter("Purchase Order Processing"));
        assertScreen(PendingPurchaseOrderDataActivity.class, data);
        assertEquals("1", text(data, R.id.lblCount));
        assertEquals("5.00", text(data, R.id.lblTotalQuantity));
        assertEquals("12,750.00", text(data, R.id.lblTotalBalance));
        assertTrue(row(data, R.id.lstData, 0), row(data, R.id.lstData, 0).contains("City Wholesale"));

        Activity orders = TestApp.start(tap(data, R.id.lstData, 0));
        assertScreen(PendingPurchaseOrderDataActivity1.class, orders);
        assertTrue(row(orders, R.id.lstData, 0), row(orders, R.id.lstData, 0).contains("PO-1"));
        Activity details = TestApp.start(tap(orders, R.id.lstData, 0));
        assertScreen(PendingPurchaseOrderDataActivity2.class, details);
        assertEquals("1", text(details, R.id.count));
        // The order row opens in the same voucher drill used for sales.
        Activity order = TestApp.start(tap(details, R.id.order_list, 0));
        assertScreen(DrillSaleVoucher.class, order);
        assertTrue(texts(order), texts(order).contains("Voucher No|PO-1|"));

        // The copy Generate saved reopens from the Offline tab under its own company.
        Activity offline = filter("Purchase Order Processing");
        // Company 2 is picked, yet the reopened copy carries SID 1, so a saved report keeps the
        // company it was made for.
        pick(offline, R.id.ddlCompany, "SID", 2);
        ((TabHost) offline.findViewById(R.id.tabHost)).setCurrentTab(1);
        // Row 0 exists only because the Generate above saved a copy.
        TestApp.tapRow(offline, R.id.lstReport, 0);
        Activity copy = generate(offline);
        assertScreen(PendingPurchaseOrderDataActivity.class, copy);
        assertEquals("1", copy.getIntent().getStringExtra("SID"));
        assertEquals("12,750.00", text(copy, R.id.lblTotalBalance));
    }

    @Test
    public void aReportOfOneGodownDrillsStraightIntoTheItemsLedgerThere() throws Exception {
        Activity filter = filter("Stock Status");
        pick(filter, R.id.ddlGodown, "Code", 501);
        pick(filter, R.id.ddlMode, "Key", "2");
        // With one godown, the Stock Status drill skips the godown list and opens the item ledger,
        // closing at 40 as in j64.
        Activity ledger = TestApp.start(ReportScreens.tap(generate(filter), R.id.lstData, 0));
        assertScreen(ItemLedgerDataActivity.class, ledger);
        assertEquals("40.00", text(ledger, R.id.lblClosingStock));

        filter = filter("Stock Analysis");
        pick(filter, R.id.ddlGodown, "Code", 501);
        pick(filter, R.id.ddlMode, "Key", "2");
        // Stock Analysis with one godown opens the godown-wise drill instead.
        ledger = TestApp.start(ReportScreens.tap(generate(filter), R.id.lstData, 0));
        assertScreen(DrillMcWise.class, ledger);
        assertEquals("Main Store", text(ledger, R.id.storeName));
        assertEquals("4", text(ledger, R.id.count));
    }

    @Test
    public void aSalesOrderProcessingReportForOnePartyOpensItsOwnScreen() throws Exception {
        Activity filter = filter("Sales Order Processing");
        pick(filter, R.id.ddlParty, "Code", 201);
        // With one party chosen, Generate opens that party's order list directly and skips the
        // party screen.
        Activity data = generate(filter);
        assertScreen(PendingSaleOrderDataActivity1.class, data);
        assertEquals("1", text(data, R.id.lblCount));
        assertTrue(row(data, R.id.lstData, 0), row(data, R.id.lstData, 0).contains("SO-1"));

        // The saved copy reopens under its own company, whichever company the drop-down shows.
        Activity offline = filter("Sales Order Processing");
        pick(offline, R.id.ddlCompany, "SID", 2);
        ((TabHost) offline.findViewById(R.id.tabHost)).setCurrentTab(1);
        TestApp.tapRow(offline, R.id.lstReport, 0);
        // Generate is pressed on the Offline tab, and only the started intent's SID is checked.
        TestApp.click(offline, R.id.btnGenerateReport);
        assertEquals("1", TestApp.nextStarted(offline).getStringExtra("SID"));
    }

    @Test
    public void requiredFiltersLeftEmptyAreRefusedWithTheScreensOwnMessage() throws Exception {
        Activity filter = tile("Item Ledger");
        pick(filter, R.id.ddlCompany, "SID", 1);
        pick(filter, R.id.ddlGodown, "Code", 501);
        // A godown is chosen but no item, so the request is refused and no screen starts.
        TestApp.click(filter, R.id.btnGenerateReport);
        assertEquals("Item is required.", TestApp.lastMessage());
        assertNull(TestApp.nextStarted(filter));

        filter = tile("Stock Status");
        pick(filter, R.id.ddlCompany, "SID", 1);
        pick(filter, R.id.ddlGodown, "Name", "All");
        // Mode key 1 over all godowns needs an item, while mode key 2 in the other tests does not.
        pick(filter, R.id.ddlMode, "Key", "1");
        TestApp.click(filter, R.id.btnGenerateReport);
        assertEquals("Item is required.", TestApp.lastMessage());
        assertNull(TestApp.nextStarted(filter));

        filter = tile("Purchase Order Processing");
        // With no filter touched, the refusal names the company.
        TestApp.click(filter, R.id.btnGenerateReport);
        assertEquals("Company is required.", TestApp.lastMessage());
        assertNull(TestApp.nextStarted(filter));
    }
}
