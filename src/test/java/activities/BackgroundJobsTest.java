/*
 * Runs the two scheduled jobs end to end without waiting on real alarms: a test calls the alarm
 * receiver's onReceive directly, takes the service intent it started from the Robolectric
 * application shadow, and runs that intent service's handleIntent on the test thread. Results are
 * checked on both sides, in the local database through the business classes, each opened and
 * destroyed around its use, and in the data server's store. Setup starts the server, logs in and
 * configures, and records the manager's local user id, which every local save and lookup takes. A
 * boot test sends the boot action to both receivers and checks the repeating alarms they schedule.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import com.google.gson.Gson;

import business.Configuration;
import business.MobileMasterFull;
import business.MobilePartyMaster;
import business.MobileReceiptVoucher;
import business.MobileUser;
import business.SyncData;
import dataserver.DataServer;
import dataserver.Store;
import entities.EMobileAccount;
import entities.EMobileMasterFull;
import entities.EMobilePartyMaster;
import entities.EMobileReceiptVoucher;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import testkit.TestApp;
import utilities.Utility;

/** J86, J87: the scheduled master download and data sync, from their alarms to the local rows. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    private DataServer server;
    private Context context;
    /**
     * The manager's local SID; local masters and vouchers are saved and looked up under it.
     */
    private long userId;

    @Before
    public void start() throws Exception {
        server = TestApp.startServer();
        context = TestApp.context();
        TestApp.loginAndConfigure();
        // Opened only to read the id, then destroyed straight away.
        MobileUser users = new MobileUser(context);
        userId = users.getUser(TestApp.MANAGER).SID;
        users.destroy();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The alarm fires (a broadcast to the receiver); the service it starts handles the intent. */
    private Intent fire(BroadcastReceiver alarm, Class<?> receiver) {
        // This intent names the receiver class and carries no action, unlike the boot action of
        // the scheduling test.
        alarm.onReceive(context, new Intent(context, receiver));
        // getNextStartedService returns and removes the next start the shadow recorded; null means
        // the alarm started nothing.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("the alarm started no service", started);
        return started;
    }

    private EMobileMasterFull local(long code) {
        MobileMasterFull masters = new MobileMasterFull(context);
        try {
            // Company 1's master with the code for this user; the finally closes the helper even
            // if the lookup throws.
            return masters.getMaster(userId, 1, code);
        } finally {
            masters.destroy();
        }
    }

    /** A receipt of 500 in cash from Ravi Traders, dated yesterday, saved as the Add Receipt screen saves it. */
    private EMobileReceiptVoucher saveReceipt() {
        Calendar yesterday = Calendar.getInstance();
        // Calendar.add with -1 days rolls month and year as needed.
        yesterday.add(Calendar.DATE, -1);
        EMobileReceiptVoucher receipt = new EMobileReceiptVoucher();
        receipt.CompanyID = 1;
        receipt.SeriesCode = 914;
        // The date is kept as text in the pattern "MMM dd, yyyy HH:mm:ss" under the app's default
        // locale.
        receipt.DateString = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss", Utility.getDefaultLocale()).format(yesterday.getTime());
        receipt.PartyCode = 201;
        receipt.Narration = "Paid in cash";
        EMobileAccount cash = new EMobileAccount();
        cash.SerialNo = 1;
        cash.Code = 1;
        // The single line's amount matches the voucher total of 500.
        cash.Amount = 500;
        receipt.Receipts = new ArrayList<>();
        receipt.Receipts.add(cash);
        receipt.Amount = 500;
        MobileReceiptVoucher receipts = new MobileReceiptVoucher(context);
        // Later lookups by receipt.MID rely on this save having set it on the object.
        receipts.saveVoucher(userId, receipt);
        receipts.destroy();
        return receipt;
    }

    @Test
    public void j86_downloadAlarmBringsNewAndChangedMastersIntoTheLocalDatabase() {
        Store store = server.store();
        // A new party like Ravi Traders, and changes to a credit limit and a sale price.
        Gson gson = new Gson();
        // A Gson round trip gives a separate copy of master 201, so changing its code and name
        // leaves the original in the store untouched.
        EMobileMasterFull party = gson.fromJson(gson.toJson(store.master(1, 201)), EMobileMasterFull.class);
        party.Code = 207;
        party.Name = "Nair Agencies";
        // The pre-increment raises the store's LastStamp and gives the copy that new value.
        party.Stamp = ++store.LastStamp;
        store.Masters.add(party);
        store.master(1, 201).D1 = 75000;
        store.master(1, 701).D3 = 2600;
        Configuration.saveDownloadMasterStatus(context, userId, "true");

        Intent intent = fire(new DownloadMasterAlarm(), DownloadMasterAlarm.class);
        // The alarm starts DownloadMasterService with the intent passed on to handleIntent below.
        assertEquals(DownloadMasterService.class.getName(), intent.getComponent().getClassName());
        // create() then handleIntent() run the service's work on the test thread, so the local
        // rows are in place when the asserts run.
        Robolectric.buildIntentService(DownloadMasterService.class, intent).create().handleIntent();

        assertEquals("Nair Agencies", local(207).Name);
        // Doubles are compared within 0.001.
        assertEquals(75000, local(201).D1, 0.001);
        assertEquals(2600, local(701).D3, 0.001);
    }

    @Test
    public void j87_syncAlarmSendsSavedMastersAndVouchersAndMarksThemSynced() {
        EMobileReceiptVoucher receipt = saveReceipt();
        EMobilePartyMaster party = new EMobilePartyMaster();
        party.CompanyID = 1;
        party.DateString = receipt.DateString;
        party.Name = party.Alias = party.Print = "Nair Agencies";
        party.GroupCode = 116;
        MobilePartyMaster parties = new MobilePartyMaster(context);
        parties.saveMaster(userId, party);
        parties.destroy();
        // The counts taken before let the new voucher and master be found at those indexes, as the
        // server appends them.
        int before = server.store().Vouchers.size();
        int mastersBefore = server.store().Masters.size();

        Intent intent = fire(new SyncDataAlarm(), SyncDataAlarm.class);
        assertEquals(SyncDataService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildIntentService(SyncDataService.class, intent).create().handleIntent();

        assertEquals(before + 1, server.store().Vouchers.size());
        Store.Voucher sent = server.store().Vouchers.get(before);
        // The receipt arrives as type 14 with its total of 500.
        assertEquals(14, sent.Type);
        assertEquals(500, sent.Amount, 0.001);
        assertEquals(mastersBefore + 1, server.store().Masters.size());
        assertEquals("Nair Agencies", server.store().Masters.get(mastersBefore).Name);
        SyncData sync = new SyncData(context);
        try {
            // Both records end with local status 2 once the server accepts them.
            assertEquals(2, sync.getVoucher(receipt.MID).Status);
            assertEquals(2, sync.getMaster(party.MID).Status);
        } finally {
            sync.destroy();
        }
    }

    @Test
    public void bootSchedulesBothAlarmsAtTheirIntervals() {
        // The boot action makes each receiver schedule its repeating alarm instead of starting a
        // service.
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        new DownloadMasterAlarm().onReceive(context, boot);
        new SyncDataAlarm().onReceive(context, boot);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        Set<Long> intervals = new HashSet<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            intervals.add(alarm.getIntervalMs());
        // A set compares the intervals, 30 and 10 minutes in milliseconds, regardless of which
        // receiver set which.
        assertEquals(new HashSet<>(Arrays.asList(30 * 60000L, 10 * 60000L)), intervals);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void syncRecordsTheServersRefusalAsAFailure() {
        EMobileReceiptVoucher receipt = saveReceipt();
        // Changing the manager's password on the server makes it refuse the sync's credentials.
        server.store().user(TestApp.MANAGER).Password = "changed elsewhere";

        Intent intent = fire(new SyncDataAlarm(), SyncDataAlarm.class);
        Robolectric.buildIntentService(SyncDataService.class, intent).create().handleIntent();

        SyncData sync = new SyncData(context);
        MobileReceiptVoucher vouchers = new MobileReceiptVoucher(context);
        try {
            // The refusal leaves local status 1 and stores the server's message as the voucher's
            // error.
            assertEquals(1, sync.getVoucher(receipt.MID).Status);
            assertEquals("Invalid email or password.", vouchers.getError(receipt.MID));
        } finally {
            sync.destroy();
            vouchers.destroy();
        }
    }
}
