package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import aloof.peddle.R;
import dataserver.DataServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewGroup;
import testkit.TestApp;

import java.util.ArrayList;
import java.util.List;

/**
 * The screens within three touches of the start on a phone of 360 x 740 dp: from the splash
 * through login and the first-run configuration to Home, its tabs, its menu tiles, and the tiles
 * of the menus they open. Every way in is a touch at the control's place, and on each screen every
 * control the user can see is checked for a size, a place on the screen and a touch that reaches it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp", shadows = {ScreenWalkTest.RealTabHost.class, ScreenWalkTest.RealTabSpec.class})
public class ScreenWalkTest {

    /** Robolectric's TabHost shadow shows every tab's content at once and no tab strip; the real one runs. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    private DataServer server;
    private final List<String> faults = new ArrayList<>();

    @Before
    public void start() throws Exception {
        server = TestApp.startServer();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void everyControlWithinThreeTouchesHasASizeAPlaceAndATouch() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        check(splash);
        TestApp.waitSeconds(3);
        Activity login = TestApp.start(LoginActivity.class, TestApp.nextStarted(splash));
        check(login);
        TestApp.pick(login, R.id.ddlServer, "Key", "127.0.0.1");
        TestApp.type(login, R.id.txtEmail, TestApp.MANAGER);
        TestApp.type(login, R.id.txtPassword, TestApp.MANAGER_PASSWORD);
        Activity welcome = open(login, R.id.btnLogin);
        Activity configure = open(welcome, R.id.lblContinue);
        for (int id : new int[]{R.id.btnDownloadCompanyMetadata, R.id.btnDownloadAccounts, R.id.btnDownloadItems}) {
            tap(configure.findViewById(id));
            Dialog dialog = TestApp.topDialog();
            check(dialog.getWindow().getDecorView(), "download dialog");
            TestApp.ok(TestApp.topDialog());
        }
        Activity home = open(configure, R.id.lblContinue);
        TestApp.clearDialogs();
        TabHost tabs = home.findViewById(R.id.tabHost);
        for (int t = tabs.getTabWidget().getTabCount() - 1; t >= 0; t--) {
            tap(tabs.getTabWidget().getChildTabViewAt(t));
            assertEquals(t, tabs.getCurrentTab());
            check(home);
        }
        walkTiles(home, 2);
        assertTrue(String.join("\n", faults), faults.isEmpty());
    }

    /** Taps each tile of the screen's shown grids, checks the screen it opens and, with touches left, its tiles. */
    private void walkTiles(Activity menu, int touchesLeft) {
        for (int gridId : new int[]{R.id.gridViewMenu, R.id.gridViewMasterMenu, R.id.gridViewVoucherMenu, R.id.gridViewReportMenu}) {
            View found = menu.findViewById(gridId);
            if (!(found instanceof GridView) || ((GridView) found).getAdapter() == null)
                continue;
            GridView grid = (GridView) found;
            showTabOf(menu, grid);
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                showTabOf(menu, grid);
                TestApp.clearDialogs();
                grid.smoothScrollToPosition(i);
                TestApp.idle();
                View tile = grid.getChildAt(i - grid.getFirstVisiblePosition());
                assertNotNull(name(menu) + " tile " + i + " is not on the screen", tile);
                tap(tile);
                Intent next = TestApp.nextStarted(menu);
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (next == null) {
                    if (dialog != null && dialog.isShowing())
                        check(dialog.getWindow().getDecorView(), name(menu) + " tile " + i + " dialog");
                    continue;
                }
                Activity screen = TestApp.start(next);
                checkEachTab(screen);
                if (touchesLeft > 1)
                    walkTiles(screen, touchesLeft - 1);
            }
        }
    }

    /** Makes the tab that holds the view the current one, by a touch on its tab. */
    private static void showTabOf(Activity screen, View view) {
        TabHost tabs = screen.findViewById(R.id.tabHost);
        if (tabs == null || view.isShown())
            return;
        for (int t = 0; t < tabs.getTabWidget().getTabCount() && !view.isShown(); t++)
            tap(tabs.getTabWidget().getChildTabViewAt(t));
    }

    private void checkEachTab(Activity screen) {
        check(screen);
        TabHost tabs = screen.findViewById(R.id.tabHost);
        if (tabs == null)
            return;
        int current = tabs.getCurrentTab();
        for (int t = 0; t < tabs.getTabWidget().getTabCount(); t++) {
            if (t == current)
                continue;
            tap(tabs.getTabWidget().getChildTabViewAt(t));
            assertEquals(name(screen), t, tabs.getCurrentTab());
            check(screen);
        }
    }

    /** Taps the view, which must be the screen's only way on, and starts the screen it opened. */
    private Activity open(Activity from, int id) {
        tap(from.findViewById(id));
        Activity next = TestApp.start(TestApp.nextStarted(from));
        check(next);
        return next;
    }

    /** A finger down and up at the middle of the view's place, then what that queued runs. */
    private static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        View window = view.getRootView();
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        window.dispatchTouchEvent(down);
        window.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        TestApp.later();
    }

    private void check(Activity screen) {
        check(screen.findViewById(android.R.id.content), name(screen));
    }

    private static String name(Activity screen) {
        TabHost tabs = screen.findViewById(R.id.tabHost);
        return screen.getClass().getSimpleName() + (tabs == null ? "" : " tab " + tabs.getCurrentTabTag());
    }

    /** Every shown control under the root: not 0 px, on the window unless it scrolls, and the one a touch on it reaches. */
    private void check(View root, String where) {
        TestApp.idle();
        View window = root.getRootView();
        for (View view : shown(root, new ArrayList<>())) {
            String what = where + ": " + describe(view);
            if (view.getWidth() == 0 || view.getHeight() == 0) {
                faults.add(what + " is " + view.getWidth() + " x " + view.getHeight() + " px");
                continue;
            }
            int[] at = new int[2];
            view.getLocationInWindow(at);
            if (!scrolls(view, root) && (at[0] < 0 || at[1] < 0
                    || at[0] + view.getWidth() > window.getWidth() || at[1] + view.getHeight() > window.getHeight())) {
                faults.add(what + " at " + at[0] + "," + at[1] + " lies off the " + window.getWidth() + " x " + window.getHeight() + " screen");
                continue;
            }
            if (!view.isClickable() || scrolls(view, root))
                continue;
            float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
            View taker = taker(window, x, y);
            if (taker == null || !(taker == view || within(taker, view)))
                faults.add(what + " is covered: a touch on it reaches " + (taker == null ? "nothing" : describe(taker)));
        }
    }

    /** The shown views that the user acts on or reads: clickable ones, fields, and text; the ad banner aside. */
    private static List<View> shown(View view, List<View> found) {
        if (view.getVisibility() != View.VISIBLE || view.getId() == R.id.adContainer)
            return found;
        boolean readable = view instanceof TextView && ((TextView) view).getText().length() > 0;
        if (view.isClickable() || view instanceof EditText || readable)
            found.add(view);
        if (view instanceof ViewGroup && !(view instanceof AbsListView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                shown(group.getChildAt(i), found);
        }
        return found;
    }

    /** The view that takes a touch at x, y of the window: the topmost clickable one, deepest first. */
    private static View taker(View view, float x, float y) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        if (view.getVisibility() != View.VISIBLE || x < at[0] || y < at[1] || x >= at[0] + view.getWidth() || y >= at[1] + view.getHeight())
            return null;
        if (view instanceof ViewGroup && !(view instanceof AbsListView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View taker = taker(group.getChildAt(i), x, y);
                if (taker != null)
                    return taker;
            }
        }
        return view.isClickable() || view.isLongClickable() ? view : null;
    }

    private static boolean within(View view, View ancestor) {
        for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent())
            if (parent == ancestor)
                return true;
        return false;
    }

    private static boolean scrolls(View view, View root) {
        for (ViewParent parent = view.getParent(); parent instanceof View && parent != root; parent = parent.getParent())
            if (parent instanceof ScrollView || parent instanceof HorizontalScrollView || parent instanceof AbsListView)
                return true;
        return false;
    }

    private static String describe(View view) {
        String id = "";
        if (view.getId() > 0) {
            try {
                id = " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (android.content.res.Resources.NotFoundException generated) {
                id = " #" + view.getId();
            }
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        return view.getClass().getSimpleName() + id + text;
    }
}
