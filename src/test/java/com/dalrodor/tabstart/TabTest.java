/*
 * Robolectric tests for how Tab reads and edits the comma-separated enabled and visible id lists
 * that Worker stores. Each test writes both lists, rebuilds Tab's state with Tab.load, then checks
 * Tab's derived lists or the strings Worker holds after an edit.
 */
package com.dalrodor.tabstart;

import static org.junit.Assert.*;

import android.app.Application;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TabTest {
    private Application ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // Before each test, ids 0 to 8 are put back as the enabled list.
        Worker.setEnableTab(ctx, "0,1,2,3,4,5,6,7,8");
    }

    /**
     * Both strings are written before Tab.load so that load reads the new values.
     */
    private void load(String enabled, String visible) {
        Worker.setEnableTab(ctx, enabled);
        Worker.setVisibleTab(ctx, visible);
        Tab.load(ctx);
    }

    /**
     * Joins the tab ids in list order with commas, the same form as the stored strings; an empty
     * list gives "".
     */
    private static String ids(java.util.List<Tab> tabs) {
        StringBuilder sb = new StringBuilder();
        for (Tab t : tabs) sb.append(sb.length() == 0 ? "" : ",").append(t.tabID);
        return sb.toString();
    }

    // whole-token match, show appends, hide removes, reorder swaps, bad position ignored
    @Test
    public void visibleListRules() {
        load("0,1,2,3,4,5,6,7,8,10", "0,10,2");
        // Tab 1 is not visible even though "10" contains the digit 1.
        assertFalse(Tab.getTab(1).isVisible());
        assertTrue(Tab.getTab(10).isVisible());
        // Showing tab 1 at position -1 appends it, giving 0,10,2,1; hiding 10 then leaves 0,2,1.
        Tab.getTab(1).setVisible(ctx, true, -1);
        Tab.getTab(10).setVisible(ctx, false, -1);
        assertEquals("0,2,1", Worker.getVisibleTab(ctx));
        Tab.getTab(1).setVisible(ctx, true, 0);
        // From 0,2,1, moving tab 1 to position 0 swaps it with tab 0, giving 1,2,0. Position 3 is
        // outside the three-entry list, so tab 2 does not move.
        Tab.getTab(2).setVisible(ctx, true, 3);
        assertEquals("1,2,0", Worker.getVisibleTab(ctx));
        assertFalse(Tab.getTab(1).canMoveUp() || Tab.getTab(0).canMoveDown());
    }

    // fixed tabs stay enabled, disabling also hides, getNewTab gives the lowest free id
    @Test
    public void enableListRules() {
        load("0,1,2,3,4,5,6,7,8,9", "0,9,1");
        Tab.getTab(3).setEnable(ctx, false);
        // The call leaves tab 3 enabled.
        assertTrue(Tab.getTab(3).isEnabled());
        Tab.getTab(9).setEnable(ctx, false);
        assertEquals("0,1,2,3,4,5,6,7,8", Worker.getEnableTab(ctx));
        // Disabling tab 9 also removes it from the visible list.
        assertEquals("0,1", Worker.getVisibleTab(ctx));
        assertEquals(9, Tab.getNewTab().tabID);
        load("0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15", "0");
        // When every id from 0 to 15 is enabled, no free id is left, so the result is null.
        assertNull(Tab.getNewTab());
    }

    // load builds reversed visible list, hidden list and app-tab list for the manager
    @Test
    public void loadRules() {
        load("0,1,2,3,4,5,6,7,8,9,11", "");
        // With an empty visible string, load still gives eight visible tabs in this order, and 8,
        // 9 and 11 are not among them.
        assertEquals("5,6,7,4,3,2,1,0", ids(Tab.visibleTabs));
        load("0,1,2,3,4,5,6,7,8,9,11", "2,5,0,12");
        // The hidden list holds the enabled ids missing from "2,5,0,12", in ascending order.
        assertEquals("1,3,4,6,7,8,9,11", ids(Tab.hiddenTabs));
        // This list includes 12 even though 12 is not enabled, and it leaves out 5.
        assertEquals("11,9,4,3,1,12,0,2", ids(Tab.enabledAppTabs));
    }
}
