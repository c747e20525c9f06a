/*
 * Bridges system accessibility events to TabStartService. Window-state changes update the
 * recent-app list, record whether the home launcher is in front, restart TabStartService when
 * asked, and re-apply forced orientation. Any event other than a content change wakes
 * TabStartService from its faded state. Key events are intercepted while TabStartService shows its
 * cover. The static instance and static flags are how other classes call into this service and
 * read its state.
 */
package com.dalrodor.tabstart;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import java.util.List;

public class TabStartAccessibilityService extends AccessibilityService {
    /**
     * Set in onCreate and cleared in onDestroy; performAction does nothing while it is null.
     */
    private static TabStartAccessibilityService instance = null;
    /**
     * Shared with other classes. ready is reset to false on each connection, and covered
     * navigation keys are consumed only while it is true.
     * waitForAppChangeAndRestartTabStartService is consumed by the next window-state change.
     * launcherOnTop is recomputed on each such change.
     */
    public static boolean ready = false,
            launcherOnTop=false,
            waitForAppChangeAndRestartTabStartService = false;

    @Override
    public void onCreate() {
        instance = this;
    }

    /**
     * Forwards a global action to the running service; exceptions are logged instead of thrown.
     */
    public static void performAction(int action) {
        if (instance != null) {
            try {
                instance.performGlobalAction(action);
            } catch (Exception e) {
                Worker.log(e.getMessage());
            }
        }
    }

    /**
     * Returns true if any enabled accessibility service belongs to this app's package. Entries
     * that throw while being read are skipped.
     */
    public static boolean isTabStartAccessibilityServiceEnabled(Context context)
    {
        AccessibilityManager manager =
                (AccessibilityManager)context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        List<AccessibilityServiceInfo> enabledServices =
                manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
        for (AccessibilityServiceInfo info : enabledServices)
        {
            try {
                if (info.getResolveInfo().serviceInfo.packageName.equals("com.dalrodor.tabstart"))
                    return true;
            }catch(Exception e){;}
        }
        return false;
    }

    /**
     * Matches by class name against every running service; onKeyEvent uses it to confirm
     * TabStartService is running.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance=null;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        ready=false;
    }

    /**
     * Time of the previous key-down while the cover is on; -1 means no earlier press.
     */
    private long lastDownTime=-1L;
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        Worker.log(("EEE : "+event.toString()).substring(0, 100));
        // Content-change events are left out, so only other event types fade TabStartService back
        // in and update its last interaction time.
        if ( event.getEventType () != AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED  ) {
            if (TabStartService.fadedOut) TabStartService.fadeIn(1000);
            TabStartService.lastInteractTime = System.currentTimeMillis();
        }

        try {
            switch (event.getEventType()) {
                case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
                    String sPkgName = event.getPackageName().toString();
                    String sClsName = event.getClassName().toString();

                    // getActivityInfo throws NameNotFoundException for a class that is not an
                    // activity of that package, so such windows leave the recent list unchanged.
                    boolean bIsActivity = (tryGetActivity(new ComponentName(sPkgName, sClsName)) != null);

                    if (bIsActivity) {
                        Worker.updateRecentApp(sPkgName);
                        TabStartService.refreshRecentGvFromoutside();
                    }

                    // One-shot request: the first window change after it is set starts
                    // TabStartService and clears the flag.
                    if( waitForAppChangeAndRestartTabStartService ){
                        waitForAppChangeAndRestartTabStartService=false;
                        startService(new Intent(this, TabStartService.class));
                    }
                    // Compares the event package with the package that resolves as the default
                    // HOME activity.
                    launcherOnTop= getCurrentLauncherPkgName(this).equals(sPkgName);
                    Worker.log("ABBA: " + sPkgName + " : " + sClsName + " , " + (launcherOnTop?"LauncherActivity on top":"not launcher"));

                    if( Worker.getForceOrientation(this,false) && TabStartService.instance!=null && launcherOnTop ){
                        TabStartService.instance.vTab_ForceScreenOrientation(0);
                    }
                    break;
            }
        }catch(Exception e){ Worker.logToFile(this,"TSAS exception 1: "+e.getMessage()); }
    }

    private ActivityInfo tryGetActivity(ComponentName componentName) {
        try {
            return getPackageManager().getActivityInfo(componentName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Resolves ACTION_MAIN with CATEGORY_HOME, restricted to default-capable activities, and
     * returns that activity's package.
     */
    public static String getCurrentLauncherPkgName(Context context) {

        PackageManager localPackageManager = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        return localPackageManager.resolveActivity(
                intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName;

    }

    @Override
    protected boolean onKeyEvent(KeyEvent event) {
        try {

            // When the shield setting is off, any key press only hides the cover and is passed on.
            boolean onVirtualKey = Worker.getShieldSoftKey(this,false);

            if ( TabStartService.instance != null && isServiceRunning(TabStartService.class)) {
                if (!onVirtualKey) {
                    if (TabStartService.coverOn) TabStartService.instance.hideCover();
                    return super.onKeyEvent(event);
                }

                if (TabStartService.coverOn) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        long now = System.currentTimeMillis();
                        long diff = now - lastDownTime;
                        // Two key-downs within 250 ms lift the cover. For example, presses at 1000
                        // and 1200 ms give a diff of 200 and hide it. Presses at 1000 and 1300 ms
                        // give 300 and do not.
                        if (lastDownTime != -1L) {
                            if (diff < 250) {
                                TabStartService.instance.toastCover(false);
                                TabStartService.instance.hideCover();
                            }
                        }
                        lastDownTime = now;
                    }
                    // Navigation keys make the cover glow on key-down. They are consumed only when
                    // ready is true; otherwise they fall out of the switch to the default
                    // handling.
                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_HOME:
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_MENU:
                        case KeyEvent.KEYCODE_SEARCH:
                        case KeyEvent.KEYCODE_SETTINGS:
                        case KeyEvent.KEYCODE_APP_SWITCH:
                            if (event.getAction() == KeyEvent.ACTION_DOWN)
                                TabStartService.instance.glowCover(true);
                            Worker.logToFile(this, "TSAS: Swallow hardkeys and return");
                            if (ready) return true;
                    }
                }
            }
            // Keys not consumed above, including all keys when TabStartService is absent or not
            // running, go to the default handler.
            return super.onKeyEvent(event);
        }catch(Exception e){ Worker.logToFile(this,"TSAS exception 2: "+e.getMessage());
        } return super.onKeyEvent(event);
    }

    @Override
    public void onInterrupt() {}
}
