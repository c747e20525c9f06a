package com.dalrodor.tabstart;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.app.NotificationCompat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Foreground service that draws the floating tab and its command panel as window overlays. It
 * drives auto-scrolling, long-press menus, fading and clipboard link notices from two timers.
 */
public class TabStartService extends Service {

    /**
     * Static so the accessibility check and Worker calls can reach the running service.
     */
    public static TabStartService instance;

    public static boolean fadedOut=false;

    /**
     * Actions offered by the command grid. The long-press watcher gives some of them an extra
     * action.
     */
    enum cmdFunc{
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
     * One entry of the command grid. cmdDescription is also compared with ringerVolumeMuteString
     * to tell the ringer apart from media volume.
     */
    private class Command{
        String cmdDescription="Command";
        Drawable cmdIcon=null;
        cmdFunc cmdFunc;

        Command(String cmdDescription, Drawable cmdIcon, cmdFunc cmdFunc1){
            this.cmdDescription=cmdDescription;
            this.cmdIcon=cmdIcon;
            cmdFunc=cmdFunc1;
        }
    }

    /**
     * App kinds whose preferred handler can be changed by long pressing the matching command.
     */
    enum preferAppType{
        calculator,
        calendar,
        camera
    }

    private static WindowManager wm;
    private static View vTab;

    private RelativeLayout panelBox;

    private static WindowManager.LayoutParams vTabParams;
    public boolean mShowCommandPane=true;
    public boolean mLeftHanded=false;
    public boolean mOneTouch =true;
    public boolean mPostToGallery=false;
    public boolean mRollShake=false;
    public boolean mForceOrientation=false;
    public boolean mExceptHomeScreen=false;
    public rollAction mRollAction=rollAction.nothing;

    /**
     * Time of the last fade while the accessibility service is off. 0 keeps the periodic fade from
     * starting.
     */
    long lastFadetime;
    public long breathInterval;
    public long mScreenshotDelayMilisec;

    private WindowManager.LayoutParams coverParams;


    private ImageButton launchLinkBtn;
    private ImageButton editLinkBtn;
    private TextView txtLabel;
    private ImageButton launchShortcutBtn;
    private ImageButton editShortcutBtn;
    private ImageButton launchNotifiBtn;
    private ImageButton openAppNotificationPrefsBtn;
    private ImageButton clearNotifisBtn;
    private ImageButton dismissNotifisBtn;

    private ImageButton backBtn;
    private ImageButton recentBtn;
    private ImageButton notificationBtn;

    private ImageButton pauseBtn;
    private ImageButton appBtn;
    private ImageButton optionBtn;
    private ImageButton customizeBtn;

    private ImageButton transparentShieldBtn;
    private ImageButton blackSchieldBtn;

    private ImageButton actionLaunchBtn;
    private ImageButton actionAppInfoBtn;
    private ImageButton actionUninstallAppBtn;
    private ImageButton actionChangeGroupBtn;
    private ImageButton landscapeBtn;
    private ImageButton portraitBtn;
    private ImageButton autoRotateBtn;



    private ImageButton imgTabScrollUp;
    private ImageButton imgTabScrollDown;


    private GridView tabGrid;

    private GridView curGv;
    private GridView linkGrid;
    private GridView shortcutGrid;
    private GridView notifisGrid;


    ArrayList<Command> gridCmd;


    private static ClipboardManager.OnPrimaryClipChangedListener pccl;


    int curScrollDirection;
    int curTabScrollDirection;
    int curCmd;


    Timer refreshScrollTimer;
    TimerTask refreshScrollTimerTask;
    /**
     * Number of 150 ms ticks between content-grid scroll steps.
     */
    int refreshCurGvFactor;
    int refreshCurGvTick;

    int refreshTabGvFactor;
    int refreshTabGvTick;

    Runnable refreshScrollRunnable;

    Timer longpressWatchTimer;
    TimerTask longpressWatchTimerTask;
    int longpressstepcount;
    long longpress; //-1:triggered. 0 tap 1,2,3 count

    boolean cmdlongpressmod;
    float longpresslasty;


