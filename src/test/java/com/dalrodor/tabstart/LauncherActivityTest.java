/*
 * Drives the home-screen launcher activity: its long-press menu for wallpaper and home-app choice,
 * and how it either starts the panel service or asks for overlay permission.
 * TabStartService.instance is a static field shared with the code under test, so it is cleared
 * around tests.
 */
package com.dalrodor.tabstart;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Clears the static service reference so a service built in one test does not look alive
        // in the next.
        TabStartService.instance = null;
    }

    private Intent nextService() throws InterruptedException {
        Intent i = null;
        // Polls up to 400 times at 25 ms, about 10 seconds, and returns null if no start was
        // recorded, so a start that lands after the call is still caught.
        for (int n = 0; n < 400 && (i = shadowOf(app).getNextStartedService()) == null; n++) Thread.sleep(25);
        return i;
    }

    // home-screen menu → wallpaper chooser / home settings
    @Test
    public void longPressMenuOpensWallpaperAndHomeSettings() {
        // Overlay permission is granted and no service is running, so setup does not stop at a
        // permission screen before the menu is tested.
        ShadowSettings.setCanDrawOverlays(true);
        TabStartService.instance = null;
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        View menu = a.findViewById(R.id.popupMenu);
        a.findViewById(R.id.homeLayout).performLongClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
        a.findViewById(R.id.chooseWallpaper).performClick();
        assertEquals(View.GONE, menu.getVisibility());
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // The wallpaper action arrives wrapped in a chooser, so the inner intent is read from
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_SET_WALLPAPER, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        a.findViewById(R.id.homeLayout).performLongClick();
        a.findViewById(R.id.selectHomeLauncher).performClick();
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }

    // keep service alive from home; Back/Home swallowed
    @Test
    public void resumeStartsServiceOrAsksOverlayPermission() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<LauncherActivity> c = Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity a = c.get();
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, r.intent.getAction());
        // After a cancelled request, pause and resume must not ask again; the null on the
        // following check proves no second request was made.
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
        c.pause().resume();
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        ShadowSettings.setCanDrawOverlays(true);
        // Once permission exists, the OK result starts the service at once, so it is read directly
        // without polling.
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null);
        assertEquals(TabStartService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Robolectric.buildActivity(LauncherActivity.class).setup();
        // A second launcher instance starts the service again, and this start is polled because it
        // may come after setup returns.
        assertEquals(TabStartService.class.getName(), nextService().getComponent().getClassName());
        // Back and Home presses return true, meaning consumed, and the launcher stays open.
        assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME)));
        assertFalse(a.isFinishing());
    }
}
