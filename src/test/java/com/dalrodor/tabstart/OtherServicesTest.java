/*
 * Tests the background services one at a time: the accessibility service's window tracking and key
 * shield, the notification listener's mirror list, the polling permission check service, and the
 * proxy that launches the panel service. These services share static fields, so setUp and tearDown
 * reset them, one through reflection, to keep each test independent of run order.
 */
package com.dalrodor.tabstart;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import java.util.concurrent.TimeUnit;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OtherServicesTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TabStartService.instance = null;
        // PermissionCheckService keeps a private static context; clearing it stops one test's
        // context reaching the next.
        ReflectionHelpers.setStaticField(PermissionCheckService.class, "mContext", null);
    }

    @After
    public void tearDown() {
        TabStartService.doStop();
        TabStartService.instance = null;
        // These flags and lists are static, so they are returned to their resting values after
        // every test.
        TabStartAccessibilityService.waitForAppChangeAndRestartTabStartService = false;
        MyNotificationListenerService.MNLSInstance = null;
        MyNotificationListenerService.notifis = null;
        PermissionCheckService.checkFlag = PermissionCheckService.checkFlags.nocheck;
    }

    private AccessibilityEvent windowChange(String pkg, String cls) {
        // Builds the event type the accessibility service handles for app switches.
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName(pkg);
        e.setClassName(cls);
        return e;
    }

    // window-state events update the recent apps and restart the paused service
    @Test
    public void accessibilityWindowChangeUpdatesRecentApps() {
        TestSupport.installLaunchableApp("com.example.mail", null);
        // Worker.init runs after the install, so the new mail app is part of what it loads.
        Worker.init(app, false);
        TabStartAccessibilityService s = Robolectric.buildService(TabStartAccessibilityService.class).create().get();
        TabStartAccessibilityService.waitForAppChangeAndRestartTabStartService = true;
        // A window of class android.app.Dialog does not count as an app switch, so the mail app
        // stays out of the recent group.
        s.onAccessibilityEvent(windowChange("com.example.mail", "android.app.Dialog"));
        assertFalse(WorkerTest.group(Tab.recentTabID).contains("com.example.mail"));
        s.onAccessibilityEvent(windowChange("com.example.mail", "com.example.mail.Main"));
        // An activity window puts the app first in the recent group and, with the restart flag
        // set, starts TabStartService exactly once.
        assertEquals("com.example.mail", WorkerTest.group(Tab.recentTabID).get(0));
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(TabStartService.class.getName(), restart.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
    }

    // under the cover with the soft-key shield on, nav keys are swallowed; a quick double press lifts the cover
    @Test
    public void accessibilityKeyShieldUnderCover() {
        TabStartService tss = TestSupport.startPanelService();
        ActivityManager.RunningServiceInfo rsi = new ActivityManager.RunningServiceInfo();
        rsi.service = new ComponentName(app, TabStartService.class);
        // Makes ActivityManager report TabStartService as running to anything that queries it.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(rsi));
        Worker.setShieldSoftKey(app, true);
        tss.showCover();
        ShadowLooper.idleMainLooper();
        assertTrue(TabStartService.coverOn);
        TabStartAccessibilityService s = Robolectric.buildService(TabStartAccessibilityService.class).create().get();
        // Back is consumed and the cover stays; a Home press right after it lifts the cover.
        assertTrue(s.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(TabStartService.coverOn);
        s.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME));
        assertFalse(TabStartService.coverOn);
    }

    private Notification notification(String title) {
        return new Notification.Builder(app, "c").setSmallIcon(R.drawable.spoticon256_transparent)
                .setContentTitle(title).setContentText("text").setGroup(title).build();
    }

    // posted notifications are mirrored into notifis (deduped by title); a dismissed one is cancelled
    @Test
    public void notificationListenerMirrorsAndClears() {
        MyNotificationListenerService s = Robolectric.buildService(MyNotificationListenerService.class).create().get();
        s.onListenerConnected();
        ShadowNotificationListenerService sh = shadowOf(s);
        // Two notifications share the title Mail and one is Chat.
        sh.addActiveNotification("com.example.mail", 1, notification("Mail"));
        sh.addActiveNotification("com.example.mail", 2, notification("Mail"));
        sh.addActiveNotification("com.example.chat", 3, notification("Chat"));
        s.onNotificationPosted(s.getActiveNotifications()[2]);
        // Posting only the Chat one yields two entries, so the list is built from all active
        // notifications with the two Mail ones merged.
        assertEquals(2, MyNotificationListenerService.notifis.size());
        assertEquals("Chat", MyNotificationListenerService.notifis.get(1).title);
        // Clearing the Chat entry cancels id 3 and leaves both Mail notifications active.
        MyNotificationListenerService.clearNotification(MyNotificationListenerService.notifis.get(1));
        StatusBarNotification[] left = s.getActiveNotifications();
        assertEquals(2, left.length);
        for (StatusBarNotification n : left) assertNotEquals(3, n.getId());
    }

    // after an external grant the polling service turns the setting on and opens Preferences at it
    @Test
    public void permissionCheckFinishesSettingAfterGrant() {
        PermissionCheckService.checkFlag = PermissionCheckService.checkFlags.writestorage;
        // Starts the polling service for the write-storage setting; the recorded intent is then
        // run by hand.
        PermissionCheckService.tryUpdateSettingPerPermission(app);
        Intent i = shadowOf(app).getNextStartedService();
        ServiceController<PermissionCheckService> sc = Robolectric.buildService(PermissionCheckService.class, i).create().startCommand(0, 1);
        // A second without the permission leaves the gallery setting off.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertFalse(Worker.getPostToGallery(app));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // After the grant, half a second of polling is enough for the service to switch the
        // setting on and open Preferences with showView 2.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(Worker.getPostToGallery(app));
        Intent pref = shadowOf(app).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), pref.getComponent().getClassName());
        assertEquals(2, pref.getIntExtra("showView", -1));
        // Destroyed so its polling stops before the next test.
        sc.destroy();
    }

    // ProxyService starts TabStartService, puts it in the foreground, then stops itself
    @Test
    public void proxyServiceStartsPanelInForeground() throws Exception {
        // Overlay permission is granted so the proxy goes on to start the panel service.
        ShadowSettings.setCanDrawOverlays(true);
        ProxyService proxy = Robolectric.buildService(ProxyService.class).create().startCommand(0, 1).get();
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(TabStartService.class.getName(), i.getComponent().getClassName());
        TabStartService tss = Robolectric.buildService(TabStartService.class, i).create().get();
        // Polls up to 100 times at 50 ms, about 5 seconds, for the proxy to stop itself once the
        // panel service exists.
        for (int n = 0; n < 100 && !shadowOf(proxy).isStoppedBySelf(); n++) Thread.sleep(50);
        assertTrue(shadowOf(proxy).isStoppedBySelf());
        Notification fg = shadowOf(tss).getLastForegroundNotification();
        // The panel's foreground notification is identified by its title.
        assertEquals("Service start", fg.extras.getString(Notification.EXTRA_TITLE));
    }
}
