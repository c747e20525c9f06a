/*
 * Covers the main settings screen. It tests starting and stopping the overlay panel service, the
 * first-run overlay permission flow, and the rows that open each manager screen. It also tests the
 * spot hint shown over the panel handle, the share and rate intents, home-app selection and
 * first-open setup. Results are read from Robolectric's record of started activities and services,
 * and tearDown stops the service and clears its static instance so no panel leaks between tests.
 */
package com.dalrodor.tabstart;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import androidx.appcompat.app.AlertDialog;
import java.io.File;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        TabStartService.doStop();
        TabStartService.instance = null;
    }

    private MainActivity open(boolean overlay) {
        // Set before the activity is built, so its first lifecycle pass already sees the chosen
        // overlay state.
        ShadowSettings.setCanDrawOverlays(overlay);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Intent nextService() throws InterruptedException {
        // A one-element array lets the polling lambda store the intent it finds; the wait lasts
        // until a service start is recorded.
        Intent[] i = new Intent[1];
        TestSupport.waitFor(() -> (i[0] = shadowOf(app).getNextStartedService()) != null, 400, 25);
        return i[0];
    }

    private Intent clickAndGet(Activity a, int id) {
        a.findViewById(id).performClick();
        // Reads the activity's own record of started activities, taking the next unread entry.
        return shadowOf(a).getNextStartedActivity();
    }

    // start/stop overlay service
    @Test
    public void startBtnStartsThenStopsService() throws Exception {
        MainActivity a = open(true);
        a.findViewById(R.id.startBtn).performClick();
        Intent i = nextService();
        assertEquals(TabStartService.class.getName(), i.getComponent().getClassName());
        // The recorded intent is only a record, so the service is built and started by hand from
        // it; idling lets its posted startup work run.
        TabStartService s = Robolectric.buildService(TabStartService.class, i).create().startCommand(0, 1).get();
        ShadowLooper.idleMainLooper();
        // The test expects foreground notification id 114.
        assertEquals(114, shadowOf(s).getLastForegroundNotificationId());
        MainActivity b = open(true);
        // A second screen sees the running service and shows the spot row. Pressing start again
        // stops the service, clears the static instance and hides the row.
        assertEquals(View.VISIBLE, b.findViewById(R.id.showSpotTVParent).getVisibility());
        b.findViewById(R.id.startBtn).performClick();
        assertNull(TabStartService.instance);
        assertEquals(View.GONE, b.findViewById(R.id.showSpotTVParent).getVisibility());
    }

    // get overlay permission on first run, then start the service
    @Test
    public void firstRunAsksOverlayPermissionThenStarts() throws Exception {
        MainActivity a = open(false);
        // Without overlay permission, the screen opens with a dialog before anything else.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        TestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, r.intent.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        // Granting and returning OK starts the service and closes the screen.
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null);
        assertEquals(TabStartService.class.getName(), nextService().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    // open manager screens (file row asks storage first)
    @Test
    public void rowsOpenManagerScreens() {
        MainActivity a = open(true);
        assertEquals(LinkManagerActivity.class.getName(), clickAndGet(a, R.id.linkTvParent).getComponent().getClassName());
        assertEquals(AppManagerActivity.class.getName(), clickAndGet(a, R.id.appTvParent).getComponent().getClassName());
        assertEquals(TabCustomizerActivity.class.getName(), clickAndGet(a, R.id.tabTvParent).getComponent().getClassName());
        assertEquals(PreferencesActivity.class.getName(), clickAndGet(a, R.id.optionTvParent).getComponent().getClassName());
        assertEquals(PreferencesActivity.class.getName(), clickAndGet(a, R.id.optionBtn).getComponent().getClassName());
        Intent club = clickAndGet(a, R.id.clubBtn);
        assertEquals(ClubActivity.class.getName(), club.getComponent().getClassName());
        // The file row asks for storage permission first, through the system permission activity,
        // under request code 2345.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, clickAndGet(a, R.id.fileTvParent).getAction());
        assertEquals(2345, shadowOf(a).getLastRequestedPermission().requestCode);
        // The result is delivered by calling the callback directly, and a denial starts nothing.
        a.onRequestPermissionsResult(2345, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(a).getNextStartedActivity());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(2345, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(FileShortcutManagerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // With permission already granted, the row opens the file screen straight away.
        assertEquals(FileShortcutManagerActivity.class.getName(), clickAndGet(a, R.id.fileTvParent).getComponent().getClassName());
        // Built from the intent the club button produced; its exit button must finish it.
        ClubActivity c = Robolectric.buildActivity(ClubActivity.class, club).setup().get();
        c.findViewById(R.id.exitBtn).performClick();
        assertTrue(c.isFinishing());
    }

    // show spot on handle
    @Test
    public void showSpotAddsGifOverHandleBriefly() {
        TabStartService s = TestSupport.startPanelService();
        // Gives the panel service two seconds of main-looper time to add its own views before they
        // are counted.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        MainActivity a = open(true);
        ShadowWindowManagerImpl wm = Shadow.extract(s.getSystemService(WindowManager.class));
        int before = wm.getViews().size();
        a.findViewById(R.id.showSpotTVParent).performClick();
        // The spot is one extra window appended after the existing ones and holds the gif view. It
        // must be gone again within 1.3 seconds.
        assertEquals(before + 1, wm.getViews().size());
        assertNotNull(wm.getViews().get(before).findViewById(R.id.gifView));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertEquals(before, wm.getViews().size());
    }

    // share / rate app
    @Test
    public void shareAndRateStartIntents() {
        MainActivity a = open(true);
        Intent share = clickAndGet(a, R.id.shareAppBtn);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(a.getString(R.string.playstore_app_full_url), send.getStringExtra(Intent.EXTRA_TEXT));
        // Rate first tries the market: URI for this package.
        assertEquals("market://details?id=" + a.getPackageName(), clickAndGet(a, R.id.rateAppBtn).getDataString());
        // With activity checking on, an intent that nothing resolves fails to start. The market
        // URI has no handler, but the added browser resolves the https store page, so rate must
        // open that page instead.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://play.google.com/store/apps/details?id=" + a.getPackageName()));
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new android.content.pm.ActivityInfo();
        ri.activityInfo.packageName = "com.browser";
        ri.activityInfo.name = "Browser";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(web, ri);
        assertEquals(web.getDataString(), clickAndGet(a, R.id.rateAppBtn).getDataString());
    }

    // pick default home app
    @Test
    public void setHomeOpensHomeSettings() {
        assertEquals(Settings.ACTION_HOME_SETTINGS, clickAndGet(open(true), R.id.setHomeBtn).getAction());
    }

    // first-open setup creates folders, fills the catalogue, hides the loading hint
    @Test
    public void firstOpenCreatesFoldersAndLoadsCatalogue() throws Exception {
        MainActivity a = open(true);
        View loading = a.findViewById(R.id.loadingGroup);
        // Setup finishes after the activity appears, and the loading group hiding marks its end.
        TestSupport.waitFor(() -> loading.getVisibility() == View.GONE, 400, 25);
        assertEquals(View.GONE, loading.getVisibility());
        File root = new File(a.getExternalFilesDir(null), a.getString(R.string.app_name));
        // Setup must create Links and Files folders under the app-name folder in external files
        // storage and add this package to Worker.allPInfo.
        assertTrue(new File(root, "Links").isDirectory() && new File(root, "Files").isDirectory());
        assertTrue(Worker.allPInfo.containsKey(a.getPackageName()));
    }
}
