package com.dalrodor.tabstart;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import java.util.List;

public class TabStartService extends Service {
    private static Camera.Parameters params;
    private static Camera camera;
    private static boolean flashInit = false;
    public static boolean isFlashOn = false;

    public boolean mExceptHomeScreen = false;
    public static TabStartService instance;

    private PackageManager pm;

    static Vibrator v;

    /**
     * -2 means "no screen settings saved". turnOffScreenWithTimeOut stores the user's values only
     * when this is -2, and revertScreenTimeOut sets it back to -2 after writing them back.
     */
    private static int defTimeOut = -2;
    private static int defBrightness = -2;
    private static int defBrightnessmode = -2;

    private static Intent cameraIntent;
    private static Intent calcIntent;
    private static Intent screenshotIntent;
    private static Intent calendarIntent;


    public String currentCameraPackageName;

    private Handler handler;
    private int totalWidth;
    int longpressstarty;
    int longpressstartx;
    int X1;
    int Y1;

    private ImageButton rotationBtn;
    private ImageButton flashLightBtn;
    private ImageButton portraitBtn;
    private ImageButton landscapeBtn;
    private ImageButton autoRotateBtn;
    private RelativeLayout screenOrientationMenuBox;
    private RelativeLayout.LayoutParams screenOrientationMenuBoxContentLayoutParams;

