package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import business.Configuration;
import business.MobileUser;
import dataserver.DataServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testkit.TestApp;

/** J02: online login against the data server. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private DataServer server;

    @Before
    public void start() throws Exception {
        server = TestApp.startServer();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void onlineLoginStoresTheUserAndOpensWelcomeOnFirstRun() {
        Intent next = TestApp.login(TestApp.MANAGER, TestApp.MANAGER_PASSWORD);
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        MobileUser users = new MobileUser(TestApp.context());
        assertEquals(TestApp.MANAGER_PASSWORD, users.getUser(TestApp.MANAGER).Password);
    }

    @Test
    public void wrongPasswordIsRefusedWithTheServersMessage() {
        assertNull(TestApp.login(TestApp.MANAGER, "wrong"));
        assertTrue(TestApp.lastMessage(), TestApp.lastMessage().contains("Invalid email or password"));
    }

    @Test
    public void configureDownloadsMastersAndSetsTheFlag() {
        TestApp.loginAndConfigure();
        assertTrue(TestApp.lastMessage(), Configuration.getAppConfigurationFlag(TestApp.context(), 1));
    }
}
