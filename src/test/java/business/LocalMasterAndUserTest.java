/*
 * Checks two local-store rules on Robolectric's application context. The first is which units
 * MobileMasterFull lists for an item. The second is that MobileUser leaves only the last user who
 * logged in marked as logged in. Each store object is opened for one job and its destroy is called
 * when that job is done.
 */
package business;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import entities.EMobileMasterFull;
import entities.EMobileUser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The downloaded masters the voucher screens look up, and who counts as logged in. */
@RunWith(RobolectricTestRunner.class)
public class LocalMasterAndUserTest {
    private static final long USER = 1;
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds an enabled master for company 1 with one name as Name, Alias and Print. unit and
     * altUnit go into CM1 and CM2, which the units test reads as an item's main and alternate unit
     * codes; 0 means the item has no such unit.
     */
    private static EMobileMasterFull master(long code, int type, String name, long unit, long altUnit) {
        EMobileMasterFull master = new EMobileMasterFull();
        master.CompanyID = 1;
        master.Code = code;
        master.Type = (byte) type;
        master.Name = master.Alias = master.Print = name;
        master.Enabled = true;
        master.DateString = "Apr 01, 2024 00:00:00";
        master.CM1 = unit;
        master.CM2 = altUnit;
        return master;
    }

    private void saveUser(long sid, String name) {
        EMobileUser user = new EMobileUser();
        user.SID = sid;
        user.Name = name;
        user.Email = name.toLowerCase() + "@peddle.test";
        user.Password = "secret";
        MobileUser users = new MobileUser(context);
        users.saveUser(user);
        users.destroy();
    }

    @Test
    public void anItemsUnitsAreItsMainThenItsAlternateUnit() {
        MobileMasterFull masters = new MobileMasterFull(context);
        // The type 8 rows are the units that the type 6 rows point to. 701 has CM1 401 and CM2
        // 402, so its list is Box then Pcs. 705 has CM2 0, so only Kg comes back.
        masters.saveMasterFast(USER, new ArrayList<>(Arrays.asList(
                master(401, 8, "Box", 0, 0), master(402, 8, "Pcs", 0, 0), master(403, 8, "Kg", 0, 0),
                master(701, 6, "Tea 250g", 401, 402), master(705, 6, "Sugar", 403, 0))));
        assertEquals(Arrays.asList("Box", "Pcs"), masters.listUnits(USER, 1, 701, true).stream().map(m -> m.Name).collect(Collectors.toList()));
        assertEquals(Collections.singletonList("Kg"), masters.listUnits(USER, 1, 705, true).stream().map(m -> m.Name).collect(Collectors.toList()));
        masters.destroy();
    }

    @Test
    public void loggingAUserInLogsTheOthersOut() {
        saveUser(1, "Asha");
        saveUser(2, "Vikram");
        MobileUser users = new MobileUser(context);
        // Asha logs in first and Vikram second. The second login must log Asha out, so the true
        // list holds only Vikram and the false list only Asha.
        users.loginUser(1);
        users.loginUser(2);
        assertEquals(Collections.singletonList("Vikram"), users.listLoggedInUsers(true).stream().map(u -> u.Name).collect(Collectors.toList()));
        assertEquals(Collections.singletonList("Asha"), users.listLoggedInUsers(false).stream().map(u -> u.Name).collect(Collectors.toList()));
        users.destroy();
    }
}
