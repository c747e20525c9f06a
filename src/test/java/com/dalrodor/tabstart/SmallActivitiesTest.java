/*
 * Covers six small activities, one test each: the black screen, the empty activity that removes
 * the power notification, the camera and call permission gates, the screenshot consent flow and
 * the GIF test view. Several of them need a running TabStartService. tearDown stops the service
 * and clears its static instance and isFlashOn, because that static flash state would otherwise
 * carry over.
 */
package com.dalrodor.tabstart;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SmallActivitiesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        TabStartService.doStop();
        TabStartService.instance = null;
        TabStartService.isFlashOn = false;
    }

    /**
     * Grants in the shadow before calling back, so the activity's own permission check agrees with
     * the granted result it receives.
     */
    private static void grant(Activity a, int code, String perm) {
        shadowOf(a.getApplication()).grantPermissions(perm);
        a.onRequestPermissionsResult(code, new String[]{perm}, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    // BlackScreenActivity closes on tap and when left
    @Test
    public void blackScreenClosesOnTapOrPause() {
        BlackScreenActivity b = Robolectric.buildActivity(BlackScreenActivity.class).setup().get();
        // setup makes the activity the static instance. A tap on its view finishes it and clears
        // that instance.
        assertSame(b, BlackScreenActivity.instance);
        b.findViewById(R.id.view).performClick();
        assertTrue(b.isFinishing());
        assertNull(BlackScreenActivity.instance);
        // A second instance finishes as soon as it is paused.
        BlackScreenActivity c = Robolectric.buildActivity(BlackScreenActivity.class).setup().pause().get();
        assertTrue(c.isFinishing());
    }

    // EmptyActivity hides the power icon
    @Test
    public void emptyActivityHidesPowerIcon() {
        TabStartService s = TestSupport.startPanelService();
        // Posts notification 113. Opening EmptyActivity removes it, and the activity finishes at
        // once.
        TabStartService.showPowerIcon();
        NotificationManager nm = s.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(nm).getNotification(113));
        EmptyActivity e = Robolectric.buildActivity(EmptyActivity.class).setup().get();
        assertNull(shadowOf(nm).getNotification(113));
        assertTrue(e.isFinishing());
    }

    // RegisterCameraActivity asks CAMERA, then toggles the flash
    @Test
    public void registerCameraTogglesFlashAfterGrant() {
        TestSupport.startPanelService();
        // Camera and flash are declared as system features, so the activity asks for CAMERA with
        // code 9999.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        RegisterCameraActivity a = Robolectric.buildActivity(RegisterCameraActivity.class).setup().get();
        assertEquals(9999, shadowOf(a).getLastRequestedPermission().requestCode);
        grant(a, 9999, Manifest.permission.CAMERA);
        assertTrue(TabStartService.isFlashOn);
        assertTrue(a.isFinishing());
        // A grant through a fresh activity toggles the flash back off.
        grant(Robolectric.buildActivity(RegisterCameraActivity.class).setup().get(), 9999, Manifest.permission.CAMERA);
        assertFalse(TabStartService.isFlashOn);
    }

    // RegisterCallActivity asks CALL_PHONE, then calls the passed number
    @Test
    public void registerCallCallsNumberAfterGrant() {
        // The number to call travels in this extra under the key as spelled.
        Intent in = new Intent(app, RegisterCallActivity.class).putExtra("phoneNumberToCallOnSucess", "tel:123");
        RegisterCallActivity a = Robolectric.buildActivity(RegisterCallActivity.class, in).setup().get();
        assertEquals(9997, shadowOf(a).getLastRequestedPermission().requestCode);
        // Empties the started-activity queue, so the read after the grant returns the call intent.
        shadowOf(a).getNextStartedActivity();
        grant(a, 9997, Manifest.permission.CALL_PHONE);
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:123", call.getDataString());
        assertTrue(a.isFinishing());
    }

    // ScreenShotActivity asks MediaProjection consent; a refusal closes it without capture
    @Test
    public void screenShotAsksConsentAndClosesOnRefusal() {
        TabStartService s = TestSupport.startPanelService();
        ScreenShotActivity a = Robolectric.buildActivity(ScreenShotActivity.class).setup().get();
        // Consent is requested for result with code 1, and the service already holds its
        // MediaProjectionManager.
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1, r.requestCode);
        assertNotNull(s.mMediaProjectionManager);
        // A refusal finishes the activity and leaves the service without a MediaProjection.
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
        assertTrue(a.isFinishing());
        assertNull(s.mMediaProjection);
        a = Robolectric.buildActivity(ScreenShotActivity.class).setup().get();
        r = shadowOf(a).getNextStartedActivityForResult();
        // The service is stopped before a positive result, to check that the activity still
        // finishes with no service there.
        TabStartService.doStop();
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent());
        assertTrue(a.isFinishing());
    }

    // TestGIFView inflates its GIFView
    @Test
    public void testGifViewInflates() {
        TestGIFView t = Robolectric.buildActivity(TestGIFView.class).setup().get();
        // The activity's gifView field must hold a GIFView after setup.
        assertTrue(t.gifView instanceof GIFView);
    }
}
