/*
 * Robolectric tests start the floating panel service and fire its command cells, context menus,
 * shield, handle, sensor listeners and broadcast receivers. They check the effects in system
 * settings, started intents, notifications, overlay windows and registered listeners. Overlay
 * windows are found through the shadow window manager's view list, and command cells through the
 * service's cmdGridCommands table. Time moves only when idle advances the paused main looper;
 * waitFor adds real sleeps for results that background threads post back to it. resetStatics runs
 * both before and after each test because the service, the accessibility service and
 * ScreenShotActivity keep static state that would otherwise leak between tests.
 */
package com.dalrodor.tabstart;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class TabStartServiceCommandTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The controller is kept so resetStatics can destroy the accessibility service that a test
     * created.
     */
    private ServiceController<TabStartAccessibilityService> a11y;

    // statics the app keeps across services: shield, fade and last touch, saved capture grant
    @Before
    @After
    public void resetStatics() throws Exception {
        // The service is stopped before the a11y controller is destroyed and the static flags are
        // cleared, so no running service sets them again.
        TabStartService.doStop();
        if (a11y != null) a11y.destroy();
        TabStartService.coverOn = false;
        TabStartService.fadedOut = false;
        TabStartService.lastInteractTime = 0;
        TabStartAccessibilityService.ready = false;
        // savedata is private and static, so reflection nulls it; otherwise a capture grant from
        // one test would skip the consent step in the next.
        Field grant = ScreenShotActivity.class.getDeclaredField("savedata");
        grant.setAccessible(true);
        grant.set(null, null);
    }

    private TabStartService start() {
        return TestSupport.startPanelService();
    }

    private static void idle(long ms) {
        // idleFor advances the looper clock by ms and runs every task due by then; idle(0) runs
        // only the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // background threads of the app post to the main looper; wait for their result
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The loop runs at most 150 rounds of 20 ms real sleep plus 50 ms of looper time, about 3
        // s real and 7.5 s simulated. It returns quietly on timeout, so the caller's next
        // assertion reports the failure.
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(50);
        }
    }

    private List<View> windows() {
        // Each view added to the window manager is the root of one overlay window, such as the
        // panel, the shield or the spot.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    // the overlay window holding view id
    private View window(int id) {
        // Returns the first overlay window containing the id, or null when none does, which the
        // spot test uses to see a window removed.
        for (View v : windows()) if (v.findViewById(id) != null) return v;
        return null;
    }

    private View panel() {
        return window(R.id.panelBox);
    }

    private View find(int id) {
        return panel().findViewById(id);
    }

    // the command grid cell showing command cm[index]
    private View cell(int index) {
        GridView grid = (GridView) find(R.id.cmdGrid);
        int[] cmds = TabStartService.instance.cmdGridCommands;
        // cmdGridCommands maps grid positions to command indexes. The cell is freshly built from
        // the adapter at the matching position, so it does not depend on which children are laid
        // out.
        for (int i = 0; i < cmds.length; i++) if (cmds[i] == index) return grid.getAdapter().getView(i, null, grid);
        throw new AssertionError("no cell " + index);
    }

    // long-press the settings cell, then tap entry n (1..6) of its menu
    private void settingMenu(int n) {
        // Command index 6 is the settings cell. The idle(0) runs the posted work that shows its
        // menu before an entry is tapped.
        cell(6).performLongClick();
        idle(0);
        int[] ids = {R.id.cmd1Icon, R.id.cmd2Icon, R.id.cmd3Icon, R.id.cmd4Icon, R.id.cmd5Icon, R.id.cmd6Icon};
        // n outside 1 to 6 throws ArrayIndexOutOfBoundsException from ids.
        find(ids[n - 1]).performClick();
    }

    private Intent next() {
        // Each call consumes one recorded start and returns null once none remain, so the calls in
        // a test must follow the order of the starts.
        return shadowOf(app).getNextStartedActivity();
    }

    private int sys(String key) {
        // The default of -1 tells an unset key apart from the 0 values that the tests expect.
        return Settings.System.getInt(app.getContentResolver(), key, -1);
    }

    private static void touch(View v, int action, float x, float y, long t) {
        long base = SystemClock.uptimeMillis();
        // Both events share the down time base, and t shifts only the event time, which lets
        // callers space the taps of a double tap.
        v.dispatchTouchEvent(MotionEvent.obtain(base, base + t, action, x, y, 0));
    }

    private NotificationManager nm() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void enableA11y() {
        // The service is listed as enabled before it is created, so the panel sees accessibility
        // as available.
        TestSupport.listOwnAccessibilityServiceAsEnabled();
        a11y = Robolectric.buildService(TabStartAccessibilityService.class).create();
    }

    // rotation tap locks the orientation; long-press menu picks portrait
    @Test
    public void rotationTapLocksAndMenuPicksPortrait() {
        Worker.setForceOrientation(app, true);
        start();
        cell(2).performClick();
        // A tap on cell 2 writes 0 to ACCELEROMETER_ROTATION. The portrait pick below writes 0 to
        // USER_ROTATION and also sets the panel window's screenOrientation.
        assertEquals(0, sys(Settings.System.ACCELEROMETER_ROTATION));
        cell(2).performLongClick();
        idle(0);
        find(R.id.portraitIcon).performClick();
        assertEquals(0, sys(Settings.System.USER_ROTATION));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ((WindowManager.LayoutParams) panel().getLayoutParams()).screenOrientation);
    }

    // wifi and bluetooth toggles; long press opens the wifi settings
    @Test
    public void connectivityCellsToggleAndOpenSettings() {
        start();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The shadow's starting Wi-Fi state is read first, so the assertion checks that the tap
        // flipped it rather than assuming a state.
        boolean wifiWasOn = wifi.isWifiEnabled();
        cell(12).performClick();
        cell(14).performClick();
        assertEquals(!wifiWasOn, wifi.isWifiEnabled());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        cell(12).performLongClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, next().getAction());
    }

    // screen off darkens for 3 s over the black screen; long press asks for the power menu
    @Test
    public void screenOffCellAndPowerMenu() {
        // A known timeout of 60000 is stored first so the test can see it drop to 0 while the
        // black screen is up and come back after idle(3000).
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        start();
        cell(1).performClick();
        assertEquals(0, sys(Settings.System.SCREEN_OFF_TIMEOUT));
        assertEquals(BlackScreenActivity.class.getName(), next().getComponent().getClassName());
        idle(3000);
        assertEquals(60000, sys(Settings.System.SCREEN_OFF_TIMEOUT));
        cell(1).performLongClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, next().getAction());
    }

    // the shield replaces handle and spot, a double tap lifts it; the long-press menu gives a black one
    @Test
    public void shieldShownHiddenAndBlack() {
        start();
        // 600 ms of posted startup work runs before the cover button is used.
        idle(600);
        find(R.id.coverBtn).performClick();
        assertTrue(TabStartService.coverOn);
        View glass = window(R.id.view);
        // Taps at 0 and 150 ms with releases at 50 and 200 ms form the double tap that lifts the
        // shield. The same glass window is reused below for the black shield.
        touch(glass, MotionEvent.ACTION_DOWN, 50, 50, 0);
        touch(glass, MotionEvent.ACTION_UP, 50, 50, 50);
        touch(glass, MotionEvent.ACTION_DOWN, 50, 50, 150);
        touch(glass, MotionEvent.ACTION_UP, 50, 50, 200);
        assertFalse(TabStartService.coverOn);
        find(R.id.coverBtn).performLongClick();
        idle(0);
        find(R.id.blackShieldIcon).performClick();
        // The background colour is checked only after 2 s of looper time.
        idle(2000);
        assertEquals(Color.BLACK, ((ColorDrawable) glass.getBackground()).getColor());
    }

    // screenshot from the settings menu: consent, then the countdown notice with the tab hidden
    @Test
    public void screenshotAsksConsentThenCountsDown() throws Exception {
        // A delay of 1 keeps the countdown short enough for waitFor to see notice 9995 appear and
        // then disappear.
        Worker.setScreenShotDelayInt(app, 1);
        start();
        settingMenu(4);
        Intent shot = next();
        assertEquals(ScreenShotActivity.class.getName(), shot.getComponent().getClassName());
        ScreenShotActivity a = Robolectric.buildActivity(ScreenShotActivity.class, shot).create().get();
        Intent consent = shadowOf(a).getNextStartedActivityForResult().intent;
        // Returning RESULT_OK for the consent request stores the grant and starts the countdown on
        // a background thread, hence waitFor.
        shadowOf(a).receiveResult(consent, Activity.RESULT_OK, new Intent());
        waitFor(() -> shadowOf(nm()).getNotification(9995) != null);
        assertNotNull(shadowOf(nm()).getNotification(9995));
        idle(0);
        // idle(0) lets the posted hide take effect: the panel and the settings menu are gone while
        // the notice counts down.
        assertEquals(View.GONE, panel().getVisibility());
        assertEquals(View.GONE, find(R.id.settingContextMenuBox).getVisibility());
        // Waiting for the notice to be removed keeps the capture thread from running into the next
        // test.
        waitFor(() -> shadowOf(nm()).getNotification(9995) == null);
    }

    // back, recents and shade through the A11Y service; alarms, home and assistant
    @Test
    public void globalActionsHomeAlarmsAssistant() {
        enableA11y();
        start();
        find(R.id.homeBtn).performLongClick();
        idle(0);
        find(R.id.backIcon).performClick();
        find(R.id.recentIcon).performClick();
        find(R.id.notificationIcon).performClick();
        idle(0);
        assertEquals(View.GONE, find(R.id.homeContextMenuBox).getVisibility());
        // The shadow records global actions in call order, so the three menu taps must map to
        // back, recents and notifications in that order.
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_RECENTS,
                AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS), shadowOf(a11y.get()).getGlobalActionsPerformed());
        find(R.id.txtLabel).performClick();
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, next().getAction());
        find(R.id.homeBtn).performClick();
        assertTrue(next().hasCategory(Intent.CATEGORY_HOME));
        settingMenu(5);
        assertEquals("android.intent.action.VOICE_ASSIST", next().getAction());
    }

    // move the handle to the bottom edge (docked, saved); move menu opens the skin editor
    @Test
    public void moveDocksHandleAndMoveMenu() {
        start();
        find(R.id.moveBtn).performClick();
        assertEquals(View.VISIBLE, find(R.id.moveDoneBtn).getVisibility());
        View tab = panel();
        // Dragging from (160, 200) to (100, 469) ends near the bottom of the default screen, where
        // the handle docks with value 0 and move mode ends.
        touch(tab, MotionEvent.ACTION_DOWN, 160, 200, 0);
        touch(tab, MotionEvent.ACTION_MOVE, 100, 469, 50);
        touch(tab, MotionEvent.ACTION_UP, 100, 469, 100);
        assertEquals(0, Worker.getHandleDock(app));
        assertEquals(View.GONE, find(R.id.moveDoneBtn).getVisibility());
        find(R.id.moveBtn).performLongClick();
        idle(0);
        find(R.id.customizeIcon).performClick();
        // The customize entry starts SkinCustomizerActivity, and after idle(0) the move menu has
        // been closed.
        assertEquals(SkinCustomizerActivity.class.getName(), next().getComponent().getClassName());
        idle(0);
        assertEquals(View.GONE, find(R.id.moveContextMenuBox).getVisibility());
    }

    // the spot plays after the build; the idle handle fades out and a touch fades it in
    @Test
    public void spotAfterBuildAndAutoFade() throws Exception {
        start();
        idle(600);
        // Each configChanged rebuilds the panel. The spot window gifView exists 600 ms after the
        // second rebuild and is gone after 1300 ms more.
        TabStartService.configChanged();
        idle(600);
        TabStartService.configChanged();
        idle(600);
        assertNotNull(window(R.id.gifView));
        idle(1300);
        assertNull(window(R.id.gifView));
        // Fading is checked only after the accessibility service is running. The handle alpha goes
        // to 0, and a touch on the panel brings it back to 1.
        enableA11y();
        waitFor(() -> TabStartService.fadedOut);
        assertEquals(0f, find(R.id.startHandle).getAlpha(), 0.01f);
        touch(panel(), MotionEvent.ACTION_DOWN, 10, 10, 0);
        waitFor(() -> !TabStartService.fadedOut);
        assertEquals(1f, find(R.id.startHandle).getAlpha(), 0.01f);
    }

    // a shake of the upright phone locks portrait; a roll raises the shield
    @Test
    public void shakeLocksPortraitRollShowsShield() throws Exception {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor ori = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sm).addSensor(ori);
        shadowOf(sm).addSensor(gyro);
        Worker.setRollShake(app, true);
        Worker.setRollAction(app, TabStartService.rollAction.screenshield);
        TabStartService s = start();
        // An orientation reading with pitch -80 counts as an upright phone.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(ori).setValues(new float[]{0, -80, 0}).build());
        while (System.currentTimeMillis() - s.mLastShakeTime <= 1000) Thread.sleep(50); // shake guard after registering
        // A gyroscope reading of 7 on the y axis is the shake that locks portrait. The later
        // reading of 4 on the z axis is the roll that raises the shield.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyro).setValues(new float[]{0, 7, 0}).build());
        assertEquals(0, sys(Settings.System.ACCELEROMETER_ROTATION));
        assertEquals(0, sys(Settings.System.USER_ROTATION));
        idle(2000);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyro).setValues(new float[]{0, 0, 4}).build());
        assertTrue(TabStartService.coverOn);
    }

    // copying a link posts notice 0 that opens the link manager; plain text does not
    @Test
    public void copiedLinkPostsNotice() {
        // The saved link makes its exact URL count as existing. Plain text posts nothing, and a
        // new URL replaces notice 0 with one that opens the link manager.
        Worker.saveLink(app, new Worker.link("Ex", "https://Ex.com/A", "", true, app));
        start();
        ClipboardManager cb = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        cb.setPrimaryClip(ClipData.newPlainText("t", "hello"));
        assertNull(shadowOf(nm()).getNotification(0));
        cb.setPrimaryClip(ClipData.newPlainText("t", "https://Ex.com/A"));
        assertEquals(app.getString(R.string.link_exist_prompt), shadowOf(nm()).getNotification(0).extras.getString(Notification.EXTRA_TEXT));
        cb.setPrimaryClip(ClipData.newPlainText("t", "https://example.com/a"));
        Intent open = shadowOf(shadowOf(nm()).getNotification(0).contentIntent).getSavedIntent();
        assertEquals(LinkManagerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("newfromclipboard", open.getStringExtra("action"));
    }

    // screen off shows the power icon and pauses sensors, screen on removes it; a call hides the shield
    @Test
    public void screenOnOffAndCalls() {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Both sensors are added so the service has listeners to register, and the empty listener
        // list after screen off shows that they were removed.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        Worker.setShowPowerIcon(app, true);
        start();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(0);
        // With showPowerIcon on, screen off posts notice 113 and screen on cancels it.
        assertNotNull(shadowOf(nm()).getNotification(113));
        assertTrue(shadowOf(sm).getListeners().isEmpty());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle(0);
        assertNull(shadowOf(nm()).getNotification(113));
        find(R.id.coverBtn).performClick();
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        idle(0);
        // The call state is set after the phone-state broadcast, so a ringing call reaches the
        // service's listener and lifts the shield raised just before.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle(0);
        assertFalse(TabStartService.coverOn);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle(0);
        TabStartService.doStop();
        // After stopping, 6 s of looper time run the delayed tasks still pending, inside this
        // test.
        idle(6000);
    }

    // other screens rebuild the panel (config change), its link grid and its decoration
    @Test
    public void refreshEntryPointsRebuildPanel() {
        TabStartService s = start();
        // The field is changed directly, and configChanged rebuilds the panel from it, hiding
        // cmdGrid.
        s.mShowCommandPane = false;
        TabStartService.configChanged();
        assertEquals(View.GONE, find(R.id.cmdGrid).getVisibility());
        Worker.saveLink(app, new Worker.link("Ex", "https://example.com", "", true, app));
        TabStartService.bindLinkGridFromoutside();
        Theme theme = Theme.getAllTheme()[3];
        Worker.setTheme(app, theme);
        TabStartService.refreshDecorPanelFromoutside();
        idle(0);
        ViewGroup grids = (ViewGroup) find(R.id.gvContainer);
        int linkTab = 0;
        while (Tab.allTabs.get(linkTab).type != Tab.TabType.link) linkTab++;
        assertEquals(1, ((GridView) grids.getChildAt(linkTab)).getAdapter().getCount());
        // The label colour shows that refreshDecorPanelFromoutside applied the theme saved just
        // before, which here is entry 3 of getAllTheme.
        assertEquals(theme.textColor, ((TextView) find(R.id.txtLabel)).getCurrentTextColor());
    }
}
