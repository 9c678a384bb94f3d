/*
 * Drives the CRM screens with Robolectric against a local data server that starts fresh for each
 * test, with the sales user logged in. The tests open the call lists from Home's CRM tile. They
 * then go from a pending call through its allocation to a call report, give it a simulated GPS
 * fix, and check what is saved on the device and what the sync alarm and service upload. The GPS
 * switch is turned on by replacing the location binder service in Robolectric's service manager
 * with a proxy. The original service is kept in a static field and put back after each test, so
 * the next test starts from Robolectric's own service.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.ILocationManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import aloof.peddle.R;
import business.Configuration;
import business.SyncData;
import controls.DropDownListEx;
import dataserver.DataServer;
import entities.EMobileCallAllocations;
import entities.EMobileCallReportVoucher;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import testkit.DeviceGeocoder;
import testkit.TestApp;

/** J83-J85: the CRM screens of the sales executive the calls are allocated to. */
@RunWith(RobolectricTestRunner.class)
public class CrmJobsTest {
    /**
     * The account whose calls the server allocates; start logs in with it before every test, and
     * j85 and the location tests expect its calls CL-1 to CL-3.
     */
    static final String SALES = "sales@peddle.test";
    static final String SALES_PASSWORD = "sales123";

    /**
     * A new server for each test, so every test sees the same seeded calls and an empty report
     * store on the server side.
     */
    private DataServer server;

    @Before
    public void start() throws Exception {
        TestApp.clearOfMidnight();
        server = TestApp.startServer();
        // The last message shown is the assertion text, so a refused login fails with the reason
        // the app gave.
        assertNotNull(TestApp.lastMessage(), TestApp.login(SALES, SALES_PASSWORD));
    }

    @After
    public void stop() {
        server.stop();
        // The service is put back only if gpsSwitchedOn ran in this test. Clearing the field
        // afterwards makes the next test save the default service again instead of reusing this
        // one.
        if (locationService != null)
            binderServices().put(Context.LOCATION_SERVICE, locationService);
        locationService = null;
    }

    /** Home's CRM tile. */
    static MenuCRMActivity crmMenu() throws Exception {
        // Opens Home with today's licence check already accepted, taps the tile labelled CRM in
        // Home's grid, and starts what it launched as the CRM menu.
        return TestApp.start(MenuCRMActivity.class, TestApp.tile(HomeTest.openHome(), "CRM", R.id.gridViewMenu));
    }

    /** Taps the tile with the label in one of the menu's grids; returns what it opened. */
    static <T extends Activity> T tile(Activity menu, int gridId, String label, Class<T> next) {
        return TestApp.start(next, TestApp.tile(menu, label, gridId));
    }

    /**
     * Joins the CallNo of each row, in list order, with single spaces. A list with no adapter
     * gives "", so an empty list can be asserted as "".
     */
    static String callNos(Activity calls) {
        ListView list = calls.findViewById(R.id.callsList);
        StringBuilder text = new StringBuilder();
        // The adapter is checked on every pass, so a list whose load has not set one yet ends the
        // loop rather than throwing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            text.append(((EMobileCallAllocations) list.getAdapter().getItem(i)).CallNo).append(' ');
        return text.toString().trim();
    }

    @Test
    public void j83_pendingClosedAndAllAllocatedCalls() throws Exception {
        MenuCRMActivity menu = crmMenu();
        PendingCallsActivity pending = tile(menu, R.id.gridViewReportMenu, "Pending Calls", PendingCallsActivity.class);
        // Pending work is run before reading, so the list holds the loaded calls.
        TestApp.idle();
        // Pending shows CL-2 before CL-1, so the order asserted is the list's own order, not the
        // order of call numbers.
        assertEquals(TestApp.lastMessage(), "CL-2 CL-1", callNos(pending));
        ClosedCallsActivity closed = tile(menu, R.id.gridViewReportMenu, "Closed Calls", ClosedCallsActivity.class);
        TestApp.idle();
        assertEquals(TestApp.lastMessage(), "CL-3", callNos(closed));
        AllCallsActivity all = tile(menu, R.id.gridViewReportMenu, "All Calls", AllCallsActivity.class);
        TestApp.idle();
        // All calls lists the two pending calls in their pending order, followed by the closed
        // one.
        assertEquals(TestApp.lastMessage(), "CL-2 CL-1 CL-3", callNos(all));
    }

    /** The location system service before gpsSwitchedOn; put back after each test. */
    private static Object locationService;

    /**
     * Robolectric keeps its system binder services in this private static map, read here by
     * reflection. Writing into it replaces the service that later lookups by that name receive.
     */
    private static Map<String, Object> binderServices() {
        return ReflectionHelpers.getStaticField(ShadowServiceManager.class, "binderServices");
    }