    Worker.PInfo curPi;
    Worker.link curLi;
    Worker.fileshortcut curSi;
    Worker.notifi curNi;
    String ringerVolumeMuteString;

    long downtime;
    boolean suppressMoveNow;

    /**
     * Read by the fade check when the accessibility service is enabled.
     */
    public static long lastInteractTime;

    private static Camera camera;
    private static ClipboardManager clipboard;
    private static ArrayList<Worker.link> allLinks;

    /**
     * Action of the home area under the finger. The long-press watcher opens the matching context
     * menu for shield, home and move.
     */
    enum homeactions{
        donothing,
        thisapp,
        alarm,
        pin,
        shield,
        home,
        move
    }
    homeactions homeaction;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        Worker.log("TSS: On start command start");
        Worker.logToFile(this,"onStartCommand at: "+new SimpleDateFormat("dd MM yyyy, HH:mm:ss").format(Calendar.getInstance().getTime()));
        // The saved language is applied before loadCmdStrings, so the command labels come out in
        // that locale. An empty result keeps the system locale.
        String restoreLang= Worker.getLanguage(this,"");
        if(!restoreLang.equals("")) {
            Worker.setLocale(this, restoreLang, this.getResources().getDisplayMetrics());
        }
        loadCmdStrings(this);
        // Without overlay permission the tab cannot be drawn, so the service stops instead of
        // setting up.
        if(isOverlayPermissionGranted(this)){
            if(wm==null) {
                wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            }
            mOneTouch = Worker.getOneTouch(this);
            mLeftHanded = Worker.getLeftHanded(this);
            mShowCommandPane=Worker.getShowCmd(this);
            mPostToGallery=Worker.getPostToGallery(this);
            mRollAction=Worker.getRollAction(this);
            mRollShake=Worker.getRollShake(this,false);
            mForceOrientation =Worker.getForceOrientation(this,false);
            // Skipping the home screen is turned on only while the accessibility service is
            // enabled.
            mExceptHomeScreen=Worker.getExceptHomeScreen(this,false) && TabStartAccessibilityService.isTabStartAccessibilityServiceEnabled(TabStartService.instance);
            mScreenshotDelayMilisec= Worker.screenshotDelayIntToMilisec( Worker.getScreenShotDelayInt(this));
            // The stored breath duration is scaled by 1000*6 into milliseconds, so a stored 5
            // gives 30000 ms. A value of 0 turns off all fading in the long-press watcher.
            breathInterval=Worker.getBreathDuration(this)*1000*6;

            postToUI(new Runnable() {
                @Override
                public void run() {
                    // Worker.init runs before the tab and the prefer-app intents are built on the
                    // UI thread.
                    Worker.init(getApplicationContext(),false);
                    try {
                        // The old tab is removed before addScreenTab, so running onStartCommand
                        // again does not leave two tabs on screen. Failure is only logged, for
                        // when the view is not attached.
                        if (wm != null && vTab != null) {
                            wm.removeView(vTab);
                        }
                    } catch (Exception e) {
                        Worker.log(e.getMessage());
                    }
                    addScreenTab();
                    initCameraIntent(false);
                    initCalculatorIntent(false);
                    initCalendarIntent(false);
                    initSettingIntent();
                    initScreenShotIntent();

                }
            });

            // The runnable is built only once and then reused by every refresh tick.
            if(refreshScrollRunnable==null){
                refreshScrollRunnable = new Runnable() {
                    @Override
                    public void run() {
                        //AutoScroll for area where enabled
                        refreshCurGvTick++;
                        // refreshCurGvFactor divides the 150 ms timer rate. A factor of 2 scrolls
                        // the current grid every 300 ms.
                        if(refreshCurGvTick>=refreshCurGvFactor){
                            refreshCurGvTick=0;
                            if (curScrollDirection != 0) {
                                if(panelBox.getVisibility()==View.VISIBLE && curGv!=null && curGv.getVisibility()==View.VISIBLE) {
                                    if (curGv.canScrollVertically(curScrollDirection)) {
                                        // The link, shortcut and notification grids move one
                                        // position per step, and other grids move four, so a step
                                        // is a similar distance on screen.
                                        if (curGv == linkGrid || curGv == shortcutGrid || curGv == notifisGrid) {
                                            curGv.smoothScrollByOffset(curScrollDirection > 0 ? 1 : -1);
                                        } else {
                                            curGv.smoothScrollByOffset(curScrollDirection > 0 ? 4 : -4);
                                        }
                                        curGv.invalidate();
                                    }
                                }
                                refreshScrollbars();
                            }
                        }



                        //Tab scrolling
                        refreshTabGvTick++;
                        // Tab scrolling has its own tick and factor, so it can run at a different
                        // speed from the content grid.
                        if (refreshTabGvTick >= refreshTabGvFactor) {
                            refreshTabGvTick = 0;
                            if (curTabScrollDirection != 0) {
                                if (panelBox.getVisibility() == View.VISIBLE) {
                                    if (tabGrid.canScrollVertically(curTabScrollDirection)) {
                                        // The tab grid moves three positions per step.
                                        tabGrid.smoothScrollByOffset(curTabScrollDirection > 0 ? 3 : -3);
                                        tabGrid.invalidate();
                                    }
                                    refreshScrollbars();
                                }
                            }
                            else{
                                // While the tabs are idle, the scroll arrows are redrawn only once
                                // they have tags and the grid has hit an end.
                                if(imgTabScrollDown.getTag()!=null && imgTabScrollUp.getTag()!=null) {
                                    if ((!tabGrid.canScrollVertically(1)) || (!tabGrid.canScrollVertically(-1))) {//this means: if scrolling status changed (not down, or not up)
                                        refreshScrollbars();
                                    }
                                }
                            }

                        }

                    }
                };
            }

            refreshScrollTimer = new Timer();
            refreshScrollTimerTask = new TimerTask() {
                @Override
                public void run() {
                    postToUI(refreshScrollRunnable);
                }
            };
            // The timer thread cannot touch views, so each tick posts the shared runnable to the
            // UI thread.
            refreshScrollTimer.scheduleAtFixedRate(refreshScrollTimerTask, 0, 150); /// Update every 0.15secs

            longpressWatchTimer = new Timer();
            longpressWatchTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs every 250 ms. Once either overlay has been given a fixed orientation,
                    // it is released again unless the orientation is locked.
                    if((coverParams!=null && coverParams.screenOrientation!=ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                            || (vTabParams!=null && vTabParams.screenOrientation!=ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)){
                        releaseScreenOrientationIfNotLock();
                    }


                    if(breathInterval!=0){
                        // With the accessibility service enabled, the tab fades out once when
                        // there has been no interaction for breathInterval. fadedOut stops it from
                        // fading again.
                        if(TabStartAccessibilityService.isTabStartAccessibilityServiceEnabled(TabStartService.instance)){
                            if( System.currentTimeMillis()-lastInteractTime> breathInterval && !fadedOut){
                                fadeOut(1000);
                            }
                        }
                        else{
                            // Without the service, a fade repeats every breathInterval, counted
                            // from the later of the last fade and the last touch down. It starts
                            // only after lastFadetime has been set to a non-zero value.
                            if(lastFadetime!=0 && breathInterval!=0){
                                if(System.currentTimeMillis()- Math.max(lastFadetime,downtime)>breathInterval){
                                    lastFadetime=System.currentTimeMillis();
                                    // breathInterval/20 is the third argument; a 30000 ms interval
                                    // gives 1500.
                                    fadeAlphaStartHandle(0,1000,breathInterval/20,1000);
                                }
                            }
                        }
                    }


                    // -1 means a long press has already fired for this touch, so no more counting
                    // or dispatch happens until longpress is set back elsewhere.
                    if(longpress==-1){
                        return;
                    }

                    Worker.log("Longpress= "+longpress);
                    longpress++;
                    // The long press fires on the first tick after longpress passes
                    // longpressstepcount. With a step count of 2 and a 250 ms period, that is the
                    // third tick, about 750 ms after counting starts.
                    if (longpress > longpressstepcount) {

                        // The command pane is checked before the app, link, shortcut and
                        // notification targets, and those before the home actions. The first match
                        // wins.
                        if (curCmd>=0 && curCmd<= gridCmd.size()) {
                            final Command ci = gridCmd.get(curCmd);
                            if(ci.cmdFunc==cmdFunc.ringVolume || ci.cmdFunc==cmdFunc.mediaVolume){
                                // Setting -1 makes the long press fire only once per touch. The
                                // later drag is read as a volume adjustment instead.
                                longpress=-1;
                                // Reset to -1 before the drag-to-adjust mode begins.
                                longpresslasty =-1;
                                cmdlongpressmod=true;
                                longVibrate();
                                postToUI(new Runnable() {
                                    public void run() {
                                        // The command description decides ringer against media.
                                        // Only a description equal to ringerVolumeMuteString is
                                        // taken as the ringer.
                                        txtLabel.setText(ci.cmdDescription.equals(ringerVolumeMuteString)?getString(R.string.drag_to_adjust_ringer):getString(R.string.drag_to_adjust_media));
                                    }
                                });
                                Worker.showAdjustVolume(instance,ci.cmdDescription.equals(ringerVolumeMuteString));
                            }
                            else if(ci.cmdFunc==cmdFunc.brightness){
                                longpress=-1;
                                longpresslasty =-1;
                                cmdlongpressmod=true;
                                longVibrate();
                                postToUI(new Runnable() {
                                    public void run() {
                                        txtLabel.setText(getString(R.string.drag_to_adjust_brightness));
                                    }
                                });
                            }
                            else if(ci.cmdFunc==cmdFunc.orientation){
                                longpress=-1;
                                cmdlongpressmod=true;
                                longVibrate();
                                postToUI(new Runnable() {
                                    public void run() {
                                        // Tags and backgrounds are cleared before the menu shows,
                                        // so no option looks preselected from an earlier menu.
                                        portraitBtn.setTag(0);
                                        autoRotateBtn.setTag(0);
                                        landscapeBtn.setTag(0);
                                        portraitBtn.setBackgroundDrawable(null);
                                        autoRotateBtn.setBackgroundDrawable(null);
                                        landscapeBtn.setBackgroundDrawable(null);
                                        showScreenOrientationContextMenu();
                                    }
                                });


                            }
                            else if(ci.cmdFunc==cmdFunc.wifi){
                                longpress=-1;
                                cmdlongpressmod=true;
                                postToUI(new Runnable() {
                                    public void run() {
                                        hidePanelShowStartBox();
                                    }
                                });
                                longVibrate();
                                suppressMoveNow=true;
                                Helper.Wifi.openWifiSetting(TabStartService.this,true);
                            }
                            else if(ci.cmdFunc==cmdFunc.bluetooth){
                                longpress=-1;
                                cmdlongpressmod=true;
                                postToUI(new Runnable() {
                                    public void run() {
                                        hidePanelShowStartBox();
                                    }
                                });
                                longVibrate();
                                suppressMoveNow=true;
                                Helper.Bluetooth.openBluetoothSetting(TabStartService.this,true);
                            }
                            else if(ci.cmdFunc==cmdFunc.hotspot){
                                longpress=-1;
                                cmdlongpressmod=true;
                                postToUI(new Runnable() {
                                    public void run() {
                                        hidePanelShowStartBox();
                                    }
                                });
                                longVibrate();
                                suppressMoveNow=true;
                                Helper.WifiHotSpot.openWifiAPSetting(TabStartService.this,true);
                            }
                            else if(ci.cmdFunc==cmdFunc.mobiledata){
                                longpress=-1;
                                cmdlongpressmod=true;
                                postToUI(new Runnable() {
                                    public void run() {
                                        hidePanelShowStartBox();
                                    }
                                });
                                longVibrate();
                                suppressMoveNow=true;
                                Helper.MobileData.toggleMobileData(TabStartService.this,true);
                            }
                            else if(ci.cmdFunc==cmdFunc.setting){
                                longpress=-1;
                                cmdlongpressmod=true;
                                longVibrate();
                                postToUI(new Runnable() {
                                    public void run() {
                                        showSettingContextMenu();
                                    }
                                });

                            }
                            else if (ci.cmdFunc==cmdFunc.flashLight){
                                longpress=-1;
                                cmdlongpressmod=true;
                                longVibrate();
                                // This runs on the timer thread, not through postToUI like the
                                // menu actions.
                                executeCommand(TabStartService.this,cmdFunc.flashLight);

                            }
                            else if(ci.cmdFunc==cmdFunc.calculator) {
                                longpress=-1;
                                cmdlongpressmod=true;
                                longVibrate();
                                suppressMoveNow=true;
                                postToUI(new Runnable() {
                                    public void run() {
                                        hidePanelShowStartBox();
                                        openChangePreferAppPage(preferAppType.calculator);
                                    }
                                });
                            }
                            else if(ci.cmdFunc==cmdFunc.calendar) {
                                longpress=-1;
                                cmdlongpressmod=true;
                                longVibrate();
                                suppressMoveNow=true;
                                postToUI(new Runnable() {
                                    public void run() {
                                        hidePanelShowStartBox();
                                        openChangePreferAppPage(preferAppType.calendar);
                                    }
                                });
                            }
                            else if(ci.cmdFunc==cmdFunc.camera) {
                                longpress=-1;
                                cmdlongpressmod=true;
                                longVibrate();
                                suppressMoveNow=true;
                                postToUI(new Runnable() {
                                    public void run() {
                                        hidePanelShowStartBox();
                                        openChangePreferAppPage(preferAppType.camera);
                                    }
                                });
                            }
                            else if(ci.cmdFunc==cmdFunc.screenOff) {
                                longpress=-1;
                                cmdlongpressmod=true;
                                longVibrate();
                                suppressMoveNow=true;
                                // A long press on screen off opens the power menu instead.
                                executeCommand(TabStartService.this,cmdFunc.powermenu);
                            }
                            else{
                                // A command with no long-press action resets the count to 0, so
                                // counting starts over while the finger stays down.
                                longpress=0;
                            }
                        }
                        else if(curPi!=null){
                            longpress=-1;
                            cmdlongpressmod=true;
                            longVibrate();
                            postToUI(new Runnable() {
                                public void run() {
                                    // Every app action button starts with tag 0 and no highlight
                                    // each time the menu opens.
                                    actionLaunchBtn.setTag(0);
                                    actionAppInfoBtn.setTag(0);
                                    actionUninstallAppBtn.setTag(0);
                                    actionChangeGroupBtn.setTag(0);
                                    actionLaunchBtn.setBackgroundDrawable(null);
                                    actionAppInfoBtn.setBackgroundDrawable(null);
                                    actionUninstallAppBtn.setBackgroundDrawable(null);
                                    actionChangeGroupBtn.setBackgroundDrawable(null);
                                    showAppContextMenu();
                                }
                            });
                        }
                        else if(curLi!=null){
                            longpress=-1;
                            cmdlongpressmod=true;
                            longVibrate();
                            postToUI(new Runnable() {
                                public void run() {
                                    launchLinkBtn.setTag(0);
                                    editLinkBtn.setTag(0);
                                    launchLinkBtn.setBackgroundDrawable(null);
                                    editLinkBtn.setBackgroundDrawable(null);
                                    showLinkContextMenu();
                                }
                            });
                        }
                        else if (curSi!=null){
                            longpress=-1;
                            cmdlongpressmod=true;
                            longVibrate();
                            postToUI(new Runnable() {
                                public void run() {
                                    launchShortcutBtn.setTag(0);
                                    editShortcutBtn.setTag(0);
                                    launchShortcutBtn.setBackgroundDrawable(null);
                                    editShortcutBtn.setBackgroundDrawable(null);
                                    showShortcutContextMenu();
                                }
                            });
                        }
                        else if (curNi!=null){
                            longpress=-1;
                            cmdlongpressmod=true;
                            longVibrate();
                            postToUI(new Runnable() {
                                public void run() {
                                    launchNotifiBtn.setTag(0);
                                    openAppNotificationPrefsBtn.setTag(0);
                                    clearNotifisBtn.setTag(0);
                                    dismissNotifisBtn.setTag(0);
                                    launchNotifiBtn.setBackgroundDrawable(null);
                                    openAppNotificationPrefsBtn.setBackgroundDrawable(null);
                                    clearNotifisBtn.setBackgroundDrawable(null);
                                    dismissNotifisBtn.setBackgroundDrawable(null);
                                    showNotifisContextMenu();
                                }
                            });
                        }
                        else if (homeaction==homeactions.shield){
                            longpress=-1;
                            cmdlongpressmod=true;
                            longVibrate();
                            postToUI(new Runnable() {
                                public void run() {
                                    transparentShieldBtn.setTag(0);
                                    blackSchieldBtn.setTag(0);
                                    transparentShieldBtn.setBackgroundDrawable(null);
                                    blackSchieldBtn.setBackgroundDrawable(null);
                                    showShieldContextMenu();
                                }
                            });

                        }
                        else if (homeaction==homeactions.home && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                            longpress=-1;
                            cmdlongpressmod=true;
                            longVibrate();
                            postToUI(new Runnable() {
                                public void run() {
                                    backBtn.setTag(0);
                                    recentBtn.setTag(0);
                                    notificationBtn.setTag(0);
                                    backBtn.setBackgroundDrawable(null);
                                    recentBtn.setBackgroundDrawable(null);
                                    notificationBtn.setBackgroundDrawable(null);
                                    showHomeContextMenu();
                                }
                            });
                        }
                        else if (homeaction==homeactions.move){
                            longpress=-1;
                            cmdlongpressmod=true;
                            longVibrate();
                            postToUI(new Runnable() {
                                public void run() {
                                    pauseBtn.setTag(0);
                                    appBtn.setTag(0);
                                    optionBtn.setTag(0);
                                    customizeBtn.setTag(0);
                                    pauseBtn.setBackgroundDrawable(null);
                                    appBtn.setBackgroundDrawable(null);
                                    optionBtn.setBackgroundDrawable(null);
                                    customizeBtn.setBackgroundDrawable(null);
                                    showMoveContextMenu();
                                }
                            });
                        }
                        else {
                            // Nothing under the finger has a long-press action, so the count
                            // restarts from 0.
                            longpress=0;
                        }
                    }



                }

            };

