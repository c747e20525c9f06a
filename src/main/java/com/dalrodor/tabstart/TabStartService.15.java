package com.dalrodor.tabstart;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import androidx.core.app.NotificationCompat;
import java.io.IOException;
import java.io.OutputStream;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Runs as a service; several static helpers reach it through the static instance and do nothing
 * while that is null.
 */
public class TabStartService extends Service {

    public static boolean fadedOut = false;

    private static View vTab;
    private SensorManager sManager;
    private ImageReader mImageReader;
    public MediaProjection mMediaProjection;
    private VirtualDisplay mVirtualDisplay;
    private boolean oneTimeCaptureStarted = false;
    private BroadcastReceiver screenOnOffReceiver;
    private BroadcastReceiver appInstallationReceiver;
    public static TabStartService instance;

    public int mScreenWidth;
    public int mScreenHeight;
    public float mScreenDensityBig;
    public long mScreenshotDelayMilisec;
    public long mLastShakeTime;

    private Handler handler;

    /**
     * Uses the platform "status_bar_height" dimension when it exists. Otherwise it falls back to
     * 24 dp on API 23 and up and 25 dp below, rounded up. For example, density 2.0 on API 23 gives
     * 48 px.
     */
    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return (int) Math.ceil((Build.VERSION.SDK_INT >= 23 ? 24 : 25) * resources.getDisplayMetrics().density);
    }

    /**
     * Converts dp to px from mScreenDensityBig in dpi, with 160 as the baseline, and truncates.
     * For example, 480 dpi gives a ratio of 3, so 10.5 dp becomes 31 px.
     */
    public int dpiToPixelInt(float dpi) {
        final float densityRatio = mScreenDensityBig / 160;
        return (int) (dpi * densityRatio);
    }

    public static boolean isWriteSettingPermitted(Context context) {
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.System.canWrite(context)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Opens the write-settings screen only when the current grant differs from the wanted state:
     * either it is wanted but missing, or it is granted but not wanted. NEW_TASK is needed because
     * a service or other non-activity context may start it.
     */
    public static void registerWriteSettingPermission(boolean enabled, Context context) {
        boolean permitted = isWriteSettingPermitted(context);
        boolean belated = !permitted && enabled || (permitted && !enabled);
        if (belated) {
            Intent intent = (new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public void updateWidthHeight(ViewGroup.LayoutParams layoutParams, int x, int y) {
        layoutParams.width = x;
        layoutParams.height = y;
    }

    /**
     * Any failure reads as "not locked".
     */
    private boolean isScreenLocked() {
        try {
            KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            return km.inKeyguardRestrictedInputMode();
        } catch (Exception ex) {
            Worker.log(ex.getMessage());
            return false;
        }
    }

    private boolean isScreenOn() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        return pm.isScreenOn();
    }

    /**
     * Registration failures are swallowed, so the receiver may silently stay unregistered.
     */
    private void registerScreenOnOffReceiver() {
        IntentFilter filter = new IntentFilter();
        try {
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            registerReceiver(screenOnOffReceiver, filter);
        } catch (Exception ignored) {
        }
    }

    private static Format dateFormat;
    private static Format timeFormat;

    /**
     * Both formats are cached in static fields on first use. The date format takes its pattern
     * from instance, so instance must be set before the first call. The time part is always
     * 24-hour.
     */
    public static String getTimeString() {
        String day = Calendar.getInstance().getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());

        if (dateFormat == null) {
            dateFormat = DateFormat.
                    getDateFormat(TabStartService.instance);
        }

        if (timeFormat == null) {
            timeFormat = new SimpleDateFormat("HH:mm");
        }

        return day + " " + dateFormat.format(Calendar.getInstance().getTime()) + " " + timeFormat.format(Calendar.getInstance().getTime());
    }

    /**
     * The static Registered flag stops a second registration. It is set only after
     * registerReceiver succeeds.
     */
    private void registerAppInstallationReceiver() {
        if (Receiver_AppInstallation.Registered) {
            return;
        }

        try {
            if (appInstallationReceiver == null) {
                appInstallationReceiver = new Receiver_AppInstallation();
            }
            IntentFilter filter = new IntentFilter();
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
            filter.addAction(Intent.ACTION_PACKAGE_INSTALL);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            filter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
            filter.addDataScheme("package");
            registerReceiver(appInstallationReceiver, filter);
            Receiver_AppInstallation.Registered = true;
        } catch (Exception ignored) {
            // do nothing
        }
    }

    /**
     * The flag is cleared even when unregistering throws, so a later register call will try again.
     */
    public void unregisterAppInstallationReceiver() {
        try {
            if (appInstallationReceiver != null && Receiver_AppInstallation.Registered) {
                unregisterReceiver(appInstallationReceiver);
            }
        } catch (Exception ignored) {
            // DO NOTHING
        }
        Receiver_AppInstallation.Registered = false;
    }

    /**
     * The channel id must match setChannelId below. Notification id 113 is the one hidePowerIcon
     * cancels. FLAG_UPDATE_CURRENT with request code 9999 reuses and refreshes a single
     * PendingIntent.
     */
    public static void showPowerIcon() {
        if (TabStartService.instance != null) {
            NotificationManager nm = (NotificationManager) TabStartService.instance.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("Power icon", "Power icon", NotificationManager.IMPORTANCE_LOW);
                channel.setDescription("Power icon");
                // Configure the notification channel.
                channel.enableLights(false);
                channel.enableVibration(false);
                nm.createNotificationChannel(channel);
            }
            Intent notifyIntent = new Intent(TabStartService.instance, EmptyActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(TabStartService.instance, 9999, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(TabStartService.instance);
            builder.setContentTitle(instance.getString(R.string.app_name)).setContentText(("Turn screen on!"))
                    .setSmallIcon(R.drawable.screenoff_w_96x96)
                    .setChannelId("Power icon")
                    .setContentIntent(pendingIntent);
            nm.notify(113, builder.build());
        }
    }

    public static void hidePowerIcon() {
        if (TabStartService.instance != null) {
            NotificationManager nm = (NotificationManager) TabStartService.instance.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(113);
        }
    }

    private int shortAnimationDuration;

    public ImageButton startHandle;

    /**
     * The thread only schedules the work. The fade itself runs on the UI thread after
     * delayStartFadeout. A duration of zero means shortAnimationDuration.
     */
    private void fadeAlphaStartHandle(final long delayStartFadeout, final long fadeOutDurationOrZeroForDefault, final long delayStartFadeIn, final long fadeInDurationOrZeroForDefault) {
        new Thread(new Runnable() {
            public void run() {
                postToUI(new Runnable() {
                    @Override
                    public void run() {
                        _fadeAlphaStartHandle(fadeOutDurationOrZeroForDefault, delayStartFadeIn, fadeInDurationOrZeroForDefault);
                    }
                }, delayStartFadeout);
            }
        }).start();
    }


    public static void fadeIn(final long fadeInDurationOrZeroForDefault) {
        new Thread(new Runnable() {
            public void run() {
                if (TabStartService.instance != null) {
                    TabStartService.instance.postToUI(new Runnable() {
                        @Override
                        public void run() {
                            // fadedOut turns false only when the fade-in animation ends, not when
                            // it starts.
                            TabStartService.instance.startHandle.animate().alpha(1f).setDuration(fadeInDurationOrZeroForDefault == 0 ? TabStartService.instance.shortAnimationDuration : fadeInDurationOrZeroForDefault).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    TabStartService.fadedOut = false;
                                }
                            });
                        }
                    });
                }
            }
        }).start();
    }

    private int invertColor(int src) {
        // Flips the RGB bits and forces full alpha. For example, 0x80102030 becomes 0xffefdfcf.
        return (src ^ 0xffffff) | 0xff000000;
    }

    /**
     * Inclusive check that accepts the bounds in either order. For example, isWithin(5, 10, 0) is
     * true.
     */
    private boolean isWithin(int green, int minValue, int maxValue) {
        return (green >= minValue && green <= maxValue) || (green <= minValue && green >= maxValue);
    }

    public void fadeOut(final long fadeOutDurationOrZeroForDefault) {
        new Thread(new Runnable() {
            public void run() {
                postToUI(new Runnable() {
                    @Override
                    public void run() {
                        // fadedOut turns true only when the fade-out animation ends.
                        startHandle.animate().alpha(0f).setDuration(fadeOutDurationOrZeroForDefault == 0 ? shortAnimationDuration : fadeOutDurationOrZeroForDefault).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                fadedOut = true;
                            }
                        });
                    }
                });
            }
        }).start();
    }

    public static int dpiToPixelInt(float density, float dpi) {
        final float densityRatio = density / 160;
        return (int) (dpi * densityRatio);
    }

    /**
     * Fades out, then fades back in after delayStartFadeIn. Neither step changes fadedOut.
     */
    private void _fadeAlphaStartHandle(final long fadeOutDurationOrZeroForDefault, final long delayStartFadeIn, final long fadeInDurationOrZeroForDefault) {
        startHandle.animate().alpha(0f).setDuration(fadeOutDurationOrZeroForDefault == 0 ? shortAnimationDuration : fadeOutDurationOrZeroForDefault).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                postToUI(new Runnable() {
                    @Override
                    public void run() {
                        // The listener is cleared because a view animator keeps its last listener.
                        // Otherwise a listener left by fadeIn or fadeOut would fire here.
                        startHandle.animate().alpha(1f).setDuration(fadeInDurationOrZeroForDefault == 0 ? shortAnimationDuration : fadeInDurationOrZeroForDefault).setListener(null);
                    }
                }, delayStartFadeIn);
            }
        });
    }

    /**
     * Later calls return at once until oneTimeCaptureStarted is cleared.
     */
    public void startOneTimeScreenCapture() {
        if (this.oneTimeCaptureStarted) {
            return;
        }

        oneTimeCaptureStarted = true;

        // Sized to the full screen, with at most 2 images held at once.
        mImageReader = ImageReader.newInstance(TabStartService.instance.mScreenWidth, TabStartService.instance.mScreenHeight, PixelFormat.RGBA_8888, 2);
        mImageReader.setOnImageAvailableListener(new OneTimeImageAvailableListener(), null);

        postToUI(new Runnable() {
            @Override
            public void run() {
                // Hides the tab before the virtual display starts mirroring, so the tab is kept
                // out of the captured frame.
                vTab.setVisibility(View.GONE);
            }
        });

        Runnable r = new Runnable() {
            public void run() {
                // Without a user delay, a 500 ms pause gives the GONE visibility time to take
                // effect.
                if (TabStartService.this.mScreenshotDelayMilisec == 0) {
                    try {
                        Thread.sleep(500L);
                    } catch (Exception ex) {
                        // do nothing
                    }
                } else {
                    // Delay notice
                    NotificationManager nm = (NotificationManager) TabStartService.this.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel channel = new NotificationChannel("Screenshot delay notice", "Screenshot delay notice", NotificationManager.IMPORTANCE_LOW);
                        channel.setDescription("Screenshot delay notice");
                        // Configure the notification channel.
                        channel.enableLights(false);
                        channel.enableVibration(false);
                        nm.createNotificationChannel(channel);
                    }

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(TabStartService.instance);
                    builder.setAutoCancel(true)
                            .setChannelId("Screenshot delay notice")
                            .setSmallIcon(R.drawable.clock_icon);

                    Notification progress = builder.build();
                    progress.iconLevel = 12;

                    // The cast applies before the division. The loop notifies at icon levels 12
                    // down to 1, which is 12 sleeps. For example, 6500 ms gives 500 ms steps, 6000
                    // ms in total.
                    int delay = (int) TabStartService.this.mScreenshotDelayMilisec / 13;
                    while (progress.iconLevel > 0) {
                        nm.notify(9995, progress);
                        try {
                            Thread.sleep(delay);
                        } catch (Exception ex) {
                        }
                        progress.iconLevel--;
                    }
                    // The notice is cancelled and followed by a 100 ms pause before capture
                    // starts.
                    nm.cancel(9995);

                    try {
                        Thread.sleep(100L);
                    } catch (Exception ex) {
                        // do nothing
                    }
                }

                // Created on this worker thread after the wait. The density is truncated to whole
                // dpi.
                mVirtualDisplay = mMediaProjection.createVirtualDisplay("ScreenCapture",
                        TabStartService.this.mScreenWidth,
                        TabStartService.this.mScreenHeight,
                        (int) TabStartService.this.mScreenDensityBig,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC | DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        mImageReader.getSurface(), null, null);
            }


        };

        final Thread t = new Thread(r);
        t.start();
    }

    /**
     * Writes under DCIM using RELATIVE_PATH, a column from API 29. Returns null when the insert,
     * the stream or the compress step fails.
     */
    public Uri saveBitmapToMediaStore(Context context, Bitmap bitmap,
                                      Bitmap.CompressFormat format, String mimeType,
                                      String displayName, int quality) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
        values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM);

        Uri uri = null;

        ContentResolver resolver = context.getContentResolver();

        try {
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                return null;
            }

            // 필요하다면 스트림을 획득한 후에 계속해서 그림을 쓰세요.
            try (OutputStream stream = resolver.openOutputStream(uri)) {
                if (stream == null) {
                    // 스트림을 얻지 못했다면:
                    return null;
                }
                if (!bitmap.compress(format, quality, stream)) {
                    return null;
                }
            }
            return uri;
        } catch (IOException e) {
            // uri가 null이 아니면 논리적으로 MediaStore의 새로운 엔트리를 가리킵니다.
            if (uri != null) {
                // Don't leave an orphan entry in the MediaStore
                resolver.delete(uri, null, null);
            }
            // The IOException is rethrown after the half-written entry is removed.
            throw e;
        }
    }

    /**
     * Acts only when the default orientation is locked at 90 or 270 degrees.
     */
    public void releaseLandscapeLock() {
        // switch from landscape to other possible orientaion
        if (isDefaultScreenOrientationLocked()) {
            int orientation = getDefaultScreenOrientationIfLocked();
            if (orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270) {
                setScreenOrientation(true, orientation);
            }
        }
    }

    private SensorEventListener orientationListener;

    private boolean mOrientationListenerRegistered;

    int unlockCheckTryRound;

    public boolean registerOrientationListner() {
        if (sManager == null) {
            sManager = (SensorManager) getSystemService(Service.SENSOR_SERVICE);
        }
        boolean enableSucessful;
        // Moves the last-shake time 3 s into the future so shakes are ignored for that long. This
        // happens even when the listener is already registered.
        mLastShakeTime = System.currentTimeMillis() + 3000;
        // Returns false when the listener is already registered. The flag is set before
        // registration is attempted.
        if (!mOrientationListenerRegistered) {
            Worker.logToFile(instance, "Register gyroscope, roll takes effect now, shake will takes effect in 3 seconds");
            mOrientationListenerRegistered = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Because of &&, the gyroscope is registered only if the orientation sensor
                // registration succeeds. A 50000 µs latency allows batching of up to 50 ms.
                enableSucessful = sManager.registerListener(orientationListener,
                        sManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_NORMAL, 50000)
                        && sManager.registerListener(orientationListener,
                        sManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_NORMAL, 50000);
            } else {
                enableSucessful = sManager.registerListener(orientationListener,
                        sManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_NORMAL)
                        && sManager.registerListener(orientationListener,
                        sManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_NORMAL);
            }
        } else {
            Worker.logToFile(instance, "already registered gyroscope!");
            enableSucessful = false;
        }
        return enableSucessful;
    }

    /**
     * Resets the try counter before the unlock check runs on the handler.
     */
    public void waitForUnlockAndRegisterOrientation() {
        unlockCheckTryRound = 0;
        handler.post(rRecursivelyCheckTillScreenUnlocked);
    }

    final Runnable rRecursivelyCheckTillScreenUnlocked;

    public void unregisterOrientationListener() {
        if (sManager != null) {
            if (orientationListener != null) {
                try {
                    // The flag is cleared before unregistering, so it is false even if the call
                    // throws.
                    mOrientationListenerRegistered = false;
                    sManager.unregisterListener(orientationListener);
                    Worker.logToFile(instance, "Unregister gyroscope");
                } catch (Exception ex) {
                    Worker.log(ex.getMessage());
                }
                // Nulled only when a listener existed, so the next registration fetches the sensor
                // service again.
                sManager = null;
            }
        }
    }
}
