/*
 * Gets TabStartService into the foreground with a low-importance notification built here, starting
 * that service and waiting for it when it is not yet running. Once TabStartService holds the
 * notification under id 114, the proxy briefly goes to the foreground with the same id and
 * notification. It then drops its own foreground state and stops itself.
 */
package com.dalrodor.tabstart;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/*
 Use this class to start TabStartService safely.
 It starts TabStartService, brings it to the foreground and then closes itself.
*/
public class ProxyService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){

        // This base context is used to start TabStartService when no instance exists yet.
        final Context context = getBaseContext();

        NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created from API 26 on, where notifications need one. The builder always
        // uses the channel id "Service start", which must match this channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("Service start", "Service start", android.app.NotificationManager.IMPORTANCE_LOW);
            mChannel.setDescription("Service notice");
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            try {
                mNM.createNotificationChannel(mChannel);
            } catch (NullPointerException e) {
                Worker.log(e.getMessage());
            }
        }
        // The notification has no content intent and is auto-cancelled. Both services are given
        // this same object.
        final Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle("Service start")
                .setContentText("Service start")
                .setSmallIcon(R.drawable.spoticon256_transparent)
                .setContentIntent(null)
                .setAutoCancel(true)
                .setChannelId("Service start")
                .build();

        // Fast path: TabStartService is already running, so all steps happen synchronously inside
        // onStartCommand.
        if (TabStartService.instance != null){
            TabStartService.instance.startForeground(114, notification);
            startForeground(114, notification);
            stopForeground(true);
            stopSelf();
        }else {
            context.startService(new Intent(context, TabStartService.class));

            // The wait runs on its own thread so onStartCommand can return while TabStartService
            // is being created. The thread checks the instance every 100 ms and goes on only once
            // it is set.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (TabStartService.instance == null) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                        }
                    }
                    TabStartService.instance.startForeground(114, notification);
                    startForeground(114, notification);
                    stopForeground(true);
                    stopSelf();
                }
            }).start();
        }

        // Not sticky: if the system kills the proxy, it is not recreated without a new start
        // request.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
