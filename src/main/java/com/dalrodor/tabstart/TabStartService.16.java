package com.dalrodor.tabstart;
import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;

/**
 * Service behind the tab panel. Several callbacks reach it through the static instance field, so
 * that field must be set before a capture or adapter callback runs.
 */
public class TabStartService extends Service {

    private static ArrayList<Worker.fileshortcut> allFiles;
    private static Camera camera;
    public static TabStartService instance;
    private static View vTab;
    Drawable baseIcon;
    private ImageButton editShortcutBtn;
    Drawable fileIcon;
    Drawable folderIcon;
    ArrayList<Command> gridCmd;
    private LayoutInflater inflater;
    private ImageButton launchShortcutBtn;
    int longpressAppStartX;
    int longpressAppStartY;
    private ImageReader mImageReader;
    public MediaProjection mMediaProjection;
    public MediaProjectionManager mMediaProjectionManager;
    public int mScreenHeight;
    public int mScreenWidth;
    private VirtualDisplay mVirtualDisplay;
    private PackageManager pm;
    public boolean mPostToGallery = false;
    Worker.fileshortcut curSi;
    public Theme curTheme;
    private ImageButton rotationBtn;
    private ImageButton settingBtn;
    private ImageButton calculatorButton;
    private ImageButton calendarButton;
    private ImageButton cameraButton;
    private ImageButton muteBtn;
    private ImageButton muteMediaBtn;
    private ImageButton flashLightBtn;
    private ImageButton wifiBtn;
    private ImageButton hotspotBtn;
    private ImageButton bluetoothBtn;
    private ImageButton mobiledataBtn;
    private ImageButton brightnessBtn;
    private ImageButton flightmodeBtn;
    private ImageButton locationBtn;
    private ImageButton screenOffBtn;
    private ImageButton screenShotBtn;
    private ImageButton voiceAssistantBtn;
    private boolean oneTimeCaptureStarted;

    enum getCommandType {
        getAll,
        getCmdGridCommands,
        getSettingContextCommands
    }

    enum cmdFunc {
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

    /**
     * Adapter for the command grid. Each command is shown by a prebuilt button held in a field.
     * The recycled view argument is never used, because returning the same instance keeps each
     * button's state.
     */
    private class myCmdAdapter extends BaseAdapter {

        Context mContext;

        public myCmdAdapter(Context c) {
            mContext = c;
        }

        @Override
        public int getCount() {
            // A null command list shows as an empty grid.
            if (gridCmd == null)
                return 0;
            return gridCmd.size();
        }

        @Override
        public Object getItem(int i) {
            return gridCmd.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            Command curCmd = gridCmd.get(i);

            switch (curCmd.cmdFunc) {
                case screenshot:
                    return screenShotBtn;
                case camera:
                    return cameraButton;
                case flashLight:
                    return flashLightBtn;
                case calendar:
                    return calendarButton;
                case calculator:
                    return calculatorButton;
                case ringVolume:
                    return muteBtn;
                case mediaVolume:
                    return muteMediaBtn;
                case wifi:
                    return wifiBtn;
                case brightness:
                    return brightnessBtn;
                case hotspot:
                    return hotspotBtn;
                case screenOff:
                    return screenOffBtn;
                case location:
                    return locationBtn;
                case bluetooth:
                    return bluetoothBtn;
                case voiceAssistant:
                    return voiceAssistantBtn;
                case orientation:
                    return rotationBtn;
                case setting:
                    return settingBtn;
                case flighmode:
                    return flightmodeBtn;
                case mobiledata:
                    return mobiledataBtn;
            }
            return null;
        }
    }

    /**
     * One entry of the command grid: a label, an icon and the function that picks its button.
     */
    private class Command {
        String cmdDescription = "Command";
        Drawable cmdIcon = null;
        cmdFunc cmdFunc;

        Command(String des, Drawable icon, cmdFunc cc) {
            cmdDescription = des;
            cmdIcon = icon;
            cmdFunc = cc;
        }
    }


