/*
 * Covers party masters through add, edit, list, search, delete, sync and sharing, each test
 * against its own DataServer. addParty fills company, name and mobile on the Add screen, saves,
 * and follows to Edit, whose intent carries the MID as a string extra. stored reads the master
 * back by that MID and returns null after a delete. One test points the app's data port at a bare
 * local HTTP server to see how a sync handles a reply with no body.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import aloof.peddle.R;
import business.Configuration;
import business.MobilePartyMaster;
import com.sun.net.httpserver.HttpServer;
import dataserver.DataServer;
import entities.EMobileMasterFull;
import entities.EMobilePartyMaster;
import java.net.InetSocketAddress;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testkit.TestApp;

/** J14-J16 and J51 for parties: party masters from the accounting menu's Master tab. */
@RunWith(RobolectricTestRunner.class)
public class PartyMasterJobsTest {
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

    /** Adds a party of Aloof Traders through Add Party and returns the Edit screen the save opened. */
    private EditPartyMasterActivity addParty(String name) {
        AddPartyMasterActivity add = AccountingKit.tile("Add Party", AddPartyMasterActivity.class);
        TestApp.pickText(add, R.id.ddlCompany, "Aloof Traders");
        TestApp.type(add, R.id.txtName, name);
        TestApp.type(add, R.id.txtMobile, "9811111111");
        assertTrue(TestApp.option(add, R.id.save_menu));
        return TestApp.follow(add, EditPartyMasterActivity.class);
    }

    private static EMobilePartyMaster stored(long mid) {
        return new MobilePartyMaster(TestApp.context()).getMaster(TestApp.userId(), mid);
    }

    @Test
    public void j14_addPartySavesAndOpensEdit() {
        EditPartyMasterActivity edit = addParty("Ravi Stores");
        // The MID travels as a string extra, so it is parsed before the lookup.
        long mid = Long.parseLong(edit.getIntent().getStringExtra("MID"));
        EMobilePartyMaster party = stored(mid);
        assertEquals("Ravi Stores", party.Name);
        // Company 1 is the one picked by name. A group code above 0 is set even though the form
        // never asks for one.
        assertEquals(1, party.CompanyID);
        assertTrue(party.GroupCode > 0);
        // The Edit screen opens with the saved name already filled in.
        assertEquals("Ravi Stores", ((TextView) edit.findViewById(R.id.txtName)).getText().toString());
    }

    @Test
    public void addPartyWithoutMobileIsRefused() {
        AddPartyMasterActivity add = AccountingKit.tile("Add Party", AddPartyMasterActivity.class);
        TestApp.pickText(add, R.id.ddlCompany, "Aloof Traders");
        TestApp.type(add, R.id.txtName, "No Phone");
        assertTrue(TestApp.option(add, R.id.save_menu));
        // Without a mobile number the save is refused with this message, and no screen starts.
        assertEquals("Mobile is required.", TestApp.lastMessage());
        assertNull(TestApp.nextStarted(add));
    }

    @Test
    public void j15_listSearchOpenEditAndDeleteParties() {
        addParty("Ravi Stores");
        ListPartyMasterActivity list = AccountingKit.tile("List Party", ListPartyMasterActivity.class);
        assertEquals(1, TestApp.rows(list, R.id.lstMasters));
        TestApp.tapRow(list, R.id.lstMasters, 0);
        EditPartyMasterActivity edit = TestApp.follow(list, EditPartyMasterActivity.class);
        TestApp.type(edit, R.id.txtName, "Ravi General Stores");
        assertTrue(TestApp.option(edit, R.id.save_menu));
        long mid = Long.parseLong(edit.getIntent().getStringExtra("MID"));
        assertEquals("Ravi General Stores", stored(mid).Name);

        SearchPartyMasterActivity search = AccountingKit.tile("Search Party", SearchPartyMasterActivity.class);
        // Only the renamed party matches "General". After the confirm, the row is gone from
        // storage and from the search list.
        AccountingKit.search(search, "General");
        assertEquals(1, TestApp.rows(search, R.id.lstMasters));
        TestApp.rowMenu(search, R.id.lstMasters, 0, R.id.delete);
        TestApp.confirm();
        assertNull(stored(mid));
        assertEquals(0, TestApp.rows(search, R.id.lstMasters));
    }

    @Test
    public void j16_syncPartyFromTheListPutsItOnTheServer() {
        addParty("Ravi Stores");
        ListPartyMasterActivity list = AccountingKit.tile("List Party", ListPartyMasterActivity.class);
        TestApp.rowMenu(list, R.id.lstMasters, 0, R.id.sync);
        EMobileMasterFull onServer = null;
        // Scans the server store's masters by name and keeps the last match. The failure text
        // carries the app's last message.
        for (EMobileMasterFull m : server.store().Masters)
            if ("Ravi Stores".equals(m.Name))
                onServer = m;
        assertTrue("party not on the server: " + TestApp.lastMessage(), onServer != null);
        AccountingKit.filter(list, 2);
        assertEquals(1, TestApp.rows(list, R.id.lstMasters));
        ListView rows = list.findViewById(R.id.lstMasters);
        // Filter 2 lists the synced party. Its stored status, looked up by the MID of the list's
        // own adapter row, must be 2.
        assertEquals(2, stored(((EMobilePartyMaster) rows.getAdapter().getItem(0)).MID).Status);
    }

    @Test
    public void j16_syncAnsweredWithAnEmptyBodyMarksThePartyFailed() throws Exception {
        long mid = TestApp.mid(addParty("Ravi Stores"));
        // Port 0 lets the system pick a free port, which is read back after start and saved as the
        // app's data port.
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", exchange -> {
            // A length of -1 sends a 200 with no body, and the sync then leaves the party at
            // status 1.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        empty.start();
        try {
            Configuration.saveDataPort(TestApp.context(), String.valueOf(empty.getAddress().getPort()));
            ListPartyMasterActivity list = AccountingKit.tile("List Party", ListPartyMasterActivity.class);
            TestApp.rowMenu(list, R.id.lstMasters, 0, R.id.sync);
            assertEquals(1, stored(mid).Status);
        } finally {
            // Stopped in finally so the server is released even when an assert fails.
            empty.stop(0);
        }
    }

    @Test
    public void j51_sharePartyAsSmsAndWhatsApp() {
        EditPartyMasterActivity edit = addParty("Ravi Stores");
        assertTrue(TestApp.option(edit, R.id.sms));
        TestApp.later();
        Intent sms = TestApp.nextStarted(edit);
        // The SMS goes to the party's mobile through the address extra. The messaging app is
        // installed only after that, and its intent names its package and carries the text in
        // EXTRA_TEXT.
        assertEquals("9811111111", sms.getStringExtra("address"));
        assertTrue(sms.getStringExtra("sms_body").contains("Ravi Stores"));
        TestApp.installWhatsApp();
        assertTrue(TestApp.option(edit, R.id.whatsapp));
        TestApp.later();
        Intent whatsApp = TestApp.nextStarted(edit);
        assertEquals("com.whatsapp", whatsApp.getPackage());
        assertTrue(whatsApp.getStringExtra(Intent.EXTRA_TEXT).contains("Ravi Stores"));
    }
}