            // The long-press watcher also drives orientation release and fading, so it runs even
            // when no press is in progress.
            longpressWatchTimer.scheduleAtFixedRate(longpressWatchTimerTask, 0,250);



            // The listener is static and built once, so a later start registers the same instance
            // again.
            if (pccl == null) {
                pccl = new ClipboardManager.OnPrimaryClipChangedListener() {
                    public void onPrimaryClipChanged() {
                        String service = NOTIFICATION_SERVICE;
                        if (TabStartService.this != null) {
                            // The empty default stays when the clip is missing or holds no text,
                            // and then no notification is posted.
                            String copied = "";
                            try {
                                // The text is lowercased before both the prefix check and the
                                // comparison with stored link URLs.
                                copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString().toLowerCase();
                            } catch(Exception e){//NullPointer or IndexOutOfBoundException
                            }

                            // The "http" prefix also matches https links.
                            if (!copied.isEmpty()
                                    && (copied.startsWith("http") || copied.startsWith("sms:")
                                    || copied.startsWith("mailto:") || copied.startsWith("tel:"))) {
                                boolean exist = false;
                                for (int i=0;i<allLinks.size();i++) {
                                    if (allLinks.get(i).mUrl.equals(copied)) {
                                        exist = true;
                                    }
                                }
                                NotificationManager nm = (NotificationManager) getSystemService(service);
                                // NotificationChannel exists only from API 26, so older releases
                                // post without a channel.
                                if (Build.VERSION.SDK_INT >= 26) {
                                    String CHANNEL_ID = "Link in clipboard notice";

                                    NotificationChannel channel = null;

                                    channel = new NotificationChannel(CHANNEL_ID,
                                        CHANNEL_ID,
                                        NotificationManager.IMPORTANCE_DEFAULT);

                                    channel.setDescription(CHANNEL_ID);
                                    channel.enableLights(false);
                                    channel.enableVibration(false);
                                    nm.createNotificationChannel(channel);
                                }
                                String channelID = "Link in clipboard notice";


                                // Both branches open LinkManagerActivity with the same
                                // "newfromclipboard" action. Only the prompt text says whether the
                                // link is already saved.
                                if (!exist) {
                                    Intent linkManagerActivity = new Intent(TabStartService.this, LinkManagerActivity.class);
                                    linkManagerActivity.putExtra("action", "newfromclipboard");
                                    // FLAG_ONE_SHOT lets the pending intent be sent only once.
                                    PendingIntent pendingintent = PendingIntent.getActivity(TabStartService.this, 0, linkManagerActivity, PendingIntent.FLAG_ONE_SHOT);
                                    Notification n = new NotificationCompat.Builder(TabStartService.this)
                                            .setContentTitle(getString(R.string.link_copied))
                                            .setContentText(getString(R.string.link_open_prompt))
                                            .setSmallIcon(R.drawable.linkiconnotification_96x96_w)
                                            .setContentIntent(pendingintent)
                                            .setAutoCancel(true)
                                            .setChannelId(channelID)
                                            .build();
                                    // Notification id 0 is shared, so a newly copied link replaces
                                    // the previous notice.
                                    nm.notify(0, n);
                                } else {
                                    Intent linkManagerActivity = new Intent(TabStartService.this, LinkManagerActivity.class);
                                    linkManagerActivity.putExtra("action", "newfromclipboard");
                                    PendingIntent pendingintent = PendingIntent.getActivity(TabStartService.this, 0, linkManagerActivity, PendingIntent.FLAG_ONE_SHOT);

                                    Notification n = new NotificationCompat.Builder(TabStartService.this)
                                            .setContentTitle(getString(R.string.link_copied))
                                            .setContentText(getString(R.string.link_exist_prompt))
                                            .setSmallIcon(R.drawable.linkiconnotification_96x96_w)
                                            .setContentIntent(pendingintent)
                                            .setAutoCancel(true)
                                            .setChannelId(channelID)
                                            .build();
                                    nm.notify(0, n);
                                }
                            }
                        }
                    }

                };
            }