    /**
     * Handles the first frame of a one-shot screen capture. It tears the projection down, saves
     * the frame as a PNG and posts a notification that opens it.
     */
    private class OneTimeImageAvailableListener implements ImageReader.OnImageAvailableListener {
        @Override
        public void onImageAvailable(ImageReader imageReader) {

            // Posted through postToUI because this callback may run off the main thread. The tab
            // becomes visible again before any early return below, so every outcome restores it.
            postToUI(new Runnable() {
                @Override
                public void run() {
                    vTab.setVisibility(View.VISIBLE);
                }
            });

            Image image = null;
            FileOutputStream fos = null;
            Bitmap bitmap = null;
            Uri fileUri = null;
            // Projection and virtual display are stopped before the frame is read, so no further
            // frames are produced. mImageReader stays open, so the frame that fired this callback
            // can still be acquired.
            if (mMediaProjection != null) {
                mMediaProjection.stop();
                mMediaProjection = null;
            }
            if (mVirtualDisplay != null) {
                mVirtualDisplay.release();
                mVirtualDisplay = null;
            }
            if (mMediaProjectionManager != null) {
                mMediaProjectionManager = null;
            }
            // Allow handing file:// URIs to other apps
            if (Build.VERSION.SDK_INT >= 24) {
                try {
                    Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                    m.invoke(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (mPostToGallery) {
                // Only the gallery path needs this permission, because the other path writes to
                // the app-specific directory. Clearing the flag lets a later capture start again.
                if (ContextCompat.checkSelfPermission(TabStartService.instance, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                    Toast.makeText(TabStartService.instance, getString(R.string.remind_write_external_storage_permission), Toast.LENGTH_SHORT).show();

                    oneTimeCaptureStarted = false;
                    return;
                }
            }
            // The flag is set only while a capture is wanted, so frames arriving after it is
            // cleared are ignored.
            if (oneTimeCaptureStarted) {
                // Two-digit year with second resolution, so two captures within the same second
                // produce the same name.
                String fileName = DateFormat.format("yy-MM-dd HH:mm:ss", new Date()).toString();

                try {
                    image = mImageReader.acquireLatestImage();
                    if (image != null) {
                        Image.Plane[] planes = image.getPlanes();
                        Image.Plane plane = planes[0];
                        ByteBuffer buffer = plane.getBuffer();
                        int pixelStride = plane.getPixelStride();
                        int rowStride = plane.getRowStride();
                        // Rows may be padded beyond the screen width
                        int rowPadding = rowStride - pixelStride * mScreenWidth;
                        // Worked example: width 1080, pixelStride 4 and rowStride 4352 give
                        // rowPadding 4352 - 4320 = 32. The bitmap is then 1080 + 8 = 1088 pixels
                        // wide, so its byte count matches the padded buffer for
                        // copyPixelsFromBuffer. The extra right-hand columns hold padding bytes.
                        bitmap = Bitmap.createBitmap(mScreenWidth + rowPadding / pixelStride, mScreenHeight, Bitmap.Config.ARGB_8888);
                        bitmap.copyPixelsFromBuffer(buffer);
                        try {
                            if (mPostToGallery) {
                                try {
                                    // On API 28+ saveBitmapToMediaStore writes the image. Older
                                    // versions write the file under the external storage root and
                                    // register it below.
                                    if (Build.VERSION.SDK_INT >= 28) {
                                        fileUri = saveBitmapToMediaStore(instance, bitmap, Bitmap.CompressFormat.PNG, "image/png", fileName + ".png", 100);
                                    } else {

                                        File mFile = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + getString(R.string.app_name));
                                        if (!mFile.exists())
                                            mFile.mkdir();
                                        fileName = mFile.getAbsolutePath() + "/" + fileName + ".png";
                                        fos = new FileOutputStream(fileName);
                                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                        ContentValues values = new ContentValues();

                                        // Registering the written path in the DATA column makes
                                        // the file visible to gallery apps. The returned content
                                        // URI is what the notification opens.
                                        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                                        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                                        values.put(MediaStore.Images.Media.DATA, fileName);

                                        fileUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                                    }
                                } catch (Exception ex) {
                                    Worker.log(ex.getMessage());
                                } finally {
                                    if (fos != null) {
                                        try {
                                            fos.close();
                                        } catch (IOException e) {
                                            Worker.log(e.getMessage());
                                        }
                                    }
                                    // The bitmap is recycled in each branch's finally block, so
                                    // nothing after this point may read it. The image itself is
                                    // closed in the outer finally block even if saving throws.
                                    if (bitmap != null) {
                                        bitmap.recycle();
                                    }
                                }
                            } else {

                                try {
                                    // If getExternalFilesDir returns null, the exception is caught
                                    // below, fileUri stays null and no notification is posted.
                                    File mFile = new File(TabStartService.this.getExternalFilesDir(null).getPath() + File.separator + getString(R.string.app_name));
                                    if (!mFile.exists())
                                        mFile.mkdir();
                                    fileName = mFile.getAbsolutePath() + "/" + fileName + ".png";
                                    fos = new FileOutputStream(fileName);
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                    fileUri = Uri.fromFile(new File(fileName));
                                } catch (Exception ex) {
                                    Worker.log(ex.getMessage());
                                } finally {
                                    if (fos != null) {
                                        try {
                                            fos.close();
                                        } catch (IOException e) {
                                            Worker.log(e.getMessage());
                                        }
                                    }

                                    if (bitmap != null) {
                                        bitmap.recycle();
                                    }
                                }
                            }
                        } finally {
                            image.close();
                        }

                    }
                } catch (Exception ex) {
                    Worker.log(ex.getMessage());
                }
                // Any failure above leaves fileUri null, so a failed capture produces only a log
                // entry.
                if (fileUri != null) {
                    Intent intent;
                    if (mPostToGallery) {
                        intent = new Intent(Intent.ACTION_VIEW, fileUri);
                    } else {
                        intent = new Intent()
                                .setAction(Intent.ACTION_VIEW)
                                .setDataAndType(fileUri, "image/*");
                    }
                    NotificationManager notificationManager = (NotificationManager) instance.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Request code and notification id are both 9998, so each new screenshot
                    // replaces the previous notice. FLAG_ONE_SHOT lets the pending intent fire
                    // once.
                    PendingIntent i = PendingIntent.getActivity(instance, 9998, intent, PendingIntent.FLAG_ONE_SHOT);
                    if (Build.VERSION.SDK_INT >= 26) {
                        // The same id is passed to setChannelId below, and the two must match.
                        // Creating a channel that already exists does not reset the user's
                        // settings for it.
                        String CHANNEL_ID = "Screenshot done notice";
                        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT);
                        channel.setDescription(CHANNEL_ID);
                        channel.enableLights(false);
                        channel.enableVibration(false);
                        notificationManager.createNotificationChannel(channel);
                    }

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(TabStartService.this)
                            .setContentTitle(getString(R.string.screen_captured))
                            .setContentText(fileUri.toString())
                            .setSmallIcon(R.drawable.screenshot_w)
                            .setContentIntent(i)
                            .setAutoCancel(true)
                            .setChannelId("Screenshot done notice");
                    notificationManager.notify(9998, builder.build());

                }
                // Reached on success and on failure, so the next frame is ignored until a new
                // capture sets the flag.
                oneTimeCaptureStarted = false;
            }
        }
    }

    /**
     * Adapter for the file shortcut list, backed by the static allFiles list.
     */
    private class myFileShortcutAdapter extends BaseAdapter {

        public myFileShortcutAdapter() {
        }

        @Override
        public int getCount() {
            // A null list shows as empty rather than throwing.
            if (allFiles == null)
                return 0;
            return allFiles.size();
        }

        @Override
        public Object getItem(int i) {
            return allFiles.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            Worker.fileshortcut curfile = allFiles.get(i);

            ViewHolder holder;

            if (view == null) {
                view = inflater.inflate(R.layout.linkcell, null);

                holder = new ViewHolder();
                holder.text = (TextView) view.findViewById(R.id.label);
                holder.image = (ImageView) view.findViewById(R.id.imgIcon);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // Theme colours are applied on every bind because recycled cells may have been styled
            // under an earlier theme.
            holder.text.setTextColor(curTheme.textColor);
            holder.text.setShadowLayer(3, 3, 3, curTheme.primary_shadow);

            boolean loadOK = false;
            // The extension check is case-insensitive, so ".PNG" also gets a thumbnail, sized to
            // 32 dp in pixels. If loading throws, the cell falls through to the generic icons.
            if (curfile.mFileFullPath.toLowerCase().endsWith(".png") || curfile.mFileFullPath.toLowerCase().endsWith(".jpg") || curfile.mFileFullPath.toLowerCase().endsWith(".gif")) {
                try {
                    Drawable icon = Worker.getImageThumbnails(curfile.mFileFullPath, dpiToPixelInt(32));
                    holder.image.setImageDrawable(icon);
                    loadOK = true;
                } catch (Exception ex) {
                    Worker.log(ex.getMessage());
                }
            }
            if (!loadOK) {
                // Icon priority: the preferred app's icon first, then the file icon, the folder
                // icon, and the base icon when the path exists as neither.
                if (curfile.mPreferedApp.isEmpty()) {
                    if (Worker.isExistFile(curfile)) {
                        holder.image.setImageDrawable(fileIcon);
                    } else if (Worker.isExistFolder(curfile)) {
                        holder.image.setImageDrawable(folderIcon);
                    } else {
                        holder.image.setImageDrawable(baseIcon);
                    }
                } else {
                    try {
                        PackageInfo packageInfo = pm.getPackageInfo(curfile.mPreferedApp, 0);
                        if (packageInfo != null) {
                            Drawable icon = Worker.getIcon(packageInfo);
                            if (icon != null) {
                                holder.image.setImageDrawable(icon);
                            } else {
                                holder.image.setImageDrawable(fileIcon);
                            }
                        } else if (Worker.isExistFile(curfile)) {
                            holder.image.setImageDrawable(fileIcon);
                        } else if (Worker.isExistFolder(curfile)) {
                            holder.image.setImageDrawable(folderIcon);
                        } else {
                            holder.image.setImageDrawable(baseIcon);
                        }
                    } catch (Exception e) {
                    }
                }
            }
            holder.image.invalidate();
            holder.text.setText(curfile.mTitle);

            // Listeners are reattached on every bind so a recycled cell acts on its current
            // shortcut, not the one it was first built for.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openFileOrFolder(curfile);
                    hidePanelShowStartBox();
                }
            });

            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    // The context menu anchor is the cell's horizontal centre at its bottom edge,
                    // in screen coordinates.
                    int[] location = new int[2];
                    view.getLocationOnScreen(location);
                    longpressAppStartX = location[0] + view.getWidth() / 2;
                    longpressAppStartY = location[1] + view.getHeight();

                    curSi = curfile;

                    // Tags and backgrounds are cleared so the menu buttons carry no state from an
                    // earlier long press.
                    launchShortcutBtn.setTag(null);
                    editShortcutBtn.setTag(null);
                    launchShortcutBtn.setBackgroundDrawable(null);
                    editShortcutBtn.setBackgroundDrawable(null);

                    longVibrate();
                    showShortcutContextMenu();
                    // Returning true consumes the long press, so the click handler does not also
                    // open the file.
                    return true;
                }
            });
            return view;
        }


        class ViewHolder {
            public TextView text;
            public ImageView image;
        }
    }
}
