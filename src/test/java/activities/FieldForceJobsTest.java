/*
 * Covers attendance, customer visits, team location tracking and the background location service
 * with Robolectric against a local data server, logging in and configuring before each test. The
 * device's location comes from a last known GPS fix set on the shadow location manager. Photos
 * come from a camera result the test delivers itself. A screen opened for a result is built from
 * the intent its caller started. The attendance and visit tests save through the menu, hand a
 * result back to the list screen and check its rows. The sync, tracking and service tests read
 * what reached the server's store.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

import aloof.peddle.R;
import business.MobileAttendance;
import business.MobileVisit;
import controls.DropDownListEx;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import controls.DateTimePickerEx;
import dataserver.DataServer;
import entities.EMobileCompanyFull;
import entities.EMobileUserLocation;
import entities.EMobileVisit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import testkit.DeviceGeocoder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import services.PeddleLocationService;
import testkit.TestApp;

/** J78-J82: attendance, visits, team locations and the location service. */
@RunWith(RobolectricTestRunner.class)
public class FieldForceJobsTest {
    private DataServer server;

    @Before
    public void start() throws Exception {
        TestApp.clearOfMidnight();
        server = TestApp.startServer();
        TestApp.loginAndConfigure();
        TestApp.clearDialogs();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Where the device is: the last known GPS fix the location stand-in reads. */
    static void deviceAt(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) TestApp.context().getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider's last known location is set, stamped with the current time.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** Taps the photo and returns the camera's thumbnail to the screen. */
    static void takePhoto(Activity screen, int photoId) {
        TestApp.click(screen, photoId);
        Intent camera = TestApp.nextStarted(screen);
        // The photo tap must have launched an image capture intent; any other screen fails here.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // An 8 by 8 red bitmap is returned under the "data" extra. That is where a capture intent
        // with no output file puts its thumbnail.
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
    }

    /** Starts the screen the activity opened for a result, and hands its result back. */
    static <T extends Activity> T forResult(Activity from, Class<T> next) {
        // Takes the next intent the caller started and checks it targets the expected class.
        // Building the activity with that intent gives the new screen the caller's extras.
        Intent intent = TestApp.nextStarted(from);
        assertNotNull("nothing opened: " + TestApp.lastMessage(), intent);
        assertEquals(next.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(next, intent).setup().get();
    }

    @Test
    public void j78_recordAttendanceWithPhotoAndLocationThenListIt() {
        deviceAt(26.9124, 75.7873);
        ListAttendanceActivity list = Robolectric.buildActivity(ListAttendanceActivity.class).setup().get();
        TestApp.click(list, R.id.btnAdd);
        // The add intent is kept so the attendance result can be delivered back as the answer to
        // this exact request.
        Intent add = TestApp.nextStarted(list);
        ActivityController<AttendanceActivity> screen = Robolectric.buildActivity(AttendanceActivity.class, add).setup();
        AttendanceActivity attendance = screen.get();
        TestApp.idle();
        ((DropDownListEx) attendance.findViewById(R.id.ddlCompany)).setSelectedItem("SID", 1);
        TestApp.type(attendance, R.id.txtDescription, "Reached office");
        takePhoto(attendance, R.id.imgLivePhoto);
        shadowOf(attendance).clickMenuItem(R.id.save_menu);
        // A successful save sets result code 1, which is the code handed to the list below; on
        // failure the assert shows the last message.
        assertEquals(TestApp.lastMessage(), 1, shadowOf(attendance).getResultCode());
        // The saved attendance takes the latitude of the device's last known fix.
        assertEquals(26.9124, attendance.attendanceInfo.Latitude, 1e-9);
        screen.pause().stop().destroy();
        // The list receives the attendance's own result intent and then shows the new row.
        shadowOf(list).receiveResult(add, 1, shadowOf(attendance).getResultIntent());
        ListView rows = list.findViewById(R.id.lstVisit);
        assertEquals(1, rows.getAdapter().getCount());
        TextView description = rows.getAdapter().getView(0, null, rows).findViewById(R.id.lblDescription);
        assertEquals("Reached office", description.getText().toString());
        // The next attendance starts in the company of this one.
        TestApp.click(list, R.id.btnAdd);
        DropDownListEx company = forResult(list, AttendanceActivity.class).findViewById(R.id.ddlCompany);
        // The company picker of the next attendance holds company SID 1.
        assertEquals(1L, ((EMobileCompanyFull) company.getSelectedItem()).SID);
    }

    @Test
    public void attendanceWithoutAPhotoIsRefused() {
        AttendanceActivity attendance = Robolectric.buildActivity(AttendanceActivity.class).setup().get();
        ((DropDownListEx) attendance.findViewById(R.id.ddlCompany)).setSelectedItem("SID", 1);
        shadowOf(attendance).clickMenuItem(R.id.save_menu);
        assertEquals("Attendance photo is required.", TestApp.lastMessage());
        // Nothing is stored when the photo is missing.
        assertTrue(new MobileAttendance(TestApp.context()).listAttendance(1, (byte) 0, "Asc").isEmpty());
    }

    /** From the visit list: add a visit to the party in company 1 with a photo, and save it. */
    static VisitActivity recordVisit(ListVisitActivity list, long party) {
        TestApp.click(list, R.id.btnAdd);
        // The intent is only peeked, not removed, so forResult still finds it next, and the same
        // intent is used to return the result.
        Intent add = shadowOf(list).peekNextStartedActivityForResult().intent;
        VisitActivity visit = forResult(list, VisitActivity.class);
        TestApp.idle();
        ((DropDownListEx) visit.findViewById(R.id.ddlCompany)).setSelectedItem("SID", 1);
        ((DropDownListEx) visit.findViewById(R.id.ddlParty)).setSelectedItem("Code", party);
        TestApp.type(visit, R.id.txtDescription, "Demo of the new range");
        takePhoto(visit, R.id.imgLivePhoto);
        shadowOf(visit).clickMenuItem(R.id.save_menu);
        // A successful save closes the screen; if it did not, the last message explains why.
        assertTrue(TestApp.lastMessage(), visit.isFinishing());
        // The list is sent RESULT_CANCELED with no data, and j79 still expects the new row in it
        // afterwards.
        shadowOf(list).receiveResult(add, Activity.RESULT_CANCELED, null);
        return visit;
    }

    @Test
    @Config(shadows = DeviceGeocoder.class)
    public void j79_recordACustomerVisitWithPhotoAndLocation() {
        deviceAt(26.9157, 75.8107);
        ListVisitActivity list = Robolectric.buildActivity(ListVisitActivity.class).setup().get();
        VisitActivity visit = recordVisit(list, 201);
        // The visit takes its longitude from the device's fix and its place name from the geocoder
        // shadow.
        assertEquals(75.8107, visit.visitInfo.Longitude, 1e-9);
        assertEquals(DeviceGeocoder.ADDRESS, visit.visitInfo.Location);
        ListView rows = list.findViewById(R.id.lstVisit);
        assertEquals(1, rows.getAdapter().getCount());
        TextView party = rows.getAdapter().getView(0, null, rows).findViewById(R.id.lblParty);
        assertEquals("Ravi Traders", party.getText().toString());
        // The next visit starts in the company of this one, which the finished visit stored as it closed.
        visit.onDestroy();
        TestApp.click(list, R.id.btnAdd);
        DropDownListEx company = forResult(list, VisitActivity.class).findViewById(R.id.ddlCompany);
        assertEquals(1L, ((EMobileCompanyFull) company.getSelectedItem()).SID);
    }

    @Test
    public void aVisitLeftOnTheBlankPartyIsRefused() {
        VisitActivity visit = Robolectric.buildActivity(VisitActivity.class).setup().get();
        ((DropDownListEx) visit.findViewById(R.id.ddlCompany)).setSelectedItem("SID", 1);
        ((DropDownListEx) visit.findViewById(R.id.ddlParty)).setSelectedItem(0);
        takePhoto(visit, R.id.imgLivePhoto);
        shadowOf(visit).clickMenuItem(R.id.save_menu);
        assertEquals("Name is required.", TestApp.lastMessage());
        // A refused visit leaves nothing stored for the user.
        assertTrue(new MobileVisit(TestApp.context()).listVisit(TestApp.userId(), (byte) 0, "Asc").isEmpty());
    }

    @Test
    public void j80_syncAVisitToTheServer() {
        deviceAt(26.9157, 75.8107);
        ListVisitActivity list = Robolectric.buildActivity(ListVisitActivity.class).setup().get();
        recordVisit(list, 201);
        ListView rows = list.findViewById(R.id.lstVisit);
        TestApp.rowMenu(rows, 0, R.id.sync);
        assertEquals("Visit(s) synced successfully.", TestApp.lastMessage());
        // A synced visit leaves the list, so no rows remain.
        assertEquals(0, rows.getAdapter().getCount());
        // The newest visit on the server is the one just synced, with the party and latitude
        // recorded on the device.
        EMobileVisit sent = server.store().Visits.get(server.store().Visits.size() - 1);
        assertEquals(201, sent.PartyCode);
        assertEquals(26.9157, sent.Latitude, 1e-9);
    }

    /** The map stand-in of the team locations screen. */
    static GoogleMap map(UserLocationTrackingActivity screen) {
        // A one-element array lets the callback store the map, since a lambda cannot assign a
        // local variable.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.activity_fragment_mapview))
                .getMapAsync(m -> map[0] = m);
        // Returns what the callback stored by the time getMapAsync returned. A callback run later
        // would leave null here.
        return map[0];
    }

    @Test
    public void j81_teamLocationsOnTheMapAndAMembersTrack() throws Exception {
        UserLocationTrackingActivity tracking = Robolectric.buildActivity(UserLocationTrackingActivity.class).setup().get();
        TestApp.idle();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        ((DateTimePickerEx) tracking.findViewById(R.id.dtpSelectDate)).setDate(yesterday.getTime());
        TestApp.click(tracking, R.id.btnRefresh);
        List<Marker> markers = map(tracking).getMarkers();
        // One marker is expected, titled with the member's last place.
        assertEquals(1, markers.size());
        assertTrue(markers.get(0).getTitle(), markers.get(0).getTitle().endsWith("Raja Park, Jaipur"));
        // Clicking the marker opens that member's track, listed with two locations.
        map(tracking).clickMarker(markers.get(0));
        UserLocationListActivity track = TestApp.follow(tracking, UserLocationListActivity.class);
        TestApp.idle();
        ListView rows = track.findViewById(R.id.userLocationsList);
        assertEquals(2, rows.getAdapter().getCount());
    }

    @Test
    public void j82_trackingUserSendsItsLocationWhichTheTeamMapShows() {
        deviceAt(26.8500, 75.8000);
        // Logging in as the sales user starts the location service, whose intent is checked next.
        TestApp.login("sales@peddle.test", "sales123");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PeddleLocationService.class.getName(), started.getComponent().getClassName());
        ServiceController<PeddleLocationService> service = Robolectric.buildService(PeddleLocationService.class, started);
        // Start command with flags 0 and start id 1 runs the service once. The location it sends
        // to the server is the device's fix, for user 2.
        service.create().startCommand(0, 1);
        TestApp.idle();
        EMobileUserLocation sent = server.store().Locations.get(server.store().Locations.size() - 1);
        assertEquals(2, sent.UserID);
        assertEquals(26.85, sent.Latitude, 1e-9);
        service.destroy();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Saving settings stops the location service.
        TestApp.click(settings, R.id.btnSave);
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(TestApp.lastMessage(), PeddleLocationService.class.getName(), stopped.getComponent().getClassName());

        // The manager then sees the sales user's sent position as the single marker on the team
        // map.
        TestApp.login(TestApp.MANAGER, TestApp.MANAGER_PASSWORD);
        UserLocationTrackingActivity tracking = Robolectric.buildActivity(UserLocationTrackingActivity.class).setup().get();
        TestApp.idle();
        List<Marker> markers = map(tracking).getMarkers();
        assertEquals(1, markers.size());
        assertEquals(26.85, markers.get(0).getPosition().latitude, 1e-9);
    }
}
