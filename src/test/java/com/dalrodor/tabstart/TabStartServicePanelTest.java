/*
 * Robolectric tests open the floating panel by sending raw touch events to the service's overlay
 * root view and check launched intents, saved preferences, audio, brightness and torch state.
 * setUp grants the overlay permission and installs two launcher apps, and start keeps the service
 * and its root. Panel tests use two touch modes. In one-touch mode, which these tests leave on
 * unless tapMode switches it off, the finger stays down and slide aims at raw screen points built
 * from the service's X1, Y1 and measured offsets. In tap mode, press touches window coordinates
 * directly. pressHandle waits for the thread that measures those offsets, because slide reads
 * them.
 */
package com.dalrodor.tabstart;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class TabStartServicePanelTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private TabStartService s;
    private View root;

    @Before
    public void setUp() {
        ShadowSettings.setCanDrawOverlays(true);
        TestSupport.addLauncherActivity("com.ex.alpha").nonLocalizedLabel = "Alpha";
        TestSupport.addLauncherActivity("com.ex.beta").nonLocalizedLabel = "Beta";
    }

    @After
    public void tearDown() {
        TabStartService.doStop();
        // The restart flag is static, so the pause test's true value is cleared here.
        TabStartAccessibilityService.waitForAppChangeAndRestartTabStartService = false;
    }

    private void start() {
        s = TestSupport.startPanelService();
        // All touches go to this root view, which holds the handle and the panel.
        root = s.startHandle.getRootView();
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    private void touch(int action, float x, float y) {
        // The down time is fixed at 0 and the event time is the current uptime.
        root.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    // finger down on the handle; waits for the panel and for the thread that measures its offsets
    private void pressHandle() throws InterruptedException {
        // Point (2, 2) lies on the handle. The 300 ms idle opens the panel in the default portrait
        // layout.
        touch(MotionEvent.ACTION_DOWN, 2, 2);
        idle(300);
        // The loop sleeps at least once, so the thread has a chance to start, then waits up to 150
        // × 20 ms while it runs.
        for (int i = 0; i < 150 && (i == 0 || offsetThreadRunning()); i++) Thread.sleep(20);
    }

    private static boolean offsetThreadRunning() {
        // A thread counts when its stack has a frame from a nested class of TabStartService and no
        // java.util.Timer frame, so the service's timer threads are left out.
        return Thread.getAllStackTraces().values().stream().anyMatch(st -> Arrays.stream(st).noneMatch(f -> f.getClassName().startsWith("java.util.Timer"))
                && Arrays.stream(st).anyMatch(f -> f.getClassName().startsWith(TabStartService.class.getName() + "$")));
    }

    // one-touch drag: the service reads raw screen points of a panel docked at the bottom-right
    private void slide(int action, View v, float fy) {
        int[] l = new int[2];
        v.getLocationInWindow(l);
        // The point is the view's horizontal centre and the fraction fy of its height, shifted by
        // the window position, the panel origin X1/Y1 and the offsets. For example, fy = .75 aims
        // at the lower quarter of a tab cell.
        touch(action, s.X1 + l[0] + v.getWidth() / 2f + s.offsetHorizontal, s.Y1 + l[1] + v.getHeight() * fy + s.offsetVertical);
    }

    // tap-mode touch on a view of the open panel, held for holdMs
    private void press(View v, long holdMs) {
        int[] l = new int[2];
        v.getLocationInWindow(l);
        // In tap mode the window coordinates of the view's centre are used as they stand, with no
        // origin or offsets.
        float x = l[0] + v.getWidth() / 2f, y = l[1] + v.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, x, y);
        // A 600 ms hold counts as a long press in these tests, while 0 gives a tap.
        idle(holdMs);
        touch(MotionEvent.ACTION_UP, x, y);
        idle(50);
    }

    private View tab(int visibleIndex) {
        GridView tabs = root.findViewById(R.id.tabGrid);
        // getChildAt counts only laid-out children, so the first visible position is subtracted
        // from the index.
        return tabs.getChildAt(visibleIndex - tabs.getFirstVisiblePosition());
    }

    private GridView shownGrid() {
        ViewGroup c = root.findViewById(R.id.gvContainer);
        // Only the current tab's grid is VISIBLE inside gvContainer; null means none is shown.
        for (int i = 0; i < c.getChildCount(); i++) if (c.getChildAt(i).getVisibility() == View.VISIBLE) return (GridView) c.getChildAt(i);
        return null;
    }

    private View cmd(int index) {
        // The index is a position among the laid-out command cells.
        return ((GridView) root.findViewById(R.id.cmdGrid)).getChildAt(index);
    }

    private View panel() {
        return root.findViewById(R.id.panelBox);
    }

    private void tapMode() throws InterruptedException {
        Worker.setOneTouch(app, false);
        start();
        pressHandle();
    }

    // start sets up the handle overlay and the foreground notice that opens the app
    @Test
    public void startAddsHandleAndForegroundNotice() {
        start();
        // The foreground notice has id 114, and its content intent opens MainActivity.
        assertEquals(114, shadowOf(s).getLastForegroundNotificationId());
        Intent open = shadowOf(shadowOf(s).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(root.isAttachedToWindow() && s.startHandle.isShown() && panel().getVisibility() == View.GONE);
        Timer[] old = {s.refreshScrollTimer, s.longpressWatchTimer};
        // A second start command replaces both timers. A cancelled java.util.Timer throws
        // IllegalStateException on schedule, which shows that the old ones were cancelled.
        s.onStartCommand(null, 0, 2);
        for (Timer t : old) assertThrows(IllegalStateException.class, () -> t.schedule(new TimerTask() { public void run() {} }, 0));
    }

    // start with the command pane off and app names hidden
    @Test
    public void startWithoutCommandPaneOrAppNames() throws Exception {
        Worker.setShowCmd(app, false);
        Worker.setShowAppName(app, false);
        start();
        pressHandle();
        slide(MotionEvent.ACTION_MOVE, tab(3), .75f);
        idle(50);
        assertEquals(View.GONE, root.findViewById(R.id.cmdGrid).getVisibility());
        // With app names hidden, the label of the first cell is empty.
        assertEquals("", ((TextView) shownGrid().getChildAt(0).findViewById(R.id.label)).getText().toString());
    }

    // in landscape the panel is as high as the screen below the status bar
    @Test
    public void landscapePanelSize() throws Exception {
        RuntimeEnvironment.setQualifiers("land");
        start();
        pressHandle();
        // The panel is the screen height minus the status bar tall, and that height plus the
        // status bar wide. For example, with H = 1000 and a 50 px bar it measures 1000 × 950.
        assertEquals(s.mScreenHeight - s.mStatusbarHeight, root.getHeight());
        assertEquals(root.getHeight() + s.mStatusbarHeight, root.getWidth());
    }

    // move menu "pause" stops everything and flags a restart when accessibility is on
    @Test
    public void pauseFromMoveMenu() throws Exception {
        TestSupport.listOwnAccessibilityServiceAsEnabled();
        tapMode();
        TabStartService service = s;
        press(root.findViewById(R.id.moveBtn), 600);
        // The service must stop itself and remove its window; because accessibility is listed as
        // enabled, it also sets the flag that requests a restart.
        press(root.findViewById(R.id.pauseIcon), 0);
        assertNull(TabStartService.instance);
        assertTrue(shadowOf(service).isStoppedBySelf() && !root.isAttachedToWindow());
        assertTrue(TabStartAccessibilityService.waitForAppChangeAndRestartTabStartService);
    }

    // touching the handle opens the panel, releasing closes it, a brief touch goes home
    @Test
    public void touchHandleOpensAndClosesPanel() throws Exception {
        start();
        pressHandle();
        assertEquals(View.VISIBLE, panel().getVisibility());
        // Lifting the finger closes the panel. A down and up with no idle between them is a brief
        // touch, which sends the home intent.
        touch(MotionEvent.ACTION_UP, 2, 2);
        idle(50);
        assertEquals(View.GONE, panel().getVisibility());
        touch(MotionEvent.ACTION_DOWN, 2, 2);
        touch(MotionEvent.ACTION_UP, 2, 2);
        idle(400);
        assertEquals(View.GONE, panel().getVisibility());
        assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME));
    }

    // dragging over a tab shows its grid, holding on the lower strip auto-scrolls it
    @Test
    public void switchTabAndAutoScroll() throws Exception {
        // 24 extra apps make the grid taller than the panel so it can scroll.
        for (int i = 0; i < 24; i++) TestSupport.addLauncherActivity("com.ex.app" + i).nonLocalizedLabel = "App " + i;
        start();
        pressHandle();
        slide(MotionEvent.ACTION_MOVE, tab(3), .75f);
        idle(50);
        // Visible tab position 3 shows allTabs entry 4, because the visible tabs are not in
        // allTabs order.
        assertEquals(Tab.allTabs.get(4).tabCustomizedDescription, ((TextView) root.findViewById(R.id.txtLabel)).getText().toString());
        GridView grid = shownGrid();
        View strip = root.findViewById(R.id.scrollUp);
        int[] l = new int[2];
        strip.getLocationInWindow(l);
        // The point X2 - 15 lies just inside the panel's right edge, at the middle of the scrollUp
        // strip.
        touch(MotionEvent.ACTION_MOVE, s.X2 - 15 + s.offsetHorizontal, s.Y1 + l[1] + strip.getHeight() / 2f + s.offsetVertical);
        // The grid scrolls on a timer, so the loop alternates up to 60 rounds of 50 ms real sleep
        // and 50 ms of looper time until the grid can scroll back up.
        for (int i = 0; i < 60 && !grid.canScrollVertically(-1); i++) {
            Thread.sleep(50);
            idle(50);
        }
        assertTrue(grid.canScrollVertically(-1));
    }

    // releasing on an app cell launches it, on the extra cell of the first tab the dialer
    @Test
    public void releaseOnCellLaunchesAppOrDialer() throws Exception {
        // Placing alpha in group 0 makes it the first cell of the grid shown for visible tab 7.
        Worker.assignGroup(app, "com.ex.alpha", 0, false);
        start();
        pressHandle();
        slide(MotionEvent.ACTION_MOVE, tab(7), .75f);
        idle(50);
        GridView grid = shownGrid();
        slide(MotionEvent.ACTION_MOVE, grid.getChildAt(0), .5f);
        slide(MotionEvent.ACTION_UP, grid.getChildAt(0), .5f);
        assertEquals("com.ex.alpha", nextStarted().getComponent().getPackageName());
        // The panel closed on release, so the handle is pressed again. The grid reference stays in
        // use, and its cell 1 is the extra cell that starts the dialer.
        pressHandle();
        slide(MotionEvent.ACTION_MOVE, grid.getChildAt(1), .5f);
        slide(MotionEvent.ACTION_UP, grid.getChildAt(1), .5f);
        assertEquals(Intent.ACTION_DIAL, nextStarted().getAction());
    }

    // long press on an app, "change group" moves it to the picked group
    @Test
    public void appMenuChangesGroup() throws Exception {
        tapMode();
        press(tab(3), 0);
        press(shownGrid().getChildAt(0), 600);
        assertEquals(View.VISIBLE, root.findViewById(R.id.appContextMenuBox).getVisibility());
        press(root.findViewById(R.id.actionChangeGroupIcon), 0);
        ListView groups = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The dialog lists Tab.enabledAppTabs, so the index of group 0 in that list is clicked.
        groups.performItemClick(null, Tab.enabledAppTabs.indexOf(Tab.allTabs.get(0)), 0);
        // init reloads the stored groups into mDataApp, so the move is read back from storage
        // rather than from the live panel.
        Worker.init(app, false);
        assertEquals("com.ex.alpha", Worker.mDataApp[0].get(0).mPkgName);
    }

    // tapping a link opens it, its menu opens the link editor
    @Test
    public void openLinkAndEditFromMenu() throws Exception {
        Worker.saveLink(app, new Worker.link("Web", "https://example.com", "", true, app));
        tapMode();
        // Visible tab 0 shows the link grid here, and its first cell is the saved link.
        press(tab(0), 0);
        press(shownGrid().getChildAt(0), 0);
        Intent view = nextStarted();
        assertEquals(Uri.parse("https://example.com"), view.getData());
        pressHandle();
        // pressHandle reopens the panel in tap mode, and a 600 ms hold on the link opens its menu.
        press(shownGrid().getChildAt(0), 600);
        press(root.findViewById(R.id.editLinkIcon), 0);
        Intent edit = nextStarted();
        assertEquals(LinkManagerActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("edit", edit.getStringExtra("action"));
    }

    // tapping a file shortcut opens the file, its menu opens the shortcut editor
    @Test
    public void openFileAndEditFromMenu() throws Exception {
        File f = new File(app.getExternalFilesDir(null), "note.txt");
        try (FileWriter w = new FileWriter(f)) { w.write("hi"); }
        Worker.savefileshortcut(app, new Worker.fileshortcut("Note", f.getPath(), "", true));
        ComponentName viewer = new ComponentName("com.ex.viewer", "com.ex.viewer.View");
        // The viewer activity with a file-scheme text/plain VIEW filter lets the open intent
        // resolve to an app.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter vf = new IntentFilter(Intent.ACTION_VIEW);
        vf.addCategory(Intent.CATEGORY_DEFAULT);
        vf.addDataScheme("file");
        vf.addDataType("text/plain");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, vf);
        tapMode();
        press(tab(1), 0);
        press(shownGrid().getChildAt(0), 0);
        Intent open = nextStarted();
        // The VIEW intent carries the MIME type text/plain and the file URI of the shortcut's
        // path.
        assertEquals("text/plain", open.getType());
        assertEquals(Uri.fromFile(f), open.getData());
        pressHandle();
        press(shownGrid().getChildAt(0), 600);
        press(root.findViewById(R.id.editShortcutIcon), 0);
        assertEquals(FileShortcutManagerActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    // notification menu opens its app's settings, a tap opens and clears it
    @Test
    public void notificationTab() throws Exception {
        // The listener service is listed as enabled before it connects.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, MyNotificationListenerService.class).flattenToString());
        MyNotificationListenerService nls = Robolectric.buildService(MyNotificationListenerService.class).create().get();
        nls.onListenerConnected();
        PendingIntent pi = PendingIntent.getActivity(app, 0, new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org")), PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(app, "c").setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("Hello").setContentText("World").setContentIntent(pi).build();
        shadowOf(nls).addActiveNotification("com.ex.alpha", 1, n);
        // Posting the active notification to the listener puts it into visible tab 2's grid.
        nls.onNotificationPosted(nls.getActiveNotifications()[0]);
        tapMode();
        press(tab(2), 0);
        press(shownGrid().getChildAt(0), 600);
        press(root.findViewById(R.id.openNotifiDetailIcon), 0);
        // The notification menu entry starts a settings screen with the posting package in
        // APP_PACKAGE.
        assertEquals("com.ex.alpha", nextStarted().getStringExtra("android.provider.extra.APP_PACKAGE"));
        pressHandle();
        press(shownGrid().getChildAt(0), 0);
        assertEquals(Uri.parse("https://example.org"), nextStarted().getData());
        // The tap fires the notification's PendingIntent and leaves the listener with no active
        // notifications.
        assertEquals(0, nls.getActiveNotifications().length);
    }

    // long press on the calculator picks the preferred app, a tap then launches it
    @Test
    public void pickPreferredCalculator() throws Exception {
        TestSupport.addLauncherActivity("com.ex.calc").nonLocalizedLabel = "Calc";
        tapMode();
        // A long press on command cell 10 opens a chooser whose items are ResolveInfo entries.
        // Calc's row is clicked, then the positive button saves it as the preferred calculator.
        press(cmd(10), 600);
        ListView apps = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < apps.getAdapter().getCount(); i++)
            if (((ResolveInfo) apps.getAdapter().getItem(i)).activityInfo.packageName.equals("com.ex.calc")) apps.performItemClick(null, i, i);
        TestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("com.ex.calc", Worker.getPreferCalculator(app, ""));
        pressHandle();
        press(cmd(10), 0);
        assertEquals("com.ex.calc", nextStarted().getComponent().getPackageName());
    }

    // ring tap mutes and restores; media long press + drag raises the volume
    @Test
    public void volumeMuteAndDrag() throws Exception {
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Known starting volumes of 5 for ring and 3 for music let the test check mute, restore
        // and increase.
        am.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        tapMode();
        // The first ring tap mutes to 0, and the second restores the saved 5. Each tap closes the
        // panel, so pressHandle reopens it in between.
        press(cmd(5), 0);
        assertEquals(0, am.getStreamVolume(AudioManager.STREAM_RING));
        pressHandle();
        press(cmd(5), 0);
        assertEquals(5, am.getStreamVolume(AudioManager.STREAM_RING));
        pressHandle();
        dragUp(cmd(4));
        assertTrue(am.getStreamVolume(AudioManager.STREAM_MUSIC) > 3);
    }

    // long press on a command button, then drag the finger upwards
    private void dragUp(View v) {
        int[] l = new int[2];
        v.getLocationInWindow(l);
        float x = l[0] + v.getWidth() / 2f, y = l[1] + v.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, x, y);
        idle(600);
        // After the 600 ms long press, four moves go 0, 15, 30 and 45 px up and the release comes
        // 45 px above the start.
        for (int i = 0; i < 4; i++) touch(MotionEvent.ACTION_MOVE, x, y - 15 * i);
        touch(MotionEvent.ACTION_UP, x, y - 45);
        idle(50);
    }

    // brightness tap switches auto to manual, long press + drag raises the level
    @Test
    public void brightness() throws Exception {
        // Mode 1 means automatic brightness in Settings.System, and the tap switches it to manual
        // mode 0 before the drag raises the level above 100.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        tapMode();
        press(cmd(3), 0);
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
        pressHandle();
        dragUp(cmd(3));
        assertTrue(Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) > 100);
    }

    // flashlight tap turns the torch on, the next tap off
    @Test
    public void flashlight() throws Exception {
        CameraManager cm = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // Adding camera "0" gives the camera manager a torch to switch.
        shadowOf(cm).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        tapMode();
        press(cmd(1), 0);
        assertTrue(shadowOf(cm).getTorchMode("0"));
        pressHandle();
        press(cmd(1), 0);
        assertFalse(shadowOf(cm).getTorchMode("0"));
    }
}

