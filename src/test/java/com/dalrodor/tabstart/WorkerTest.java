/*
 * Robolectric tests for Worker. They cover stored settings, theme fallback and the recent-theme
 * list, saved app groups, and per-package refreshes of the installed-app data. Apps come from the
 * shadow package manager through TestSupport. Worker keeps static per-tab lists in mDataApp and
 * all known packages in allPInfo, so a test sees what earlier calls in the same test left there.
 */
package com.dalrodor.tabstart;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class WorkerTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each test starts with an empty recent-app group, so recent-list assertions count only
        // that test's updateRecentApp calls.
        Worker.mDataApp[Tab.recentTabID] = new ArrayList<>();
    }

    /**
     * Removes the packageName.Main activity that TestSupport.addLauncherActivity registers, then
     * removes the package.
     */
    static void uninstallApp(String pkg) {
        ShadowPackageManager spm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        spm.removeActivity(new ComponentName(pkg, pkg + ".Main"));
        spm.removePackage(pkg);
    }

    /**
     * Package names of the apps in one tab's group, in stored order.
     */
    static List<String> group(int tabID) {
        List<String> pkgs = new ArrayList<>();
        for (Worker.PInfo p : Worker.mDataApp[tabID]) pkgs.add(p.mPkgName);
        return pkgs;
    }

    // rules: roll action never null, first-time-use flag is true once
    @Test
    public void settingsDefaultsAndRoundTrips() {
        assertEquals(TabStartService.rollAction.nothing, Worker.getRollAction(app));
        Worker.setRollAction(app, TabStartService.rollAction.screenshield);
        assertEquals(TabStartService.rollAction.screenshield, Worker.getRollAction(app));
        Worker.setRollAction(app, null);
        // Storing null reads back as nothing, so the result is never null.
        assertEquals(TabStartService.rollAction.nothing, Worker.getRollAction(app));
        assertTrue(Worker.getFirstTimeUse(app));
        // The flag is true on the first read only.
        assertFalse(Worker.getFirstTimeUse(app));
    }

    // rules: theme fallback to built-in n, saved theme wins, recent themes newest first without duplicates
    @Test
    public void themeFallbackAndRecentThemes() {
        Theme[] all = Theme.getAllTheme();
        assertFalse(Theme.isDifferent(all[3], Worker.getTheme(app, 3)));
        // With no saved theme, id 3 gives built-in theme 3, and the out-of-range id 99 falls back
        // to theme 0.
        assertFalse(Theme.isDifferent(all[0], Worker.getTheme(app, 99)));
        Worker.setTheme(app, all[5]);
        // Once a theme is saved, it is returned whatever id is passed.
        assertFalse(Theme.isDifferent(all[5], Worker.getTheme(app, 3)));
        for (int i = 0; i < 10; i++) Worker.appendRecentTheme(app, all[i]);
        // After all[0] to all[9], appending all[4] again moves it to the head without a second
        // copy. The list stays at eight entries, with all[9] next.
        Worker.appendRecentTheme(app, all[4]);
        ArrayList<Theme> recent = Worker.getRecentThemes(app);
        assertEquals(8, recent.size());
        assertFalse(Theme.isDifferent(all[4], recent.get(0)));
        assertFalse(Theme.isDifferent(all[9], recent.get(1)));
        Worker.clearRecentThemes(app);
        assertTrue(Worker.getRecentThemes(app).isEmpty());
    }

    // rules: init groups apps by saved group, assignGroup moves and persists, deleteGroupFromDisk returns apps
    @Test
    public void groupsAssignAndDelete() {
        TestSupport.installLaunchableApp("com.example.a", null);
        TestSupport.installLaunchableApp("com.example.b", null);
        Worker.assignGroup(app, "com.example.b", 2, false);
        // init puts b in the group assigned before init ran, and puts a, which has no saved group,
        // in group 4.
        Worker.init(app, false);
        assertTrue(group(4).contains("com.example.a"));
        assertTrue(group(2).contains("com.example.b"));
        Worker.assignGroup(app, "com.example.a", 10, true);
        // After both calls, a is only in group 10; the later call with 5 does not move it there.
        Worker.assignGroup(app, "com.example.a", 5, true);
        assertEquals(List.of("com.example.a"), group(10));
        assertFalse(group(4).contains("com.example.a"));
        Worker.init(app, false);
        // A fresh init keeps a in group 10, so the assignment was stored.
        assertEquals(List.of("com.example.a"), group(10));
        // Deleting group 10 empties it and sends its app back to group 4, and the next init keeps
        // it there.
        Worker.deleteGroupFromDisk(app, 10, true);
        assertTrue(group(10).isEmpty());
        assertTrue(group(4).contains("com.example.a"));
        Worker.init(app, false);
        assertTrue(group(4).contains("com.example.a"));
    }

    // rules: refreshPackage adds and drops one package; updateRecentApp puts it at the head without duplicates
    @Test
    public void refreshPackageAndRecentApps() {
        Worker.init(app, false);
        TestSupport.installLaunchableApp("com.example.new", null);
        // refreshPackage adds one new app to group 4 without a full init.
        Worker.refreshPackage(app, "com.example.new");
        assertTrue(group(4).contains("com.example.new"));
        for (int i = 0; i < 13; i++) {
            TestSupport.installLaunchableApp("com.example.r" + i, null);
            Worker.refreshPackage(app, "com.example.r" + i);
        }
        // Updates come for new, then r0 to r12, then r5 again, then this app's own package and an
        // unknown package. Twelve entries remain, with r5 at the head followed by r12 and r11. So
        // the own and unknown packages did not take the head, and r5 has no duplicate.
        Worker.updateRecentApp("com.example.new");
        for (int i = 0; i < 13; i++) Worker.updateRecentApp("com.example.r" + i);
        Worker.updateRecentApp("com.example.r5");
        Worker.updateRecentApp(app.getPackageName());
        Worker.updateRecentApp("com.example.unknown");
        List<String> recent = group(Tab.recentTabID);
        assertEquals(12, recent.size());
        assertEquals(List.of("com.example.r5", "com.example.r12", "com.example.r11"), recent.subList(0, 3));
        uninstallApp("com.example.r12");
        // Refreshing a package that is no longer installed drops it from allPInfo, from group 4
        // and from the recent group.
        Worker.refreshPackage(app, "com.example.r12");
        assertFalse(Worker.allPInfo.containsKey("com.example.r12"));
        assertFalse(group(4).contains("com.example.r12"));
        assertFalse(group(Tab.recentTabID).contains("com.example.r12"));
    }
}
