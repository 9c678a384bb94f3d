/*
 * Checks the launcher flow. The splash screen starts nothing at first, then starts Login once
 * three seconds of main-looper time pass. That login screen must show its server drop-down, email,
 * password and login button, with at least one server entry.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import aloof.peddle.R;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** J01: the launcher screen prepares the database and opens the login screen after its delay. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void j01_splashOpensLoginAfterItsDelay() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        assertNotNull(splash.get().findViewById(R.id.lblVersion));
        // Nothing may start while the splash delay is still pending.
        assertEquals(null, shadowOf(splash.get()).getNextStartedActivity());

        // Advances the main looper's clock by three seconds, enough to run the delayed start.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);

        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        // Built from the splash's own intent, so Login starts exactly as the splash launched it.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        for (int id : new int[]{R.id.ddlServer, R.id.txtEmail, R.id.txtPassword, R.id.btnLogin}) {
            View view = login.findViewById(id);
            assertNotNull(view);
            assertEquals(View.VISIBLE, view.getVisibility());
        }
        assertTrue(login.ddlServer.getCount() > 0);
    }
}