    /**
     * The device's GPS switch on, as the screen reads it (Settings.Secure asks the location
     * system service, which Robolectric answers with "off").
     */
    static void gpsSwitchedOn() {
        // The original is saved only on the first call in a test. A second call therefore still
        // keeps Robolectric's service and not the proxy from the first call.
        if (locationService == null)
            locationService = binderServices().get(Context.LOCATION_SERVICE);
        // Every boolean method of the proxy returns true only when the method is
        // isProviderEnabledForUser, and false otherwise. Every method with any other return type
        // gets null.
        ILocationManager service = (ILocationManager) Proxy.newProxyInstance(ILocationManager.class.getClassLoader(),
                new Class<?>[] {ILocationManager.class}, (proxy, method, args) ->
                        method.getReturnType() == boolean.class ? (Object) method.getName().equals("isProviderEnabledForUser") : null);
        ShadowServiceManager.addBinderService(Context.LOCATION_SERVICE, ILocationManager.class, service);
    }

    /** Location button and a GPS fix; returns the device's location manager. */
    static LocationManager fix(CallReport report) {
        LocationManager manager = (LocationManager) report.getSystemService(Context.LOCATION_SERVICE);
        // The shadow manager's provider flag and the enabled check through the system service are
        // separate, so both are turned on before the button is tapped.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        gpsSwitchedOn();
        // The tap comes before simulateLocation so the screen has registered its listener when the
        // fix is delivered; simulateLocation reaches only listeners already registered.
        TestApp.click(report, R.id.btnGetLocation);
        // j84 expects this latitude, 26.9157, to be saved unchanged in the report.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(26.9157);
        fix.setLongitude(75.8107);
        shadowOf(manager).simulateLocation(fix);
        TestApp.idle();
        return manager;
    }

    /** Location button, a GPS fix, and its first address picked. */
    static void locate(CallReport report) {
        fix(report);
        ListView addresses = report.findViewById(R.id.addressList);
        // Row 0 is the first address found for the fix. Picking it fills the location name that
        // j84 compares with the geocoder's address.
        addresses.performItemClick(null, 0, 0);
    }

    /** From a pending call: its allocation, Start, then the report with a GPS fix, saved. */
    static CallReport reportOnCall(MenuCRMActivity menu, String callNo) {
        PendingCallsActivity pending = tile(menu, R.id.gridViewReportMenu, "Pending Calls", PendingCallsActivity.class);
        TestApp.idle();
        ListView calls = pending.findViewById(R.id.callsList);
        // Every row whose CallNo matches is clicked. With unique call numbers that is one row; if
        // nothing matches, the follow below finds nothing started.
        for (int i = 0; i < calls.getAdapter().getCount(); i++)
            if (callNo.equals(((EMobileCallAllocations) calls.getAdapter().getItem(i)).CallNo))
                calls.performItemClick(null, i, i);
        AllocationReport allocation = TestApp.follow(pending, AllocationReport.class);
        TestApp.click(allocation, R.id.startButton);
        CallReport report = TestApp.follow(allocation, CallReport.class);

        locate(report);

        ((DropDownListEx) report.findViewById(R.id.callStatusSpinner)).setSelectedItem("Value", "Open");
        ((DropDownListEx) report.findViewById(R.id.callSubStatusSpinner)).setSelectedItem("Value", "Hold");
        ((DropDownListEx) report.findViewById(R.id.nextActionSpinner)).setSelectedItem("Value", "Call");
        // Action taken remarks are required before saving, and j85 finds this text on the server
        // after the upload.
        TestApp.type(report, R.id.actionTakenRemarks, "Spares ordered");
        TestApp.click(report, R.id.startButton);
        return report;
    }

    @Test
    @Config(shadows = DeviceGeocoder.class)
    public void j84_writeACallReportFromAPendingCall() throws Exception {
        MenuCRMActivity menu = crmMenu();
        CallReport report = reportOnCall(menu, "CL-1");
        // The located address is shown trimmed in the location name on the report screen.
        assertEquals(DeviceGeocoder.ADDRESS, ((TextView) report.findViewById(R.id.locationName)).getText().toString().trim());
        // After a successful save the report opens the CRM menu again.
        TestApp.follow(report, MenuCRMActivity.class);
        // listReportsToSync(0) gives the reports stored on the device and waiting to be uploaded.
        List<EMobileCallReportVoucher> saved = new SyncData(TestApp.context()).listReportsToSync(0);
        assertEquals(1, saved.size());
        assertEquals("CL-1", saved.get(0).CallNo);
        // The sub-status is stored as a number. For the Hold picked by Value in reportOnCall, that
        // number is 1202.
        assertEquals(1202, saved.get(0).CallSubStatus);
        assertEquals(26.9157, saved.get(0).Latitude, 1e-9);
    }

