/*
 * Drives PreferencesActivity under Robolectric by clicking its switches, radios, grids and labels
 * and stepping its seekbars, as a user would. Each test then reads the stored value back through
 * Worker. Where a panel service is running, it also checks the matching field or view on the
 * TabStartService instance. Most tests start that service with TestSupport.startPanelService
 * before building the activity, so the activity has a live panel to update. The service and
 * PermissionCheckService keep static state across tests, which tearDown resets.
 */
package com.dalrodor.tabstart;

import static com.dalrodor.tabstart.TestSupport.click;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {
    /**
     * The shared Robolectric application, used to build intents and to grant permissions through
     * its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Stops the panel service and sets checkFlag back to nocheck. Without this, static state such
     * as the accessibility check set by shieldSoftKeysAsksForAccessibility would leak into the
     * next test.
     */
    @After
    public void tearDown() {
        TabStartService.doStop();
        PermissionCheckService.checkFlag = PermissionCheckService.checkFlags.nocheck;
    }

    /**
     * Builds the activity with the given intent and runs it through create, start and resume with
     * setup, so its views can be found and clicked.
     */
    private PreferencesActivity open(Intent i) {
        return Robolectric.buildActivity(PreferencesActivity.class, i).setup().get();
    }

    /**
     * Opens the activity with a plain explicit intent that carries no extras.
     */
    private PreferencesActivity open() {
        return open(new Intent(app, PreferencesActivity.class));
    }

    /**
     * Moves a seekbar one key step right with a DPAD_RIGHT key-down, then drains the main looper
     * so posted listener work has run before the caller asserts. The callers read back the new
     * value, for example 1 for handle style and 2 for breath duration.
     */
    private static void seekRight(PreferencesActivity a, int id) {
        a.findViewById(id).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns the resource id Robolectric recorded for the drawable, so drawables can be compared
     * by R.drawable id.
     */
    private static int resId(android.graphics.drawable.Drawable d) {
        return shadowOf(d).getCreatedFromResId();
    }

    // panel layout switches (command pane, left-handed, one touch, app names)
    @Test
    public void panelLayoutSwitchesRebuildPanel() {
        // The service must be running so the switch changes have a live panel to rebuild; its
        // fields are read after the clicks.
        TabStartService s = TestSupport.startPanelService();
        PreferencesActivity a = open();
        // After one click on each switch, the expected values are: command pane false, left-handed
        // true, one touch false, app names false. The service's mOneTouch and showAppName mirror
        // the last two.
        for (int id : new int[]{R.id.showCmdCB, R.id.leftHandedCB, R.id.oneTouchCB, R.id.showAppNameCB}) click(a, id);
        // The panel's root window view is reached through the handle, because that view carries
        // the window layout params the left-handed switch changes.
        View panel = s.startHandle.getRootView();
        assertEquals("false true false false false false", Worker.getShowCmd(a) + " " + Worker.getLeftHanded(a) + " " + Worker.getOneTouch(a) + " "
                + Worker.getShowAppName(a) + " " + s.mOneTouch + " " + s.showAppName);
        // With the command pane off, the command grid is removed from layout (GONE), not merely
        // made invisible.
        assertEquals(View.GONE, panel.findViewById(R.id.cmdGrid).getVisibility());
        // Masking with HORIZONTAL_GRAVITY_MASK drops any vertical gravity bits, so only the left
        // or right placement is compared.
        assertEquals(Gravity.LEFT, ((WindowManager.LayoutParams) panel.getLayoutParams()).gravity & Gravity.HORIZONTAL_GRAVITY_MASK);
    }

    // feedback switches saved for live reading
    @Test
    public void feedbackSwitchesSaved() {
        // No service is started here; these five settings are only checked in storage.
        PreferencesActivity a = open();
        // One click each; the expected string reads glow cover false, vibrate false, push-to-move
        // true, brief touch home false and power icon true.
        for (int id : new int[]{R.id.glowShieldCB, R.id.vibrateOnLongTouchCB, R.id.pushToMoveCB, R.id.briefTouchGoHomeCB, R.id.showPowerIconCB}) click(a, id);
        assertEquals("false false true false true", Worker.getGlowCover(a, true) + " " + Worker.getVibrateOnLongTouch(a, true) + " "
                + Worker.getPushToMove(a) + " " + Worker.getBriefTouchGoHome(a, true) + " " + Worker.getShowPowerIcon(a));
    }

    // handle style seekbar updates preview and live handle
    @Test
    public void handleStyleUpdatesPreviewAndHandle() {
        TabStartService s = TestSupport.startPanelService();
        PreferencesActivity a = open();
        // One step right stores handle style 1.
        seekRight(a, R.id.handleStyleSeekbar);
        assertEquals(1, Worker.getHandleStyle(a, 0));
        // Both views switch to style 1 drawables: the preview in the activity uses one resource
        // and the live handle on the panel uses another.
        assertEquals(R.drawable.bar1_32x316, resId(((android.widget.ImageView) a.findViewById(R.id.handleImageView)).getDrawable()));
        assertEquals(R.drawable.bar1_65x60_home, resId(s.startHandle.getDrawable()));
    }

    // auto-fade interval
    @Test
    public void breathIntervalSaved() {
        TabStartService s = TestSupport.startPanelService();
        PreferencesActivity a = open();
        // One step right stores 2. The service then holds a 12000 ms interval, and the explanation
        // text reads 12 seconds.
        seekRight(a, R.id.breathSeekbar);
        assertEquals(2, Worker.getBreathDuration(a));
        assertEquals(12000, s.breathInterval);
        assertEquals("12 seconds", ((TextView) a.findViewById(R.id.breathExplanationTv)).getText().toString());
    }

    // screenshot delay
    @Test
    public void screenshotDelaySaved() {
        TabStartService s = TestSupport.startPanelService();
        PreferencesActivity a = open();
        // One step right stores 1, which the service holds as 1000 ms. Only the end of the delay
        // label is compared.
        seekRight(a, R.id.screenshotDelaySB);
        assertEquals(1, Worker.getScreenShotDelayInt(a));
        assertEquals(1000, s.mScreenshotDelayMilisec);
        assertTrue(((TextView) a.findViewById(R.id.txtSSDelay)).getText().toString().endsWith("1 seconds"));
    }

    // save screenshots to gallery asks for storage, then turns on
    @Test
    public void postToGalleryAsksStorageThenSaves() {
        TabStartService s = TestSupport.startPanelService();
        PreferencesActivity a = open();
        // Clicking the switch requests storage with code 1234 and leaves the setting off until a
        // result comes back.
        click(a, R.id.postToGalleryCB);
        assertEquals(1234, shadowOf(a).getLastRequestedPermission().requestCode);
        assertFalse(Worker.getPostToGallery(a));
        // An empty result, as from a dismissed request, must keep the setting off.
        a.onRequestPermissionsResult(1234, new String[0], new int[0]);
        assertFalse(Worker.getPostToGallery(a));
        // Granting in the shadow first makes the activity's own permission check agree with the
        // granted result passed next.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(1234, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Only after the granted result are both the stored setting and the service's
        // mPostToGallery on.
        assertTrue(Worker.getPostToGallery(a) && s.mPostToGallery);
    }

    // roll/shake switch and roll action radios
    @Test
    public void rollShakeAndActionSaved() {
        // An orientation sensor is added before the service and activity start so both can find
        // it. With it present, the roll action layout is expected to be visible on open.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        TabStartService s = TestSupport.startPanelService();
        PreferencesActivity a = open();
        assertEquals(View.VISIBLE, a.findViewById(R.id.rollActionLayout).getVisibility());
        // Turns roll/shake on and picks the screen-off radio; storage and the service's mRollShake
        // and mRollAction must both reflect this.
        click(a, R.id.rollShakeCB);
        click(a, R.id.radioRollActionScreenOff);
        assertTrue(Worker.getRollShake(a, false) && s.mRollShake);
        assertEquals("screenoff screenoff", Worker.getRollAction(a) + " " + s.mRollAction);
    }

    // force orientation and "except home" with the accessibility service on
    @Test
    public void forceOrientationExceptHomeSaved() {
        // The app's own accessibility service is listed as enabled before opening. Force
        // orientation then takes effect directly, and the except-home option is shown.
        TestSupport.listOwnAccessibilityServiceAsEnabled();
        TabStartService s = TestSupport.startPanelService();
        PreferencesActivity a = open();
        click(a, R.id.forceOrientationCB);
        assertEquals(View.VISIBLE, a.findViewById(R.id.exceptHomeScreenLayout).getVisibility());
        click(a, R.id.exceptHomeScreenCB);
        assertTrue(Worker.getForceOrientation(a, false) && Worker.getExceptHomeScreen(a, false));
        assertTrue(s.mForceOrientation && s.mExceptHomeScreen);
    }

    // shield soft keys without accessibility -> dialog -> settings + permission check
    @Test
    public void shieldSoftKeysAsksForAccessibility() {
        PreferencesActivity a = open();
        // Without accessibility enabled, the click leaves the stored switch off and shows a dialog
        // instead.
        click(a, R.id.shieldSoftKeysCB);
        assertFalse(Worker.getShieldSoftKey(a, true));
        // Confirming the dialog sets checkFlag to accessibility and opens the system accessibility
        // settings; tearDown resets the flag.
        TestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(PermissionCheckService.checkFlags.accessibility, PermissionCheckService.checkFlag);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }

    // black vs transparent shield
    @Test
    public void blackShieldSavedAndCoverIconRedrawn() {
        TabStartService s = TestSupport.startPanelService();
        PreferencesActivity a = open();
        // The panel colour is captured first to show that the black shield does not change the
        // theme's panel colour.
        int panelColour = s.curTheme.panelBackColor;
        click(a, R.id.blackShieldCB);
        assertTrue(Worker.getBlackScreenShield(a, false));
        assertEquals(panelColour, s.curTheme.panelBackColor);
        assertEquals(a.getString(R.string.black_shield_explanation_black), ((TextView) a.findViewById(R.id.blackShieldExplanationTV)).getText().toString());
        // The cover button on the live panel is redrawn with the shield_nosee icon.
        assertEquals(R.drawable.shield_nosee, resId(((ImageButton) s.startHandle.getRootView().findViewById(R.id.coverBtn)).getDrawable()));
    }

    // pick theme from the grid / recent grid, clear recent themes
    @Test
    public void pickThemeRecentAndReset() {
        TabStartService s = TestSupport.startPanelService();
        PreferencesActivity a = open();
        GridView gv = a.findViewById(R.id.gvTheme), recent = a.findViewById(R.id.gvRecentTheme);
        // Picks grid positions 3 and then 5, then drains the looper so posted work finishes.
        // Position 5 gives Theme.t6. The recent grid's first item then holds t4, the theme picked
        // from position 3.
        gv.performItemClick(gv.getChildAt(3), 3, 3);
        gv.performItemClick(gv.getChildAt(5), 5, 5);
        ShadowLooper.idleMainLooper();
        assertEquals(Theme.t6.toPrefString(), Worker.getTheme(a, 0).toPrefString());
        assertEquals(Theme.t6.panelBackColor, s.curTheme.panelBackColor);
        recent.performItemClick(null, 0, 0);
        assertEquals(Theme.t4.toPrefString(), Worker.getTheme(a, 0).toPrefString());
        // Resetting asks first; confirming empties the recent list and hides the recent grid.
        click(a, R.id.resetRecentLabel);
        TestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(Worker.getRecentThemes(a).isEmpty() && recent.getVisibility() == View.GONE);
    }

    // showView extra scrolls to the setting; labels open the editors
    @Test
    public void showViewScrollsAndLabelsOpenEditors() {
        // The showView extra 3 makes the activity scroll to its setting. After the looper drains,
        // the force orientation switch must be on screen.
        PreferencesActivity a = open(new Intent(app, PreferencesActivity.class).putExtra("showView", 3));
        ShadowLooper.idleMainLooper();
        // getGlobalVisibleRect returns true only when some part of the view is visible.
        assertTrue(a.findViewById(R.id.forceOrientationCB).getGlobalVisibleRect(new android.graphics.Rect()));
        // Each customize label starts its editor activity, checked by class name.
        click(a, R.id.tabCustomizeLabel);
        assertEquals(TabCustomizerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        click(a, R.id.skinCustomizeLabel);
        assertEquals(SkinCustomizerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
