/*
 * On its broadcast, starts Worker initialisation on a separate thread and, only if the overlay
 * permission is granted, starts TabStartService. Nothing orders the two, so the service may start
 * before Worker.init has finished.
 */
package com.dalrodor.tabstart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class Receiver_Boot extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Worker.logToFile(context, "||Bootreceiver: Worker.init ...");
                // The application context outlives this broadcast, unlike the context the receiver
                // is given.
                Worker.init(context.getApplicationContext(), true);
            }
        }).start();

        if (TabStartService.isOverlayPermissionGranted(context)) {
            Worker.logToFile(context, "||Bootreceiver: Starting service ...");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
                context.startService(new Intent(context, TabStartService.class));
            } else {
                // From Android 8 on, a background start must use startForegroundService, and the
                // service must then call startForeground within a short time.
                context.startForegroundService(new Intent(context, TabStartService.class));
            }
        }else {
            Worker.logToFile(context, "||Bootreceiver: No overlay permission granted");
        }
    }
}
