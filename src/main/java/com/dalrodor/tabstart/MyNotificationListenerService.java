/*
 * Notification listener that keeps a static snapshot of the active notifications, at most one per
 * title, for TabStartService to display. When the system connects it, onListenerConnected
 * publishes the instance in MNLSInstance and sets ready; disconnection or destruction clears
 * MNLSInstance again. Each posted or removed notification rebuilds the notifis list and then asks
 * TabStartService to refresh its grid. Static helpers let other code refresh or cancel
 * notifications through the live instance, check whether notification access is granted and the
 * service is running, and request a rebind when access is granted but the service is not running.
 */
package com.dalrodor.tabstart;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;

public class MyNotificationListenerService extends NotificationListenerService {
    /**
     * Stays false until the system connects the listener. Before that, refreshNotification leaves
     * notifis unchanged.
     */
    private boolean ready = false;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MNLSInstance = null;
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        MNLSInstance = null;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public void onListenerConnected() {

        ready = true;
        MNLSInstance = MyNotificationListenerService.this;
    }

    /**
     * Set only while connected. The static helpers below do nothing while it is null.
     */
    public static MyNotificationListenerService MNLSInstance = null;
    /**
     * Last snapshot built by refreshNotification. It is null until the first refresh and is
     * replaced by a new list each time rather than edited in place.
     */
    public static ArrayList<Worker.notifi> notifis;


    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        refreshNotification();
        TabStartService.refreshNotifisGridFromoutside();
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        refreshNotification();
        TabStartService.refreshNotifisGridFromoutside();
    }

    /**
     * Builds a new list from getActiveNotifications and assigns it to notifis only at the end, so
     * readers see either the old list or the finished new one.
     */
    private void refreshNotification() {
        ArrayList<Worker.notifi> tz = new ArrayList<>();
        // titles already added, so each title shows only once
        HashSet<String> inclusionList = new HashSet<>();
        if (ready == true) {
            try {
                StatusBarNotification[] notis = this.getActiveNotifications();
                for (int i = 0; i < notis.length; i = i + 1) {
                    try {
                        Notification n = notis[i].getNotification();
                        PendingIntent pi = n.contentIntent;
                        // Concatenating with "" turns a null ticker into text instead of throwing.
                        String ticker = "" + n.tickerText;
                        int id = notis[i].getId();
                        String pk = notis[i].getPackageName();
                        String key = "";
                        // key and groupKey come from newer APIs and stay empty on older versions.
                        // clearNotification uses them from Lollipop on.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
                            key = notis[i].getKey();
                        String groupKey = "";
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            groupKey = notis[i].getGroupKey();
                        // Before KitKat the extras count as empty, so title and text stay empty.
                        Bundle extras = Bundle.EMPTY;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                            extras = n.extras;
                        String title = "";
                        if (extras.containsKey(Notification.EXTRA_TITLE)) {
                            title = "" + extras.get(Notification.EXTRA_TITLE);
                        }
                        String tag = notis[i].getTag();
                        // A notification whose title was already added is skipped. If two
                        // notifications are both titled "Mail", only the first one returned is
                        // kept, and notifications with no title all share the empty title, so only
                        // one of them is kept.
                        if (inclusionList.contains(title)) continue;
                        String text = "";
                        if (extras.containsKey(Notification.EXTRA_TEXT)) {
                            text = extras.get(Notification.EXTRA_TEXT).toString();
                        }
                        Drawable icon = null;
                        try {
                            // The small icon is read as an Icon from M on and as a resource id
                            // before that, then passed through Theme.maskCut with the theme's text
                            // color. A failure here is logged, and the entry keeps a null icon
                            // instead of being dropped.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                icon = n.getSmallIcon().loadDrawable(this);
                            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                icon = getDrawable(n.icon);
                            else
                                icon = getResources().getDrawable(n.icon);
                            icon = Theme.maskCut(icon, 185, 185, DisplayMetrics.DENSITY_XXXHIGH, Worker.getTheme(this, 0).textColor, false);
                        } catch (Exception icone) {
                            Worker.log(icone.getMessage());
                        }
                        Worker.notifi tn = new Worker.notifi(id, pk, key, groupKey, pi, icon, ticker, title, text, tag);
                        tz.add(tn);
                        inclusionList.add(title);
                    } catch (Exception ex) {
                        // Any other failure skips only this notification. The outer catch handles
                        // a failure of getActiveNotifications itself, after which the list that
                        // was built so far is still assigned.
                        Worker.log(ex.getMessage());
                    }

                }
            } catch (Exception ex) {
                Worker.log(ex.getMessage());
            }
            notifis = tz;

        }
    }

    /**
     * For callers outside the listener. It rebuilds the snapshot and refreshes the grid, but only
     * while the listener is connected.
     */
    public static void invalidateNotifications() {
        if (MNLSInstance != null) {
            MNLSInstance.refreshNotification();
            TabStartService.refreshNotifisGridFromoutside();
        }
    }

    public static void clearNotifications() {
        if (MNLSInstance != null) {
            MNLSInstance.cancelAllNotifications();
        }
    }

    public static void clearNotification(Worker.notifi tn) {

        if (MNLSInstance != null) {
            // From Lollipop, cancels by key, passing the group key to the same call first. Older
            // versions cancel by package, tag and id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                MNLSInstance.cancelNotification(tn.groupKey);
                MNLSInstance.cancelNotification(tn.key);
            } else
                MNLSInstance.cancelNotification(tn.pkg, tn.tag, tn.id);
        }
    }

    /**
     * If access is granted but the service is missing from the running list, a rebind is
     * requested. If access is not granted, it can open the notification access settings as a new
     * task, because the context may not be an activity, and it can show a toast.
     */
    public static void ensure(Context context, boolean launchInSettings, boolean showToast) {
        if (isEnabled(context)) {
            if (!isRunning(context)) {
                reEnable(context);
            }

        } else {
            if (launchInSettings) {
                context.startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            if (showToast) {
                Toast.makeText(context, context.getString(R.string.need_notification_access), Toast.LENGTH_SHORT).show();

            }
        }
    }

    public static boolean isEnabled(Context context) {
        String readable = context.getPackageName();
        // The secure setting holds the enabled listeners as flattened component names joined by
        // ':'. Access counts as granted if any entry belongs to this package, and an empty or null
        // setting means none.
        String flat = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        if (!TextUtils.isEmpty(flat)) {
            String[] friendly = flat.split(":");
            for (int i = 0; i < friendly.length; i++) {
                ComponentName cn = ComponentName.unflattenFromString(friendly[i]);
                if (cn != null && TextUtils.equals(readable, cn.getPackageName()))
                    return true;
            }
        }
        return false;
    }


    public static boolean isRunning(Context context) {

        // Scans the running services for this class name. Integer.MAX_VALUE asks for the whole
        // list.
        for (ActivityManager.RunningServiceInfo serviceInfo : ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE))
            if (MyNotificationListenerService.class.getName().equals(serviceInfo.service.getClassName()))
                return true;

        return false;
    }

    private static void reEnable(Context context) {
        // From Android N the public requestRebind call is used. Before that, the component is set
        // to enabled without killing the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationListenerService.requestRebind(new ComponentName(context.getPackageName(), MyNotificationListenerService.class.getName()));
        } else {
            context.getPackageManager().setComponentEnabledSetting(new ComponentName(context.getPackageName(), MyNotificationListenerService.class.getName()), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }
    }
}
