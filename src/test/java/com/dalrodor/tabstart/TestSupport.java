package com.dalrodor.tabstart;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.Adapter;
import android.widget.GridView;
import androidx.appcompat.app.AlertDialog;
import java.util.ArrayList;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

// Helpers the Robolectric tests share.
final class TestSupport {
    private TestSupport() {}

    // Adds activity packageName.Main answering MAIN/LAUNCHER to the shadow package manager and returns its info.
    static ActivityInfo addLauncherActivity(String packageName) {
        ShadowPackageManager spm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName cn = new ComponentName(packageName, packageName + ".Main");
        ActivityInfo activity = spm.addActivityIfNotPresent(cn);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        spm.addIntentFilterForActivity(cn, f);
        return activity;
    }

    // Installs package packageName, labelled label (null: no label), with a launchable MAIN/LAUNCHER activity.
    static void installLaunchableApp(String packageName, String label) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = packageName;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = packageName;
        pi.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
        addLauncherActivity(packageName);
    }

    // Starts TabStartService with the overlay permission granted, idles the main looper and returns the service.
    static TabStartService startPanelService() {
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildService(TabStartService.class).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        return TabStartService.instance;
    }

    // Titles of the items (links or file shortcuts) the overlay panel's grids show for the tabs of the given type.
    static String panelTitles(Tab.TabType type) {
        ArrayList<String> t = new ArrayList<>();
        ShadowWindowManagerImpl wm = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        for (View v : wm.getViews()) {
            ViewGroup c = v.findViewById(R.id.gvContainer);
            for (int i = 0; c != null && i < Tab.allTabs.size(); i++) {
                Adapter ad = ((GridView) c.getChildAt(i)).getAdapter();
                for (int k = 0; Tab.allTabs.get(i).type == type && k < ad.getCount(); k++) {
                    Object item = ad.getItem(k);
                    t.add(item instanceof Worker.link ? ((Worker.link) item).mTitle : ((Worker.fileshortcut) item).mTitle);
                }
            }
        }
        return t.toString();
    }

    // Polls condition up to maxPolls times, sleeping pollMillis and idling the main looper each time, then idles once more.
    static void waitFor(BooleanSupplier condition, int maxPolls, long pollMillis) throws InterruptedException {
        for (int i = 0; i < maxPolls && !condition.getAsBoolean(); i++) {
            Thread.sleep(pollMillis);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
    }

    // Clicks view id of the activity, then idles the main looper.
    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    // Clicks button which (DialogInterface.BUTTON_*) of the latest AlertDialog, then idles the main looper.
    static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    // Makes the AccessibilityManager list this app's accessibility service as enabled.
    static void listOwnAccessibilityServiceAsEnabled() {
        Context app = RuntimeEnvironment.getApplication();
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        ResolveInfo ri = new ResolveInfo();
        ri.serviceInfo = new ServiceInfo();
        ri.serviceInfo.packageName = app.getPackageName();
        info.setResolveInfo(ri);
        shadowOf((AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE)).setEnabledAccessibilityServiceList(Collections.singletonList(info));
    }
}