    @Test
    @Config(shadows = DeviceGeocoder.class)
    public void j85_callReportsUploadOnTheSyncAlarm() throws Exception {
        reportOnCall(crmMenu(), "CL-1");
        // Reports wait this many minutes before they go; none here.
        Configuration.saveSyncCallInterval(TestApp.context(), "0");
        Context context = TestApp.context();
        // Services started so far, for example during login, are cleared. getNextStartedService
        // below then returns the one that the alarm's intent starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // A boot broadcast makes the receiver schedule the sync alarm that the next lines fire.
        new SyncCallAlarm().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The alarm is fired by sending its pending intent directly, without moving the clock.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        TestApp.idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SyncCallService.class.getName(), started.getComponent().getClassName());
        // handleIntent runs the service's work on the test thread, so the upload has finished
        // before the server's store is checked.
        Robolectric.buildIntentService(SyncCallService.class, started).create().handleIntent();
        assertEquals(1, server.store().CallReports.size());
        assertEquals("Spares ordered", server.store().CallReports.get(0).ActionTakenRemarks);
        // Once uploaded, nothing is left to sync, and listReportsToSync reports that as null
        // rather than as an empty list.
        assertEquals(null, new SyncData(context).listReportsToSync(0));
    }

    /** The report screen as Start opens it for CL-1. */
    static ActivityController<CallReport> reportScreen() {
        // The extras a report opened by Start carries for CL-1. Every value, the numeric codes
        // included, is passed as a string.
        Intent intent = new Intent(TestApp.context(), CallReport.class).putExtra("call_no", "CL-1")
                .putExtra("voucherCode", "1").putExtra("series_code", "950").putExtra("tran_type", "1")
                .putExtra("comp_id", "1").putExtra("executive_code", "2");
        return Robolectric.buildActivity(CallReport.class, intent).setup();
    }

    @Test
    @Config(shadows = DeviceGeocoder.class)
    public void aCallReportWithoutActionTakenRemarksIsNotSaved() throws Exception {
        CallReport report = reportScreen().get();
        locate(report);
        ((DropDownListEx) report.findViewById(R.id.callStatusSpinner)).setSelectedItem("Value", "Closed");
        ((DropDownListEx) report.findViewById(R.id.callSubStatusSpinner)).setSelectedItem("Value", "Successful");
        TestApp.click(report, R.id.startButton);
        assertEquals("Action Taken Remarks is required.", ShadowToast.getTextOfLatestToast());
        // Null means nothing was stored locally, so a failed validation leaves no queued report.
        assertEquals(null, new SyncData(TestApp.context()).listReportsToSync(0));
    }

    /** Robolectric's own geocoder finds no address for the fix, as in a remote area. */
    @Test
    public void aFixWithNoAddressIsToldAndLeavesTheCoordinatesEmpty() throws Exception {
        // The geocoder shadow is not configured for this test, so the fix gets no address.
        CallReport report = reportScreen().get();
        fix(report);
        assertEquals("No Address returned!", ShadowToast.getTextOfLatestToast());
        // The latitude label stays empty, rather than showing the fix's 26.9157, when no address
        // comes back.
        assertEquals("", TestApp.text(report, R.id.lblLatitude));
    }

    @Test
    public void savingBeforeAGpsFixTellsTheUserItWasNotSaved() throws Exception {
        CallReport report = reportScreen().get();
        TestApp.pick(report, R.id.callStatusSpinner, "Value", "Open");
        TestApp.pick(report, R.id.callSubStatusSpinner, "Value", "Hold");
        TestApp.pick(report, R.id.nextActionSpinner, "Value", "Call");
        TestApp.type(report, R.id.actionTakenRemarks, "Spares ordered");
        // Toasts are counted before Save, so the check proves that exactly one new toast came from
        // Save, whatever its text.
        int toasts = ShadowToast.shownToastCount();
        TestApp.click(report, R.id.startButton);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(null, new SyncData(TestApp.context()).listReportsToSync(0));
    }

    @Test
    @Config(shadows = DeviceGeocoder.class)
    public void theLocationButtonKeepsOneGpsRequestUntilTheReportCloses() throws Exception {
        ActivityController<CallReport> screen = reportScreen();
        LocationManager manager = fix(screen.get());
        TestApp.click(screen.get(), R.id.btnGetLocation);
        // A second tap leaves one registered listener, so repeated taps do not pile up GPS
        // requests.
        assertEquals(1, shadowOf(manager).getLocationUpdateListeners().size());
        screen.pause().stop().destroy();
        // Taking the screen through pause, stop and destroy removes the listener it registered.
        assertEquals(0, shadowOf(manager).getLocationUpdateListeners().size());
    }
}
