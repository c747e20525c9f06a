package com.dalrodor.tabstart;

import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import java.util.ArrayList;

/**
 * Service that runs the quick commands picked from the command grid and keeps their toggle button
 * icons in step with system state.
 */
public class TabStartService extends Service {
    public static TabStartService instance;

    private ImageButton rotationBtn, muteBtn, muteMediaBtn;

    private ImageButton wifiBtn, hotspotBtn, bluetoothBtn;
    private ImageButton mobiledataBtn, brightnessBtn, flightmodeBtn;
    private ImageButton locationBtn;

    ArrayList<Command> gridCmd;

    enum cmdFunc
    {
        orientation,
        textAssistant,
        voiceAssistant,
        flashLight,
        ringVolume,
        mediaVolume,
        calculator,
        calendar,
        screenOff,
        camera,
        setting,
        screenshot,
        notification,
        wifi,
        hotspot,
        bluetooth,
        flighmode,
        mobiledata,
        location,
        powermenu,
        brightness
    }

    private static int savedMediaVol = -1;
    private static int savedRingVol = -1;
    public static boolean isFlashOn;
    private static Camera camera;
    Drawable
            ringVolumeDrawable, ringVolumeMuteDrawable,
            flightmodeOnDrawable, flightmodeOffDrawable,
            hotspotOnDrawable, hotspotOffDrawable,
            locationOnDrawable, locationOffDrawable,
            bluetoothOnDrawable, bluetoothOffDrawable,
            wifiOnDrawable, wifiOffDrawable,
            mediaVolumeDrawable, mediaMuteVolumeDrawable,
            brightnessAutoDrawable, brightnessNoneAutoDrawable,
            mobiledataOnDrawable, mobiledataOffDrawable;

    /**
     * Static, so resolved intents are shared by every service object in the process.
     */
    private static Intent settingIntent, calcIntent, calendarIntent, cameraIntent, screenshotIntent;
    ResolveInfo ri;
    private PackageManager pm;
    Intent testIntent;

    private int mCmdW;
    private int mCmdH;

    boolean isPhoneStandup;
    boolean isPhoneLeftRoll;

    private ImageButton createCmdImageButton() {
        ImageButton b = new ImageButton(this);
        // AbsListView layout params are used so the button can sit in a list or grid adapter view.
        // mCmdW and mCmdH must be set before this is called.
        b.setLayoutParams(new AbsListView.LayoutParams(mCmdW, mCmdH));
        b.setScaleType(ImageView.ScaleType.FIT_CENTER);
        b.setBackgroundColor(Color.TRANSPARENT);
        b.setPadding(1,1,1,1);
        return b;
    }

    public void executeCommand(Context context, int itemPosition) {
        // itemPosition indexes gridCmd directly, so a position outside the list throws.
        executeCommand(context, gridCmd.get(itemPosition).cmdFunc);
    }

