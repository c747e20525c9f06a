/*
 * Sends system broadcasts through the Robolectric application and checks how the app's receivers
 * respond. At boot they start the panel service; on package changes they refresh the
 * Worker.allPInfo catalogue; on phone and screen state changes they lift the cover and show or
 * remove the power notification. setUp clears the static service instance and
 * Receiver_AppInstallation.Registered so each test starts unregistered, and tearDown stops the
 * service.
 */
package com.dalrodor.tabstart;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TabStartService.instance = null;
        Receiver_AppInstallation.Registered = false;
    }

    @After
    public void tearDown() {
        TabStartService.doStop();
        TabStartService.instance = null;
    }

    /**
     * Broadcasts are delivered on the main looper, so it is drained before the caller checks the
     * result.
     */
    private void send(Intent i) {
        app.sendBroadcast(i);
        ShadowLooper.idleMainLooper();
    }

    // boot broadcast loads the catalogue and starts the panel service when overlays are allowed
    @Test
    public void bootStartsServiceAndLoadsCatalogue() throws Exception {
        TestSupport.installLaunchableApp("com.example.boot", null);
        // Overlays are allowed so that the boot broadcast goes on to start the service.
        ShadowSettings.setCanDrawOverlays(true);
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TabStartService.class.getName(), started.getComponent().getClassName());
        // The catalogue fills on another thread, so the test polls up to 100 times, 50 ms apart
        // (about five seconds), before the final check.
        for (int n = 0; n < 100 && !Worker.allPInfo.containsKey("com.example.boot"); n++) Thread.sleep(50);
        assertTrue(Worker.allPInfo.containsKey("com.example.boot"));
    }

    // package broadcasts refresh the catalogue; replacing ones are skipped
    @Test
    public void appInstallationRefreshesCatalogue() {
        TestSupport.startPanelService();
        TestSupport.installLaunchableApp("com.example.added", null);
        send(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.added")));
        assertTrue(Worker.allPInfo.containsKey("com.example.added"));
        WorkerTest.uninstallApp("com.example.added");
        // A removal marked EXTRA_REPLACING is skipped, so the package stays listed although it is
        // uninstalled. The plain removal after it drops the package.
        send(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.added"))
                .putExtra(Intent.EXTRA_REPLACING, true));
        assertTrue(Worker.allPInfo.containsKey("com.example.added"));
        send(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.added")));
        assertFalse(Worker.allPInfo.containsKey("com.example.added"));
    }

    // phone-state broadcast hooks the call listener; a ringing call lifts the cover
    @Test
    public void callStateRingingHidesCover() {
        TabStartService tss = TestSupport.startPanelService();
        tss.showCover();
        ShadowLooper.idleMainLooper();
        assertTrue(TabStartService.coverOn);
        // The broadcast hooks the call listener. The ringing state is set on the TelephonyManager
        // shadow afterwards, so it reaches that listener; this order matters.
        send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING);
        ShadowLooper.idleMainLooper();
        assertFalse(TabStartService.coverOn);
    }

    // screen off shows the power icon and lifts the cover; screen on removes the icon
    @Test
    public void screenOnOffTogglesPowerIcon() {
        TabStartService tss = TestSupport.startPanelService();
        // The power icon setting is turned on so that screen off posts notification 113.
        Worker.setShowPowerIcon(app, true);
        tss.showCover();
        ShadowLooper.idleMainLooper();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        assertNotNull(shadowOf(nm).getNotification(113));
        assertFalse(TabStartService.coverOn);
        send(new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(shadowOf(nm).getNotification(113));
    }
}