    private void initCameraIntent(boolean forceReload) {
        // Uses the non-short-circuit OR. A rebuild happens when forced or when nothing is cached,
        // and the cache is cleared first so a failed lookup leaves it null.
        if (forceReload | cameraIntent == null) {
            cameraIntent = null;

            //ok then get the prefered one by the user
            String packageName = Worker.getPreferCamera(instance, "");

            // An empty preference means none was chosen, so the lookup falls through to detection.
            if (!packageName.equals("")) {
                try {
                    PackageInfo pinfo = instance.getPackageManager().getPackageInfo(packageName, 0);
                    if (pinfo != null) {
                        Intent intent = pm.getLaunchIntentForPackage(pinfo.packageName);
                        if (intent != null) {
                            cameraIntent = intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                    }

                } catch (Exception e) {
                }
            }

            // Takes the first app that handles image capture and launches it through its normal
            // launch intent, not through the capture action.
            if (cameraIntent == null) {
                //detect the default camera app
                testIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                resinf = getPackageManager().queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY);
                if (resinf != null && resinf.size() > 0 && resinf.get(0) != null) {
                    currentCameraPackageName = resinf.get(0).activityInfo.packageName;

                    try {
                        PackageInfo pinfo = instance.getPackageManager().getPackageInfo(currentCameraPackageName, 0);
                        if (pinfo != null) {
                            Intent intent = pm.getLaunchIntentForPackage(pinfo.packageName);
                            if (intent != null) {
                                cameraIntent = intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    private void initCalculatorIntent(boolean forceReload) {
        if (forceReload | calcIntent == null) {
            calcIntent = null;

            //ok then get the prefered one by the user
            String packageName = Worker.getPreferCalculator(instance, "");

            if (!packageName.equals("")) {
                try {
                    PackageInfo pinfo = instance.getPackageManager().getPackageInfo(packageName, 0);
                    if (pinfo != null) {
                        Intent intent = pm.getLaunchIntentForPackage(pinfo.packageName);
                        if (intent != null) {
                            calcIntent = intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                    }

                } catch (Exception e) {
                }
            }

            // Fallback: the first entry whose app or package name contains "calculator",
            // case-insensitively, ends the scan.
            if (calcIntent == null) {
                Object[] arr = null;
                try {
                    // If the array copy throws, arr stays null and the scan is skipped.
                    arr = Worker.allPInfo.values().toArray();
                } catch (Exception e) {
                    Worker.logToFile(instance, "May be conncurrent exception here if Worker.allPInfo is accessed concurrently: " + e.getMessage());
                }

                if (arr != null)
                    for (int i = 0; i < arr.length; i++) {

                        Worker.PInfo pinfo = (Worker.PInfo) arr[i];
                        if (pinfo.mPackageInfo.applicationInfo != null) {
                            if (pinfo.mAppName.toLowerCase().contains("calculator") || pinfo.mPkgName.toLowerCase().contains("calculator")) { //detect the calculator by its name
                                if (pinfo.mLaunchIntent != null)
                                    calcIntent = pinfo.mLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                break;
                            }

                        } else {
                            Worker.log("Hey");
                        }

                    }
            }
        }
    }

    public void initCalendarIntent(boolean forceReload) {
        if (forceReload | calendarIntent == null) {
            calendarIntent = null;

            //ok then get the prefered one by the user
            String packageName = Worker.getPreferCalendar(instance, "");

            if (!packageName.equals("")) {
                try {
                    PackageInfo pinfo = instance.getPackageManager().getPackageInfo(packageName, 0);
                    if (pinfo != null) {
                        Intent intent = pm.getLaunchIntentForPackage(pinfo.packageName);
                        if (intent != null) {
                            calendarIntent = intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                    }

                } catch (Exception e) {
                }
            }

            if (calendarIntent == null) {
                //detect the default calendar app
                testIntent = new Intent("android.intent.action.MAIN")
                        .addCategory("android.intent.category.APP_CALENDAR");


                // Resolves the app registered for the calendar category. A null result leaves
                // calendarIntent null.
                ri = pm.resolveActivity(testIntent, 0);

                if (ri != null) {

                    try {
                        PackageInfo pinfo = instance.getPackageManager().getPackageInfo(ri.activityInfo.packageName, 0);
                        if (pinfo != null) {
                            Intent intent = pm.getLaunchIntentForPackage(pinfo.packageName);
                            if (intent != null) {
                                calendarIntent = intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
    }


    /**
     * Built once and never reloaded.
     */
    public void initScreenShotIntent() {
        if (screenshotIntent == null) {
            screenshotIntent = new Intent(instance, ScreenShotActivity.class);
            screenshotIntent = screenshotIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
    }

    /**
     * Returns false when the permission is missing and, if asked, opens the activity that requests
     * it.
     */
    public boolean isCameraPermissionGranted(boolean showRegisterIfNot) {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            if (showRegisterIfNot) {
                Intent regIntent = new Intent(this, RegisterCameraActivity.class);
                regIntent = regIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(regIntent);
            }

            return false;
        }

        return true;
    }

    public boolean isCallPermissionGranted(boolean showRegisterIfNot, String calledPhoneNumberOnSucess) {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {

            if (showRegisterIfNot) {
                Intent regIntent = new Intent(this, RegisterCallActivity.class);
                regIntent = regIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // The number is handed on so the call can be placed once permission is granted.
                regIntent.putExtra("phoneNumberToCallOnSucess", calledPhoneNumberOnSucess);

                startActivity(regIntent);
            }

            return false;
        }

        return true;
    }


    /**
     * Legacy Camera path. The device must report both a camera and a flash. Once open, camera and
     * params are kept in static fields and reused until releaseCamera or an error clears
     * flashInit.
     */
    public boolean initFlash() {
        if (flashInit) return true;
        try {
            boolean deviceHasCamera = this.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager
                    .FEATURE_CAMERA);
            boolean deviceHasCameraFlash = this.getApplicationContext().getPackageManager().hasSystemFeature
                    (PackageManager.FEATURE_CAMERA_FLASH);
            if (deviceHasCamera && deviceHasCameraFlash) {
                camera = Camera.open();
                camera.setErrorCallback(eb);
                params = camera.getParameters();

                if (camera != null && params != null) {
                    flashInit = true;
                    return true;
                }

            }
        } catch (Exception e) {
            Worker.log(e.getMessage());
        }
        return false;
    }

    /**
     * Torch mode needs the preview running. On failure the flags are reset so the next call runs
     * initFlash again.
     */
    public boolean turnFlashOn() {
        try {
            if (!flashInit) {
                if (!initFlash())
                    return false;
            }

            if (camera != null && params != null) {

                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(params);
                camera.startPreview();
                isFlashOn = true;
                return true;
            }
        } catch (RuntimeException e) {
            flashInit = false;
            isFlashOn = false;
            Log.e("Camera error: ", e.getMessage());
        }
        return false;
    }

    /**
     * Does nothing if the camera was never opened.
     */
    public void turnFlashOff() {
        if (params != null && camera != null) {
            try {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(params);
                camera.stopPreview();
                isFlashOn = false;
            } catch (Exception e) {
                flashInit = false;
                isFlashOn = false;
                Worker.log(e.getMessage());
            }

        }
    }

    /**
     * Callbacks are detached before release, and the flags are reset so initFlash reopens the
     * camera next time.
     */
    public void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.setErrorCallback(null);
            camera.release();
            params = null;
            camera = null;
            flashInit = false;
            isFlashOn = false;

            System.gc();

        }
    }

    Intent testIntent;


    List<ResolveInfo> resinf;
    ResolveInfo ri;
    Camera.ErrorCallback eb;
    Object mCameraManager;
    Object torchCallback;

    boolean flashOn;


    /**
     * Passing a null handler delivers torch callbacks on the calling thread's looper. flashOn
     * mirrors the state the system reports, and toggleFlashLight inverts that value, so the toggle
     * depends on this callback being registered.
     */
    void registerTorchCallback() {
        if (mCameraManager == null)
            mCameraManager = getSystemService(CAMERA_SERVICE);
        if (torchCallback == null) {
            torchCallback = new CameraManager.TorchCallback() {
                @Override
                public void onTorchModeUnavailable(String cameraId) {
                    super.onTorchModeUnavailable(cameraId);
                }

                @Override
                public void onTorchModeChanged(String cameraId, boolean enabled) {
                    super.onTorchModeChanged(cameraId, enabled);
                    flashOn = enabled;
                    if (flashLightBtn != null)
                        flashLightBtn.setImageResource(flashOn ? R.drawable.flashlight_on : R.drawable.flashlight_off);
                }
            };
        }
        ((CameraManager) mCameraManager).registerTorchCallback((CameraManager.TorchCallback) torchCallback, null);
    }

    void unregisterTorchCallback() {
        if (mCameraManager != null && torchCallback != null)
            ((CameraManager) mCameraManager).unregisterTorchCallback((CameraManager.TorchCallback) torchCallback);
        else Worker.log("Hey !");
    }

    /**
     * Always uses the first camera id. An empty id list throws here and ends in the error toast.
     */
    private void toggleFlashLight() {
        try {
            if (mCameraManager == null)
                mCameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);

            String[] cameraIids = ((CameraManager) mCameraManager).getCameraIdList();
            ((CameraManager) mCameraManager).setTorchMode(cameraIids[0], !flashOn);
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.error_activating_flashlight), Toast.LENGTH_SHORT).show();
            Worker.log(e.getMessage());
        }
    }


    Drawable flashLightOnDrawable, flashLightOffDrawable, flashLightDisableDrawable, screenPortraitDrawable, screenLanscapeDrawable,
            lockOrientationOnDrawable, lockOrientationOffDrawable, screenLockLanscapeDrawable, screenLockPortraitDrawable, screenAutorotateDrawable;

    /**
     * Below API 23 the legacy Camera state is shown, including a disabled icon while no camera is
     * open. From API 23 on, the torch-callback state is shown.
     */
    private void refreshFlashLightBtn() {
        if (flashLightBtn != null) {
            if (Build.VERSION.SDK_INT < 23)
                flashLightBtn.setImageDrawable(isFlashOn ? flashLightOnDrawable : (flashInit ? flashLightOffDrawable : flashLightDisableDrawable));
            else {
                flashLightBtn.setImageDrawable(flashOn ? flashLightOnDrawable : flashLightOffDrawable);
            }
            flashLightBtn.invalidate();
        } else {
            Worker.log("Why null?");
        }
    }

    public boolean mForceOrientation = false;

    /**
     * USER_ROTATION takes the Surface rotation values 0..3; 0 and 2 share one axis and 1 and 3 the
     * other. The system settings are written first, and then the forced orientation follows them:
     * 0 for auto, 1 for rotations 0/2, 2 for rotations 1/3.
     */
    private void setScreenOrientation(boolean auto, int newOrienationValue) {
        try {

            if (isWriteSettingPermitted(instance)) {
                Settings.System.putInt(getContentResolver(), Settings.System.USER_ROTATION, newOrienationValue);
                Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, auto ? 1 : 0);
                if (mForceOrientation) {
                    if (auto)
                        vTab_ForceScreenOrientation(0);
                    else if (newOrienationValue == 0 || newOrienationValue == 2)
                        vTab_ForceScreenOrientation(1);
                    else if (newOrienationValue == 1 || newOrienationValue == 3) {
                        // The landscape force is skipped when the accessibility service is
                        // enabled, the launcher is on top and the home screen is exempted.
                        if (!(TabStartAccessibilityService.isTabStartAccessibilityServiceEnabled(instance) && TabStartAccessibilityService.launcherOnTop && mExceptHomeScreen))
                            vTab_ForceScreenOrientation(2);
                    }
                } else {
                    vTab_ForceScreenOrientation(0);
                }
            } else {
                Toast.makeText(instance, getString(R.string.change_system_setting_needed), Toast.LENGTH_SHORT).show();
                registerWriteSettingPermission(true, this);
            }

        } catch (Exception e) {
            Worker.log("Error: " + e.getMessage());
        }


    }

    /**
     * Reports unlocked if the setting cannot be read.
     */
    private boolean isDefaultScreenOrientationLocked() {
        boolean locked = false;
        try {
            locked = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 0;
        } catch (Exception e) {

        }
        return locked;
    }

    /**
     * Falls back to rotation 0 if the setting cannot be read.
     */
    private int getDefaultScreenOrientationIfLocked() {
        try {
            return Settings.System.getInt(getContentResolver(), Settings.System.USER_ROTATION);
        } catch (Exception e) {
            return 0;
        }
    }

    private void releaseScreenOrientationIfNotLock() {
        if (!isDefaultScreenOrientationLocked()) {
            postToUI(new Runnable() {
                @Override
                public void run() {
                    vTab_ForceScreenOrientation(0);
                }
            });
        }
    }


    /**
     * Besides updating the icon, this also drops any forced orientation when auto-rotate is on.
     */
    private void refreshCurrentRotationLock() {
        if (rotationBtn != null) {

            if (isDefaultScreenOrientationLocked())
                rotationBtn.setImageDrawable(lockOrientationOnDrawable);
            else {

                vTab_ForceScreenOrientation(0);
                rotationBtn.setImageDrawable(lockOrientationOffDrawable);
            }

            rotationBtn.invalidate();
        }

    }

    private void showScreenOrientationContextMenu() {

        postToUI(new Runnable() {
            @Override
            public void run() {

                //place the menu near the long-press point
                int contMenuWidth = dpiToPixelInt(152), contMenuHeight = dpiToPixelInt(64);

                // Centres the menu horizontally on the press and puts it two menu heights above
                // it, keeping at least 10 px from the left and top. Example: if dpiToPixelInt(152)
                // gives 456 and X1 is 0, a press at x=600 gives 600-228+10=382. A press at 1000 on
                // a 1080-wide view gives 782, which overflows, so x becomes 1080-456-10=614.
                int x = Math.max(longpressstartx - X1 - contMenuWidth / 2 + 10, 10);
                int y = Math.max(longpressstarty - Y1 - 2 * contMenuHeight, 10);


                if (x + contMenuWidth > totalWidth) x = totalWidth - contMenuWidth - 10;


                // The margins take effect only through the requestLayout below.
                screenOrientationMenuBoxContentLayoutParams.topMargin = y;
                screenOrientationMenuBoxContentLayoutParams.leftMargin = x;

                screenOrientationMenuBox.setVisibility(View.VISIBLE);
                screenOrientationMenuBox.requestLayout();
                // Tapping the box outside the buttons closes the menu. Hiding removes this
                // listener again.
                screenOrientationMenuBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideScreenOrientationContextMenu();

                    }
                });

                //set the icons
                portraitBtn.setImageDrawable(mForceOrientation ? screenLockPortraitDrawable : screenPortraitDrawable);
                landscapeBtn.setImageDrawable(mForceOrientation ? screenLockLanscapeDrawable : screenLanscapeDrawable);
                autoRotateBtn.setImageDrawable(screenAutorotateDrawable);

                portraitBtn.invalidate();
                landscapeBtn.invalidate();
                autoRotateBtn.invalidate();
            }
        });
    }

    private void hideScreenOrientationContextMenu() {
        postToUI(new Runnable() {
            @Override
            public void run() {
                screenOrientationMenuBox.setVisibility(View.GONE);
                screenOrientationMenuBox.setOnClickListener(null);
            }
        });


    }

    /**
     * The 1000 ms vibration runs before the screen settings are changed.
     */
    public void setScreenOff() {
        vibrate(this, 1000);
        turnOffScreenWithTimeOut();
    }

    /**
     * Turns the screen dark by setting the off-timeout to 0 and brightness to 0 in manual mode,
     * then restores everything 3000 ms later. The current values are read before anything is
     * written. Saving happens only while defTimeOut is -2, so a second call inside the 3 s window
     * does nothing and cannot overwrite the saved originals with the zeros written here.
     */
    private void turnOffScreenWithTimeOut() {
        try {
            if (isWriteSettingPermitted(this)) {
                if (defTimeOut == -2) {
                    // If a setting is missing, the fallbacks are 60000 ms timeout, brightness 128
                    // and manual mode, so the later revert still has something to write.
                    defTimeOut = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 1000 * 60);//we need to reset it as it was
                    defBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);//we need to reset it as it was
                    defBrightnessmode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);//we need to reset it as it was
                    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0);
                    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            revertScreenTimeOut();
                            BlackScreenActivity.finishFromoutisde();
                        }
                    }, 3000);


                    Intent intent = new Intent(instance, BlackScreenActivity.class);
                    intent = intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);


                }
            } else {
                Toast.makeText(this, getString(R.string.change_system_setting_needed), Toast.LENGTH_SHORT).show();
                registerWriteSettingPermission(true, this);
            }
        } catch (Exception e) {
            Worker.log("Error set display timeout: " + e.getMessage());
        }

    }

    /**
     * The sentinel is cleared only after the three writes. If write permission was revoked
     * meanwhile, nothing is restored and the saved values stay for a later call.
     */
    private void revertScreenTimeOut() {
        if (defTimeOut != -2 && isWriteSettingPermitted(this)) {
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, defTimeOut);//the original
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, defBrightness);//the original
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, defBrightnessmode);//the original
            defTimeOut = -2;
        }
    }


    /**
     * Below API 23 the overlay permission is granted at install time, so true is returned.
     */
    public static boolean isOverlayPermissionGranted(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(context)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    public static void askOverlayPermission(Context context) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        intent = intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The Vibrator is cached statically from the first non-null context.
     */
    public static void vibrate(Context ctx, int milisecond) {
        if (ctx != null) {
            if (v == null)
                v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) {
                v.vibrate(milisecond);
            }
        }
    }

    /**
     * Vibration on long touch defaults to on.
     */
    private void longVibrate() {
        if (Worker.getVibrateOnLongTouch(instance, true))
            vibrate(instance, 100);
    }

    /**
     * Sizes are in pixels for the current configuration, so they change with rotation.
     */
    public static int getDisplayHeight(Context ctx) {
        return ctx.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getDisplayWidth(Context ctx) {
        return ctx.getResources().getDisplayMetrics().widthPixels;
    }
}
