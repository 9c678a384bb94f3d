/*
 * Checks the first-run Configure screen, the Home dashboard and Home's account and item lookup
 * against a local data server started fresh for each test. The Configure tests log in as the
 * manager, pass the Welcome screen, tap the download buttons and confirm each dialog. They then
 * read the companies, accounts and items back through the local business classes. The Home tests
 * log in and configure first, then record today's licence check as accepted so Home opens past
 * that check. The dashboard test also moves the server's seeded voucher dates between periods, and
 * finally stops the server to see the saved dashboard shown offline.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ExpandableListView;

import androidx.recyclerview.widget.RecyclerView;

import aloof.peddle.R;
import adapters.DashboardItemAdapter;
import adapters.HighLowItemAdapter;
import business.Configuration;
import business.MobileCompanyFull;
import business.MobileDashboard;
import business.MobileMasterFull;
import dataserver.DataServer;
import dataserver.Store;
import entities.EMobileMasterFull;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import testkit.TestApp;
import utilities.Utility;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** J09-J11 the Configure screen on first run, J12 the dashboard and J13 the lookup on Home. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private DataServer server;

    @Before
    public void start() throws Exception {
        TestApp.clearOfMidnight();
        server = TestApp.startServer();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Login on first run, Welcome's continue: the Configure screen with its continue panel. */
    private ConfigureActivity firstRunConfigure() {
        // On first run, login leads to the Welcome screen rather than Home.
        Intent welcome = TestApp.login(TestApp.MANAGER, TestApp.MANAGER_PASSWORD);
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        WelcomeActivity screen = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
        TestApp.click(screen, R.id.lblContinue);
        Intent next = TestApp.nextStarted(screen);
        assertEquals(ConfigureActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ConfigureActivity.class, next).setup().get();
    }

    /** Home past the licence check (J07): the state after an accepted check today. */
    private HomeActivity home() throws Exception {
        TestApp.loginAndConfigure();
        return openHome();
    }

    /** Home for the user logged in, with today's licence check already accepted (J07). */
    static HomeActivity openHome() throws Exception {
        // Today's date is stored as this user's last licence check. Home must be built after this,
        // or it opens at the licence check.
        Configuration.saveLicenseValidationDate(TestApp.context(), TestApp.userId(), Utility.getCurrentDate());
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    @Test
    public void j09_downloadCompanyMetadataSavesTheCompanies() {
        ConfigureActivity configure = firstRunConfigure();
        TestApp.click(configure, R.id.btnDownloadCompanyMetadata);
        TestApp.confirm();
        MobileCompanyFull companies = new MobileCompanyFull(TestApp.context());
        // The metadata download stores both seeded companies for the user.
        assertEquals(2, companies.listCompany(TestApp.userId()).size());
    }

    @Test
    public void j10_downloadAllThenNewAndChangedAccounts() {
        ConfigureActivity configure = firstRunConfigure();
        TestApp.click(configure, R.id.btnDownloadCompanyMetadata);
        TestApp.confirm();
        TestApp.click(configure, R.id.btnDownloadAccounts);
        TestApp.confirm();
        assertEquals("Ravi Traders", account(201));
        // Downloading accounts sets the app configuration flag for the user.
        assertTrue(Configuration.getAppConfigurationFlag(TestApp.context(), TestApp.userId()));

        // Changed on the server since the stamp: the dialog now offers new & changed by default.
        EMobileMasterFull changed = server.store().master(1, 202);
        // The account gets a new name and the next stamp above LastStamp. This makes it newer than
        // the stamp of the first download, so the default choice picks it up.
        changed.Name = "Sharma Stores Ltd";
        changed.Stamp = ++server.store().LastStamp;
        TestApp.click(configure, R.id.btnDownloadAccounts);
        TestApp.confirm();
        assertEquals("Sharma Stores Ltd", account(202));
    }

    @Test
    public void j10_accountsBeforeTheCompanyMetadataAskForTheMetadata() {
        ConfigureActivity configure = firstRunConfigure();
        TestApp.click(configure, R.id.btnDownloadAccounts);
        TestApp.confirm();
        // With no companies stored, the accounts download only sets this status and leaves the
        // configuration flag false.
        assertEquals("No company found. Download Company Metadata first.", TestApp.text(configure, R.id.lblDownloadAccountsStatus));
        assertFalse(Configuration.getAppConfigurationFlag(TestApp.context(), TestApp.userId()));
    }

    /**
     * Name of the account with this code in company 1. get() throws if no such code was
     * downloaded, which fails the test.
     */
    private static String account(long code) {
        return new MobileMasterFull(TestApp.context()).listAccounts(TestApp.userId(), 1).stream()
                .filter(m -> m.Code == code).findFirst().get().Name;
    }

    @Test
    public void j11_downloadItemsSavesThemAndContinueOpensHome() {
        ConfigureActivity configure = firstRunConfigure();
        TestApp.click(configure, R.id.btnDownloadCompanyMetadata);
        TestApp.confirm();
        TestApp.click(configure, R.id.btnDownloadItems);
        TestApp.confirm();
        // Six items are seeded for company 1, and the flag records the download.
        assertEquals(6, new MobileMasterFull(TestApp.context()).listItems(TestApp.userId(), 1).size());
        assertTrue(Configuration.getItemDownloadedFlag(TestApp.context(), TestApp.userId()));
        TestApp.click(configure, R.id.lblContinue);
        // Continue opens Home once items are in.
        assertEquals(HomeActivity.class.getName(), TestApp.nextStarted(configure).getComponent().getClassName());
    }

    @Test
    public void j12_dashboardIsShownOnlineSavedAndShownOffline() throws Exception {
        // The seeded books lie in the last weeks; dated today they fall in "This Month" on any day.
        String today = new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH).format(new Date()) + " 00:00:00";
        // Every seeded voucher is moved to midnight today, in the server's "MMM dd, yyyy HH:mm:ss"
        // form.
        for (Store.Voucher voucher : server.store().Vouchers)
            voucher.DateString = today;
        HomeActivity home = home();
        TestApp.pick(home, R.id.ddlDBCompany, "SID", 1);
        TestApp.pick(home, R.id.ddlDBPeriod, "Key", "4");
        TestApp.click(home, R.id.btnRefresh);
        ExpandableListView highLow = home.findViewById(R.id.elvHighLow);
        assertTrue(highLow.getExpandableListAdapter() instanceof HighLowItemAdapter);
        assertEquals(5, highLow.getExpandableListAdapter().getChildrenCount(0));
        // Refresh while online saves the dashboard for company 1 and period key 4.
        assertNotNull(new MobileDashboard(TestApp.context()).get(1, (byte) 4));
        // Moved to last year, a sale counts under Last Year only; moved to January 1, under This Year too.
        double all = sales(home, "1");
        // The first company 1 voucher of type 9 is the sale moved between periods below.
        Store.Voucher sale = server.store().Vouchers.stream().filter(v -> v.Type == 9 && v.CompanyID == 1).findFirst().get();
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // With every other voucher dated today, period 8 totals just this sale, and period 1 drops
        // it, falling to the full total minus its amount.
        sale.DateString = "Mar 15, " + (year - 1) + " 00:00:00";
        assertEquals(sale.Amount, sales(home, "8"), 0.001);
        assertEquals(all - sale.Amount, sales(home, "1"), 0.001);
        // Dated January 1 of this year, the sale is counted under period 7 again, which then
        // matches the total taken while every voucher was today.
        sale.DateString = "Jan 01, " + year + " 00:00:00";
        assertEquals(all, sales(home, "7"), 0.001);

        // With the server stopped, a new Home can only show the dashboard saved before, with 8
        // overview rows and 5 items in group 2.
        server.stop();
        HomeActivity offline = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestApp.pick(offline, R.id.ddlDBCompany, "SID", 1);
        TestApp.pick(offline, R.id.ddlDBPeriod, "Key", "4");
        TestApp.click(offline, R.id.btnRefresh);
        RecyclerView overview = offline.findViewById(R.id.lvOverview);
        assertEquals(8, overview.getAdapter().getItemCount());
        ExpandableListView saved = offline.findViewById(R.id.elvHighLow);
        assertEquals(5, saved.getExpandableListAdapter().getChildrenCount(2));
    }

    /**
     * Selects the period, refreshes, and returns the Amount of the first overview row, which the
     * test compares as the sales total.
     */
    private static double sales(HomeActivity home, String period) {
        TestApp.pick(home, R.id.ddlDBPeriod, "Key", period);
        TestApp.click(home, R.id.btnRefresh);
        return ((DashboardItemAdapter) ((RecyclerView) home.findViewById(R.id.lvOverview)).getAdapter()).getItem(0).Amount;
    }

    @Test
    public void j13_lookupShowsAnAccountsBalanceAndAnItemsPrices() throws Exception {
        HomeActivity home = home();
        TestApp.pick(home, R.id.ddlCompany, "SID", 1);
        TestApp.pick(home, R.id.ddlMasterType, "Key", "2");
        // Group code 0 lists the names the next pick chooses from.
        TestApp.pick(home, R.id.ddlMasterGroup, "Code", 0);
        TestApp.pick(home, R.id.ddlMasterName, "Code", 201);
        assertEquals("Credit Limit", TestApp.text(home, R.id.lblInfoLabel2));
        // The account's credit limit is shown with thousands separators and two decimals.
        assertEquals("50,000.00", TestApp.text(home, R.id.lblInfoValue2));
        assertEquals("9829000201", TestApp.text(home, R.id.lblInfoValue3));
        // The balance ends in "Dr." because the account's balance is on the debit side.
        assertTrue(TestApp.text(home, R.id.lblInfoValue), TestApp.text(home, R.id.lblInfoValue).endsWith("Dr."));

        // Key 6 switches the lookup to items; item 701 shows sale and purchase prices per Box in
        // the same number format.
        TestApp.pick(home, R.id.ddlMasterType, "Key", "6");
        TestApp.pick(home, R.id.ddlMasterGroup, "Code", 0);
        TestApp.pick(home, R.id.ddlMasterName, "Code", 701);
        assertEquals("Sale Price", TestApp.text(home, R.id.lblInfoLabel2));
        assertEquals("2,400.00 /Box", TestApp.text(home, R.id.lblInfoValue2));
        assertEquals("Purchase Price", TestApp.text(home, R.id.lblInfoLabel3));
        assertEquals("2,000.00 /Box", TestApp.text(home, R.id.lblInfoValue3));
    }
}
