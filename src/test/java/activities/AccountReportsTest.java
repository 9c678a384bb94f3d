/*
 * Robolectric tests that drive the accounting report screens end to end. Each test opens a
 * report's filter screen by its tile, sets the company, filters and dates, then generates the data
 * screen and compares its totals, counts and row text with what the data server works out. setUp
 * and tearDown bracket every test with its own server. The offline tests generate a report first
 * and then reopen its saved copy from the second tab. The last test changes the Settings count of
 * kept copies and checks that the Offline list follows it.
 */
package activities;

import static activities.ReportScreens.dates;
import static activities.ReportScreens.generate;
import static activities.ReportScreens.openReport;
import static activities.ReportScreens.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testkit.TestApp.pick;
import static testkit.TestApp.rows;
import static testkit.TestApp.start;
import static testkit.TestApp.text;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;

import aloof.peddle.R;
import dataserver.DataServer;
import entities.EMobileAmount1;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import testkit.TestApp;

/**
 * J54-J63, J71, J93: the accounting reports from MenuAccountingActivity's Report tab, worked out by
 * the data server from its seeded vouchers of company 1 (Aloof Traders).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountReportsTest {
    /**
     * Started in setUp and stopped in tearDown, so each test runs against a server of its own.
     */
    private DataServer server;

    /**
     * Runs before each test in this order, so the server is already up when loginAndConfigure runs
     * and no dialog is left over from earlier setup.
     */
    @Before
    public void setUp() throws Exception {
        TestApp.clearOfMidnight();
        server = TestApp.startServer();
        TestApp.loginAndConfigure();
        TestApp.clearDialogs();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Every report here is for company SID 1, so this helper opens the tile and picks that company
     * before a test adds its own filters; tests that need the company left unset call openReport
     * directly.
     */
    private static Activity filter(String tile) {
        Activity filter = openReport(tile);
        pick(filter, R.id.ddlCompany, "SID", 1);
        return filter;
    }

    @Test
    public void j54_accountLedgerShowsThePartysPostingsAndBalances() throws Exception {
        Activity filter = filter("Account Ledger");
        pick(filter, R.id.ddlAccount, "Code", 201);
        dates(filter, 60);
        Activity data = generate(filter);
        // The balances add up as opening plus debits less credits: 12,000 + 21,600 − 10,400 =
        // 23,200, still on the debit side.
        assertEquals("12,000.00 Dr", text(data, R.id.lblOpeningBalance) + " " + text(data, R.id.lblOpeningBalanceMode));
        assertEquals("21,600.00", text(data, R.id.lblTotalDebit));
        assertEquals("10,400.00", text(data, R.id.lblTotalCredit));
        assertEquals("23,200.00 Dr", text(data, R.id.lblClosingBalance) + " " + text(data, R.id.lblClosingBalanceMode));
        assertEquals("4", text(data, R.id.lblCount));
        // The row's text is also the assertion message, so a failure shows the whole row.
        assertTrue(row(data, R.id.lstData, 1), row(data, R.id.lstData, 1).contains("R-301|||10,000.00| Cr"));
    }

    @Test
    public void j55_accountsPerformanceRanksThePartiesBySales() throws Exception {
        Activity filter = filter("Performance");
        pick(filter, R.id.ddlAccountGroup, "Code", 0);
        dates(filter, 60);
        Activity data = generate(filter);
        assertEquals("37,500.00", text(data, R.id.lblTotalAmount));
        assertEquals("6", text(data, R.id.lblCount));
        // Row 0 carries 21,600.00, the same figure as the debit total of account 201 in j54, which
        // fits the top rank for sales.
        assertEquals("Ravi Traders|21,600.00|", row(data, R.id.lstData, 0));
    }

    @Test
    public void j56_inactiveAccountsListsThePartiesWithoutVouchers() throws Exception {
        Activity filter = filter("Inactive Accounts");
        dates(filter, 3);
        Activity data = generate(filter);
        assertEquals("6,500.00 Cr.", text(data, R.id.lblTotalAmount));
        assertEquals("3", text(data, R.id.lblCount));
        assertEquals("Metro Supplies|18,000.00|", row(data, R.id.lstData, 1));
    }

    @Test
    public void j57_dayBookListsEveryPostingOfTheDays() throws Exception {
        Activity filter = filter("Day Book");
        dates(filter, 10);
        Activity data = generate(filter);
        // A day book balances, so the debit and credit totals must match.
        assertEquals("15,500.00", text(data, R.id.lblTotalDebit));
        assertEquals("15,500.00", text(data, R.id.lblTotalCredit));
        assertEquals("12", text(data, R.id.lblCount));
        assertTrue(row(data, R.id.lstData, 4), row(data, R.id.lstData, 4).contains("C-801|5,000.00| Dr"));
    }

    @Test
    public void j58_saleRegisterListsTheSales() throws Exception {
        Activity filter = filter("Sales Register");
        pick(filter, R.id.ddlParty, "Code", 0);
        pick(filter, R.id.ddlSaleType, "Code", 0);
        dates(filter, 60);
        Activity data = generate(filter);
        assertEquals("38,100.00", text(data, R.id.lblTotalSaleAmount));
        assertEquals("4", text(data, R.id.lblCount));
        // Checks the sale row's amount, party, voucher and branch in one piece of text.
        assertTrue(row(data, R.id.lstData, 2), row(data, R.id.lstData, 2).contains("9,000.00|Gupta & Sons| - S-203|Branch Store"));
    }

    @Test
    public void j59_purchaseRegisterListsThePurchases() throws Exception {
        Activity filter = filter("Purchase Register");
        pick(filter, R.id.ddlParty, "Code", 204);
        pick(filter, R.id.ddlPurchaseType, "Code", 0);
        dates(filter, 60);
        Activity data = generate(filter);
        // Only the one purchase of party 204 falls in the range, so the total equals that voucher.
        assertEquals("32,000.00", text(data, R.id.lblTotalPurchaseAmount));
        assertEquals("1", text(data, R.id.lblCount));
        assertTrue(row(data, R.id.lstData, 0), row(data, R.id.lstData, 0).contains("Metro Supplies| - P-101"));
    }

    @Test
    public void j60_amountReceivableListsTheDebtors() throws Exception {
        Activity filter = filter("Amount Receivable");
        pick(filter, R.id.ddlAccountGroup, "Code", 0);
        Activity data = generate(filter);
        // Row 0's 23,200.00 is the closing balance j54 finds for account 201, so both screens
        // agree on the same party.
        assertEquals("46,400.00", text(data, R.id.lblTotalAmount));
        assertEquals("5", text(data, R.id.lblCount));
        assertEquals("Ravi Traders|9829000201|23,200.00|", row(data, R.id.lstData, 0));

        // The tapped row reaches its details through a parcel, as on a device, with its account.
        Intent details = ReportScreens.tap(data, R.id.lstData, 0);
        // Writing the extras into a parcel and reading them back with the entity's class loader
        // makes the Item go through serialization, so the check below fails if EMobileAmount1 does
        // not survive it.
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(details.getExtras());
        parcel.setDataPosition(0);
        details.replaceExtras(parcel.readBundle(EMobileAmount1.class.getClassLoader()));
        assertEquals(201, ((EMobileAmount1) details.getSerializableExtra("Item")).Code);
        assertTrue(ReportScreens.texts(start(details)).contains("Ravi Traders"));
    }

    @Test
    public void j61_amountPayableListsTheCreditors() throws Exception {
        Activity filter = filter("Amount Payable");
        pick(filter, R.id.ddlAccountGroup, "Code", 0);
        Activity data = generate(filter);
        assertEquals("18,000.00", text(data, R.id.lblTotalAmount));
        // The 18,000.00 here is the same amount that j63 finds still due on party 204's purchase
        // bill.
        assertEquals("Metro Supplies|9829000204|18,000.00|", row(data, R.id.lstData, 0));

        // A saved copy reopens under its own company, whichever company the dropdown shows.
        Activity offline = offline("Amount Payable");
        // SID 2 is picked so the dropdown differs from the company the copy was saved under.
        pick(offline, R.id.ddlCompany, "SID", 2);
        ((ListView) offline.findViewById(R.id.lstReport)).performItemClick(null, 0, 0);
        TestApp.click(offline, R.id.btnGenerateReport);
        assertEquals("1", TestApp.nextStarted(offline).getStringExtra("SID"));
    }

    @Test
    public void j62_billsReceivableListsThePartysBills() throws Exception {
        Activity filter = filter("Bills Receivable");
        pick(filter, R.id.ddlParty, "Code", 201);
        dates(filter, 60);
        pick(filter, R.id.ddlBillStatus, "Value", "All");
        Activity data = generate(filter);
        // The total equals account 201's debit total in j54, so all of that party's sales bills
        // appear under All.
        assertEquals("21,600.00", text(data, R.id.lblTotalAmount));
        assertEquals("2", text(data, R.id.lblCount));
        assertTrue(row(data, R.id.lstData, 1), row(data, R.id.lstData, 1).contains("Sales|"));
        assertTrue(row(data, R.id.lstData, 1), row(data, R.id.lstData, 1).contains("7,200.00|7,200.00|        0|1016"));
    }

    @Test
    public void j63_billsPayableShowsWhatIsStillDue() throws Exception {
        Activity filter = filter("Bills Payable");
        pick(filter, R.id.ddlParty, "Code", 204);
        dates(filter, 60);
        pick(filter, R.id.ddlBillStatus, "Value", "Due");
        Activity data = generate(filter);
        assertEquals("32,000.00", text(data, R.id.lblTotalAmount));
        // Of the 32,000.00 billed, 18,000.00 is still open, so 14,000.00 has been paid against it.
        assertEquals("18,000.00", text(data, R.id.lblPendingAmount));
        assertTrue(row(data, R.id.lstData, 0), row(data, R.id.lstData, 0).contains("32,000.00|18,000.00|        10|1001"));
    }

    @Test
    public void requiredFiltersAreRefusedWithTheScreensMessage() throws Exception {
        // Without an account the screen shows its message and starts no data screen.
        Activity ledger = filter("Account Ledger");
        TestApp.click(ledger, R.id.btnGenerateReport);
        assertEquals("Account is required.", TestApp.lastMessage());
        assertNull(TestApp.nextStarted(ledger));

        Activity bills = filter("Bills Receivable");
        TestApp.click(bills, R.id.btnGenerateReport);
        assertEquals("Party is required.", TestApp.lastMessage());

        // Opened without the filter helper, so no company is picked and the company check is the
        // one that fails.
        Activity dayBook = openReport("Day Book");
        TestApp.click(dayBook, R.id.btnGenerateReport);
        assertEquals("Company is required.", TestApp.lastMessage());
        assertNull(TestApp.nextStarted(dayBook));
    }

    /** The Offline tab lists the saved copies; picking one and Generate reopens it without the server. */
    private static Activity offline(String tile) {
        // Switches the TabHost to index 1, the Offline tab, after the company is set.
        Activity filter = filter(tile);
        ((TabHost) filter.findViewById(R.id.tabHost)).setCurrentTab(1);
        return filter;
    }

    @Test
    public void j71_savedReportReopensFromTheOfflineTab() throws Exception {
        Activity filter = filter("Day Book");
        dates(filter, 10);
        generate(filter);

        Activity offline = offline("Day Book");
        // The single generate above saved exactly one copy.
        assertEquals(1, rows(offline, R.id.lstReport));
        ((ListView) offline.findViewById(R.id.lstReport)).performItemClick(null, 0, 0);
        assertTrue(text(offline, R.id.txtFilter).startsWith("Company: Aloof Traders"));
        TestApp.click(offline, R.id.btnGenerateReport);
        Intent next = TestApp.nextStarted(offline);
        // The data screen built from a saved copy gets Mode "false"; it then shows the same count
        // and row 4 as the live Day Book in j57.
        assertEquals("false", next.getStringExtra("Mode"));
        Activity data = start(next);
        assertEquals("12", text(data, R.id.lblCount));
        assertTrue(row(data, R.id.lstData, 4), row(data, R.id.lstData, 4).contains("C-801|5,000.00| Dr"));
    }

    @Test
    public void j93_offlineReportsKeptFollowTheSettingsChoice() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Spinner count = settings.findViewById(R.id.spnOfflineReportCount);
        // A fresh Settings screen starts at the 25-report choice.
        assertEquals("Keep 25 Reports", count.getSelectedItem().toString());
        count.setSelection(4); // Keep Unlimited Reports
        TestApp.click(settings, R.id.btnSave);

        Activity filter = filter("Day Book");
        // Generates 26 times, passing a different date value on each pass.
        for (int i = 0; i < 26; i++) {
            dates(filter, i);
            TestApp.click(filter, R.id.btnGenerateReport);
        }
        ((TabHost) filter.findViewById(R.id.tabHost)).setCurrentTab(1);
        // With the unlimited choice saved, all 26 copies stay listed.
        assertEquals(26, rows(filter, R.id.lstReport));

        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((Spinner) settings.findViewById(R.id.spnOfflineReportCount)).setSelection(0); // Keep 25 Reports
        TestApp.click(settings, R.id.btnSave);
        // A new date value before one more generate, after Settings is back to 25.
        dates(filter, 30);
        ((TabHost) filter.findViewById(R.id.tabHost)).setCurrentTab(0);
        TestApp.click(filter, R.id.btnGenerateReport);
        ((TabHost) filter.findViewById(R.id.tabHost)).setCurrentTab(1);
        // That one more generate gives 27 copies made in all, yet the list now holds 25, so the
        // lower limit also applies to the copies saved earlier.
        assertEquals(25, rows(filter, R.id.lstReport));
    }
}
