package com.dalrodor.tabstart;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Service behind the link, shortcut and notification grids. Static helpers reach it through
 * instance and do nothing when the service is not running. View changes go through postToUI.
 */
public class TabStartService extends Service {
    public static TabStartService instance;
    private GridView linkGrid; private GridView shortcutGrid;
    private RelativeLayout linkContextMenuBox; private RelativeLayout.LayoutParams linkContextMenuBoxContentLayoutParams;
    private RelativeLayout notifiContextMenuBox; private RelativeLayout.LayoutParams notifiContextMenuBoxContentLayoutParams;
    private RelativeLayout shortcutContextMenuBox; private RelativeLayout.LayoutParams shortcutContextMenuBoxContentLayoutParams;
    /**
     * Press position kept for placing the context menus; X1 and Y1 are subtracted from it.
     */
    int longpressAppStartX = 0; int longpressAppStartY = 0; int X1 = 0; int Y1 = 0;
    private int totalWidth;
    /**
     * Shared by the static entry points; list positions are the indexes used by navigateToURL,
     * startEditLink, openFileOrFolder and startEditFile.
     */
    private static ArrayList<Worker.link> allLinks;
    private static ArrayList<Worker.fileshortcut> allFiles;
    private PackageManager pm;

    private void showNotifisContextMenu() {
        this.postToUI(new Runnable() {
            @Override
            public void run() {
                int boxwidth = dpiToPixelInt(201f); //dp
                int boxheight = dpiToPixelInt(64f); //dp
                // Centres the box on the press point, then clamps it 10px from each side. If 201dp
                // converts to 402px with the press at x=700 and X1=0, the margin is
                // 700-201+10=509. The right clamp runs last, so it wins when the screen is
                // narrower than the box plus 20px.
                int tryleftmargin = TabStartService.this.longpressAppStartX - X1 - (boxwidth / 2) + 10;
                if (tryleftmargin < 10) {
                    tryleftmargin = 10;
                }
                // Applied after the left clamp.
                if ((tryleftmargin + boxwidth) > totalWidth) {
                    tryleftmargin = totalWidth - boxwidth - 10;
                }
                // Places the box two box-heights above the press and never less than 10px from the
                // top. If 64dp converts to 128px with the press at y=600 and Y1=0, the margin is
                // 600-256=344.
                int toptopmargin = TabStartService.this.longpressAppStartY - Y1 - (boxheight * 2);
                if (toptopmargin < 10) {
                    toptopmargin = 10;
                }
                notifiContextMenuBoxContentLayoutParams.topMargin = toptopmargin;
                notifiContextMenuBoxContentLayoutParams.leftMargin = tryleftmargin;
                notifiContextMenuBox.setVisibility(View.VISIBLE);
                notifiContextMenuBox.requestLayout();
                // A tap on the box itself hides the menu.
                notifiContextMenuBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideNotifisContextMenu();
                    }
                });
            }
        });
    }

    private void hideNotifisContextMenu() {
        this.postToUI(new Runnable() {
            @Override
            public void run() {
                notifiContextMenuBox.setVisibility(View.GONE);
                // Drops the listener so a hidden box keeps no click handler.
                notifiContextMenuBox.setOnClickListener(null);
            }
        });
    }

    private void openNotification(int index) {
        // Reads the shared notification list by position; the index must be in range.
        openNotification(MyNotificationListenerService.notifis.get(index));
    }

    private void openNotification(Worker.notifi notification) {
        try {
            notification.pendingIntent.send();
        } catch (PendingIntent.CanceledException ce) {
            // the notification's intent is no longer valid
        } catch (Exception e) {
            Worker.log(e.getMessage());
        } finally {
            // Runs even when send() fails or the intent was cancelled, so opening a notification
            // always clears it.
            MyNotificationListenerService.clearNotification(notification);
        }
    }

    private void dismissNotification(Worker.notifi notification) {
        MyNotificationListenerService.clearNotification(notification);
    }

    private void goToNotificationSettings(Context c, Worker.notifi notification) {
        // The settings screen opened is the one for the app that posted the notification.
        String packageName = notification.pkg;
        try {
            Intent settingsIntent = new Intent();
            // Android O and later take the package in APP_PACKAGE. Lollipop to N take
            // "app_package" plus "app_uid". KitKat only gets the app details screen. Older
            // versions return without launching, and any exception is swallowed.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
                settingsIntent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                settingsIntent.putExtra("android.provider.extra.APP_PACKAGE", packageName);
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                settingsIntent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                settingsIntent.putExtra("android.provider.extra.APP_PACKAGE", packageName);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                settingsIntent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                settingsIntent.putExtra("app_package", packageName);
                settingsIntent.putExtra("app_uid", c.getApplicationInfo().uid);
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                settingsIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                settingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                settingsIntent.setData(Uri.parse("package:" + packageName));
            } else {
                return;
            }
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Any failure here, including no matching screen, is ignored silently.
            this.startActivity(settingsIntent);
        } catch (Exception e) {}
    }

    private void clearNotifications() {
        MyNotificationListenerService.clearNotifications();
    }

    private void navigateToURL(final String x) {
        // Every link whose URL matches is launched, so duplicate URLs open more than once.
        // allLinks must have been filled by bindLinkGrid first.
        for (int ix = 0; ix < allLinks.size(); ix++) {
            if (allLinks.get(ix).mUrl.equals(x)) {
                navigateToURL(ix);
            }
        }
    }

    private void navigateToURL(final int index) {
        final Worker.link theLink = allLinks.get(index);
        // "tel:" is matched case-sensitively, while "sms:" and "mailto:" below ignore case.
        // Nothing is dialled unless isCallPermissionGranted returns true.
        if (theLink.mUrl.startsWith("tel:")) {
            if (this.isCallPermissionGranted(true, theLink.mUrl)) {
                Intent intent = new Intent(Intent.ACTION_CALL); intent.setData(Uri.parse(theLink.mUrl)); intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    this.startActivity(intent);
                } catch (SecurityException se){
                    // A refused call is reported as a short toast with the exception message.
                    Toast.makeText(TabStartService.this, getString(R.string.link_cannot_open) + " : " + se.getMessage(), Toast.LENGTH_SHORT).show();
                } catch (Exception e){
                    Toast.makeText(TabStartService.this, getString(R.string.link_cannot_open) + " : " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            PackageInfo packageInfo = null;
            // An empty preferred app, or a package that cannot be found, leaves packageInfo null
            // and falls through to the generic handlers.
            if (!theLink.mPreferedApp.isEmpty()) {
                try {
                    packageInfo = pm.getPackageInfo(theLink.mPreferedApp, 0);
                } catch (Exception ee) {}
            }

            if(packageInfo!=null) {
                if (theLink.mUrl.toLowerCase().startsWith("sms:")) {
                    try {
                        final Intent intentSMS = new Intent(Intent.ACTION_SENDTO);
                        intentSMS.setPackage(packageInfo.packageName);
                        intentSMS.setData(Uri.parse(theLink.mUrl));
                        intentSMS.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Targets the preferred package with SENDTO first, then SEND. If neither
                        // resolves, nothing is launched and no message is shown.
                        if (intentSMS.resolveActivity(this.getPackageManager()) != null) {
                            this.startActivity(intentSMS);
                        } else {
                            intentSMS.setAction(Intent.ACTION_SEND);
                            if (intentSMS.resolveActivity(this.getPackageManager()) != null) {
                                this.startActivity(intentSMS);
                            }
                        }
                    } catch (Exception eeee) {
                        Toast.makeText(TabStartService.this, getString(R.string.link_cannot_open) + " : " + eeee.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else if (theLink.mUrl.toLowerCase().startsWith("mailto:")) {
                    try {
                        String[] mailareas = theLink.mUrl.replaceAll("mailto://","").replaceAll("mailto:","").split("[,;]");
                        final Intent intentEmail = new Intent(Intent.ACTION_SEND);
                        intentEmail.setPackage(packageInfo.packageName);
                        intentEmail.putExtra(Intent.EXTRA_EMAIL, mailareas);
                        intentEmail.setType("message/rfc822");
                        intentEmail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        if (intentEmail.resolveActivity(this.getPackageManager()) != null) {
                            this.startActivity(intentEmail);
                        } else {
                            intentEmail.setAction(Intent.ACTION_SENDTO);
                            if (intentEmail.resolveActivity(this.getPackageManager()) != null) {
                                this.startActivity(intentEmail);
                            }
                        }
                    } catch (Exception eeee) {
                        Toast.makeText(TabStartService.this, getString(R.string.link_cannot_open) + " : " + eeee.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    try {
                        // Only works when the preferred package has a launcher entry; otherwise
                        // nothing happens.
                        Intent launchIntent = pm.getLaunchIntentForPackage(packageInfo.packageName);
                        if (launchIntent != null) {
                            launchIntent.setData(Uri.parse(theLink.mUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            this.startActivity(launchIntent);
                        }
                    } catch (Exception eee) {
                        Toast.makeText(TabStartService.this, getString(R.string.link_cannot_open) + " : " + eee.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                // Without a preferred app, SMS goes to any SENDTO handler, and a toast reports
                // when none exists.
                if (theLink.mUrl.toLowerCase().startsWith("sms:")) {
                    final Intent intentSMS = new Intent(Intent.ACTION_SENDTO);
                    intentSMS.setData(Uri.parse(theLink.mUrl));
                    intentSMS.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (intentSMS.resolveActivity(this.getPackageManager()) != null) {
                        this.startActivity(intentSMS);
                    } else {
                        Toast.makeText(TabStartService.this, getString(R.string.link_cannot_open), Toast.LENGTH_SHORT).show();
                    }
                } else if (theLink.mUrl.toLowerCase().startsWith("mailto:")) {
                    try {
                        String[] mailareas = theLink.mUrl.replaceAll("mailto://","").replaceAll("mailto:","").split("[,;]");
                        final Intent intentEmail = new Intent(Intent.ACTION_SENDTO);
                        // The recipients travel in EXTRA_EMAIL; the data is only the bare scheme.
                        intentEmail.setData(Uri.parse("mailto:")); //This ensures only email apps should handle this.
                        intentEmail.putExtra(Intent.EXTRA_EMAIL, mailareas);
                        intentEmail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        if (intentEmail.resolveActivity(this.getPackageManager()) != null) {
                            this.startActivity(intentEmail);
                        } else {
                            Toast.makeText(TabStartService.this, getString(R.string.link_cannot_open), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception eeee) {
                        Toast.makeText(TabStartService.this, getString(R.string.link_cannot_open) + " : " + eeee.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    try {
                        // Generic links are opened with ACTION_VIEW. If that throws, a chooser is
                        // shown as a last step.
                        final Intent intentAll = new Intent(Intent.ACTION_VIEW, Uri.parse(theLink.mUrl));
                        intentAll.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intentAll);
                    } catch (Exception e) {
                        try {
                            final Intent intentAll = new Intent(Intent.ACTION_VIEW, Uri.parse(theLink.mUrl));
                            intentAll.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intentAll);
                        } catch (Exception e1) {
                            try {
                                Intent intent = new Intent();
                                intent.setData(Uri.parse(theLink.mUrl));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                this.startActivity(Intent.createChooser(intent, getString(R.string.pick_an_action)));
                            } catch (Exception eee) {
                                Toast.makeText(TabStartService.this, getString(R.string.link_cannot_open) + " : " + e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        }
    }

    private void showLinkContextMenu() {
        this.postToUI(new Runnable() {
            @Override
            public void run() {
                int boxwidth = dpiToPixelInt(103f); //dp
                int boxheight = dpiToPixelInt(64f); //dp
                int tryleftmargin = TabStartService.this.longpressAppStartX - X1 - (boxwidth / 2) + 10;
                if (tryleftmargin < 10) {
                    tryleftmargin = 10;
                }
                // Same placement rules as the notification menu, with a 103dp-wide box.
                if ((tryleftmargin + boxwidth) > totalWidth) {
                    tryleftmargin = totalWidth - boxwidth - 10;
                }
                int toptopmargin = TabStartService.this.longpressAppStartY - Y1 - (boxheight * 2);
                if (toptopmargin < 10) {
                    toptopmargin = 10;
                }
                linkContextMenuBoxContentLayoutParams.topMargin = toptopmargin;
                linkContextMenuBoxContentLayoutParams.leftMargin = tryleftmargin;
                linkContextMenuBox.setVisibility(View.VISIBLE);
                linkContextMenuBox.requestLayout();
                linkContextMenuBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideLinkContextMenu();
                    }
                });
            }
        });
    }

    private void hideLinkContextMenu() {
        this.postToUI(new Runnable() {
            @Override
            public void run() {
                linkContextMenuBox.setVisibility(View.GONE);
                linkContextMenuBox.setOnClickListener(null);
            }
        });
    }

    private void startEditLink(final int x) {
        // Finishes any open manager screen so a fresh one starts with these edit extras.
        if(LinkManagerActivity.LMAInstance!=null){
            LinkManagerActivity.LMAInstance.finish();
        }
        // Uses instance as the context, so the service must be running.
        Intent startEditLinkIntent = new Intent(instance, LinkManagerActivity.class);
        startEditLinkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startEditLinkIntent.putExtra("action","edit");
        // Index into allLinks at the time of the call.
        startEditLinkIntent.putExtra("linkNo",x);
        this.startActivity(startEditLinkIntent);
    }

    /**
     * Static entry for other components; does nothing when the service is not running. The rebind
     * is posted because it replaces a view's adapter.
     */
    public static void bindFileShortcutGridFromOutside() {
        if (TabStartService.instance != null) {
            TabStartService.instance.postToUI(new Runnable() {
                @Override
                public void run() {
                    TabStartService.instance.bindFileShortcutGrid();
                }
            });
        }
    }

    private static void openFolder(Context c, String x, String y) {
        Uri uri = Uri.parse(x);
        Intent treeIntent = new Intent();
        treeIntent.setDataAndType(uri, "resource/folder");
        treeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // An empty package lets any app take the "resource/folder" type; the toast text tells the
        // two cases apart.
        if (!y.isEmpty()) {
            treeIntent.setPackage(y);
        }
        // Resolves before launching so a missing handler gives a toast rather than an exception.
        if (treeIntent.resolveActivityInfo(c.getPackageManager(), 0) != null) {
            c.startActivity(treeIntent);
        } else {
            if (!y.equals("")) {
                Toast.makeText(c, c.getString(R.string.app_not_handle_folder), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(c, c.getString(R.string.no_app_to_handle_folder), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static void openFile(Context c, String x, String y) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.parse(x);
        if (!y.isEmpty()) {
            // A dot anywhere in the path, including a folder name, selects this branch.
            int lastIndex = x.indexOf(".");
            if (lastIndex >= 0) {
                MimeTypeMap vMime = MimeTypeMap.getSingleton();
                String vType = null;
                // The extension is taken after the last dot and lowercased, so "/a/b.PDF" gives
                // "pdf". MimeTypeMap is asked first, then the first entry of
                // Worker.getMimeTypeModed. The type stays null if both fail.
                String vext = x.substring(x.lastIndexOf(".") + 1).toLowerCase();
                vType = vMime.getMimeTypeFromExtension(vext);
                if(vType==null){
                    ArrayList vTypeArrayList = Worker.getMimeTypeModed(vext);
                    if(vTypeArrayList!=null && !vTypeArrayList.isEmpty()){
                        vType = vTypeArrayList.get(0).toString();
                    }
                }

                intent.setPackage(y);
                intent.setDataAndType(Uri.fromFile(new File(x)), vType);
                // Resolving before launching turns a missing handler into the toast below.
                if (intent.resolveActivityInfo(c.getPackageManager(), 0) != null) {
                    if (Build.VERSION.SDK_INT >= 24) {
                        try {
                            Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                            m.invoke(null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    c.startActivity(intent);
                } else {
                    Toast.makeText(c, c.getString(R.string.app_not_handle_file), Toast.LENGTH_LONG).show();
                }
            } else {
                // A path with no dot is sent as the parsed string Uri with no type. This branch
                // reads TabStartService.instance, so the service must be running.
                intent.setPackage(y);
                intent.setData(uri);
                if (intent.resolveActivityInfo(TabStartService.instance.getPackageManager(), 131072) != null) {
                    c.startActivity(intent);
                } else {
                    Toast.makeText(c, c.getString(R.string.app_not_handle_file), Toast.LENGTH_LONG).show();
                }
            }
        } else {
            int lastIndex = x.indexOf(".");
            if (lastIndex >= 0) {
                MimeTypeMap vMime = MimeTypeMap.getSingleton();
                String vType = null;
                String vext = x.substring(x.lastIndexOf(".") + 1).toLowerCase();
                vType = vMime.getMimeTypeFromExtension(vext);
                if(vType==null){
                    ArrayList vTypeArrayList = Worker.getMimeTypeModed(vext);
                    if(vTypeArrayList!=null && !vTypeArrayList.isEmpty()){
                        vType = vTypeArrayList.get(0).toString();
                    }
                }
                intent.setDataAndType(Uri.fromFile(new File(x)), vType);
                // Same rules as the preferred-app branch, but any app may handle the typed file.
                if (intent.resolveActivityInfo(c.getPackageManager(), 0) != null) {
                    if (Build.VERSION.SDK_INT >= 24) {
                        try {
                            Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                            m.invoke(null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    c.startActivity(intent);
                } else {
                    Toast.makeText(c, c.getString(R.string.no_app_found_for_file), Toast.LENGTH_SHORT).show();
                }
            } else {
                intent.setData(uri);
                // This also reads TabStartService.instance.
                if (intent.resolveActivityInfo(TabStartService.instance.getPackageManager(), 131072) != null) {
                    c.startActivity(intent);
                } else {
                    Toast.makeText(c, c.getString(R.string.no_app_found_for_file), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void bindFileShortcutGrid() {
        // Skipped until the grid exists. When it exists, the list is reloaded and replaced with a
        // new adapter, so old positions may change.
        if (this.shortcutGrid!=null) {
            allFiles = Worker.loadAllfileshortcut(instance, true);
            myFileShortcutAdapter adapter = new myFileShortcutAdapter();
            shortcutGrid.setAdapter(adapter);
        }
    }

    public static void bindLinkGridFromoutside() {
        if (TabStartService.instance != null) {
            TabStartService.instance.postToUI(new Runnable() {
                @Override
                public void run() {
                    TabStartService.instance.bindLinkGrid();
                }
            });
        }
    }

    private void bindLinkGrid() {
        // Skipped until the grid exists. When it exists, the link list is reloaded and replaced
        // with a new adapter.
        if (this.linkGrid!=null) {
            allLinks = Worker.loadAllLink(instance, true);
            myLinkAdapter adapter = new myLinkAdapter();
            this.linkGrid.setAdapter(adapter);
        }
    }

    private void openFileOrFolder(int x) {
        // Out-of-range positions are ignored.
        if (x >= 0 && x < allFiles.size()) {
            openFileOrFolder(allFiles.get(x));
        }
    }

    private void openFileOrFolder(Worker.fileshortcut file) {
        // A missing path only shows a toast. A path that is neither a file nor a folder does
        // nothing.
        if(!Worker.isExist(file.mFileFullPath)){
            Toast.makeText(this, getString(R.string.file_folder_not_exist), Toast.LENGTH_SHORT).show();
        }else if(Worker.isExistFile(file)){
            openFile(this, file.mFileFullPath, file.mPreferedApp);
        }else if(Worker.isExistFolder(file)){
            openFolder(this, file.mFileFullPath, file.mPreferedApp);
        }
    }

    private void showShortcutContextMenu() {
        this.postToUI(new Runnable() {
            @Override
            public void run() {
                int boxwidth = dpiToPixelInt(103f); //dp
                int boxheight = dpiToPixelInt(64f); //dp
                // Same placement rules as the link menu.
                int tryleftmargin = TabStartService.this.longpressAppStartX - X1 - (boxwidth / 2) + 10;
                if (tryleftmargin < 10) {
                    tryleftmargin = 10;
                }
                if ((tryleftmargin + boxwidth) > totalWidth) {
                    tryleftmargin = totalWidth - boxwidth - 10;
                }
                int toptopmargin = TabStartService.this.longpressAppStartY - Y1 - (boxheight * 2);
                if (toptopmargin < 10) {
                    toptopmargin = 10;
                }
                shortcutContextMenuBoxContentLayoutParams.topMargin = toptopmargin;
                shortcutContextMenuBoxContentLayoutParams.leftMargin = tryleftmargin;
                shortcutContextMenuBox.setVisibility(View.VISIBLE);
                shortcutContextMenuBox.requestLayout();
                shortcutContextMenuBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideShortcutContextMenu();
                    }
                });
            }
        });
    }

    private void hideShortcutContextMenu() {
        this.postToUI(new Runnable() {
            @Override
            public void run() {
                shortcutContextMenuBox.setVisibility(View.GONE);
                shortcutContextMenuBox.setOnClickListener(null);
            }
        });
    }

    private void startEditFile(final int x) {
        // Same rule as startEditLink: any open manager is closed, and "fileNo" is an index into
        // allFiles.
        if(FileShortcutManagerActivity.FSMInstance!=null){
            FileShortcutManagerActivity.FSMInstance.finish();
        }
        Intent startEditFileIntent = new Intent(instance, FileShortcutManagerActivity.class);
        startEditFileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startEditFileIntent.putExtra("action","edit");
        startEditFileIntent.putExtra("fileNo",x);
        this.startActivity(startEditFileIntent);
    }
}
