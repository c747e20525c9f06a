/*
 * Waits for a permission the user was sent to grant, chosen by checkFlag. Once the permission is
 * there, it switches on the matching setting through Worker and reopens PreferencesActivity.
 * Callers set checkFlag and then call tryUpdateSettingPerPermission, which either starts the
 * service or restarts the wait on the running one. The check is a Runnable posted on the service's
 * Handler every 500 ms, and it gives up after a fixed number of rounds. The flag, the round
 * counter and the running instance are static, so a single polling chain serves the whole process.
 */
package com.dalrodor.tabstart;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

public class PermissionCheckService extends Service {
    /**
     * The permission being waited for. nocheck means no wait is pending, and the next round then
     * stops the service.
     */
    public enum checkFlags{nocheck, accessibility, accessibility2, phonecall, writestorage};
    public static checkFlags checkFlag = checkFlags.nocheck;
    private static int tryRoundUpdateSettingPerPermission = 0;
    /**
     * With the 500 ms delay between rounds, 60 rounds give the 30 seconds named in startCheck.
     */
    private static int maxRoundUpdateSettingPerPermission = 60;
    /**
     * Holds the running service itself from onCreate to onDestroy. tryUpdateSettingPerPermission
     * reads null here as "service not running", and otherwise casts it back to call startCheck.
     */
    private static Context mContext;

    private Handler handler;
    /**
     * One polling round. On success it clears checkFlag, so a later round stops the service. It
     * then passes showView as the "showView" extra: 0 for accessibility, 3 for accessibility2, 1
     * for phonecall and 2 for writestorage.
     */
    final Runnable updateSettingPerPermission = new Runnable() {
        public void run() {
            if (checkFlag != checkFlags.nocheck){
                boolean pass = false;
                int showView = -1;

                switch (checkFlag){
                    case accessibility:
                        if (TabStartAccessibilityService.isTabStartAccessibilityServiceEnabled(mContext)){
                            pass = true;
                            showView = 0;
                            checkFlag = checkFlags.nocheck;
                            Worker.setShieldSoftKey(mContext, true);
                        }
                        break;
                    case accessibility2:
                        if (TabStartAccessibilityService.isTabStartAccessibilityServiceEnabled(mContext)){
                            pass = true;
                            showView = 3;
                            checkFlag = checkFlags.nocheck;
                            Worker.setExceptHomeScreen(mContext, true);
                        }
                        break;
                    case phonecall:
                        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED){
                            pass = true;
                            showView = 1;
                            checkFlag = checkFlags.nocheck;
                            Worker.setSkipInCall(mContext, true);
                        }
                        break;
                    case writestorage:
                        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                            pass = true;
                            showView = 2;
                            checkFlag = checkFlags.nocheck;
                            Worker.setPostToGallery(mContext, true);
                        }
                        break;
                }

                if (pass){
                    // The activity is started from a service context, so it needs a new task.
                    Intent preference = new Intent(mContext, PreferencesActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    preference.putExtra("showView", showView);
                    mContext.startActivity(preference);
                }else if (checkFlag != checkFlags.nocheck & ++tryRoundUpdateSettingPerPermission < maxRoundUpdateSettingPerPermission){
                    handler.postDelayed(updateSettingPerPermission, 500);
                }else{
                    stopSelf();
                }
            }else {
                stopSelf();
            }
        }
    };

    /**
     * When no instance exists, the newly started service reaches startCheck through
     * onStartCommand, so both paths begin a fresh 60-round wait.
     */
    public static void tryUpdateSettingPerPermission(Context context){
        if (mContext == null) {
            context.startService(new Intent(context, PermissionCheckService.class));
        }else{
            ((PermissionCheckService) mContext).startCheck();
        }
    }

    @Override
    public void onCreate(){
        super.onCreate();
        mContext = this;
        // The Handler is created on the main thread in onCreate, so every round runs on the main
        // looper.
        handler = new Handler();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        mContext = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        startCheck();
        return START_NOT_STICKY;
    }

    public void startCheck(){
        // Checking the permission, which needs to be handled by Accessibility service, may take a while.
        // Here, assume 30 seconds is enough and wait for permission handling.
        try {
            tryRoundUpdateSettingPerPermission = 0;
            // Removing any pending round first stops a repeated call from running two chains that
            // share one counter.
            handler.removeCallbacks(updateSettingPerPermission);
            handler.postDelayed(updateSettingPerPermission, 500);
        }catch (Exception e){
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


}
