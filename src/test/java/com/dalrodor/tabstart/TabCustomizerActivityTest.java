/*
 * Robolectric tests drive the tab customizer screen through its two grids, its buttons and the
 * edit pad, then check the tab preferences stored through Worker. Tests that also check the
 * floating panel start its service before opening the activity and then inspect the service's
 * vistabs list. Each test begins with tabs 0 to 8 enabled, and tearDown stops the service and
 * clears its static instance. The asserted strings show that the grid and vistabs both list the
 * stored visible-tab string back to front.
 */
package com.dalrodor.tabstart;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TabCustomizerActivityTest {
    private Application ctx;
    private TabCustomizerActivity a;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // Only the enabled list is reset; which of these tabs are visible comes from Worker's own
        // stored state, and the assertions below depend on it.
        Worker.setEnableTab(ctx, "0,1,2,3,4,5,6,7,8");
    }

    @After
    public void tearDown() {
        TabStartService.doStop();
        // Clearing the static reference lets startPanel's assertNotNull check a freshly started
        // service rather than one left over from an earlier test.
        TabStartService.instance = null;
    }

    private void open() {
        // setup() runs create, start and resume, so the grids are populated before the looper is
        // drained.
        a = Robolectric.buildActivity(TabCustomizerActivity.class).setup().get();
        idle();
    }

    private void startPanel() {
        TestSupport.startPanelService();
        idle();
        assertNotNull(TabStartService.instance.vistabs);
    }

    private void idle() {
        ShadowLooper.idleMainLooper();
        // The first call runs tasks already due, and the second advances the clock 100 ms so that
        // short delayed posts also run.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /**
     * Only children currently laid out are searched. A missing row returns null, so a chained
     * findViewById fails with a NullPointerException instead of an assertion message.
     */
    private View row(int gridId, int tabID) {
        GridView g = a.findViewById(gridId);
        String label = Tab.getTab(tabID).tabCustomizedDescription;
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            if (label.equals(((TextView) c.findViewById(R.id.label)).getText().toString())) return c;
        }
        return null;
    }

    private void click(View v) {
        // performClick returns false when the view has no click listener, so this also checks that
        // one is attached.
        assertTrue(v.performClick());
        idle();
    }

    // reorder visible tabs with the arrows; order saved and panel tabs rebuilt
    @Test
    public void reorderTabs() {
        startPanel();
        open();
        click(row(R.id.tabGrid, 5).findViewById(R.id.btnDown));
        assertEquals("0,1,2,3,4,7,5,6", Worker.getVisibleTab(ctx));
        // Grid position 0 shows the last entry of the stored string, which is now 6, and the
        // panel's vistabs below follows the same order.
        assertEquals(6, ((Tab) ((GridView) a.findViewById(R.id.tabGrid)).getItemAtPosition(0)).tabID);
        assertEquals(6, TabStartService.instance.vistabs.get(0).tabID);
    }

    // hide a tab and show it again via chkEnabled in either grid; panel follows
    @Test
    public void hideShowTab() {
        startPanel();
        open();
        click(row(R.id.tabGrid, 4).findViewById(R.id.chkEnabled));
        // Hiding removes 4 and keeps the other entries in their order. Showing it again appends it
        // to the end of the string, so it becomes entry 0 of vistabs.
        assertEquals("0,1,2,3,7,6,5", Worker.getVisibleTab(ctx));
        for (Tab t : TabStartService.instance.vistabs) assertNotEquals(4, t.tabID);
        click(row(R.id.hiddenTabGrid, 4).findViewById(R.id.chkEnabled));
        assertEquals("0,1,2,3,7,6,5,4", Worker.getVisibleTab(ctx));
        assertEquals(4, TabStartService.instance.vistabs.get(0).tabID);
    }

    // btnNew adds custom tab 9 as a hidden, enabled tab
    @Test
    public void addCustomTab() {
        open();
        click(a.findViewById(R.id.btnNew));
        // The new custom tab takes the next id, 9, and is appended to the enabled list. It appears
        // only in the hidden grid.
        assertEquals("0,1,2,3,4,5,6,7,8,9", Worker.getEnableTab(ctx));
        assertNotNull(row(R.id.hiddenTabGrid, 9));
        assertEquals(View.VISIBLE, row(R.id.hiddenTabGrid, 9).findViewById(R.id.btnDel).getVisibility());
    }

    // delete a custom tab (confirm) removes it and its group data
    @Test
    public void deleteCustomTab() {
        Worker.setEnableTab(ctx, "0,1,2,3,4,5,6,7,8,9");
        Worker.setAppGroupCustomizedDescription(ctx, 9, "Work");
        // Assigning an app to group 9 creates the AppGroup_ preference that the deletion must
        // remove.
        Worker.assignGroup(ctx, "com.ex.app", 9, false);
        open();
        click(row(R.id.hiddenTabGrid, 9).findViewById(R.id.btnDel));
        // Deletion waits for the positive button of the confirmation dialog, so nothing changes
        // until this click.
        TestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        idle();
        assertEquals("0,1,2,3,4,5,6,7,8", Worker.getEnableTab(ctx));
        assertEquals("", Worker.getAppGroupCustomizedDescription(ctx, 9, ""));
        assertFalse(ctx.getSharedPreferences("tabstart_prefs", 0).contains("AppGroup_com.ex.app"));
    }

    // rename a tab and pick its icon in the edit pad, then Save
    @Test
    public void renameTabAndIcon() {
        startPanel();
        open();
        // Clicking the row itself, not one of its buttons, opens the edit pad for that tab.
        click(row(R.id.tabGrid, 4));
        assertEquals(View.VISIBLE, a.findViewById(R.id.editPad).getVisibility());
        ((EditText) a.findViewById(R.id.labelEt)).setText("Work");
        // The icon choices inside the ib container are found by their tag, and "bell" is stored as
        // the icon file name.
        click(a.findViewById(R.id.ib).findViewWithTag("bell"));
        click(a.findViewById(R.id.saveBtn));
        assertEquals("Work", Worker.getAppGroupCustomizedDescription(ctx, 4, ""));
        assertEquals("bell", Worker.getAppGroupCustomizedIconFileName(ctx, 4));
        for (Tab t : TabStartService.instance.vistabs) if (t.tabID == 4) assertEquals("Work", t.tabCustomizedDescription);
        click(row(R.id.tabGrid, 5));
        click(a.findViewById(R.id.saveBtn));
        // Saving tab 5 without choosing an icon stores an empty icon name.
        assertEquals("", Worker.getAppGroupCustomizedIconFileName(ctx, 5));
    }
}
