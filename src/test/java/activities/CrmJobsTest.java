package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import aloof.peddle.R;
import dataserver.DataServer;
import entities.EMobileCallAllocations;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import testkit.TestApp;

/** J83-J85: the CRM screens of the sales executive the calls are allocated to. */
@RunWith(RobolectricTestRunner.class)
public class CrmJobsTest {
    static final String SALES = "sales@peddle.test";
    static final String SALES_PASSWORD = "sales123";

    private DataServer server;

    @Before
    public void start() throws Exception {
        server = TestApp.startServer();
        assertNotNull(TestApp.lastMessage(), TestApp.login(SALES, SALES_PASSWORD));
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Home's CRM tile. */
    static MenuCRMActivity crmMenu() throws Exception {
        Intent intent = HomeTest.tile(HomeTest.openHome(), "CRM");
        assertNotNull(intent);
        assertEquals(MenuCRMActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MenuCRMActivity.class, intent).setup().get();
    }

    /** Taps the tile with the label in one of the menu's grids; returns what it opened. */
    static <T extends Activity> T tile(Activity menu, int gridId, String label, Class<T> next) {
        GridView grid = menu.findViewById(gridId);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View view = grid.getAdapter().getView(i, null, grid);
            if (label.equals(((TextView) view.findViewById(R.id.menu_item_label)).getText().toString()))
                grid.performItemClick(view, i, i);
        }
        TestApp.idle();
        return ApprovalJobsTest.open(menu, next);
    }

    static String callNos(Activity calls) {
        ListView list = calls.findViewById(R.id.callsList);
        StringBuilder text = new StringBuilder();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            text.append(((EMobileCallAllocations) list.getAdapter().getItem(i)).CallNo).append(' ');
        return text.toString().trim();
    }

    @Test
    public void j83_pendingClosedAndAllAllocatedCalls() throws Exception {
        MenuCRMActivity menu = crmMenu();
        PendingCallsActivity pending = tile(menu, R.id.gridViewReportMenu, "Pending Calls", PendingCallsActivity.class);
        TestApp.idle();
        assertEquals(TestApp.lastMessage(), "CL-2 CL-1", callNos(pending));
        ClosedCallsActivity closed = tile(menu, R.id.gridViewReportMenu, "Closed Calls", ClosedCallsActivity.class);
        TestApp.idle();
        assertEquals(TestApp.lastMessage(), "CL-3", callNos(closed));
        AllCallsActivity all = tile(menu, R.id.gridViewReportMenu, "All Calls", AllCallsActivity.class);
        TestApp.idle();
        assertEquals(TestApp.lastMessage(), "CL-2 CL-1 CL-3", callNos(all));
    }
}
