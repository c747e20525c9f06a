/*
 * Robolectric tests that drive AppManagerActivity through its views: tapping or long-pressing tab
 * and app cells, simulating drags, and checking started intents, view visibility and the groups
 * Worker stores. setUp seeds two launchable apps, Alpha in group 0 and Beta in group 1, and
 * enables nine tabs before the activity is built, so every test starts on the same catalogue.
 * tabCell and appCell find cells in the two grids. idle() drains the main looper so that posted UI
 * updates land before an assertion reads the grids.
 */
package com.dalrodor.tabstart;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.DragEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppManagerActivityTest {
    private Application ctx;
    private ActivityController<AppManagerActivity> ac;
    private AppManagerActivity a;
    private GridView gvs, gvTab;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // Registered is a static field, so it is set here rather than relying on a value an
        // earlier test may have left.
        Receiver_AppInstallation.Registered = false;
        // Enables tab IDs 0 to 8 as a comma-separated list, so tabCell can find any tab the tests
        // use (1 to 4).
        Worker.setEnableTab(ctx, "0,1,2,3,4,5,6,7,8");
        TestSupport.installLaunchableApp("com.ex.alpha", "Alpha");
        TestSupport.installLaunchableApp("com.ex.beta", "Beta");
        Worker.assignGroup(ctx, "com.ex.alpha", 0, false);
        Worker.assignGroup(ctx, "com.ex.beta", 1, false);
        // Runs after the group assignments, so the catalogue it loads already holds Alpha in group
        // 0 and Beta in group 1 when the activity is built.
        Worker.init(ctx, false);
        ac = Robolectric.buildActivity(AppManagerActivity.class).setup();
        a = ac.get();
        gvs = a.findViewById(R.id.gvs);
        gvTab = a.findViewById(R.id.gvTab);
        idle();
    }

    @After
    public void tearDown() {
        ac.pause().stop().destroy();
    }

    private void idle() {
        ShadowLooper.idleMainLooper();
        // The second call also advances the clock 100 ms, so short delayed posts run as well as
        // ones already due.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /**
     * Compares the label's tag as a string, whatever object the tag holds; it fails the test
     * instead of returning null, because callers click the result at once.
     */
    private View tabCell(int tabID) {
        for (int i = 0; i < gvTab.getChildCount(); i++) {
            View c = gvTab.getChildAt(i);
            if (String.valueOf(tabID).equals(String.valueOf(c.findViewById(R.id.label).getTag()))) return c;
        }
        throw new AssertionError("no tab " + tabID);
    }

    /**
     * Returns null when no cell shows the label, so tests can assert that an app is absent from
     * the current group.
     */
    private View appCell(String label) {
        for (int i = 0; i < gvs.getChildCount(); i++) {
            View c = gvs.getChildAt(i);
            if (label.equals(((TextView) c.findViewById(R.id.label)).getText().toString())) return c;
        }
        return null;
    }

    /**
     * Each call takes the next recorded started intent off the queue, so consecutive calls see
     * successive launches.
     */
    private Intent nextStarted() {
        return shadowOf(a).getNextStartedActivity();
    }

    private DragEvent ev(int action, float x, float y, View cell) {
        return DragEventBuilder.newBuilder().setAction(action).setX(x).setY(y).setLocalState(cell).build();
    }

    // Drags the cell over the whole window and drops it on the centre of target.
    private void dropOn(View target, View cell) {
        idle();
        View root = a.getWindow().getDecorView();
        int[] p = new int[2];
        target.getLocationInWindow(p);
        // Aims at the target's centre in window coordinates, which match the decor view's space; a
        // target at (100, 200) sized 80×40 is dropped at (140, 220).
        float x = p[0] + target.getWidth() / 2f, y = p[1] + target.getHeight() / 2f;
        // The events go through the decor view in the order started, location, drop, ended, so
        // every listening view gets the full sequence.
        root.dispatchDragEvent(ev(DragEvent.ACTION_DRAG_STARTED, 0, 0, cell));
        root.dispatchDragEvent(ev(DragEvent.ACTION_DRAG_LOCATION, x, y, cell));
        root.dispatchDragEvent(ev(DragEvent.ACTION_DROP, x, y, cell));
        root.dispatchDragEvent(ev(DragEvent.ACTION_DRAG_ENDED, x, y, cell));
        idle();
    }

    // browse app groups (tab tap, list/grid mode)
    @Test
    public void browseGroups() {
        // Group 1 holds only Beta, so selecting tab 1 must show Beta and hide Alpha.
        tabCell(1).performClick();
        idle();
        assertNotNull(appCell("Beta"));
        assertNull(appCell("Alpha"));
        // The view-mode button is expected to switch the list to a four-column grid.
        a.findViewById(R.id.viewModeBtn).performClick();
        idle();
        assertEquals(4, gvs.getNumColumns());
    }

    // launch app from a cell
    @Test
    public void launchApp() {
        appCell("Alpha").performClick();
        Intent i = nextStarted();
        assertEquals("com.ex.alpha", i.getComponent().getPackageName());
    }

    // move app to another group by dragging it onto a tab
    @Test
    public void moveAppToGroup() {
        View cell = appCell("Alpha");
        // A long press starts the drag mode and must show the command-button bar.
        assertTrue(cell.performLongClick());
        assertEquals(View.VISIBLE, a.findViewById(R.id.cmdBtnRL).getVisibility());
        dropOn(tabCell(3), cell);
        assertNull(appCell("Alpha"));
        // Reloads the groups from storage, so the checks below prove the move was saved and not
        // just shown.
        Worker.init(ctx, false);
        assertEquals("com.ex.alpha", Worker.mDataApp[3].get(0).mPkgName);
        assertTrue(Worker.mDataApp[0].isEmpty());
    }

    // app info / uninstall / launch by dropping on the command buttons
    @Test
    public void dropOnCmdButtons() {
        View cell = appCell("Alpha");
        cell.performLongClick();
        dropOn(a.findViewById(R.id.appInfoBtn), cell);
        Intent i = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
        assertEquals(Uri.parse("package:com.ex.alpha"), i.getData());
        // The same cell is long-pressed again before each drop, because each drag starts from a
        // long press.
        cell.performLongClick();
        dropOn(a.findViewById(R.id.uninstallBtn), cell);
        i = nextStarted();
        assertEquals(Intent.ACTION_DELETE, i.getAction());
        assertEquals(Uri.parse("package:com.ex.alpha"), i.getData());
        cell.performLongClick();
        dropOn(a.findViewById(R.id.launchBtn), cell);
        assertEquals("com.ex.alpha", nextStarted().getComponent().getPackageName());
        // After the drop on the launch button, the command bar is expected to be hidden again.
        assertEquals(View.GONE, a.findViewById(R.id.cmdBtnRL).getVisibility());
    }

    // long-press a tab opens the tab editor for it
    @Test
    public void editTabFromHere() {
        assertTrue(tabCell(2).performLongClick());
        Intent i = nextStarted();
        assertEquals(new ComponentName(ctx, TabCustomizerActivity.class), i.getComponent());
        assertEquals("edit", i.getStringExtra("action"));
        // -1 is the fallback value, so the test fails if the tabID extra is missing.
        assertEquals(2, i.getIntExtra("tabID", -1));
    }

    // package install broadcast while open refreshes the catalogue and grid
    @Test
    public void refreshOnPackageAdded() {
        // Switches to tab 4, which has no seeded apps; the test expects the newly installed Gamma
        // to appear in that grid.
        tabCell(4).performClick();
        idle();
        TestSupport.installLaunchableApp("com.ex.gamma", "Gamma");
        // Gamma is installed first, so the broadcast handler can find it when it reloads the
        // package list.
        ctx.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.ex.gamma")));
        idle();
        assertTrue(Worker.allPInfo.containsKey("com.ex.gamma"));
        assertNotNull(appCell("Gamma"));
        // The static refresh and the pause/resume cycle have no assertions; they only need to run
        // without throwing while the activity is open.
        AppManagerActivity.refreshCurGvFromoutside();
        ac.pause();
        idle();
        ac.resume();
    }
}