    public void executeCommand(Context context, cmdFunc func) {
        switch (func) {
            case setting:
                {
                    if (settingIntent != null)
                        this.startActivity(settingIntent);
                    else
                        Toast.makeText(this, getString(R.string.setting_activity_not_found), Toast.LENGTH_SHORT).show();
                    break;
                }
            case calculator:
                {
                    if (calcIntent != null)
                        this.startActivity(calcIntent);
                    break;
                }
            case calendar:
                {
                    if (calendarIntent != null)
                        this.startActivity(calendarIntent);
                    break;
                }
            case camera:
            {
                if (cameraIntent != null)
                    this.startActivity(cameraIntent);
            }
            break;
            case ringVolume:
                {
                    // savedRingVol is -1 only while the ring stream is not muted by this toggle.
                    // Any other value is the level to restore, so the first tap stores the level
                    // and sets 0 and the next tap restores it.
                    if (savedRingVol == -1)
                    {
                        savedRingVol = Worker.getVolume(this, true);
                        Worker.setVolume(this, true, 0, false);
                    }
                    else {
                        // If the stream was already silent when muted, restoring 0 would do
                        // nothing, so half of the maximum is used instead. With a maximum of 7,
                        // integer division gives 3.
                        if (savedRingVol == 0) {
                            savedRingVol = Worker.getMaxVolume(this, true) / 2;
                        }
                        Worker.setVolume(this, true, savedRingVol, false);
                        savedRingVol = -1;
                    }
                    break;
                }
            case mediaVolume:
                {
                    // Same toggle as ringVolume but on the media stream. The saved levels are
                    // static, so the toggle state outlives one service object in the same process.
                    if (savedMediaVol == -1)
                    {
                        savedMediaVol = Worker.getVolume(this, false);
                        Worker.setVolume(this, false, 0, false);
                    }
                    else {
                        // Restoring a saved 0 would leave media silent, so half the media maximum
                        // is used. With a maximum of 15, that gives 7.
                        if (savedMediaVol == 0) {
                            savedMediaVol = Worker.getMaxVolume(this, false) / 2;
                        }
                        Worker.setVolume(this, false, savedMediaVol, false);
                        savedMediaVol = -1;
                    }
                    break;
                }
            case flashLight:
                // Below Android M the flash is driven through the Camera API and needs the camera
                // permission first. On M and later toggleFlashLight handles it.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                {
                    if (isCameraPermissionGranted(true))
                    {
                        if (isFlashOn == true){
                            turnFlashOff();
                        } else{
                            turnFlashOn();
                        }
                    }
                }
                else
                    toggleFlashLight();
                break;
            case orientation:
                {
                    // Nothing happens when no rotation button was created.
                    if (rotationBtn == null) return;
                    // Changing system settings needs the write-settings permission. Without it,
                    // the user is asked to grant it instead.
                    if(isWriteSettingPermitted(instance)){
                        // A locked orientation is unlocked. Otherwise the screen is locked to the
                        // value picked from the phone's posture flags.
                        if (isDefaultScreenOrientationLocked()){
                            setScreenOrientation(true, 0);
                        }
                        else{
                            int ori = 1;
                            if (isPhoneStandup) ori = 0;
                            else if (isPhoneLeftRoll) ori =1;
                            else ori = 3;
                            setScreenOrientation(false, ori);
                        }
                    } else
                    {
                        confirmAndShowWriteSetting();
                    }
                }
                    break;
                case wifi:
                    // Wi-Fi is not toggled while the hotspot is on. The user is told to turn the
                    // hotspot off first.
                    if (Helper.WifiHotSpot.isWifiAPEnabled(this)) {
                        Toast.makeText(this, getString(R.string.need_turnoff_hotspot) , Toast.LENGTH_SHORT).show();
                    } else {
                        Helper.Wifi.toggleWifi(this);
                    }
                    break;
                case hotspot:
                {
                    if (isWriteSettingPermitted(this))
                        Helper.WifiHotSpot.toggleWifiHotspotState(this);
                    else
                        confirmAndShowWriteSetting();
                    break;
                }
                case bluetooth:
                {
                    Helper.Bluetooth.toggleBluetooth();
                    break;
                }
                case mobiledata:
                {
                    // Mobile data is not toggled while flight mode is on.
                    if (Helper.FlightMode.isFlightModeOn(this))
                        Toast.makeText(this, getString(R.string.mobile_data_disable_during_flightmode) , Toast.LENGTH_SHORT).show();
                    else Helper.MobileData.toggleMobileData(this, true);
                    break;
                }
                case flighmode:
                {
                    Helper.FlightMode.toggleFlightMode(this, true);
                    break;
                }
                case location:
                {
                    Helper.Location.openLocationSetting(this, true);
                    break;
                }
                case screenOff:
                    if (isWriteSettingPermitted(this))
                    {
                        setScreenOff();
                    }
                    else{
                        confirmAndShowWriteSetting();
                    }
                    break;
                case screenshot:
                {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                        Toast.makeText(this, getString(R.string.screen_shot_need_android_m) , Toast.LENGTH_SHORT).show();
                    else
                    {
                        if (screenshotIntent != null)
                            this.startActivity(screenshotIntent);
                    }
                    break;
                }
            case voiceAssistant:
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        startActivity(new Intent("android.intent.action.VOICE_ASSIST")
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } else {
                        Toast.makeText(instance, instance.getString(R.string.api_16_required), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(this, context.getString(R.string.no_app_process_command) , Toast.LENGTH_SHORT).show();
                    Worker.log(e.getMessage());
                }
                break;
                case brightness:
                {
                    if (isBrightessModeAuto())
                    {
                        setBrightnessMode(false);
                    }
                    else{
                        setBrightnessMode(true);
                    }
                    break;
                }
                case textAssistant:
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            startActivity(new Intent(Intent.ACTION_ASSIST)
                                    .addCategory(Intent.CATEGORY_DEFAULT)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        } else {
                            Toast.makeText(instance, instance.getString(R.string.api_16_required), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(this, context.getString(R.string.no_app_process_command) , Toast.LENGTH_SHORT).show();
                        Worker.log(e.getMessage());
                    }
                    break;
                case notification:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // Global actions go through the accessibility service. When it is off, the
                    // user is sent to the accessibility settings to enable it.
                    if (TabStartAccessibilityService.isTabStartAccessibilityServiceEnabled(instance)) {
                        TabStartAccessibilityService.performAction(TabStartAccessibilityService.GLOBAL_ACTION_NOTIFICATIONS);
                    }
                    else{
                        Toast.makeText(instance, getString(R.string.accessibility_service_note_notification) , Toast.LENGTH_SHORT).show();
                        instance.startActivity(new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                }
                else{
                    Toast.makeText(instance, instance.getString(R.string.api_16_required) , Toast.LENGTH_SHORT).show();
                }
                break;
            case powermenu:
                // The power dialog global action needs Android Lollipop or later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (TabStartAccessibilityService.isTabStartAccessibilityServiceEnabled(instance)) {
                        TabStartAccessibilityService.performAction(TabStartAccessibilityService.GLOBAL_ACTION_POWER_DIALOG);
                    }
                    else{
                        Toast.makeText(instance, getString(R.string.accessibility_service_note_notification) , Toast.LENGTH_SHORT).show();
                        instance.startActivity(new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                }
                else{
                    Toast.makeText(instance, instance.getString(R.string.api_21_required) , Toast.LENGTH_SHORT).show();
                }
                break;

        }
    }

    private int getBrightnessMode()
    {
        try {
            return Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
        } catch (Exception e) {
            return -1;
        }
    }

    private boolean isBrightessModeAuto()
    {
        // A failed read gives -1, which counts as not auto. The brightness toggle then switches to
        // auto mode.
        return getBrightnessMode() == 1;
    }

    private int getCurrentBrightness()
    {
        try {
            return Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {
            return -1;
        }
    }


    public void adjustBrightness(int delta)
    {
        int tobeSetValue = -1;
        // Auto mode is switched off first so the adjusted level takes effect as a manual
        // brightness.
        if (isBrightessModeAuto())
        {
            setBrightnessMode(false);
        }

        // If the brightness read fails, currentVal is -1. A delta of +10 then writes 9, not 10.
        int currentVal = getCurrentBrightness();
        tobeSetValue = currentVal + delta;
        // Keeps the result in 0..255. For example, 250 + 20 gives 270, which is stored as 255, and
        // 5 - 20 gives 0.
        tobeSetValue = Math.max(0, Math.min(255, tobeSetValue));
        setBrightness(tobeSetValue);
        Worker.log("Adjust Brightness to value: " + tobeSetValue);
    }

    private void setBrightness(int value)
    {
        // Clamped again because callers other than adjustBrightness may pass any int.
        if (value > 255) value = 255;
        if (value < 0) value = 0;
        try {
            if (isWriteSettingPermitted(instance)) {
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, value);
            }
            else
            {
                Toast.makeText(instance, getResources().getString(R.string.change_system_setting_needed), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Worker.log(e.getMessage());
        }
    }

    private void setBrightnessMode(boolean isAuto)
    {
        try {
            if (isWriteSettingPermitted(this)) {
                // 1 is automatic and 0 is manual, matching the values read back by
                // isBrightessModeAuto.
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, isAuto ? 1 : 0);
            }
            else{
                Toast.makeText(this, getResources().getString(R.string.change_system_setting_needed), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Worker.log(e.getMessage());
        }
    }

    private void confirmAndShowWriteSetting()
    {
        // A service has no AppCompat theme, so the builder gets an AppCompat dialog theme through
        // the wrapper.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert))
                .setCancelable(true)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        registerWriteSettingPermission(true, TabStartService.this);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .setMessage(this.getString(R.string.change_system_setting_needed));

        AlertDialog dialog = builder.create();
        // The dialog is shown from a service, so it needs a system window type
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // From Android O on, apps must use TYPE_APPLICATION_OVERLAY for such windows, and
            // showing one needs the draw-over-other-apps permission.
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        } else {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        dialog.show();
    }

    /**
     * Each refresh returns early when its button was never created. Otherwise it picks the icon
     * from the current system state.
     */
    private void refreshMuteBtn() {
        if (muteBtn == null) return;

        int vol = Worker.getVolume(this, true);
        muteBtn.setImageDrawable((vol == 0) ? ringVolumeMuteDrawable : ringVolumeDrawable);
        muteBtn.invalidate();
    }

    private void refreshMuteMediaBtn() {
        if (muteMediaBtn == null) return;

        int vol = Worker.getVolume(this, false);
        muteMediaBtn.setImageDrawable((vol == 0) ? mediaMuteVolumeDrawable : mediaVolumeDrawable);
        muteMediaBtn.invalidate();
    }

    private void refreshWifiBtn() {
        if (wifiBtn == null) return;

        boolean wifiEnabled = Helper.Wifi.isWifiEnabled(this);
        wifiBtn.setImageDrawable(wifiEnabled ? wifiOnDrawable : wifiOffDrawable);
        wifiBtn.invalidate();
    }

    private void refreshHotspotBtn () {
        if (hotspotBtn == null) return;

        boolean hotspotOn = Helper.WifiHotSpot.isWifiAPEnabled(this);
        hotspotBtn.setImageDrawable(hotspotOn ? hotspotOnDrawable : hotspotOffDrawable);
        hotspotBtn.invalidate();

    }
    private void refreshBluetootBtn() {
        if (bluetoothBtn == null) return;

        boolean btOn = Helper.Bluetooth.isBluetoothOn();
        bluetoothBtn.setImageDrawable(btOn ? bluetoothOnDrawable : bluetoothOffDrawable);
        bluetoothBtn.invalidate();
    }

    private void refreshMobiledataBtn(){
        if (mobiledataBtn == null) return;

        boolean mobiledataOn = Helper.MobileData.isMobileDataOn(this);
        mobiledataBtn.setImageDrawable(mobiledataOn ? mobiledataOnDrawable : mobiledataOffDrawable);
        mobiledataBtn.invalidate();
    }

    private void refreshLocationBtn() {
        if (locationBtn == null) return;

        boolean locationOn = Helper.Location.isLocationOn(this);
        locationBtn.setImageDrawable(locationOn ? locationOnDrawable : locationOffDrawable);
        locationBtn.invalidate();
    }

    private void refreshFlightmodeBtn()
    {
        if (flightmodeBtn == null) return;

        boolean flightmodeOn = Helper.FlightMode.isFlightModeOn(this);
        flightmodeBtn.setImageDrawable(flightmodeOn ? flightmodeOnDrawable : flightmodeOffDrawable);
        flightmodeBtn.invalidate();
    }

    private void refreshBrightnessBtn() {
        if (brightnessBtn == null) return;

        boolean auto = isBrightessModeAuto();
        brightnessBtn.setImageDrawable(auto ? brightnessAutoDrawable : brightnessNoneAutoDrawable);
        brightnessBtn.invalidate();
    }



    long homeWeGoDelay;
    boolean cancelGoingHome;
    private Handler handler;

    public void startHomeWeGo(final Context context) {
        // cancelGoingHome is read when the runnable fires, not when it is posted, so setting it
        // during the delay still stops the trip home. handler must be set before this is called.
        handler.postDelayed(new Runnable() {
            public void run() {
                if ( !cancelGoingHome ) homeWeGo(context);
            }
        }, homeWeGoDelay);
    }

    public static void homeWeGo(Context context) {
        Intent intentToClose = new Intent( Intent.ACTION_CLOSE_SYSTEM_DIALOGS );
        Intent intentHome = new Intent( Intent.ACTION_MAIN )
                .addCategory( Intent.CATEGORY_HOME )
                .addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        // System dialogs and the notification shade are closed before home is started so they do
        // not stay over the home screen.
        context.sendBroadcast( intentToClose );
        context.startActivity(intentHome);
    }

    public static void backWeGo(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Relies on the static instance, so the service must exist when this is called.
            if (TabStartAccessibilityService.isTabStartAccessibilityServiceEnabled(instance)) {
                TabStartAccessibilityService.performAction(TabStartAccessibilityService.GLOBAL_ACTION_BACK);
            }
            else{
                instance.startActivity(new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                Toast.makeText(instance, instance.getString(R.string.accessibility_service_note) , Toast.LENGTH_SHORT).show();
            }
        }
        else{
            Toast.makeText(instance, instance.getString(R.string.api_16_required) , Toast.LENGTH_SHORT).show();
        }
    }
    public static void recentWeGo(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (TabStartAccessibilityService.isTabStartAccessibilityServiceEnabled(instance)) {
                TabStartAccessibilityService.performAction(TabStartAccessibilityService.GLOBAL_ACTION_RECENTS);
            }
            else{
                instance.startActivity(new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                Toast.makeText(instance, instance.getString(R.string.accessibility_service_note) , Toast.LENGTH_SHORT).show();
            }
        }
        else{
            Toast.makeText(instance, instance.getString(R.string.api_16_required) , Toast.LENGTH_SHORT).show();
        }
    }

    private void initSettingIntent() {
        // The resolved intent is cached in a static field, so the lookup runs once per process.
        // Any failure leaves it null, and executeCommand then shows the not-found toast.
        if (settingIntent != null) return;
        testIntent = new Intent(Settings.ACTION_SETTINGS);
        // Finds the activity that handles the settings action, then launches that activity's
        // package through its launch intent.
        ri = getPackageManager().resolveActivity(testIntent, 0);
        if (ri == null) return;

        try {
            PackageInfo info = pm.getPackageInfo(ri.activityInfo.packageName, 0);
            if (info == null) return;
            Intent i = pm.getLaunchIntentForPackage(info.packageName);
            if (i != null)
                settingIntent = i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        catch (Exception e) {}
    }


}