            clipboard.addPrimaryClipChangedListener(pccl);
            registerScreenOnOffReceiver();


            if (!registerOrientationListner()){
                Worker.log("No orientation sensor, or register fails");
            }
            registerAppInstallationReceiver();

            if (Build.VERSION.SDK_INT >= 18) {
                // Notification listener services exist only from API 18.
                MyNotificationListenerService.ensure(TabStartService.this, false,false);
            }

            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= 27) {
                String CHANNEL_ID = "Service start";

                NotificationChannel channel = null;

                channel = new NotificationChannel(CHANNEL_ID,
                        CHANNEL_ID,
                        NotificationManager.IMPORTANCE_LOW);

                channel.setDescription(getString(R.string.spot_service_started));
                channel.enableLights(false);
                channel.enableVibration(false);
                try {
                    nm.createNotificationChannel(channel);
                } catch (NullPointerException e) {
                    Worker.log(e.getMessage());
                }

            }

            String channelID = "Service start";
            Intent mainIntent = new Intent(this,MainActivity.class);
            // Request code 114 matches the foreground notification id.
            PendingIntent pendingintentMain = PendingIntent.getActivity(instance, 114, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification n = new NotificationCompat.Builder(this)
                    .setContentTitle(getString(R.string.spot_service_started))
                    .setContentText(getString(R.string.long_tap_to_turnoff))
                    .setSmallIcon(R.drawable.spoticon256_transparent)
                    .setContentIntent(pendingintentMain)
                    .setAutoCancel(true)
                    .setChannelId(channelID)
                    .build();
            // From API 26 a started service must go to the foreground to keep running in the
            // background, so the notice is shown as a foreground notification.
            if (Build.VERSION.SDK_INT >= 26) {
                startForeground(114, n);
            }

        }
        else {
            Worker.logToFile(this,"no overlay permission, stop service now");
            stopSelf();
        }
        // START_STICKY asks the system to recreate the service after it is killed. The same value
        // is returned after stopSelf.
        return START_STICKY;
    }
}
