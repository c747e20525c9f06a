package com.dalrodor.tabstart;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.StrictMode;
import android.os.Vibrator;
import android.provider.AlarmClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import com.dalrodor.tabstart.Tab.TabType;
import com.dalrodor.tabstart.Worker.PInfo;
import com.dalrodor.tabstart.Worker.fileshortcut;
import com.dalrodor.tabstart.Worker.link;
import com.dalrodor.tabstart.Worker.notifi;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Foreground service that draws the floating tab and its command panel as window overlays. It
 * drives auto-scrolling, long-press menus, fading and clipboard link notices from two timers.
 */
@SuppressWarnings("deprecation")
public class TabStartService extends Service {

    /**
     * One entry of the command grid. cmdDescription is also compared with ringerVolumeMuteString
     * to tell the ringer apart from media volume.
     */
    private class Command {
        /**
         * Both defaults are always overwritten by the constructor, so they never survive
         * construction.
         */
        String cmdDescription = "Command";
        Drawable cmdIcon = null;
        /**
         * The field shares its name with its type. Java tells them apart by context, so renaming
         * either one needs care.
         */
        cmdFunc cmdFunc;

        Command(String cmdDescription, Drawable cmdIcon, cmdFunc func) {
            this.cmdDescription = cmdDescription;
            this.cmdIcon = cmdIcon;
            // No "this." is needed here because the parameter is named func, so cmdFunc can only
            // mean the field.
            cmdFunc = func;
        }
    }

    private Handler handler;
    /**
     * Static, so every instance in the process uses the same window manager, tab view and tab
     * parameters.
     */
    //Container of the screen "tab"---------
    private static WindowManager wm;
    private WindowManager.LayoutParams coverParams;
    private static WindowManager.LayoutParams vTabParams;

    private View cover;
    private View coverView;
    private static View vTab;
    private RelativeLayout panelBox;
    private RelativeLayout contentSection;
    private GridView curGv;
    private float curX,curY;
	/**
	 * Raw screen coordinates of the latest touch on an adjustable button.
	 */
    private int curXInt,curYInt;
	/**
	 * This is the DOWN position of the current gesture. Push-to-move measures travel distance from
	 * it.
	 */
    int downX,downY;
    int localX,localY;
    int gvStartY;
	/**
	 * Y of the last processed move in raw screen pixels, or -1 when no baseline is set.
	 */
    float longpresslastx = -1, longpresslasty = -1;//keep track of coord on last iteration
    int longpressstartx = 0, longpressstarty = -1;
    /**
     * Press position kept for placing the context menus; X1 and Y1 are subtracted from it.
     */
    int longpressAppStartX = 0, longpressAppStartY = 0;
    int deltafactor;
	/**
	 * Pixels of vertical drag per adjustment step. It must be positive.
	 */
    int deltaFactorAdj = 3;
	/**
	 * True after the first adjustment of the current gesture has passed the 7-pixel threshold.
	 */
    boolean adjOnce, insideAdj;
    private boolean curCovered;
    int minS;
    int iconBreadth = 48;
    int iconLength = 316;
    int handleX, handleY;
    int lastScrollY;
    int startedScrollY;
    int handleWidth, fatIconWidth = 120, handleHeight, fatIconHeight = 130;
    private int curVisibleTabs = -1;
    public int mContentHeight;
    private int totalWidth, totalHeight;
	/**
	 * Index into vistabs of the selected tab.
	 */
    int curCmd = -1, curTab = -1, curCellIndex = -1, curScrollDirection = 0, curTabScrollDirection = 0;
    int curCellIndexUI = -1;
    long longpress = -1; //-1:triggered. 0 tap 1,2,3 count
    //faked long press related - using quick touch to fake long press to bring up command grid
    int longpressstepcount = 4;
	/**
	 * Set on release so a long-click that fires after the gesture ends is ignored.
	 */
    boolean cmdlongpressmod = false, ignoreLong = false, ignoreActionMoveTillHide = false;
    Runnable refreshScrollRunnable, recalcOffsetRunnable, showScreenTabRunnable;
    Timer refreshScrollTimer;
    TimerTask refreshScrollTimerTask;
    Timer longpressWatchTimer;
    TimerTask longpressWatchTimerTask;
    //for modifying the content for certain types []
    Worker.PInfo curPi = null;//changing label of an app
    Worker.link curLi = null;
    Worker.fileshortcut curSi = null;
    Worker.notifi curNi = null;

    /**
     * Read by loadCmdDrawables for cmdShadow and cmdColor, so it must be set before that method
     * runs or the first access throws a NullPointerException.
     */
    public Theme curTheme = null;
    public int curHandleStyle = 0;
    int offsetHorizontal = 0;//for repositioning
    int offsetVertical = 0;//for repositioning
    int cmdGridWidth = 0, cmdGridHeight = 0;
    public int mStatusbarHeight, mScreenWidth, mScreenHeight;
    public float mScreenDensityBig;
    static Vibrator vibrator;
    /**
     * Defaults that apply until they are changed. Roll handling starts as rollAction.nothing.
     */
    //@endregion


    //@region [RELEVANT TO USER INTERACTION] variables

    //>region Adjustable by the end user
    public boolean mShowCommandPane=true;public boolean mLeftHanded=false;public boolean mOneTouch=true;public boolean mPostToGallery=false;public boolean showAppName=true;public boolean mVibrateOnLong=true;public boolean mRollShake=false;public boolean mForceOrientation=false;public boolean mExceptHomeScreen=false; public rollAction mRollAction=rollAction.nothing; //Default: Nothing
    KeyguardManager myKM;
    private int shortAnimationDuration;
    //@region [NOT RELEVANT TO USER INTERACTION] variables
	/**
	 * Static reference to the running service, used by the adapters to reach resources and start
	 * activities.
	 */
    public static TabStartService instance;
	public boolean isLandscape;
	Drawable handleIcon;
    /**
     * The array reference is fixed, but its elements can still change.
     */
    // [++] HANDLE STYLES[START]
    public final Drawable[] handleIcons = new Drawable[4];    // set image for left, top, right and none
    int handleDock = -1, margin = 64;
    int[] startBtnTopLeft = new int[2], spotTopLeft = new int[2];
    public ImageButton startHandle;
    private ImageButton startBtn;
    private RelativeLayout.LayoutParams startHandleLayoutParams;
    boolean inside;
    int bottomRowHeight;
    private int startBtnHeight, startBtnWidth;
    final float txtLabelPortion = .1f;
    final float startBtnWidthPC = .22f;     //percentage of icon width
    final float startBtnHeightPC = .18f;     //percentage of icon height
    final float enlongPC = 1.0f;            //enlongation of the scrollbar length
	private int scrollBarHeight;
	final int scrollBarHeightDP = 10;		//in DP
	final int scrollVibrateMilisec = 5;
	final int appCols = 4;
    /**
     * Color in #AARRGGBB form: alpha 0x88 = 136/255, about 53 percent opaque light grey.
     */
	final int moveModeBackColor = Color.parseColor("#88cccccc");
    //how fast it refreshes on touch, the smaller the faster
    /**
     * Number of 150 ms ticks between content-grid scroll steps.
     */
	int refreshCurGvTick = 0, refreshCurGvFactor = 5, refreshTabGvTick = 0, refreshTabGvFactor = 1;
	public long mLastShakeTime;
	int dp10;
	int dp5;
	final int maxWidthDP = 600;
	final int maxHeightDP = 600;
	int dp64;
	int dp20;
	int iconConst;
	int currentRotation;
	/**
	 * The panel's left edge on screen, set on each build.
	 */
	int X1 = 0, X2 = 0, X3 = 0, Y1 = 0, Y6 = 0;
	long downtime = 0;
	boolean suppressShowScreenTab = false, suppressMoveNow = false;
	boolean startTrackScrollLine = false, trackScrollLine = false, movenow = false;
    //>endregion
	private int mCmdW = 0, mCmdH = 0, mTabW = 0, mTabH = 0;
	
    public enum rollAction {screenoff,screenshield,nothing,showspot}
    //################################################################################
    //################################################################################
    public enum tempShieldColor {undefined,black,transparent}
    tempShieldColor mTempShieldColor = tempShieldColor.undefined;
    private Toast uncoverToast, coverToast;
	/**
	 * 1000 milliseconds, one second.
	 */
	private static final int MIN_TIME_BETWEEN_SHAKES_MILLISECS=1000;
	private static final float SHAKE_THRESHOLD_Roll=6.0f;
	public MediaProjection mMediaProjection;
	public MediaProjectionManager mMediaProjectionManager;
	private ImageReader mImageReader;
	private VirtualDisplay mVirtualDisplay;
	private boolean oneTimeCaptureStarted = false;
	/**
	 * Static lists start as null, and one copy is shared by all instances.
	 */
	private static ArrayList<Worker.fileshortcut> allFiles;
	/**
	 * Static, so the link list is shared by every instance of the service.
	 */
	private static ArrayList<Worker.link> allLinks;
	public long mScreenshotDelayMilisec;
	public long breathInterval = 6000;
    //CAMERA FLASHLIGHT TOGGLE RELATED


    //BELOW FOR CAPTURING ON-OFF SCREEN EVENTS
	private BroadcastReceiver screenOnOffReceiver = new Receiver_ScreenOnOff(), appInstallationReceiver;
    /**
     * 360 rounds at 500 ms each give a 3 minute window.
     */
	int unlockCheckMaxRound = 360, unlockCheckTryRound = 0;
	final Runnable rRecursivelyCheckTillScreenUnlocked = new Runnable() {
        @Override
        public void run() {

            try{
                if(myKM==null){
                    // Uses the static instance, so this must not run before onCreate has set it.
                    myKM = (KeyguardManager)instance.getSystemService(Context.KEYGUARD_SERVICE);
                }

                // Polls every 500 ms for at most 360 rounds, about 180 seconds; once the rounds
                // run out the listener is not registered by this runnable.
                boolean isLocked = myKM.inKeyguardRestrictedInputMode();
                if(isLocked) {
                    //if still locked, try again later
                    if (unlockCheckTryRound++ < unlockCheckMaxRound) {
                        handler.postDelayed(rRecursivelyCheckTillScreenUnlocked, 500);
                    }
                }
                else{ registerOrientationListner(); }
            }
            catch (Exception e){}
        }
    };
    /**
     * One listener serves both the orientation sensor, which sets the posture flags, and the
     * gyroscope, which acts on them.
     */
	private SensorEventListener orientationListener = new SensorEventListener() {
        boolean lockRollAction = false;
        boolean lockShakeAction = false;

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) { }

        // Clears both locks together, whichever branch set them.
        Runnable unlockRollAndShakeActionRunnable = new Runnable()
        {
            @Override
            public void run() {
                lockRollAction = false;
                lockShakeAction = false;
            }
        };

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Nothing is updated while locked, so the posture flags keep their last values until
            // unlock.
            if (isScreenLocked()) { return; }

            //###########################################
            //(1) Orientation sensor
            //###########################################
            if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
                float pitchAngle;
                float rollAngle;
                float yawAngle;

                //for ORIENTATION, angles are in degrees.
                pitchAngle = event.values[1];
                rollAngle = event.values[2];
                yawAngle = event.values[0];

                Worker.log("pitch = " + (int)pitchAngle + " degrees");
                Worker.log("roll = " + (int)rollAngle + " degrees");
                Worker.log("yaw = " + (int)yawAngle + " degrees");

                // Standing up means the pitch is within 45 degrees of plus or minus 90, so pitch
                // -80 gives |80 - 90| = 10 and counts, while pitch -30 gives 60 and does not.
                isPhoneStandup = Math.abs(Math.abs(pitchAngle) - 90) < 45;
                // A positive roll picks orientation 1 below and anything else picks 3, so a roll
                // of exactly 0 maps to 3.
                isPhoneLeftRoll = rollAngle > 0;
            }

            //###########################################
            //(2) Gyro sensor
            //###########################################
            else if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                // for TYPE_GYROSCOPE, the unit is radian / second

                float xAxisRotateSpd, yAxisRotateSpd, zAxisRotateSpd;
                xAxisRotateSpd = event.values[0];
                yAxisRotateSpd = event.values[1];
                zAxisRotateSpd = event.values[2];

                Worker.log("xAcc = " + xAxisRotateSpd + " rad/sec");
                Worker.log("yAcc = " + yAxisRotateSpd + " rad/sec");
                Worker.log("zAcc = " + zAxisRotateSpd + " rad/sec");

                //y-axis gyro: screen orientation
                if (Math.abs(yAxisRotateSpd) > SHAKE_THRESHOLD_Roll && mRollShake && !lockShakeAction)
                {
                    lockRollAction = true;  //disable zAxis<->rollAction interactions

                    // Both locks stay set until this fires 2000 ms later, so one shake yields one
                    // orientation change and blocks the z-axis action for that window too.
                    handler.postDelayed(unlockRollAndShakeActionRunnable, 2000);

                    long now = System.currentTimeMillis();
                    // Shakes under 1000 ms after the last accepted one still set both locks but
                    // change nothing.
                    if((now-mLastShakeTime)>MIN_TIME_BETWEEN_SHAKES_MILLISECS ) {
                        mLastShakeTime = now;

                        if (isDefaultScreenOrientationLocked())
                        {
                            int defaultOrientation = getDefaultScreenOrientationIfLocked();
                            // When the posture matches the family of the locked default (0 or 2
                            // upright, 1 or 3 lying), rotation is handed back to auto instead of
                            // being locked again.
                            if (isPhoneStandup && (defaultOrientation == Surface.ROTATION_0 || defaultOrientation == Surface.ROTATION_180))
                            {
                                setScreenOrientation(true, Surface.ROTATION_0);
                                Toast.makeText(TabStartService.instance, getString(R.string.screen_autorotate_notice), Toast.LENGTH_SHORT).show();
                            }
                            else if(!isPhoneStandup && (defaultOrientation == Surface.ROTATION_90 || defaultOrientation == Surface.ROTATION_270))
                            {
                                setScreenOrientation(true, Surface.ROTATION_0);
                                Toast.makeText(TabStartService.instance, getString(R.string.screen_autorotate_notice), Toast.LENGTH_SHORT).show();
                            }
                            else
                            {
                                Worker.logToFile(TabStartService.instance, "Lock (not autorotate) screen orientation from gyroscope: code A, at:" + getTimeString());
                                // Orientation code is 0 when upright, else 1 for a positive roll
                                // and 3 otherwise; the toast below follows the same upright test.
                                setScreenOrientation(false, isPhoneStandup ? Surface.ROTATION_0 : (isPhoneLeftRoll ? Surface.ROTATION_90 : Surface.ROTATION_270));
                                Toast.makeText(TabStartService.instance, isPhoneStandup ? getString(R.string.screen_portrait_notice) : getString(R.string.screen_landscape_notice), Toast.LENGTH_SHORT).show();
                            }
                        }
                        else
                        {
                            Worker.logToFile(TabStartService.instance, "Lock (not autorotate) screen orientation from gyroscope: code B, at: " + getTimeString());
                            setScreenOrientation(false, isPhoneStandup ? Surface.ROTATION_0 : (isPhoneLeftRoll ? Surface.ROTATION_90 : Surface.ROTATION_270));
                            Toast.makeText(TabStartService.instance, isPhoneStandup ? getString(R.string.screen_portrait_notice) : getString(R.string.screen_landscape_notice), Toast.LENGTH_SHORT).show();
                        }
                    }

                    // Set after handling so later y-axis events are ignored until the unlock
                    // runnable runs.
                    lockShakeAction = true;
                }

                //z-axis gyro: screenOff, screen shield, showSpot
                if((Math.abs(zAxisRotateSpd) > 3) && !lockRollAction)
                {
                    // The y-axis block runs first in the same event, so a shake that set
                    // lockRollAction there keeps this block from firing on that event.
                    lockShakeAction = true;  //disable y-axis interactions

                    handler.postDelayed(unlockRollAndShakeActionRunnable, 2000);

                    //evaluate action
                    switch (mRollAction) {
                        case nothing:
                            break;
                        case showspot:
                            showSpot();
                            break;
                        case screenoff:
                            if(isScreenOn()){
                                setScreenOff();
                            }
                            break;
                        case screenshield:
                            showCover(TabStartService.tempShieldColor.undefined);
                            break;

                        default: //do nothing
                            break;
                    }
                    // Only one roll action runs per 2000 ms window, even if the rotation speed
                    // stays above 3 rad/s.
                    lockRollAction = true;

                }
            }
        }
    };
	private boolean mOrientationListenerRegistered = false;
	boolean isPhoneStandup = false, isPhoneLeftRoll = false;
	private SensorManager sManager;
	private PackageManager pm;
	List<ResolveInfo> resinf;
	ResolveInfo ri;
	private static ClipboardManager clipboard;
	private static ClipboardManager.OnPrimaryClipChangedListener pccl;
    public String currentCameraPackageName;
    private GridView[] gvs;
    appCellAdapter[] ac;
    private RelativeLayout appContextMenuBox,screenOrientationMenuBox,settingContextMenuBox,notifiContextMenuBox,
    shieldContextMenuBox,linkContextMenuBox,shortcutContextMenuBox,moveContextMenuBox,homeContextMenuBox;
    private View showSpotView;
    private WindowManager.LayoutParams showSpotViewParams;
    private Runnable removeShowSpotView = new Runnable() {
        @Override
        public void run() {
            // Guards both the window manager and the view, since either can be null when this
            // runs.
            if (wm != null && showSpotView != null) {
                wm.removeView(showSpotView);
            }
        }
    };
    /**
     * Static, so a stored value outlives this instance. Code that reads these must treat the
     * initial -2 as distinct from any value it stored.
     */
    private static int defBrightness = -2;
    private static int defBrightnessmode = -2;
    /**
     * -2 means "no screen settings saved". turnOffScreenWithTimeOut stores the user's values only
     * when this is -2, and revertScreenTimeOut sets it back to -2 after writing them back.
     */
    private static int defTimeOut = -2;
    /**
     * Starts at -1 and is static like the fields above.
     */
    private static int savedMediaVol = -1;
    private static int savedRingVol = -1;
    /**
     * Time of the last fade while the accessibility service is off. 0 keeps the periodic fade from
     * starting.
     */
    long quicktapThreshold = 200,lastFadetime = 0;
	/**
	 * This holds the time of the last touch on the panel, in milliseconds, and is reset on every
	 * DOWN.
	 */
    public static long lastInteractTime;
    /**
     * True only between a successful cover addView and hideCover or releaseEverything. showSpot
     * returns early while it is set.
     */
    public static boolean fadedOut = false,coverOn;//screenCover,必须停用sreenTab !
    private LinearLayout homeContextMenuBoxContent,appContextMenuBoxContent,screenOrientationMenuBoxContent,settingContextMenuBoxContent,
    shieldContextMenuBoxContent,notifiContextMenuBoxContent,linkContextMenuBoxContent,shortcutContextMenuBoxContent,moveContextMenuBoxContent;
    // [++] HANDLE STYLES[END]


    //System settings commands
    private ImageButton muteBtn = null,muteMediaBtn = null,flashLightBtn = null,wifiBtn = null,pinBtn,rotationBtn = null,settingBtn = null,hotspotBtn = null,bluetoothBtn = null,brightnessBtn = null,mobiledataBtn = null,
    textAssistantBtn = null,voiceAssistantBtn = null,flightmodeBtn = null,locationBtn = null, screenShotBtn = null, screenOffBtn = null,actionAppInfoBtn,actionUninstallAppBtn,actionLaunchBtn,
    actionChangeGroupBtn,calculatorButton = null,calendarButton = null,cameraButton = null,editLinkBtn,launchLinkBtn,openAppNotificationPrefsBtn,clearNotifisBtn,
    dismissNotifisBtn,launchNotifiBtn,autoRotateBtn,blackSchieldBtn,transparentShieldBtn,coverBtn,editShortcutBtn,launchShortcutBtn,customizeBtn,
    moveBtn,optionBtn, portraitBtn,landscapeBtn,backBtn, pauseBtn, recentBtn, appBtn, notificationBtn, homeBtn,imgScrollLineTabLeft,imgScrollLineTabRight,imgScrollLineRight,imgScrollLineLeft,imgTabScrollUp,imgTabScrollDown,imgScrollDown,imgScrollUp,upperLeftCornerBtn;
	/**
	 * One slot per context command: the loop below indexes this array with the same idx as
	 * settingContextCmd, so that list must hold at most 6 entries or the rebind step throws.
	 */
    private ImageButton[] restCmdButton = new ImageButton[6];
    homeactions homeaction;
    /**
     * Action of the home area under the finger. The long-press watcher opens the matching context
     * menu for shield, home and move.
     */
    enum homeactions {donothing,thisapp,alarm,pin,shield,home,move}
    private TextView txtLabel,moveHintTv,tvNotificationEnabler,tvRecentEnabler;
    private LayoutInflater inflater;
    private RelativeLayout topRow,bottomRow,rightSection,leftSection;
    private LinearLayout gvContainer;
    private GridView shortcutGrid,tabGrid,linkGrid,notifisGrid,recentGrid,cmdGrid;
    private Button moveDoneBtn;
    private RelativeLayout startBox;
    /**
     * Localized labels for the commands, filled by loadCmdStrings.
     */
	String bluetoothString,wifiString,locationString,flashLightString,contentSelectString,googleVoiceAssistantString,googleTextAssistantString,cameraString,brightnessString,notificationString,ringerVolumeMuteString,screenShotString,screenOffString,calculatorString,calendarString,settingString,mediaVolumeMuteString,mobiledataString,flightmodeString,hotspotString,scrollUp,scrollDown,contentSelect,scrollUpString,scrollDownString,screenOrientationLockString;
    private RelativeLayout.LayoutParams appContextMenuBoxContentLayoutParams,screenOrientationMenuBoxContentLayoutParams,settingContextMenuBoxContentLayoutParams,notifiContextMenuBoxContentLayoutParams,shieldContextMenuBoxContentLayoutParams,linkContextMenuBoxContentLayoutParams,shortcutContextMenuBoxContentLayoutParams,moveContextMenuBoxContentLayoutParams,homeContextMenuBoxContentLayoutParams,gifViewParam;
    private GIFView gifView;
    /**
     * The icons below are tinted copies of bitmap resources. Each load decodes and tints them
     * again, so a theme change needs another call to loadCmdDrawables before it shows.
     */
	// icons
    Drawable brightnessAutoDrawable,brightnessNoneAutoDrawable,ringVolumeDrawable,ringVolumeMuteDrawable,mediaVolumeDrawable, mediaMuteVolumeDrawable,webIcon,smsIcon,mailIcon,pauseDrawable,cameraDrawable,flashLightDisableDrawable,flashLightOnDrawable,flashLightOffDrawable,settingDrawable,pinOnDrawable,pinOffDrawable,notificationDrawbale,homeDrawable,textAssistantDrawable,voiceAssistantDrawable,mobiledataOnDrawable,mobiledataOffDrawable,flightmodeOnDrawable,flightmodeOffDrawable,wifiOnDrawable,wifiOffDrawable,bluetoothOffDrawable,bluetoothOnDrawable,calcDrawable,calDrawable,moveDrawable,hotspotOffDrawable,hotspotOnDrawable,locationOffDrawable,locationOnDrawable,horistrip,callIcon,screenLanscapeDrawable,screenPortraitDrawable,screenLockLanscapeDrawable,screenLockPortraitDrawable,screenAutorotateDrawable,baseIcon,folderIcon,fileIcon, screenshotDrawable, screenoffDrawable,lockOrientationOnDrawable,lockOrientationOffDrawable,coverDrawable;
    ArrayList<Tab> vistabs;
	private int txtLabelHeight;
	
	private final int maxVisibleTabs = 8;
	/**
	 * Each entry is an index into cm, valid from 0 to 19. A value outside that range throws when
	 * getCommands reads it, and a duplicate adds the same Command twice. Each array must be set
	 * before its list is requested.
	 */
	public int[]cmdGridCommands = new int[]{12, 5, 11, 18, 9, 3, 1, 14, 2, 4, 0, 6}; public int[] settingContextCommands = new int[]{15, 16, 17, 8, 10, 19};
	/**
	 * Static intents are built once and then shared across instances.
	 */
	private static Intent cameraIntent,screenshotIntent,settingIntent,calcIntent,calendarIntent;
	Intent testIntent;
	private Command[] cm;
	private Command cm0,cm1,cm2,cm3,cm4,cm5,cm6,cm7,cm8,cm9,cm10,cm11,cm12,cm13,cm14,cm15,cm16,cm17,cm18,cm19;
    /**
     * Replaced as a whole by loadCmdDrawables when updateGrid is true, so holding on to an older
     * list keeps the older icons.
     */
	ArrayList<Command> allCmd, gridCmd, settingContextCmd;
	/**
	 * The camera and its parameters are static, so a camera opened by one instance is still
	 * referenced after that instance is gone.
	 */
	private static Camera camera = null;
	private static Camera.Parameters params;
	private static boolean flashInit = false;
	/**
	 * Static and public, separate from the instance field flashOn below. Changing one does not
	 * change the other.
	 */
	public static boolean isFlashOn = false;
	boolean flashOn = false;
	Object mCameraManager;
	Object torchCallback;
    //CAMERA FLASHLIGHT TOGGLE RELATED
	Camera.ErrorCallback cameraErrorCallback = new Camera.ErrorCallback() {

        @Override
        public void onError(int error, Camera cam) {
            // An error leaves the flash marked uninitialised and off.
            flashInit = false;//failed
            isFlashOn = false;
        }
    };
	/**
	 * Set once a press on that button becomes a long press or drag. It blocks the tap on release
	 * and routes grid touches back to the button.
	 */
	boolean processLongSingleBrightness, processLongSingleMediaMute, processLongSingleMute;
	boolean cancelGoingHome = false;
	long homeWeGoDelay = 150;
	/**
	 * java.text formats are not synchronized, so one shared static copy must not be used by
	 * several threads at the same time.
	 */
	private static Format dateFormat, timeFormat;

    public TabStartService() {
    }


    @Override
    public void onCreate() {

        super.onCreate();

        //0 Global components
        Worker.log("TSS: On create start");
        // Created on the thread running onCreate, and every postDelayed in this class depends on
        // it.
        handler = new Handler();
        // Set before the UI setup below, since Worker calls and the static configChanged reach the
        // service through it.
        instance = TabStartService.this;
        pm = getPackageManager();
        inflater = LayoutInflater.from(TabStartService.this);
        // The torch callback is only registered on API 23 and above.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            registerTorchCallback();
        }

        //1 init UI related stuff
        curHandleStyle = Worker.getHandleStyle(instance, 0);
        setHandleStyle();

        fileIcon = getResources().getDrawable(R.drawable.fileicon_3);
        folderIcon = getResources().getDrawable(R.drawable.foldericon);
        baseIcon = getResources().getDrawable(R.drawable.baseicon);
        callIcon = getResources().getDrawable(R.drawable.callicon_2);
        smsIcon = getResources().getDrawable(R.drawable.smsicon_2);
        webIcon = getResources().getDrawable(R.drawable.webicon);
        mailIcon = getResources().getDrawable(R.drawable.mailicon_2);
        contentSelect = getResources().getString(R.string.content_select);
        scrollDown = getResources().getString(R.string.scroll_down);
        scrollUp = getResources().getString(R.string.scroll_up);

        //2 misc
        Worker.logToFile(this, "Created at: " + new SimpleDateFormat("dd MM yyyy, HH:mm:ss").format(Calendar.getInstance().getTime()));
        clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        shortAnimationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

    }

    public static void configChanged() {
        Worker.log("Config changed");
        // While the cover is shown the tab is left untouched on config change.
        if (!coverOn) {
            try {
                if (wm != null && vTab != null) {
                    // WindowManager throws when the view is not attached, which is caught and
                    // logged below.
                    wm.removeView(vTab);
                }
            } catch (Exception e) {
                Worker.log(e.getMessage());
            }
            if (instance != null) {
                // The tab is removed and added again so it is rebuilt for the new configuration,
                // then the current tab and move mode are restored on top of it.
                instance.addScreenTab();
                instance.updateCurrentTab();
                if (instance.movenow) {
                    instance.startMoveNow();
                }
                try {
                    if (wm != null && instance.showSpotView != null) {
                        wm.removeView(instance.showSpotView);
                    }
                } catch (Exception e) {
                }
                // Cleared so that later removal attempts skip a view that is no longer attached.
                instance.showSpotView = null;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        configChanged();
    }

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
		/**
		 * powermenu has no Command built in getCommands, so it never appears in a returned list.
		 */
        powermenu,
        brightness
    }

    /**
     * App kinds whose preferred handler can be changed by long pressing the matching command.
     */
    enum preferAppType{
        calculator,
        calendar,
        camera
    }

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
            showAppName=Worker.getShowAppName(this);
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

            // A repeated start replaces the timers, so the old ones are cancelled first.
            if (refreshScrollTimer != null) refreshScrollTimer.cancel();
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

            if (longpressWatchTimer != null) longpressWatchTimer.cancel();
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
                        if (TabStartService.this != null) {
                            // The empty default stays when the clip is missing or holds no text,
                            // and then no notification is posted.
                            String copied = "";
                            try {
                                // The text is lowercased before both the prefix check and the
                                // comparison with stored link URLs, which ignores case.
                                copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString().toLowerCase();
                            } catch(Exception e){//NullPointer or IndexOutOfBoundException
                            }

                            // The "http" prefix also matches https links.
                            if (!copied.isEmpty()
                                    && (copied.startsWith("http") || copied.startsWith("sms:")
                                    || copied.startsWith("mailto:") || copied.startsWith("tel:"))) {
                                boolean exist = false;
                                for (int i=0;i<allLinks.size();i++) {
                                    if (allLinks.get(i).mUrl.equalsIgnoreCase(copied)) {
                                        exist = true;
                                    }
                                }
                                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                // NotificationChannel exists only from API 26, so older releases
                                // post without a channel.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    String CHANNEL_ID = "Link in clipboard notice";

                                    NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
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

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Notification listener services exist only from API 18.
                MyNotificationListenerService.ensure(TabStartService.this, false,false);
            }

            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String CHANNEL_ID = "Service start";

                NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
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
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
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

    /**
     * Side length in px of the spot animation, and the extra size of its window in each dimension.
     */
    private final int SPOTSIZE = 300;
    /**
     * Hides the cover and stops orientation tracking while a call rings or is active. Tracking
     * restarts 5000 ms after the call goes idle, if the service still runs. It does nothing when no
     * instance is running.
     */
    public static void callStateChanged(int state) {
        try {
            if (instance != null) {
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        Worker.log("Idle, call ended");
                        instance.handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The service may have stopped within the delay.
                                if (instance != null)
                                    instance.registerOrientationListner();
                            }
                        }, 5000);
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        Worker.log("Off hook, calling somebody");
                        instance.unregisterOrientationListener();
                        instance.hideCover();
                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                        Worker.log("Ringing, somebody calling");
                        instance.unregisterOrientationListener();
                        instance.hideCover();
                        break;
                }
            }
        }catch(Exception e){
            Worker.log(e.getMessage());
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        releaseEverything();
        Worker.logToFile(this, "Destroyed at: "
                + new SimpleDateFormat("dd MM yyyy, HH:mm:ss").format(Calendar.getInstance().getTime())
                + "\n-----------------\n");
        instance = null;
    }

    @SuppressLint("NewApi")
    public static void releaseEverything(){

        if(instance!=null){
            try{
                if(wm!=null&&instance.cover!=null&&coverOn){
                    wm.removeView(instance.cover);}
                coverOn = false;}catch (Exception e)
            {Worker.log(e.getMessage());}try{
                if(wm!=null&&vTab!=null){
                    wm.removeView(vTab);}}catch (Exception e)
            {Worker.log(e.getMessage());}
            wm = null;
            vTab = null;
            vTabParams = null;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                MyNotificationListenerService.MNLSInstance = null;
            }try{if(pccl!=null&&clipboard!=null){
                clipboard.removePrimaryClipChangedListener(pccl);}}catch (Exception e)
            {Worker.log(e.getMessage());}
            pccl=null;
            clipboard =null;
            try {
                // Below M the camera is released; from M on, the torch callback is unregistered
                // instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                instance.releaseCamera();
                    else
                instance.unregisterTorchCallback();
            } catch (Exception e) {Worker.log(e.getMessage());}

            try {
                instance.unregisterAppInstallationReceiver();
            } catch (Exception e) {Worker.log(e.getMessage());}
            try {
            instance.unregisterOrientationListener();
            } catch (Exception e) {Worker.log(e.getMessage());}
            try {
                instance.unregisterReceiver(instance.screenOnOffReceiver);
            } catch (Exception e) {Worker.log(e.getMessage());}

            if (instance.refreshScrollTimer != null)
                instance.refreshScrollTimer.cancel();
            if (instance.longpressWatchTimer != null)
                instance.longpressWatchTimer.cancel();
        }
    }

    /**
     * Releases the windows and listeners, then stops the service. instance is cleared here and
     * again in onDestroy.
     */
    public static void doStop(){
        if(instance!=null){
            releaseEverything();
            instance.stopSelf();
            instance = null;
        }
    }
    private void postToUI(Runnable runnable){
        handler.post(runnable);
    }
    private void postToUI(Runnable runnable, long dly){
        handler.postDelayed(runnable, dly);
    }
    /**
     * Requires showCover to have run once, since it creates both toasts.
     */
    public void toastCover(boolean covering)
    {   if(covering){coverToast.show();}
        else {uncoverToast.show();}
    }
    /**
     * Animates the shield from a faint glow to its normal colour over 750 ms. It does nothing when
     * the glow setting is off. curCovered is read when the runnable runs, not when it was posted.
     * A call made within the 350 ms delay therefore changes the colour of an earlier pending glow.
     */
    public void glowCover(final boolean covering)
    {
        if(!Worker.getGlowCover(this, true)) return;
            try {
            curCovered = covering;
            int delay = covering?350:0;//fadein ,fadeout
            handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(instance!=null) {
                            int savedcolor;
                            // A value set by showCover(ts) stays in effect for later showCover()
                            // calls. Only undefined falls back to the saved preference.
                            if (mTempShieldColor == tempShieldColor.undefined)
                                savedcolor = Worker.getBlackScreenShield(instance, false) ? Color.BLACK : Color.TRANSPARENT;
                            else {
                                savedcolor = (mTempShieldColor == tempShieldColor.black) ? Color.BLACK : Color.TRANSPARENT;
                            }
                            // red glow on a transparent shield while covering, green while uncovering
                            int red = (savedcolor == Color.BLACK) ? 0 : 255;
                            // Alpha 50 out of 255. Covering with a black shield gives
                            // argb(50,0,0,0), so there is no coloured glow. Uncovering always
                            // starts from argb(50,0,255,0).
                            int my_col = Color.argb(50, curCovered ? red : 0, curCovered ? 0 : 255, 0);
                            ObjectAnimator.ofObject(coverView, "backgroundColor", new ArgbEvaluator(), my_col, savedcolor).setDuration(750).start();
                        }
                    }
            }, delay);
        }catch(Exception e)
        {Worker.log(e.getMessage());}
    }
    public void showCover(tempShieldColor ts){mTempShieldColor = ts;showCover();}
    /**
     * Adds the full-screen cover in place of the tab and spot windows. The system UI flags depend
     * on API level: immersive sticky from 19, layout/fullscreen flags from 16, and only low
     * profile and hide navigation below that.
     */
    public void showCover() {
        int mUIFlagHideNavigation ;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            mUIFlagHideNavigation = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE;
        else if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.JELLY_BEAN)
            mUIFlagHideNavigation= View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE;
            else mUIFlagHideNavigation=View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        // The cover view, toasts and window params are created once and reused on later calls.
        if(cover == null)
        cover = inflater.inflate(R.layout.glass_cover, null);

        if(coverToast == null)
        coverToast = Toast.makeText(this, getString(R.string.notice_cover), Toast.LENGTH_SHORT);
        if(uncoverToast == null)
        uncoverToast = Toast.makeText(this, getString(R.string.notice_uncover), Toast.LENGTH_SHORT);

        if(coverParams==null){
        // TYPE_APPLICATION_OVERLAY from Android O on, because TYPE_SYSTEM_ALERT is not accepted
        // there for app overlays.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.O)
        coverParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,// 系统提示类型
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        else coverParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,// 系统提示类型
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        coverParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        coverParams.x = 0;
        coverParams.y = 0;
        }

        // Forces portrait when the screen is taller than wide, otherwise landscape. The exception
        // is when the accessibility service is enabled, the launcher is on top and home screen is
        // excepted. Nothing here resets screenOrientation, so a forced value stays on the reused
        // params until vTab_ForceScreenOrientation changes it.
        if(isDefaultScreenOrientationLocked() && mForceOrientation) {
            if (mScreenHeight > mScreenWidth)
                coverParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            else {
                if(TabStartAccessibilityService.isTabStartAccessibilityServiceEnabled(TabStartService.instance)
                    && TabStartAccessibilityService.launcherOnTop && mExceptHomeScreen)
                    ;//禁止强制横屏
                else coverParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
        }
        // The touch handling is attached only when coverView is first found. Every touch-down
        // glows the cover, and a double tap hides it.
        if(coverView==null) {
            coverView = cover.findViewById(R.id.view);
            final GestureDetector gd = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
                public boolean onDown(MotionEvent e) {
                    glowCover(true);
                    return true;// 这一定要返回true,否则监听不会继续让程序接收事件,onTouch方法也就不会被执行

                }

                @Override
                public void onLongPress(MotionEvent e) {
                    super.onLongPress(e);
                }

                public boolean onDoubleTapEvent(MotionEvent e)
                { return true;}

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    hideCover();
                    return true;
                }
            });

            coverView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return gd.onTouchEvent(motionEvent);
                }
            });
        }
        final int savedcolor;
        if(mTempShieldColor==tempShieldColor.undefined)
            savedcolor = Worker.getBlackScreenShield(instance,false)?Color.BLACK:Color.TRANSPARENT;
        else savedcolor = (mTempShieldColor==tempShieldColor.black)?Color.BLACK:Color.TRANSPARENT;
        coverView.setBackgroundColor(savedcolor);

        // The view must hold focus for the key listener to see BACK. Returning false leaves the
        // key unconsumed.
        coverView.setFocusableInTouchMode(true);
        coverView.requestFocus();
        coverView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_APP_SWITCH || keyCode==KeyEvent.KEYCODE_HOME) {
                    hideCover();
                }return false;
            }
        });
        // Each removal has its own try, so a window that is not attached does not stop the cover
        // from being added.
        try {
            if (wm != null && vTab != null)
                wm.removeView(vTab);
        }catch(Exception e)
        {Worker.log(e.getMessage());}try{

            handler.removeCallbacks(removeShowSpotView);
            if(wm != null&&showSpotView!=null)
                wm.removeView(showSpotView);
        }catch(Exception e)
        {Worker.log(e.getMessage());}try {

            // coverOn and ready are set only after addView succeeds. If it throws, neither is
            // changed and no toast or glow is shown.
            wm.addView(cover, coverParams);
            cover.setSystemUiVisibility(mUIFlagHideNavigation);
            coverView.setSystemUiVisibility(mUIFlagHideNavigation);
            coverOn = true;
            TabStartAccessibilityService.ready = true;
            toastCover(true);
            glowCover(true);
        } catch (Exception e) {
            Worker.log(e.getMessage());
        }
    }

    /**
     * Removes the cover and brings the screen tab back. If removeView throws, the remaining steps
     * are skipped and coverOn keeps its value.
     */
    public void hideCover(){
        try {
            if (wm != null && this.cover != null)
                wm.removeView(this.cover);
            coverOn = false;
            TabStartAccessibilityService.ready = false;
            toastCover(false);
            glowCover(false);
            addScreenTab();
        } catch (Exception e) {
            Worker.log(e.getMessage());
        }
    }

    /**
     * Plays the spot animation centred on startHandle. It does nothing while the cover is on. The
     * window is SPOTSIZE larger than the screen in each dimension and is shifted by -SPOTSIZE/2,
     * so a margin equal to a screen point puts the gif's top-left SPOTSIZE/2 left of and above
     * that point. Example: a handle at (1000, 500) of size 80x120 with a 60 px status bar gives
     * margins (1040, 500). The gif's left edge is then at 1040-150 = 890, so the 300 px spot is
     * centred on x = 1040.
     */
    public void showSpot(){

        if(coverOn){return;}
        if(showSpotView == null) {
            showSpotView = inflater.inflate(R.layout.showspotview, null);
            if(Build.VERSION.SDK_INT<Build.VERSION_CODES.O)
            showSpotViewParams = new WindowManager.LayoutParams(
                    mScreenWidth+SPOTSIZE, mScreenHeight+SPOTSIZE,//mScreenWidth+300,mScreenHeight+300
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,// 系统提示类型,不可触摸,不可获得焦点
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSLUCENT);
            else showSpotViewParams = new WindowManager.LayoutParams(
                    mScreenWidth+SPOTSIZE, mScreenHeight+SPOTSIZE,//mScreenWidth+300,mScreenHeight+300
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,//系统提示类型,不可触摸,不可获得焦点
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSLUCENT );
            showSpotViewParams.gravity = Gravity.LEFT | Gravity.TOP;
            showSpotViewParams.x = -SPOTSIZE/2;
            showSpotViewParams.y = -SPOTSIZE/2;

            gifView = showSpotView.findViewById(R.id.gifView);
            gifViewParam
                    = new RelativeLayout.LayoutParams(SPOTSIZE, SPOTSIZE);
        }
            // If startHandle is null, the margins from the previous call are reused.
            if(startHandle!=null){
                startHandle.getLocationOnScreen(spotTopLeft);
                gifViewParam
                        .setMargins(spotTopLeft[0]+handleWidth/2,
                                spotTopLeft[1]+handleHeight/2-mStatusbarHeight, 0,0);}
        gifView.movieStart = 0;
        gifView.setLayoutParams(gifViewParam);

            if(isDefaultScreenOrientationLocked() && mForceOrientation) {
                if (mScreenHeight > mScreenWidth)
                    showSpotViewParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                else {
                    if(TabStartAccessibilityService.isTabStartAccessibilityServiceEnabled(TabStartService.instance)
                            && TabStartAccessibilityService.launcherOnTop && mExceptHomeScreen)
                        ;//禁止强制横屏
                    else showSpotViewParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                }
            }
        try {
            wm.addView(showSpotView, showSpotViewParams);
            // removeShowSpotView takes the spot window down again after 1200 ms; an earlier
            // pending removal is dropped first.
            handler.removeCallbacks(removeShowSpotView);
            handler.postDelayed(removeShowSpotView,1200);
        }catch(Exception e)
        {Worker.log(e.getMessage());}
    }

    /**
     * Re-orients whichever overlay is showing: the cover while coverOn, else the tab. targetMode 1
     * is portrait, 2 is landscape, and any other value clears the forced orientation. It does
     * nothing if wm, the view or its params are null.
     */
    public void vTab_ForceScreenOrientation(int targetMode)
    {
        if (wm == null) return;
        if(coverOn) {
            if (cover == null || coverParams==null) return;
            switch(targetMode) {
                case 1://targetMode: portrait
                    coverParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case 2://targetMode: landscape
                    coverParams.screenOrientation =ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                default:
                    coverParams.screenOrientation =ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                    break;
            }
            wm.updateViewLayout(cover, coverParams);
        }else {
            if (vTab == null || vTabParams==null) return;
            switch(targetMode) {
                case 1://targetMode: portrait
                    vTabParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case 2://targetMode: landscape
                    vTabParams.screenOrientation =ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                default:
                    vTabParams.screenOrientation =ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                    break;
            }
            wm.updateViewLayout(vTab, vTabParams);
        }
    }


    /**
     * Menu left margin = longpressAppStartX - X1 - 1.5*dp64, floored at 0. Example: dp64 = 192, X1
     * = 100 and a start at x = 900 give 900-100-288 = 512. Any start within 288 px of X1 gives 0.
     * Tapping the box hides it.
     */
    private void showShieldContextMenu()
    {   postToUI(new Runnable() {
        @Override
        public void run() {
            int deadSpace = (int) (1.5f*dp64);
            int MarginLeft = Math.max(longpressAppStartX - X1 - deadSpace,0);
            shieldContextMenuBoxContentLayoutParams.topMargin = 0;
            shieldContextMenuBoxContentLayoutParams.leftMargin = MarginLeft;
            shieldContextMenuBox.setVisibility(View.VISIBLE);
            shieldContextMenuBox.requestLayout();
            shieldContextMenuBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideShieldContextMenu();
                }
            });
        }
    });}
    private void hideShieldContextMenu()
    {   postToUI(new Runnable() {
        @Override
        public void run() {
            shieldContextMenuBox.setVisibility(View.GONE);
            shieldContextMenuBox.setOnClickListener(null);
        }
    });}


    private void showHomeContextMenu()
    {   postToUI(new Runnable() {
        @Override
        public void run() {
            int deadSpace = (int) (1.5f*dp64);
            int MarginLeft = Math.max(longpressAppStartX - X1 - deadSpace,0);
            homeContextMenuBoxContentLayoutParams.topMargin = 0;
            homeContextMenuBoxContentLayoutParams.leftMargin = MarginLeft;
            homeContextMenuBox.setVisibility(View.VISIBLE);
            homeContextMenuBox.requestLayout();
            homeContextMenuBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideHomeContextMenu();
                }
            });
        }
    });}
    private void hideHomeContextMenu()
    {   postToUI(new Runnable() {
        @Override
        public void run() {
            homeContextMenuBox.setVisibility(View.GONE);
            homeContextMenuBox.setOnClickListener(null);
        }
    });}
    private void showMoveContextMenu()
    {   postToUI(new Runnable() {
        @Override
        public void run() {
            int deadSpace = (int) (1.5f*dp64);
            int MarginLeft = Math.max(longpressAppStartX - X1 - deadSpace,0);
            moveContextMenuBoxContentLayoutParams.topMargin = 0;
            moveContextMenuBoxContentLayoutParams.leftMargin = MarginLeft;
            moveContextMenuBox.setVisibility(View.VISIBLE);
            moveContextMenuBox.requestLayout();
            moveContextMenuBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideMoveContextMenu();
                }
            });

            // The pause icon shows only while the accessibility service is enabled; otherwise the
            // stop icon is used.
            pauseBtn.setImageDrawable(getResources().getDrawable(TabStartAccessibilityService.isTabStartAccessibilityServiceEnabled(TabStartService.this)
                    ? R.drawable.pause : R.drawable.stop_256x256));
            pauseBtn.requestLayout();
        }
    });}
    private void hideMoveContextMenu()
    {   postToUI(new Runnable() {
        @Override
        public void run() {
            moveContextMenuBox.setVisibility(View.GONE);
            moveContextMenuBox.setOnClickListener(null);
        }
    });}

	private void showSettingContextMenu() {
		postToUI(new Runnable() {
			@Override
			public void run() {
				/////////////////////////////////////////
				// Step 0: rebind the command image button

				for (int idx = 0; idx < settingContextCmd.size(); idx++) {

					// Commands with an empty branch keep whatever image their button already has;
					// only stateful or version-limited commands are touched.
					if (settingContextCmd.get(idx).cmdFunc == cmdFunc.setting) {
					} else 	if (settingContextCmd.get(idx).cmdFunc == cmdFunc.calculator) {
					} else 	if (settingContextCmd.get(idx).cmdFunc == cmdFunc.calendar) {
					} else 	if (settingContextCmd.get(idx).cmdFunc == cmdFunc.camera) {
					} else if (settingContextCmd.get(idx).cmdFunc == cmdFunc.ringVolume) {
						int volumeLevel = Worker.getVolume(TabStartService.this, true);
						// A level of exactly 0 picks the mute icon; any other level shows the
						// normal one.
						restCmdButton[idx].setImageDrawable(volumeLevel == 0 ? ringVolumeMuteDrawable : ringVolumeDrawable);
						restCmdButton[idx].invalidate();
					} else if (settingContextCmd.get(idx).cmdFunc == cmdFunc.mediaVolume) {
						int volumeLevel = Worker.getVolume(TabStartService.this, false);
						restCmdButton[idx].setImageDrawable(volumeLevel == 0 ? mediaMuteVolumeDrawable : mediaVolumeDrawable);
						restCmdButton[idx].invalidate();
					} else if(settingContextCmd.get(idx).cmdFunc == cmdFunc.flashLight) {
						// Below M the icon has three states from the static isFlashOn and
						// flashInit, with flashInit false showing the disabled icon; from M on
						// only the instance flag flashOn is read and there is no disabled state.
						if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
							restCmdButton[idx].setImageDrawable(isFlashOn ? flashLightOnDrawable
											: (flashInit ? flashLightOffDrawable : flashLightDisableDrawable));
						}else{
							restCmdButton[idx].setImageDrawable(flashOn ? flashLightOnDrawable : flashLightOffDrawable);
						}
						restCmdButton[idx].invalidate();
					} else if (settingContextCmd.get(idx).cmdFunc == cmdFunc.orientation) {
						restCmdButton[idx].invalidate();	
					} else if (settingContextCmd.get(idx).cmdFunc == cmdFunc.wifi){
						boolean isWifiOn = Helper.Wifi.isWifiEnabled(TabStartService.this);
						restCmdButton[idx].setImageDrawable(isWifiOn ? wifiOnDrawable : wifiOffDrawable);
						restCmdButton[idx].invalidate();
					} else if (settingContextCmd.get(idx).cmdFunc == cmdFunc.hotspot){
						boolean isHotspotOn = Helper.WifiHotSpot.isWifiAPEnabled(TabStartService.this);
						restCmdButton[idx].setImageDrawable(isHotspotOn ? hotspotOnDrawable : hotspotOffDrawable);
						restCmdButton[idx].invalidate();
					} else if(settingContextCmd.get(idx).cmdFunc == cmdFunc.bluetooth){
						boolean isBluetoothOn = Helper.Bluetooth.isBluetoothOn();
						restCmdButton[idx].setImageDrawable(isBluetoothOn ? bluetoothOnDrawable : bluetoothOffDrawable);
						restCmdButton[idx].invalidate();
					} else if(settingContextCmd.get(idx).cmdFunc == cmdFunc.mobiledata){
						boolean isMobileDataOn = Helper.MobileData.isMobileDataOn(TabStartService.this);
						restCmdButton[idx].setImageDrawable(isMobileDataOn ? mobiledataOnDrawable : mobiledataOffDrawable);
						restCmdButton[idx].invalidate();
					} else if(settingContextCmd.get(idx).cmdFunc == cmdFunc.flighmode){
						boolean isFlightModeOn = Helper.FlightMode.isFlightModeOn(TabStartService.this);
						restCmdButton[idx].setImageDrawable(isFlightModeOn ? flightmodeOnDrawable : flightmodeOffDrawable);
						restCmdButton[idx].invalidate();
					} else if(settingContextCmd.get(idx).cmdFunc == cmdFunc.location){
						boolean isLocationOn = Helper.Location.isLocationOn(TabStartService.this);
						restCmdButton[idx].setImageDrawable(isLocationOn ? locationOnDrawable : locationOffDrawable);
						restCmdButton[idx].invalidate();
					} else if (settingContextCmd.get(idx).cmdFunc == cmdFunc.voiceAssistant) {
						// Buttons are only ever hidden here, never made visible again, so on older
						// releases these commands stay gone.
						if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
							restCmdButton[idx].setVisibility(View.GONE);
						}
					} else if (settingContextCmd.get(idx).cmdFunc == cmdFunc.textAssistant) {
						if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
							restCmdButton[idx].setVisibility(View.GONE);
						}
					} else if (settingContextCmd.get(idx).cmdFunc == cmdFunc.notification) {
						if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
							restCmdButton[idx].setVisibility(View.GONE);
						}
					} else if (settingContextCmd.get(idx).cmdFunc == cmdFunc.screenshot) {
						if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
							restCmdButton[idx].setVisibility(View.GONE);
						}
					} else if (settingContextCmd.get(idx).cmdFunc == cmdFunc.screenOff) {
					} else if (settingContextCmd.get(idx).cmdFunc == cmdFunc.powermenu) {
					} else if (settingContextCmd.get(idx).cmdFunc == cmdFunc.brightness) {
					}
				}

				//////////////////////////////////////
				// Step I: calc menu position
				int spitup = (int) (dp64 * 1.5f);

				// Example: dp64 = 128 gives spitup = 192; with longpressstartx = 500 and X1 = 100,
				// pos_x = 208. A press closer than spitup to X1 clamps to 0 so the menu never
				// starts left of its container.
				int pos_x = Math.max(longpressstartx - X1 - spitup, 0);
				// topMargin is reset every time, so only the horizontal offset follows the long
				// press.
				settingContextMenuBoxContentLayoutParams.topMargin = 0;
				settingContextMenuBoxContentLayoutParams.leftMargin = pos_x;
				settingContextMenuBox.setVisibility(View.VISIBLE);
				settingContextMenuBox.requestLayout();

				// Tapping anywhere on the box dismisses the menu.
				settingContextMenuBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						hideSettingContextMenu();
					}
				});
			}
		});
	}

	private void hideSettingContextMenu() {
		postToUI(new Runnable() {
			@Override
			public void run() {
				settingContextMenuBox.setVisibility(View.GONE);
				// The listener is dropped together with hiding so a hidden box no longer reacts to
				// taps.
				settingContextMenuBox.setOnClickListener(null);
			}
		});
	}

	/**
	 * This builds, or rebuilds, the whole overlay panel from the current screen size, theme and
	 * settings, then adds it as a window. Any panel from an earlier call is removed first.
	 * inflater, handler and wm must already be set.
	 */
	private void addScreenTab() {
		// The start time is kept only for the build-time log at the end of the method.
		long current = System.currentTimeMillis();

		// When no stored theme is found, entry 0 of the built-in themes is used.
		curTheme = Worker.getTheme(this, 0);
		if (curTheme == null) {
			curTheme = Theme.getAllTheme()[0];
		}
		
		mScreenDensityBig = Worker.getDensityBig(this);

		mScreenHeight = getDisplayHeight(this);
		mScreenWidth = getDisplayWidth(this);
		mStatusbarHeight = getStatusBarHeight(this);

        // A screen wider than it is tall counts as landscape. Both the panel size and the hit
        // tests depend on this.
        isLandscape = mScreenHeight < mScreenWidth;

        if(isLandscape){
        	// The panel height is at most 600 dp and never reaches under the status bar.
        	totalHeight = Math.min(dpiToPixelInt(600), mScreenHeight - mStatusbarHeight);
        	totalWidth = (int)(totalHeight * 1f);
        	totalWidth += mStatusbarHeight;
        }else{
        	// In portrait the panel is at most 600 dp wide and is square. A 1080 px wide screen
        	// where 600 dp is larger gives 1080 x 1080.
        	totalWidth = Math.min(dpiToPixelInt(600), mScreenWidth);
        	totalHeight = (int)(totalWidth * 1f);
        }

		// measured in pixel and not changeable
		margin = dpiToPixelInt(6); // normal margin used throughout the app
		iconLength = dpiToPixelInt(79);
		iconBreadth = dpiToPixelInt(12);
		fatIconWidth = dpiToPixelInt(30); // wider than normal to make it more
											// clickable
		fatIconHeight = dpiToPixelInt(33);
		
		
		// Rows scale with the panel. A 1000 x 1000 panel gets a 100 px label row and a 220 x 180
		// start button.
		txtLabelHeight = (int)(totalHeight*0.1f);
		startBtnWidth = (int)(totalWidth*0.22f);
		startBtnHeight = (int)(totalHeight*0.18f);

		scrollBarHeight = dpiToPixelInt(10);

		// UI compose
		if(wm != null){
			if(vTab != null){
				try{
					// The panel views are static, so an earlier panel is still attached to wm and
					// must go before vTab is replaced. A failed removal is only logged so the
					// rebuild goes on.
					wm.removeView(vTab); // remove the old panel before recreating it
				}catch (Exception e) {
					Worker.log(e.getMessage());
				}
			}
		}
		
		vTab = inflater.inflate(R.layout.tab, null);

		panelBox = vTab.findViewById(R.id.panelBox);
		startBox = vTab.findViewById(R.id.startBox);

		topRow = vTab.findViewById(R.id.topRow);
        topRow.setLayoutParams(new RelativeLayout.LayoutParams(totalWidth, txtLabelHeight));

		txtLabel = vTab.findViewById(R.id.txtLabel);
		txtLabel.setTextColor(curTheme.textColor);
        txtLabel.setShadowLayer(3, 3, 3, curTheme.primary_shadow);
        upperLeftCornerBtn = vTab.findViewById(R.id.upperLeftCornerBtn);

		bottomRow = vTab.findViewById(R.id.bottomRow);
		leftSection = vTab.findViewById(R.id.leftSection);

		contentSection = vTab.findViewById(R.id.contentSection);

		gvContainer = vTab.findViewById(R.id.gvContainer);

		imgScrollUp = vTab.findViewById(R.id.scrollUp);
		imgScrollDown = vTab.findViewById(R.id.scrollDown);

		imgTabScrollUp = vTab.findViewById(R.id.scrollUpTab);
		imgTabScrollDown = vTab.findViewById(R.id.scrollDownTab);

		imgScrollLineLeft = vTab.findViewById(R.id.scrollLineLeft);
		imgScrollLineRight = vTab.findViewById(R.id.scrollLineRight);

		imgScrollLineTabLeft = vTab.findViewById(R.id.scrollLineTabLeft);
		imgScrollLineTabRight = vTab.findViewById(R.id.scrollLineTabRight);

		cmdGrid = vTab.findViewById(R.id.cmdGrid);

		rightSection = vTab.findViewById(R.id.rightSection);
		tabGrid = vTab.findViewById(R.id.tabGrid);
		
		linkContextMenuBox = vTab.findViewById(R.id.linkContextMenuBox);
		linkContextMenuBoxContent = vTab.findViewById(R.id.linkContextMenuBoxContent);
		linkContextMenuBoxContentLayoutParams = (LayoutParams)linkContextMenuBoxContent.getLayoutParams();
		launchLinkBtn = vTab.findViewById(R.id.launchLinkIcon);
		editLinkBtn = vTab.findViewById(R.id.editLinkIcon);
		launchLinkBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(curLi != null){
					navigateToURL(curLi.mUrl);
					hideLinkContextMenu();
					hidePanelShowStartBox();
				}
			}
		});
		editLinkBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(curLi != null){
					// The list is reloaded from storage, and entries are matched by URL and title.
					// Each match passes its index to startEditLink.
					ArrayList<link> allLinks = Worker.loadAllLink(instance, false);
					for(int i=0;i<allLinks.size();i++){
						if(allLinks.get(i).mUrl.equals(curLi.mUrl) && allLinks.get(i).mTitle.equals(curLi.mTitle)){
							startEditLink(i);
						}
					}
					hideLinkContextMenu();
					hidePanelShowStartBox();
				}
			}
		});
		
		shieldContextMenuBox = vTab.findViewById(R.id.shieldContextMenuBox);
		shieldContextMenuBoxContent = vTab.findViewById(R.id.shieldContextMenuBoxContent);
		shieldContextMenuBoxContentLayoutParams = (LayoutParams)shieldContextMenuBoxContent.getLayoutParams();
		transparentShieldBtn = vTab.findViewById(R.id.transparentShieldIcon);
		blackSchieldBtn = vTab.findViewById(R.id.blackShieldIcon);
		blackSchieldBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showCover(tempShieldColor.black);
				hideShieldContextMenu();
			}
		});
		transparentShieldBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showCover(tempShieldColor.transparent);
				hideShieldContextMenu();
			}
		});
		coverBtn = vTab.findViewById(R.id.coverBtn);
		coverBtn.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				// The menu anchor is the bottom centre of the long-pressed button.
				int[] coords = new int[2];
				coverBtn.getLocationOnScreen(coords);
				longpressAppStartX = coords[0] + coverBtn.getWidth()/2;
                longpressAppStartY = coords[1] + coverBtn.getHeight();
                // Tags from an earlier menu are cleared, so release cannot run an entry chosen
                // last time.
                transparentShieldBtn.setTag(null);
        		blackSchieldBtn.setTag(null);
				transparentShieldBtn.setBackgroundDrawable(null);
				blackSchieldBtn.setBackgroundDrawable(null);
				longVibrate();
				showShieldContextMenu();
				// Returning true consumes the long press, so the button's click action does not
				// also run.
				return true;
			}
		});
		
		notifiContextMenuBox = vTab.findViewById(R.id.notifiContextMenuBox);
		notifiContextMenuBoxContent = vTab.findViewById(R.id.notifiContextMenuBoxContent);
		notifiContextMenuBoxContentLayoutParams = (LayoutParams)notifiContextMenuBoxContent.getLayoutParams();
		launchNotifiBtn = vTab.findViewById(R.id.launchNotifiIcon);
		launchNotifiBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(curNi != null){
					openNotification(curNi);
					hideNotifisContextMenu();
					hidePanelShowStartBox();
				}
			}
		});
		openAppNotificationPrefsBtn = vTab.findViewById(R.id.openNotifiDetailIcon);
		openAppNotificationPrefsBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(curNi != null){
					goToNotificationSettings(TabStartService.this, curNi); //app notification settings of that specific app
					hideNotifisContextMenu();
					hidePanelShowStartBox();
				}
			}
		});
		clearNotifisBtn = vTab.findViewById(R.id.clearNotifisIcon);
		clearNotifisBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clearNotifications();
				hideNotifisContextMenu();
				hidePanelShowStartBox();
			}
		});
		dismissNotifisBtn = vTab.findViewById(R.id.dismissNotifiIcon);
		dismissNotifisBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(curNi != null){
					dismissNotification(curNi);
					hideNotifisContextMenu();
					hidePanelShowStartBox();
				}
			}
		});
		
		shortcutContextMenuBox = vTab.findViewById(R.id.shortcutContextMenuBox);
		shortcutContextMenuBoxContent = vTab.findViewById(R.id.shortcutContextMenuBoxContent);
		shortcutContextMenuBoxContentLayoutParams = (LayoutParams)shortcutContextMenuBoxContent.getLayoutParams();
		launchShortcutBtn = vTab.findViewById(R.id.launchShortcutIcon);
		editShortcutBtn = vTab.findViewById(R.id.editShortcutIcon);
		launchShortcutBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(curSi != null){
					openFileOrFolder(curSi);
					hideShortcutContextMenu();
					hidePanelShowStartBox();
				}
			}
		});
		editShortcutBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(curSi != null){
					// Shortcuts are matched by full path and title in a freshly loaded list. Each
					// match passes its index to startEditFile.
					ArrayList<fileshortcut> allFileshortcut = Worker.loadAllfileshortcut(instance, false);
					for(int i=0;i<allFileshortcut.size();i++){
						if(allFileshortcut.get(i).mFileFullPath.equals(curSi.mFileFullPath) && allFileshortcut.get(i).mTitle.equals(curSi.mTitle)){
							startEditFile(i);
						}
					}
					hideShortcutContextMenu();
					hidePanelShowStartBox();
				}
			}
		});
		
		appContextMenuBox = vTab.findViewById(R.id.appContextMenuBox);
		appContextMenuBoxContent = vTab.findViewById(R.id.appContextMenuBoxContent);
		appContextMenuBoxContentLayoutParams = (LayoutParams)appContextMenuBoxContent.getLayoutParams();

		actionLaunchBtn = vTab.findViewById(R.id.actionLaunchIcon);
		actionAppInfoBtn = vTab.findViewById(R.id.actionAppInfoIcon);
		actionUninstallAppBtn = vTab.findViewById(R.id.actionUninstallAppIcon);
		actionChangeGroupBtn = vTab.findViewById(R.id.actionChangeGroupIcon);
		actionLaunchBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(curPi != null){
					startActivity(curPi.mLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					hideAppContextMenu();
					hidePanelShowStartBox();
				}
			}
		});
		actionAppInfoBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(curPi != null){
					openAppInfoPage(curPi.mPkgName);
					hideAppContextMenu();
					hidePanelShowStartBox();
				}
			}
		});
		actionUninstallAppBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(curPi != null){
					// A failure to start the uninstall screen is only logged. The menu and panel
					// still close.
					try {
						Intent intent = new Intent(Intent.ACTION_DELETE);
		
						 intent.setData(Uri.parse("package:" + curPi.mPkgName));
						 intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						 startActivity(intent);
					} catch (Exception e) {
						Worker.log(e.getMessage());
					}
					
					hideAppContextMenu();
					hidePanelShowStartBox();
				}
			}
		});
		actionChangeGroupBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(curPi != null){
					openChangeGroupPage(curPi.mPkgName);
					hideAppContextMenu();
					hidePanelShowStartBox();
				}
			}
		});
		
		screenOrientationMenuBox = vTab.findViewById(R.id.screenOrientationMenuBox);
		screenOrientationMenuBoxContent = vTab.findViewById(R.id.screenOrientationMenuBoxContent);
		screenOrientationMenuBoxContentLayoutParams = (LayoutParams)screenOrientationMenuBoxContent.getLayoutParams();
		portraitBtn = vTab.findViewById(R.id.portraitIcon);
		autoRotateBtn = vTab.findViewById(R.id.autoRotateIcon);
		landscapeBtn = vTab.findViewById(R.id.landscapeIcon);
		portraitBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setScreenOrientation(false, Surface.ROTATION_0);
				hideScreenOrientationContextMenu();
				hidePanelShowStartBox();
			}
		});
		autoRotateBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setScreenOrientation(true, Surface.ROTATION_0);
				hideScreenOrientationContextMenu();
				hidePanelShowStartBox();
			}
		});
		landscapeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setScreenOrientation(false, Surface.ROTATION_90);
				hideScreenOrientationContextMenu();
				hidePanelShowStartBox();
			}
		});
		
		startBtn = vTab.findViewById(R.id.startBtn);
		startHandle = vTab.findViewById(R.id.startHandle);
		
		moveDoneBtn = vTab.findViewById(R.id.moveDoneBtn);
		moveDoneBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				startBox.setBackgroundColor(Color.TRANSPARENT);
				moveDoneBtn.setVisibility(View.GONE);
				moveHintTv.setVisibility(View.GONE);
				movenow = false;
				
				// Finishing a move puts the handle back at zero margins and handleWidth x
				// handleHeight.
				LayoutParams lp = (LayoutParams)startHandle.getLayoutParams();
				lp.setMargins(0, 0, 0, 0);
				
				updateWidthHeight(lp, handleWidth, handleHeight);
				hidePanelShowStartBox();
			}
		});
		moveHintTv = vTab.findViewById(R.id.moveHintTv);

		pinBtn = vTab.findViewById(R.id.pinBtn);
		homeBtn = vTab.findViewById(R.id.homeBtn);
		moveBtn = vTab.findViewById(R.id.moveBtn);
		
		homeContextMenuBox = vTab.findViewById(R.id.homeContextMenuBox);
		homeContextMenuBoxContent = vTab.findViewById(R.id.homeContextMenuBoxContent);
		homeContextMenuBoxContentLayoutParams = (LayoutParams)homeContextMenuBoxContent.getLayoutParams();
		backBtn = vTab.findViewById(R.id.backIcon);
		recentBtn = vTab.findViewById(R.id.recentIcon);
		notificationBtn = vTab.findViewById(R.id.notificationIcon);
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				backWeGo(instance);
				hideHomeContextMenu();
				hidePanelShowStartBox();
			}
		});
		recentBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				recentWeGo(instance);
				hideHomeContextMenu();
				hidePanelShowStartBox();
			}
		});
		notificationBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				executeCommand(instance, cmdFunc.notification);
				hideHomeContextMenu();
				hidePanelShowStartBox();
			}
		});
		
		homeBtn.setOnLongClickListener(new OnLongClickListener(){
			@Override
			public boolean onLongClick(View view) {
				// Before Jelly Bean the long press does nothing, but it is still consumed.
				if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
					int[] coords = new int[2];
					homeBtn.getLocationOnScreen(coords);
					longpressAppStartX = coords[0] + homeBtn.getWidth()/2;
                    longpressAppStartY = coords[1] + homeBtn.getHeight();
                    backBtn.setTag(null);
            		recentBtn.setTag(null);
            		notificationBtn.setTag(null);
					backBtn.setBackgroundDrawable(null);
					recentBtn.setBackgroundDrawable(null);
					notificationBtn.setBackgroundDrawable(null);
					longVibrate();
					showHomeContextMenu();
				}
				return true;
			}
		});
		
		moveContextMenuBox = vTab.findViewById(R.id.moveContextMenuBox);
		moveContextMenuBoxContent = vTab.findViewById(R.id.moveContextMenuBoxContent);
		moveContextMenuBoxContentLayoutParams = (LayoutParams)moveContextMenuBoxContent.getLayoutParams();
		pauseBtn = vTab.findViewById(R.id.pauseIcon);
		appBtn = vTab.findViewById(R.id.appIcon);
		optionBtn = vTab.findViewById(R.id.optionIcon);
		customizeBtn = vTab.findViewById(R.id.customizeIcon);
		pauseBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The restart flag is set only when the accessibility service is on. Otherwise a
				// toast tells the user how to get an automatic restart. The service stops either
				// way.
				if(!TabStartAccessibilityService.isTabStartAccessibilityServiceEnabled(TabStartService.this)){
					Toast.makeText(TabStartService.this, getString(R.string.enable_accessibility_to_restart), Toast.LENGTH_LONG).show();
				}else{
					TabStartAccessibilityService.waitForAppChangeAndRestartTabStartService = true;
				}
				doStop();
			}
		});
		appBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TabStartService.this, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				
				hideMoveContextMenu();
				hidePanelShowStartBox();
			}
		});
		optionBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TabStartService.this, PreferencesActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				
				hideMoveContextMenu();
				hidePanelShowStartBox();
			}
		});
		customizeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TabStartService.this, SkinCustomizerActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				
				hideMoveContextMenu();
				hidePanelShowStartBox();
			}
		});
		
		moveBtn.setOnLongClickListener(new OnLongClickListener(){
			@Override
			public boolean onLongClick(View view) {
				int[] coords = new int[2];
				moveBtn.getLocationOnScreen(coords);
				longpressAppStartX = coords[0] + moveBtn.getWidth()/2;
                longpressAppStartY = coords[1] + moveBtn.getHeight();
                pauseBtn.setTag(null);
        		appBtn.setTag(null);
        		optionBtn.setTag(null);
        		customizeBtn.setTag(null);
				pauseBtn.setBackgroundDrawable(null);
				appBtn.setBackgroundDrawable(null);
				optionBtn.setBackgroundDrawable(null);
				customizeBtn.setBackgroundDrawable(null);
				longVibrate();
				showMoveContextMenu();
				return true;
			}
		});

		tvNotificationEnabler = vTab.findViewById(R.id.txtNotifisEnabler);
		tvRecentEnabler = vTab.findViewById(R.id.txtRecentEnabler);

		// The handle is sized from handleWidth, handleHeight and handleIcon straight after this
		// call.
		loadHandleParams();

		updateWidthHeight(startHandle.getLayoutParams(), handleWidth, handleHeight);
		startHandle.setImageDrawable(handleIcon);
		startHandleLayoutParams = (LayoutParams)startHandle.getLayoutParams();
		
		updateWidthHeight(startBtn.getLayoutParams(), startBtnWidth, startBtnHeight);
		
		// The command drawables are loaded before the command lists, whose icons are put on the
		// setting buttons below.
		loadCmdDrawables(false);

		allCmd = getCommands(getCommandType.getAll, false);
		gridCmd = getCommands(getCommandType.getCmdGridCommands, false);
		settingContextCmd = getCommands(getCommandType.getSettingContextCommands, false);
		cmdGridWidth = totalWidth - startBtnWidth;
		cmdGridHeight = startBtnHeight;
		// The command grid has 2 rows of 6 cells. A 1000 px panel with a 220 px start button gives
		// a 780 px grid and cells 130 px wide.
		mCmdW = cmdGridWidth / 6;
	    mCmdH = cmdGridHeight / 2;

	    if (mShowCommandPane && gridCmd.size() != 0) {
	    	// The content takes the height left over. For example 1000 - 180 command rows - 100
	    	// label - 2*30 scroll strips = 660.
	    	mContentHeight = totalHeight - cmdGridHeight - txtLabelHeight - 2*scrollBarHeight;
	    	
			settingContextMenuBox = vTab.findViewById(R.id.settingContextMenuBox);
			settingContextMenuBoxContent = vTab.findViewById(R.id.settingContextMenuBoxContent);
			settingContextMenuBoxContentLayoutParams = (LayoutParams)settingContextMenuBoxContent.getLayoutParams();
			restCmdButton[0] = vTab.findViewById(R.id.cmd1Icon);
			restCmdButton[1] = vTab.findViewById(R.id.cmd2Icon);
			restCmdButton[2] = vTab.findViewById(R.id.cmd3Icon);
			restCmdButton[3] = vTab.findViewById(R.id.cmd4Icon);
			restCmdButton[4] = vTab.findViewById(R.id.cmd5Icon);
			restCmdButton[5] = vTab.findViewById(R.id.cmd6Icon);
			
			OnClickListener cmdClickListener = new OnClickListener() {
				@Override
				public void onClick(View view) {
					int cmdIndex = -1;
					switch (view.getId()) {
						case R.id.cmd1Icon:
							cmdIndex = 0;
							break;
						case R.id.cmd2Icon:
							cmdIndex = 1;
							break;
						case R.id.cmd3Icon:
							cmdIndex = 2;
							break;
						case R.id.cmd4Icon:
							cmdIndex = 3;
							break;
						case R.id.cmd5Icon:
							cmdIndex = 4;
							break;
						case R.id.cmd6Icon:
							cmdIndex = 5;
							break;
					}
					// Only the six cmdN ids map to a command. Any other view just closes the
					// panel.
					if(cmdIndex >= 0 && cmdIndex <= 5){
						executeCommand(TabStartService.this, settingContextCmd.get(cmdIndex).cmdFunc);
					}
					hideSettingContextMenu();
					hidePanelShowStartBox();
				}
			};
			// settingContextCmd must not hold more than six entries, one per restCmdButton slot.
			// The view id cmdN maps to index N-1 in the click listener.
			for(int i=0;i<settingContextCmd.size();i++){
				restCmdButton[i].setOnClickListener(cmdClickListener);
				restCmdButton[i].setBackgroundDrawable(null);
				restCmdButton[i].setImageDrawable(settingContextCmd.get(i).cmdIcon);
			}
		} else {
			// Without the command pane, or with no grid commands, its height drops to 0 and the
			// content grid gets that space.
			cmdGridHeight = 0;
			cmdGrid.setVisibility(View.GONE);

	    	mContentHeight = totalHeight - txtLabelHeight - 2*scrollBarHeight;
		}
	    
	    // The bottom row holds the content grid, its two scroll strips and the command grid. With
	    // the numbers above that is 660 + 60 + 180 = 900.
	    bottomRowHeight = mContentHeight + 2*scrollBarHeight + cmdGridHeight;

        updateWidthHeight(leftSection.getLayoutParams(), totalWidth - startBtnWidth, bottomRowHeight);
        
        updateWidthHeight(cmdGrid.getLayoutParams(), cmdGridWidth, cmdGridHeight);
        updateWidthHeight(contentSection.getLayoutParams(), totalWidth - startBtnWidth, mContentHeight + 2*scrollBarHeight);

		if(mShowCommandPane){
	        // This runs whenever the pane is enabled, even when the empty-command branch above hid
	        // cmdGrid.
	        bindCmdGrid();
		}

		Tab.load(this);
		vistabs = Tab.visibleTabs;
		// At most 8 tabs share the tab column. With 3 tabs and 640 px of height, each tab is 213
		// px and the column shrinks to 639 px.
		curVisibleTabs = Math.min(8, vistabs.size());
		dp5 = dpiToPixelInt(5);
		dp10 = dpiToPixelInt(10);
		dp20 = dpiToPixelInt(20);
		dp64 = dpiToPixelInt(64);
		minS = Math.min(totalHeight/10,totalWidth/10);
		int tabGridH = totalHeight - txtLabelHeight - startBtnHeight - dp20;
		mTabW = startBtnWidth;
		// With no visible tabs the float division gives Infinity, so mTabH becomes
		// Integer.MAX_VALUE and the line below makes the column 0 high.
		mTabH = (int) Math.floor((1.0f*tabGridH)/curVisibleTabs);
		tabGridH = Math.min(tabGridH, curVisibleTabs*mTabH);
		updateWidthHeight(tabGrid.getLayoutParams(), startBtnWidth, tabGridH);
		bindTabGrid();
		
		// There is one grid for every tab in allTabs, not only the visible ones. All grids share
		// one LayoutParams object and start hidden.
		gvs = new GridView[Tab.allTabs.size()];
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(totalWidth - startBtnWidth, mContentHeight);
		for(int i=0;i<gvs.length;i++){
			gvs[i] = new GridView(this);
			gvs[i].setVerticalScrollBarEnabled(false);
			gvs[i].setLayoutParams(params);
			// Notification, link and shortcut tabs are single-column lists. Recent and app tabs
			// use 4 columns. If a type appears twice, the last grid of that type is the one
			// remembered.
			if(Tab.allTabs.get(i).type == Tab.TabType.notifis){
				gvs[i].setNumColumns(1);
				notifisGrid = gvs[i];
			}else if(Tab.allTabs.get(i).type == Tab.TabType.link){
				gvs[i].setNumColumns(1);
				linkGrid = gvs[i];
			}else if(Tab.allTabs.get(i).type == Tab.TabType.shortcut){
				gvs[i].setNumColumns(1);
				shortcutGrid = gvs[i];
			}else if(Tab.allTabs.get(i).type == Tab.TabType.recentapp){
				gvs[i].setNumColumns(4);
				recentGrid = gvs[i];
			}else{
				gvs[i].setNumColumns(4);
			}
			gvs[i].setVisibility(View.GONE);
			gvContainer.addView(gvs[i]);
		}
	    bindAppGrids();
	    bindLinkGrid();
	    bindFileShortcutGrid();
	    // Notification listeners exist only from Jelly Bean MR2 on, so the notification grid is
	    // bound only there.
	    if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
	    	bindNotifiGrid();
	    }
	    
        // Left-handed use mirrors the layout: the tab column moves to the start edge and the
        // content to the end edge.
        if(mLeftHanded){
            ((RelativeLayout.LayoutParams)leftSection.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_END);
            ((RelativeLayout.LayoutParams)rightSection.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_START);
        }

        updateWidthHeight(rightSection.getLayoutParams(), startBtnWidth, bottomRowHeight);
        updateWidthHeight(bottomRow.getLayoutParams(), totalWidth, bottomRowHeight);
        updateWidthHeight(panelBox.getLayoutParams(), totalWidth, totalHeight);
        updateWidthHeight(startBox.getLayoutParams(), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // Before Oreo the overlay uses TYPE_SYSTEM_ALERT. From Oreo on, apps must use
        // TYPE_APPLICATION_OVERLAY.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
        	vTabParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT
    			, WindowManager.LayoutParams.MATCH_PARENT
    			, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
    			, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
    			, PixelFormat.TRANSLUCENT);
        }else{
        	vTabParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT
        			, WindowManager.LayoutParams.MATCH_PARENT
        			, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        			, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        			, PixelFormat.TRANSLUCENT);
        }
        
        // The window is anchored at the bottom corner on the handed side, with no extra offset.
        vTabParams.gravity = Gravity.BOTTOM | (mLeftHanded?Gravity.LEFT:Gravity.RIGHT);
        vTabParams.x = 0;
        vTabParams.y = 0;
        // When the device's default orientation is locked and forcing is on, the overlay window
        // requests a fixed orientation. Values 0 and 2 give portrait, and 1 and 3 give landscape.
        if(isDefaultScreenOrientationLocked() && mForceOrientation){
        	int defaultScreenOrientation = getDefaultScreenOrientationIfLocked();
			if(defaultScreenOrientation == Surface.ROTATION_0 || defaultScreenOrientation == Surface.ROTATION_180){
				vTabParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			}else if(defaultScreenOrientation == Surface.ROTATION_90 || defaultScreenOrientation == Surface.ROTATION_270){
				// Landscape is not forced while the accessibility service reports the launcher on
				// top and the home screen is excepted.
				if((!TabStartAccessibilityService.isTabStartAccessibilityServiceEnabled(instance) || !TabStartAccessibilityService.launcherOnTop || !mExceptHomeScreen)){
					vTabParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				}
			}
        }

		// If the overlay cannot be added, its error text goes into a toast. The listeners below
		// are still attached to the unattached views.
		try{
			wm.addView(vTab, vTabParams);
			
			hidePanelShowStartBox();
		}catch(Exception e){
			Toast.makeText(this, getString(R.string.cannot_add_panel) + e.getMessage(), Toast.LENGTH_LONG).show();
		}
		
		// The panel's top-left corner is on the screen. A 1080 x 1920 screen with a 1000 px
		// right-handed panel gives X1 = 80 and Y1 = 920.
		final int y1 = mScreenHeight - totalHeight;
		Y1 = y1;
		final int x1 = (mLeftHanded?0:mScreenWidth-totalWidth);
		X1 = x1;
		
		// One-touch mode handles the whole gesture on vTab. The start button and handle are made
		// non-focusable and non-clickable so they do not take the touch.
		if(mOneTouch){ //one long touch to choose actions
	        startBtn.setFocusable(false);
	        startHandle.setFocusable(false);
	        startHandle.setClickable(false);
	        
	        pinBtn.setVisibility(View.VISIBLE);
	        
	        // y1..y6: top of panel, top of scroll-down strip, top of grid content, top of scroll-up strip, top of command grid, bottom
	        final int y2 = y1+txtLabelHeight;
	        // The content zones are pulled in by 10 dp, so each scroll hot zone is scrollBarHeight
	        // + 10 dp tall. With y2=1020, a 30 px strip and 30 px for 10 dp, y3 = 1080.
	        final int y3 = y2+scrollBarHeight+dp10;
	        final int y4 = y2+scrollBarHeight+mContentHeight-dp10;
	        final int y5 = y4+scrollBarHeight+dp10;
	        final int y6 = y5+cmdGridHeight;
	        Y6 = y6;
	        
	        // x2 is the boundary between the content grid and the tab column. With X1 = 80, a 1000
	        // px panel and a 220 px tab column it is 860.
	        final int x2 = mLeftHanded?x1+startBtnWidth:x1+totalWidth-startBtnWidth;
	        final int x3 = isLandscape&&mLeftHanded?totalWidth:mScreenWidth;
	        X2 = x2;
	        X3 = x3;
	        
	        // Grid-local y for cell lookup is measured from the bottom of the top scroll strip,
	        // not from y3.
	        gvStartY = y2+scrollBarHeight;
	        vTab.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					
					// Raw screen coordinates are shifted by the offsets into the panel's
					// coordinate space, and every hit test below uses that space.
					curX = event.getRawX() - offsetHorizontal;
                    curXInt = (int) curX;
                    curY = event.getRawY() - offsetVertical;
                    curYInt = (int) curY;
                    
                    // While the handle is being moved, every other gesture is ignored. Release
                    // ends move mode and restores the handle's margins and size.
                    if(movenow){
                        if (event.getAction() == MotionEvent.ACTION_MOVE){
                        	// The offsets are added back so adaptHandlePosition gets the raw
                        	// screen position, truncated to whole pixels.
                        	adaptHandlePosition(curXInt+offsetHorizontal, curYInt+offsetVertical);
                        }else if (event.getAction() == MotionEvent.ACTION_UP) {
							startBox.setBackgroundColor(Color.TRANSPARENT);
							moveDoneBtn.setVisibility(View.GONE);
							moveHintTv.setVisibility(View.GONE);
							movenow = false;
							
							LayoutParams lp = (LayoutParams)startHandle.getLayoutParams();
							lp.setMargins(0, 0, 0, 0);
							
							updateWidthHeight(lp, handleWidth, handleHeight);
							hidePanelShowStartBox();
						}
                        
                        longpress = -1;
						
						return true;
                    }
                    
					// A new touch clears the previous selection, highlight target and long-press
					// state. A release can then act only on what this gesture touched.
					if(event.getAction()==MotionEvent.ACTION_DOWN){
						startTrackScrollLine = false;
						trackScrollLine = false;
						 
						if(fadedOut){
							fadeIn(1000L);
						}
						lastInteractTime = System.currentTimeMillis();
						
						vibrate(TabStartService.this, 50);
						
						curCmd = -1;
						curPi = null;
						curLi = null;
						curSi = null;
						curNi = null;
						homeaction = homeactions.donothing;
						curCellIndex = -1;
						txtLabel.setText(getTimeString());
						
						// The first touch on the hidden handle opens the panel, with the pin shown
						// as off.
						if(panelBox.getVisibility() != View.VISIBLE){
                            pinBtn.setImageDrawable(pinOffDrawable);
    						showPanelHideStartBox();
    					}
						
						longpress = -1;
                        cmdlongpressmod = false;
                        longpresslastx = -1;
						
						downtime = System.currentTimeMillis();
						suppressShowScreenTab = false;
						downX = curXInt;
			            downY = curYInt;
						
						tvNotificationEnabler.setVisibility(View.GONE);
						tvRecentEnabler.setVisibility(View.GONE);
						
						suppressMoveNow = false;
					}else if(event.getAction()==MotionEvent.ACTION_MOVE){
						// The pin action sets this flag on release. While it is set, moves are
						// ignored entirely.
						if(ignoreActionMoveTillHide) return true;
						
						// dragging the hidden handle far enough starts moving it
						if(panelBox.getVisibility() != View.VISIBLE && !suppressMoveNow && Worker.getPushToMove(instance)){
	                        // minS is a tenth of the smaller panel side. A 1000 x 1000 panel needs
	                        // more than 100 px of travel from the DOWN point before a drag turns
	                        // into a handle move.
	                        double travelDistance = Math.sqrt(Math.pow(downX-curXInt, 2) + Math.pow(downY-curYInt, 2));
	                        Worker.log("Travel distance = "+travelDistance);
							if(travelDistance > minS){
								// The drag is taken over as a handle move. Going home is cancelled
								// and the panel is kept from opening for this gesture.
								cancelGoingHome = true;
					            suppressShowScreenTab = true;
					            startMoveNowNoUI();
					            return true;
							}
						}
						
						// cmdlongpressmod is true once a long press has opened a context menu.
						// From then on, moves only update which entry of that menu is highlighted.
						if(cmdlongpressmod){
		                	if(curCmd >= 0 && curCmd <= gridCmd.size()){
								Command cmd = gridCmd.get(curCmd);
			                	
			                	if(cmd.cmdFunc == cmdFunc.orientation){
			                		int menuX = screenOrientationMenuBoxContentLayoutParams.leftMargin;
									int menuW = dpiToPixelInt(152);
			                		
			                		// The orientation menu is laid out horizontally. Its
			                		// leftMargin is compared with the finger's x relative to the
			                		// panel, and its width is split into thirds for portrait,
			                		// auto-rotate and landscape.
			                		if(isWithin(curXInt-x1, menuX, menuX+menuW/3)){
		                            	portraitBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.dottedrec));
		                                autoRotateBtn.setBackgroundDrawable(null);
		                                landscapeBtn.setBackgroundDrawable(null);
		                                
		                                portraitBtn.setTag(1);
		                                autoRotateBtn.setTag(0);
		                                landscapeBtn.setTag(0);
		                                
		                                txtLabel.setText(getString(R.string.screen_portrait_notice));
		                            }else{
		                            	if(isWithin(curXInt-x1, menuX+menuW/3, menuX+menuW*2/3)){
		                            		portraitBtn.setBackgroundDrawable(null);
		                            		autoRotateBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.dottedrec));
		                                    landscapeBtn.setBackgroundDrawable(null);
		                                    
		                                    portraitBtn.setTag(0);
		                                    autoRotateBtn.setTag(1);
		                                    landscapeBtn.setTag(0);
			                                
		                                    txtLabel.setText(getString(R.string.screen_autorotate_notice));
		                            	}else{
		                            		if(isWithin(curXInt-x1, menuX+menuW*2/3, menuX+menuW)){
		                            			portraitBtn.setBackgroundDrawable(null);
		                                        autoRotateBtn.setBackgroundDrawable(null);
		                                        landscapeBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.dottedrec));
		                                        
		                                        portraitBtn.setTag(0);
		                                        autoRotateBtn.setTag(0);
		                                        landscapeBtn.setTag(1);
			                                    
		                                        txtLabel.setText(getString(R.string.screen_landscape_notice));
		                                    }else{
		                                    	portraitBtn.setBackgroundDrawable(null);
		                                        autoRotateBtn.setBackgroundDrawable(null);
		                                        landscapeBtn.setBackgroundDrawable(null);
		                                        
		                                        portraitBtn.setTag(0);
		                                        autoRotateBtn.setTag(0);
		                                        landscapeBtn.setTag(0);
			                                    
		                                        txtLabel.setText(getTimeString());
		                                    }
		                            	}
		                            }
			                		
			                		portraitBtn.requestLayout();
		                            autoRotateBtn.requestLayout();
		                            landscapeBtn.requestLayout();
		                            
		                            txtLabel.invalidate();
			                	}else if(cmd.cmdFunc == cmdFunc.setting){
			                		txtLabel.setText(getTimeString());
		                			
			                		// The setting menu is laid out vertically. Its topMargin and
			                		// height are split into six equal bands, one per
			                		// settingContextCmd entry. choseIndex stays -1 outside all
			                		// bands.
			                		int menuY = settingContextMenuBoxContentLayoutParams.topMargin;
									int menuH = dpiToPixelInt(299);
			                		
			                		int choseIndex = -1;
		                			if(isWithin(curYInt-y1, menuY, menuY+menuH/6)){
		                				choseIndex = 0;
		                            }else{
		                            	if(isWithin(curYInt-y1, menuY+menuH/6, menuY+menuH*2/6)){
		                            		choseIndex = 1;
		                            	}else{
		                            		if(isWithin(curYInt-y1, menuY+menuH*2/6, menuY+menuH*3/6)){
		                            			choseIndex = 2;
		                            		}else{
			                                    if(isWithin(curYInt-y1, menuY+menuH*3/6, menuY+menuH*4/6)){
			                                    	choseIndex = 3;
			                                    }else{
			                                    	if(isWithin(curYInt-y1, menuY+menuH*4/6, menuY+menuH*5/6)){
			                                    		choseIndex = 4;
			                                    	}else{
			                                    		if(isWithin(curYInt-y1, menuY+menuH*5/6, menuY+menuH)){
			                                    			choseIndex = 5;
			                                    		}
			                                    	}
			                                    }
		                            		}
		                            	}
		                            }
		                			
		                			Worker.log("AAAAAA: cmd index = "+choseIndex);
		                			
		                			// A tag of 1 marks the single highlighted entry, and ACTION_UP
		                			// runs whichever button carries it. Every other button is
		                			// reset to 0 so a band left earlier is not run.
		                			for(int i=0;i<settingContextCmd.size();i++){
		            					if(i == choseIndex){
		            						restCmdButton[i].setBackgroundDrawable(getResources().getDrawable(R.drawable.dottedrec));
		            						restCmdButton[i].setTag(1);
		            						
		            						txtLabel.setText(settingContextCmd.get(i).cmdDescription);
		            					}else{
		            						restCmdButton[i].setBackgroundDrawable(null);
		            						restCmdButton[i].setTag(0);
		            					}
		        		    			
		            					restCmdButton[i].requestLayout();
		            				}
		                			
		                			txtLabel.invalidate();
			                	}else{
                                    deltafactor = 2;

                                    if(cmd.cmdFunc == cmdFunc.ringVolume){
                                        // -1 means no reference point yet. The first move only
                                        // records the position and changes nothing.
                                        if(longpresslasty == -1){
                                            longpresslasty = curY;
                                        }else{
                                            // The step is the finger travel divided by deltafactor
                                            // and rounded. An upward move of 7 px gives round(3.5)
                                            // = 4 and a downward move of 7 px gives round(-3.5) =
                                            // -3. Upward travel is positive.
                                            float deltaY = Math.round((longpresslasty-curY)/deltafactor);
                                            // longpresslasty moves only when at least one step was
                                            // applied, so slow moves below 2 px add up until they
                                            // count.
                                            if(Math.abs(deltaY) >= 1){
                                                Worker.adjustVolume(TabStartService.this, true, (int)deltaY);
                                                longpresslasty = curY;
                                            }
                                        }
                                    }else if(cmd.cmdFunc == cmdFunc.mediaVolume){
                                        if(longpresslasty == -1){
                                            longpresslasty = curY;
                                        }else{
                                            float deltaY = Math.round((longpresslasty-curY)/deltafactor);
                                            if(Math.abs(deltaY) >= 1){
                                                Worker.adjustVolume(TabStartService.this, false, (int)deltaY);

                                                longpresslasty = curY;
                                            }
                                        }
                                    }else if(cmd.cmdFunc == cmdFunc.brightness){
                                        if(longpresslasty == -1){
                                            longpresslasty = curY;
                                        }else{
                                            float deltaY = Math.round((longpresslasty-curY)/deltafactor);
                                            if(Math.abs(deltaY) >= 1){
                                                adjustBrightness((int)deltaY);
                                                longpresslasty = curY;
                                            }
                                        }
                                    }
                                }
		                	}else{
		                		if(curPi != null){
									// App actions use four horizontal quarters of the menu, in the
									// order launch, app info, uninstall, change group. A finger
									// outside all of them clears every tag, so release does
									// nothing.
									int menuX = appContextMenuBoxContentLayoutParams.leftMargin;
									int menuW = dpiToPixelInt(217);
			                		
			                		if(isWithin(curXInt-x1, menuX, menuX+menuW/4)){
				                    	actionLaunchBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.dottedrec));
				                        actionAppInfoBtn.setBackgroundDrawable(null);
				                        actionUninstallAppBtn.setBackgroundDrawable(null);
				                        actionChangeGroupBtn.setBackgroundDrawable(null);
				                        
				                        actionLaunchBtn.setTag(1);
										actionAppInfoBtn.setTag(0);
										actionUninstallAppBtn.setTag(0);
										actionChangeGroupBtn.setTag(0);
				                        
				                        txtLabel.setText(getString(R.string.launch_notice));
				                    }else{
				                    	if(isWithin(curXInt-x1, menuX+menuW/4, menuX+menuW*2/4)){
				                    		actionLaunchBtn.setBackgroundDrawable(null);
				                    		actionAppInfoBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.dottedrec));
				                            actionUninstallAppBtn.setBackgroundDrawable(null);
				                            actionChangeGroupBtn.setBackgroundDrawable(null);
				                            
				                            actionLaunchBtn.setTag(0);
											actionAppInfoBtn.setTag(1);
											actionUninstallAppBtn.setTag(0);
											actionChangeGroupBtn.setTag(0);
				                            
				                            txtLabel.setText(getString(R.string.appinfo_notice));
				                    	}else{
				                    		if(isWithin(curXInt-x1, menuX+menuW*2/4, menuX+menuW*3/4)){
				                    			actionLaunchBtn.setBackgroundDrawable(null);
				                    			actionAppInfoBtn.setBackgroundDrawable(null);
				                                actionUninstallAppBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.dottedrec));
				                                actionChangeGroupBtn.setBackgroundDrawable(null);
				                                
				                                actionLaunchBtn.setTag(0);
												actionAppInfoBtn.setTag(0);
												actionUninstallAppBtn.setTag(1);
												actionChangeGroupBtn.setTag(0);
				                                
				                                txtLabel.setText(getString(R.string.uninstall_notice));
				                            }else{
				                            	if(isWithin(curXInt-x1, menuX+menuW*3/4, menuX+menuW)){
					                                actionLaunchBtn.setBackgroundDrawable(null);
					                                actionAppInfoBtn.setBackgroundDrawable(null);
					                                actionUninstallAppBtn.setBackgroundDrawable(null);
					                                actionChangeGroupBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.dottedrec));
					                                
					                                actionLaunchBtn.setTag(0);
													actionAppInfoBtn.setTag(0);
													actionUninstallAppBtn.setTag(0);
													actionChangeGroupBtn.setTag(1);
					                                
					                                txtLabel.setText(getString(R.string.changegroup_notice));
					                            }else{
					                            	actionLaunchBtn.setBackgroundDrawable(null);
					            					actionAppInfoBtn.setBackgroundDrawable(null);
					            					actionUninstallAppBtn.setBackgroundDrawable(null);
					            					actionChangeGroupBtn.setBackgroundDrawable(null);
					            					
					            					actionLaunchBtn.setTag(0);
					            					actionAppInfoBtn.setTag(0);
					            					actionUninstallAppBtn.setTag(0);
					            					actionChangeGroupBtn.setTag(0);
					                                
					            					txtLabel.setText(getTimeString());
					                            }
				                            }
				                    	}
				                    }
			                		
			                		actionLaunchBtn.requestLayout();
									actionAppInfoBtn.requestLayout();
									actionUninstallAppBtn.requestLayout();
									actionChangeGroupBtn.requestLayout();
		                            
									txtLabel.invalidate();
				            	}else{
									if(curLi != null){
										int menuX = linkContextMenuBoxContentLayoutParams.leftMargin;
										int menuW = dpiToPixelInt(103);
				                		
				                		if(isWithin(curXInt-x1, menuX, menuX+menuW/2)){
					                    	launchLinkBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.dottedrec));
					                    	editLinkBtn.setBackgroundDrawable(null);
					                        
					                        launchLinkBtn.setTag(1);
											editLinkBtn.setTag(0);
					                        
					                        txtLabel.setText(getString(R.string.launch_notice));
					                    }else{
					                    	if(isWithin(curXInt-x1, menuX+menuW/2, menuX+menuW)){
					                    		launchLinkBtn.setBackgroundDrawable(null);
					                    		editLinkBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.dottedrec));
					                            
					                    		launchLinkBtn.setTag(0);
												editLinkBtn.setTag(1);
					                            
					                    		txtLabel.setText(getString(R.string.edit_notice));
					                    	}else{
				                                launchLinkBtn.setBackgroundDrawable(null);
				                                editLinkBtn.setBackgroundDrawable(null);
				                                
				                                launchLinkBtn.setTag(0);
												editLinkBtn.setTag(0);
				                                
				                                txtLabel.setText(getTimeString());
				                            }
				                    	}

					            		launchLinkBtn.requestLayout();
										editLinkBtn.requestLayout();
			                            
										txtLabel.invalidate();
					            	}else if(curSi != null){
										int menuX = shortcutContextMenuBoxContentLayoutParams.leftMargin;
										int menuW = dpiToPixelInt(103);
				                		
				                		if(isWithin(curXInt-x1, menuX, menuX+menuW/2)){
					                    	launchShortcutBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.dottedrec));
					                    	editShortcutBtn.setBackgroundDrawable(null);
					                        
					                        launchShortcutBtn.setTag(1);
											editShortcutBtn.setTag(0);
					                        
					                        txtLabel.setText(getString(R.string.launch_notice));
					                    }else{
					                    	if(isWithin(curXInt-x1, menuX+menuW/2, menuX+menuW)){
					                    		launchShortcutBtn.setBackgroundDrawable(null);
					                    		editShortcutBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.dottedrec));
					                            
					                    		launchShortcutBtn.setTag(0);
												editShortcutBtn.setTag(1);
					                            
					                    		txtLabel.setText(getString(R.string.edit_notice));
					                    	}else{
					                    		launchShortcutBtn.setBackgroundDrawable(null);
				                                editShortcutBtn.setBackgroundDrawable(null);
				                                
				                                launchShortcutBtn.setTag(0);
												editShortcutBtn.setTag(0);
				                                
				                                txtLabel.setText(getTimeString());
				                            }
				                    	}

				                		launchShortcutBtn.requestLayout();
				                		editShortcutBtn.requestLayout();
			                            
				                		txtLabel.invalidate();
				                	}else if(curNi != null){
				                		int menuX = notifiContextMenuBoxContentLayoutParams.leftMargin;
										int menuW = dpiToPixelInt(201);
				                		
										// All four notification buttons are cleared first and then
										// at most one is marked. By x-quarter the order is launch,
										// app notification settings, dismiss, clear.
										launchNotifiBtn.setBackgroundDrawable(null);
										openAppNotificationPrefsBtn.setBackgroundDrawable(null);
										clearNotifisBtn.setBackgroundDrawable(null);
										dismissNotifisBtn.setBackgroundDrawable(null);
										
										launchNotifiBtn.setTag(0);
										openAppNotificationPrefsBtn.setTag(0);
										clearNotifisBtn.setTag(0);
										dismissNotifisBtn.setTag(0);
										
				            			if(isWithin(curXInt-x1, menuX, menuX+menuW/4)){
				                    		launchNotifiBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.dottedrec));
				                    		
				                    		launchNotifiBtn.setTag(1);
				                    		
				                    		txtLabel.setText(getString(R.string.notifi_launch));
										}else{
					            			if(isWithin(curXInt-x1, menuX+menuW/4, menuX + menuW*2/4)){
					                    		openAppNotificationPrefsBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.dottedrec));
					                            
					                    		openAppNotificationPrefsBtn.setTag(1);
					                    		
					                    		txtLabel.setText(getString(R.string.notifi_detail));
					                    	}else{
						                    	if(isWithin(curXInt-x1, menuX + menuW*2/4, menuX + menuW*3/4)){
						                    		dismissNotifisBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.dottedrec));
						                            
						                    		dismissNotifisBtn.setTag(1);
						                    		
						                    		txtLabel.setText(getString(R.string.notifi_dismiss));
						                    	}else{
						                    		if(isWithin(curXInt-x1, menuX + menuW*3/4, menuX + menuW)){
						                    			clearNotifisBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.dottedrec));
						                    			
						                    			clearNotifisBtn.setTag(1);
						                        		
						                        		txtLabel.setText(getString(R.string.notifi_clear));
						                    		}else{
						                				txtLabel.setText(getTimeString());
						                			}
						                    	}
					                    	}
					                    }
				            			
				            			launchNotifiBtn.requestLayout();
										openAppNotificationPrefsBtn.requestLayout();
										clearNotifisBtn.requestLayout();
										dismissNotifisBtn.requestLayout();
			                            
										txtLabel.invalidate();
				                	}else if(homeaction == homeactions.shield){
				                		// The shield, home and move menus are vertical. They are
				                		// hit-tested against y relative to the panel top
				                		// (curYInt-y1) and that menu's topMargin.
				                		int menuY = shieldContextMenuBoxContentLayoutParams.topMargin;
										int menuH = dpiToPixelInt(103);
				                		
				                		if(isWithin(curYInt-y1, menuY, menuY+menuH/2)){
					                    	transparentShieldBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.dottedrec));
					                    	blackSchieldBtn.setBackgroundDrawable(null);
					                        
					                        transparentShieldBtn.setTag(1);
											blackSchieldBtn.setTag(0);
					                        
					                        txtLabel.setText(getString(R.string.transparent_shield));
					                    }else{
					                    	if(isWithin(curYInt-y1, menuY+menuH/2, menuY+menuH)){
					                    		transparentShieldBtn.setBackgroundDrawable(null);
					                    		blackSchieldBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.dottedrec));
					                            
					                    		transparentShieldBtn.setTag(0);
												blackSchieldBtn.setTag(1);
					                            
					                    		txtLabel.setText(getString(R.string.black_shield));
					                    	}else{
				                                transparentShieldBtn.setBackgroundDrawable(null);
				                                blackSchieldBtn.setBackgroundDrawable(null);
				                                
				                                transparentShieldBtn.setTag(0);
												blackSchieldBtn.setTag(0);
				                                
				                                txtLabel.setText(getTimeString());
				                            }
				                    	}

				                		transparentShieldBtn.requestLayout();
				                		blackSchieldBtn.requestLayout();
			                            
				                		txtLabel.invalidate();
				                	}else if(homeaction == homeactions.home && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
				                		int menuY = homeContextMenuBoxContentLayoutParams.topMargin;
										int menuH = dpiToPixelInt(152);
				                		
				                		if(isWithin(curYInt-y1, menuY, menuY+menuH/3)){
				                            backBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.dottedrec));
				                            recentBtn.setBackgroundDrawable(null);
				                            notificationBtn.setBackgroundDrawable(null);
				                            
				                            backBtn.setTag(1);
											recentBtn.setTag(0);
											notificationBtn.setTag(0);
				                            
				                            txtLabel.setText(getString(R.string.back_action));
				                        }else{
				                        	if(isWithin(curYInt-y1, menuY+menuH/3, menuY+menuH*2/3)){
				                        		backBtn.setBackgroundDrawable(null);
				                        		recentBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.dottedrec));
				                                notificationBtn.setBackgroundDrawable(null);
				                                
				                                backBtn.setTag(0);
												recentBtn.setTag(1);
												notificationBtn.setTag(0);
				                                
				                                txtLabel.setText(getString(R.string.recent_action));
				                        	}else{
				                        		if(isWithin(curYInt-y1, menuY+menuH*2/3, menuY+menuH)){
				                        			backBtn.setBackgroundDrawable(null);
					                                recentBtn.setBackgroundDrawable(null);
					                                notificationBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.dottedrec));
					                                
					                                backBtn.setTag(0);
													recentBtn.setTag(0);
													notificationBtn.setTag(1);
					                                
					                                txtLabel.setText(getString(R.string.notification));
					                            }else{
					            					backBtn.setBackgroundDrawable(null);
					            					recentBtn.setBackgroundDrawable(null);
					            					notificationBtn.setBackgroundDrawable(null);
					            					
					            					backBtn.setTag(0);
					            					recentBtn.setTag(0);
					            					notificationBtn.setTag(0);
					                                
					            					txtLabel.setText(getTimeString());
					                            }
				                        	}
				                        }
				                		
				                		backBtn.requestLayout();
				                		recentBtn.requestLayout();
				                		notificationBtn.requestLayout();
			                            
				                		txtLabel.invalidate();
				                	}else if(homeaction == homeactions.move){
				                		int menuY = moveContextMenuBoxContentLayoutParams.topMargin;
										int menuH = dpiToPixelInt(201);
				                		
				                		if(isWithin(curYInt-y1, menuY, menuY+menuH/4)){
				                            pauseBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.dottedrec));
				                            appBtn.setBackgroundDrawable(null);
				                            optionBtn.setBackgroundDrawable(null);
				                            customizeBtn.setBackgroundDrawable(null);
				                            
				                            pauseBtn.setTag(1);
											appBtn.setTag(0);
											optionBtn.setTag(0);
											customizeBtn.setTag(0);
				                            
				                            if(TabStartAccessibilityService.isTabStartAccessibilityServiceEnabled(instance)){
				                            	txtLabel.setText(getString(R.string.pause));
				                            }else{
				                            	txtLabel.setText(getString(R.string.stop));
				                            }
				                        }else{
				                        	if(isWithin(curYInt-y1, menuY+menuH/4, menuY+menuH*2/4)){
				                        		pauseBtn.setBackgroundDrawable(null);
				                        		appBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.dottedrec));
				                                optionBtn.setBackgroundDrawable(null);
				                                customizeBtn.setBackgroundDrawable(null);
				                                
				                                pauseBtn.setTag(0);
												appBtn.setTag(1);
												optionBtn.setTag(0);
												customizeBtn.setTag(0);
				                                
				                                txtLabel.setText(getString(R.string.app_name));
				                        	}else{
				                        		if(isWithin(curYInt-y1, menuY+menuH*2/4, menuY+menuH*3/4)){
				                        			pauseBtn.setBackgroundDrawable(null);
					                                appBtn.setBackgroundDrawable(null);
					                                optionBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.dottedrec));
					                                customizeBtn.setBackgroundDrawable(null);
					                                
					                                pauseBtn.setTag(0);
													appBtn.setTag(0);
													optionBtn.setTag(1);
													customizeBtn.setTag(0);
					                                
					                                txtLabel.setText(getString(R.string.app_option));
					                            }else{
					                            	if(isWithin(curYInt-y1, menuY+menuH*3/4, menuY+menuH)){
						                                pauseBtn.setBackgroundDrawable(null);
						                                appBtn.setBackgroundDrawable(null);
						                                optionBtn.setBackgroundDrawable(null);
						                                customizeBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.dottedrec));
						                                
						                                pauseBtn.setTag(0);
														appBtn.setTag(0);
														optionBtn.setTag(0);
														customizeBtn.setTag(1);
						                                
						                                txtLabel.setText(getString(R.string.skin_customizer));
						                            }else{
						                            	pauseBtn.setBackgroundDrawable(null);
						            					appBtn.setBackgroundDrawable(null);
						            					optionBtn.setBackgroundDrawable(null);
						            					customizeBtn.setBackgroundDrawable(null);
						            					
						            					pauseBtn.setTag(0);
						            					appBtn.setTag(0);
						            					optionBtn.setTag(0);
						            					customizeBtn.setTag(0);
						                                
						            					txtLabel.setText(getTimeString());
						                            }
					                            }
				                        	}
				                        }
				                		
				                		pauseBtn.requestLayout();
				                		appBtn.requestLayout();
				                		optionBtn.requestLayout();
				                		customizeBtn.requestLayout();
			                            
				                		txtLabel.invalidate();
				                	}else{
				                		// In long-press mode with no command, item or menu action,
				                		// long-press mode is dropped.
				                		cmdlongpressmod = false;
				                        longpresslastx = -1;
				                	}
				            	}
		                	}
		                }else{
	    					curCellIndex = -1;
	    					
	    					curScrollDirection = 0;
	    					curTabScrollDirection = 0;
	    					homeaction = homeactions.donothing;

	    					// In landscape the panel sits against a side edge, so inside is tested
	    					// on x. In portrait it sits against the bottom, so it is tested on y.
	    					if(isLandscape){
	    						if(mLeftHanded){
		    						inside = (curX < totalWidth);
		    					}else{
		    						inside = (curX > mScreenWidth - totalWidth);
		    					}
							}else{
	    						inside = (curY > mScreenHeight - totalHeight);
	    					}
	    					
	    					startTrackScrollLine = false;
	    					// Before a new cell is found, the highlight is removed from the cell
	    					// picked on the previous move.
	    					if(curGv != null && curGv.getVisibility() == View.VISIBLE){
			                	View cell = curGv.getChildAt(curCellIndexUI);
			                	if(cell != null){
			                		cell.setBackgroundDrawable(getResources().getDrawable(R.drawable.dotted_square2_transparent));
			                	}
			                }
	    					
		                	// A finger above the panel top clears the command, item and tab
		                	// selection, so releasing there does nothing.
		                	if(curYInt<y1){
		                		curCmd = -1;
		                		curPi = null;
		                		curLi = null;
		                		curSi = null;
		                		curNi = null;
								
		                		curTab = -1;
							}else{
								if(isWithin(curYInt, y1, y2)){
									final int iconConvercorner = dpiToPixelInt(28);
									final int iconUpperLeftMargin = dpiToPixelInt(15);
									
									int rightwall = (mLeftHanded?totalWidth:mScreenWidth);
									
									// The top row is split from left to right. Taking a dp as 3
									// px, the corner is 84 and the margin 45. With rightwall 1080
									// that gives thisapp 0..129, alarm 129..783, shield 783..912,
									// move 912..996 and pin 996..1080.
									if(isWithin(curXInt, 0, iconConvercorner+iconUpperLeftMargin)){
										homeaction = homeactions.thisapp;
		                                
		                                txtLabel.setText(getString(R.string.app_setting));
		                            }else{
		                            	if(isWithin(curXInt, iconConvercorner+iconUpperLeftMargin, rightwall-iconConvercorner*3-iconUpperLeftMargin)){
											homeaction = homeactions.alarm;
			                                
			                                txtLabel.setText(getTimeString());
			                            }else{
											if(isWithin(curXInt, rightwall-iconConvercorner*3-iconUpperLeftMargin, rightwall-iconConvercorner*2)){
												homeaction = homeactions.shield;
			                                    
			                                    txtLabel.setText(getString(R.string.cover_action));
											}else{
												if(isWithin(curXInt, rightwall-iconConvercorner*2, rightwall-iconConvercorner*1)){
													homeaction = homeactions.move;
				                                    
				                                    txtLabel.setText(getString(R.string.move_action));
	                                            }else{
	                                            	if(isWithin(curXInt, rightwall-iconConvercorner*1, rightwall)){
														homeaction = homeactions.pin;
					                                    
					                                    txtLabel.setText(getString(R.string.pin_action));
													}
	                                            }
											}
										}
		                            }
									
									// Only the shield, home and move zones can turn into a long
									// press. longpress 0 arms it at this point and -1 disarms it.
									// The home case also needs Jelly Bean.
									if((homeaction == homeactions.shield) 
											|| (homeaction == homeactions.home && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
											|| (homeaction == homeactions.move)){
										// The start point is taken only when arming, so moving
										// within the zone keeps the first touch point as the
										// anchor.
										if(longpress == -1){
											longpress = 0;
											longpressAppStartX = curXInt;
                                            longpressAppStartY = curYInt;
                                        }
									}else{
										longpress = -1;
									}
	    			            	
	    			            	curCmd = -1;
	    		            		curPi = null;
	    		            		curLi = null;
	    		            		curSi = null;
	    		            		curNi = null;
									
				            		curTab = -1;
								}else{
									// The tab column leaves out 20 dp next to the content boundary
									// x2. That band is where the scroll-line strip is tested.
									if(isWithin(curXInt, mLeftHanded?x1:x2+dpiToPixelInt(20), mLeftHanded?x2-dpiToPixelInt(20):x3)){
										if(tabGrid.canScrollVertically(-1) && isWithin(curYInt, y2, y3)){
	                						longpress = -1;
	                						txtLabel.setText(scrollDown);
	                						curTabScrollDirection = -1;
	                					}else{
	                						// The tab list's scroll zones exist only while it can
	                						// scroll that way. Otherwise the tab hit area grows to
	                						// y2 or y5.
	                						if(isWithin(curYInt, tabGrid.canScrollVertically(-1)?y3:y2, tabGrid.canScrollVertically(1)?y4:y5)){
	                							int index = tabGrid.pointToPosition(curXInt - (mLeftHanded?x1:x2), curYInt - y3);
												if(index != -1){
													// updateCurrentTab runs only when the finger enters
													// a different tab, not on every move over the same
													// one.
													if(index != curTab){
														curTab = index;
														updateCurrentTab();
													}
													Worker.log("AAAAA:curTab=" + curTab);
												}
	                                        }else{
	                                        	if(tabGrid.canScrollVertically(1) && isWithin(curYInt, y4, y5)){
	                                        		longpress = -1;
		                    						txtLabel.setText(scrollUp);
		                    						curTabScrollDirection = 1;
		                    					}else{
		                    						txtLabel.setText(getTimeString());
		                    					}
	                                        }
	                					}
	                					
	                					longpress = -1;
	                					curCmd = -1;
	                					curPi = null;
	                					curLi = null;
	                					curSi = null;
	                					curNi = null;
		                			}else{
		                				if(inside){
		                					if(isWithin(curYInt, y2, y3)){
		                						
		                						longpress = -1;
		                						curCmd = -1;
			                					curPi = null;
			                					curLi = null;
			                					curSi = null;
			                					curNi = null;
		                						
		                						// The factor is the distance from the tab edge as
		                						// tenths of the command grid width, at least 1. A
		                						// distance of 390 px on a 780 px grid gives 5.
		                						refreshCurGvFactor = Math.max((int)(((mLeftHanded?x3:x2)-curX)/cmdGridWidth*10f), 1);

												if(curGv!=null){
													if(curGv.getVisibility() == View.VISIBLE){
														if(curGv.canScrollVertically(-1)){
				                                            txtLabel.setText(scrollDown);
				                                            curScrollDirection = -1;
				                                        }
														
														refreshScrollbars();
			                                        }
												}
		                					}else{
		                						if(isWithin(curYInt, y3, y4)){
		                							// The scroll-line strip is 30 dp wide around x2. It
		                							// reaches 20 dp over the tab column side and 10 dp
		                							// into the content side, mirrored for left-handed
		                							// use.
		                							if(isWithin(curXInt, mLeftHanded?x2-dp20:x2-dp10, mLeftHanded?x2+dp10:x2+dp20)){
		                								longpress = -1;
				            							curCmd = -1;
					                					curPi = null;
					                					curLi = null;
					                					curSi = null;
					                					curNi = null;
			                							
			                							// holding on the scroll line for a moment turns on drag scrolling
			                							startTrackScrollLine = true;
			                							// Every ACTION_MOVE inside the strip posts another
			                							// check. The !trackScrollLine guard makes only the
			                							// first one that finds a scrollable grid start
			                							// tracking. Drag scrolling begins only after the
			                							// finger has stayed on the line for 100 ms and
			                							// startTrackScrollLine is still true.
			                							handler.postDelayed(new Runnable() {
														public void run() {
															if(startTrackScrollLine && !trackScrollLine){
																if(curGv != null){
																	// Tracking is not turned on for a grid that cannot
																	// scroll either way, so the scroll line never
																	// appears for a list that fits.
																	if(curGv.canScrollVertically(-1) || curGv.canScrollVertically(1)){
																		trackScrollLine = true;
                                                                        startedScrollY = curYInt;
				                                                        lastScrollY = curYInt;
				                                                        
				                                                        // The runnable runs on the handler, so showing the
				                                                        // line is posted to the UI thread.
				                                                        postToUI(new Runnable() {
																			public void run() {
																				if(mLeftHanded){
										                                			imgScrollLineLeft.setVisibility(View.VISIBLE);
										                                			imgScrollLineLeft.invalidate();
										                                		}else{
										                                			imgScrollLineRight.setVisibility(View.VISIBLE);
										                                			imgScrollLineRight.invalidate();
										                                		}
																			}
				                                                        });
	                                                                }
																}
															}
														}
			                							}, 100L);
				                				
				                                    	// This runs on the same MOVE events, so scrolling
				                                    	// starts on the first move after the delayed check
				                                    	// has set trackScrollLine.
				                                    	if(trackScrollLine){
				                                    		if(curGv != null){
				                                    			if(curGv.getVisibility() == View.VISIBLE) {
		                                                            Double rate = 1.0d;
		                                                            if(curYInt < lastScrollY){
		                                                            	// Scroll speed grows as the finger nears the edge it
		                                                            	// is heading for. With y3=300 and y4=900, moving up
		                                                            	// at y=600 gives 300*2.5/300 = 2.5, and at y=400
		                                                            	// gives 500*2.5/100 = 12.5. The result is never
		                                                            	// below 1, so the list always moves at least as far
		                                                            	// as the finger.
		                                                            	rate = Math.max(1.0d, (1.0f*y4-curYInt)*2.5f / (1.0f*curYInt-y3));
		                                                            }else{
		                                                            	// This mirrors the upward case for downward moves,
		                                                            	// with the distances swapped. At y=800 with the same
		                                                            	// bounds it gives 500*2.5/100 = 12.5.
		                                                            	rate = Math.max(1.0d, (1.0f*curYInt-y3)*2.5f / (1.0f*y4-curYInt));
		                                                            }
			                                                        // scrollListBy exists from KitKat on. Older versions
			                                                        // fall back to scrollBy, which shifts the view's
			                                                        // content instead of the list's item positions.
			                                                        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT){
			                                                        	curGv.scrollListBy((int)(rate*(curYInt-lastScrollY)));
			                                                        }else{
			                                                        	curGv.scrollBy(0, (int)(rate*(curYInt-lastScrollY)));
			                                                        }
			                                                        // lastScrollY advances on each move, so the next
			                                                        // move scrolls only by the new finger delta.
			                                                        lastScrollY = curYInt;
		                                                            refreshScrollbars();
		                                                        }
				                                    		}
                                                        }
		                							}else{
			                							curCmd = -1;
					                					
				                            			txtLabel.setText(contentSelect);
				                            			
				                            			try{
					                            			if(curGv != null && curTab >= 0 && curTab < vistabs.size()){
					                            				if(curGv.getVisibility() == View.VISIBLE){
					    		                					localX = (int) ((mLeftHanded?curX-startBtnWidth:curX-(mScreenWidth-totalWidth)));
					    					                		localY = (int) (curY-gvStartY);
					    					                		curCellIndex = curGv.pointToPosition(localX, localY);
					    					                		// getChildAt counts only the attached, visible
					    					                		// children. The adapter position is therefore
					    					                		// shifted by the first visible position. Position 12
					    					                		// with first visible 8 is child 4.
					    					                		curCellIndexUI = curCellIndex - curGv.getFirstVisiblePosition();
				                                            		View cell = curGv.getChildAt(curCellIndexUI);
				                            						if(cell != null){
				                                                		cell.setBackgroundDrawable(getResources().getDrawable(R.drawable.dotted_square2));
				                                                		
				                                                		if(vistabs.get(curTab).type == TabType.link){
				                                                			link link = (link)curGv.getItemAtPosition(curCellIndex);
					                                                		txtLabel.setText(((link)curGv.getItemAtPosition(curCellIndex)).mTitle);
				                                                			// Arming resets only when the item under the finger
				                                                			// changes, so hovering over the same link keeps one
				                                                			// long press running. The anchor point still follows
				                                                			// the finger.
				                                                			if(link != curLi){
					                                                			longpress = 0;
					                                                			curLi = link;
				                                                			}
					                                                		longpressAppStartX = curXInt;
                                		                                    longpressAppStartY = curYInt;
				                                                		}else if(vistabs.get(curTab).type == TabType.shortcut){
				                                                			fileshortcut shortcut = (fileshortcut)curGv.getItemAtPosition(curCellIndex);
					                                                		txtLabel.setText(((fileshortcut)curGv.getItemAtPosition(curCellIndex)).mTitle);
				                                                			if(shortcut != curSi){
					                                                			longpress = 0;
					                                                			curSi = shortcut;
				                                                			}
					                                                		longpressAppStartX = curXInt;
                                		                                    longpressAppStartY = curYInt;
				                                                		}else if(vistabs.get(curTab).type == TabType.notifis){
				                                                			notifi notifi = (notifi)curGv.getItemAtPosition(curCellIndex);
					                                                		txtLabel.setText(((notifi)curGv.getItemAtPosition(curCellIndex)).title);
				                                                			if(notifi != curNi){
					                                                			longpress = 0;
					                                                			curNi = notifi;
				                                                			}
					                                                		longpressAppStartX = curXInt;
                                		                                    longpressAppStartY = curYInt;
				                                                		}else{
				                                                			PInfo pinfo = (PInfo)curGv.getItemAtPosition(curCellIndex);
					                                                		txtLabel.setText(pinfo.mAppName);
				                                                			// For apps, the context menu anchor is the icon's
				                                                			// bottom centre. It is captured only when a new app
				                                                			// is entered.
				                                                			if(pinfo != curPi){
					                                                			longpress = 0;
					                                                			int[] coords = new int[2];
					                                                			ImageView iconImg = cell.findViewById(R.id.imgIcon);
					                                                			iconImg.getLocationOnScreen(coords);
					                                                			longpressAppStartX = (coords[0] + iconImg.getWidth()/2);
					                                                			longpressAppStartY = (coords[1] + iconImg.getHeight());
					                                                			curPi = pinfo;
				                                                			}
				                                                		}
				                                                	}else{
				                                                		curPi = null;
				                                                    	curNi = null;
				                                                    	curSi = null;
				                                                    	curLi = null;
				                                                    	
				                                                		longpress = -1;
				                                                	}
					                            				}
				    	    	                	}
				                            	}catch(Exception e){
				                            		Worker.log(e.getMessage());
				                            	}
			                                }
		                						}else{
		                							if(isWithin(curYInt, y4, y5)){
		                								longpress = -1;
				            							curCmd = -1;
					                					curPi = null;
					                					curLi = null;
					                					curSi = null;
					                					curNi = null;
					                					
				                						refreshCurGvFactor = Math.max((int)(((mLeftHanded?x3:x2)-curX)/cmdGridWidth*10f), 1);

				                						if(curGv!=null){
															if(curGv.getVisibility() == View.VISIBLE){
																if(curGv.canScrollVertically(1)){
	                                                                txtLabel.setText(scrollUp);
	                                                                curScrollDirection = 1;
	                                                            }
																refreshScrollbars();
				                                        	}
														}
			                                        }else{
			    										if(isWithin(curYInt, y5, y6) && mShowCommandPane){
					                						curPi = null;
															curLi = null;
															curSi = null;
															curNi = null;
															
															localX = (int) ((mLeftHanded?curX-startBtnWidth:curX-(mScreenWidth-totalWidth)));
										                	// The command grid is taken to sit flush with the
										                	// bottom of the screen, so its local y is measured
										                	// up from mScreenHeight - cmdGridHeight.
										                	localY = (int) (curY-(mScreenHeight-cmdGridHeight));
										                	int gridCmdIndex = cmdGrid.pointToPosition(localX,localY);
											            		
				    			                            // Entering a new command cell re-arms the long
				    			                            // press. The orientation command anchors its menu on
				    			                            // rotationBtn when it exists.
				    			                            if(gridCmdIndex != curCmd && isWithin(gridCmdIndex, 0, gridCmd.size()-1)){
				                                            	longpress = 0;

				                                            	if(gridCmd.get(gridCmdIndex).cmdDescription.equals(screenOrientationLockString)){
				                                            		if(rotationBtn!=null){
				                                        		        int[] coords = new int[2];
				    			                                		rotationBtn.getLocationOnScreen(coords);
	                                                                    longpressstartx = coords[0] + rotationBtn.getWidth()/2;
	                                                                    longpressstarty = coords[1] + rotationBtn.getHeight();
				                                        		    }else{
				                                        		    	longpressstartx = curXInt;
				                                                        longpressstarty = curYInt;
				                                        		    }
				                                            	}else{
				                                            		longpressstartx = curXInt;
				                                            	}
				                                            }
				    			                            
				    			                            curCmd = gridCmdIndex;
				    			                            
				                                            if(curCmd >= 0 & curCmd < gridCmd.size()){
				                                                Command cmd = gridCmd.get(curCmd);
				                                                if(cmd != null){
				                                                    // Assistant and notification commands need Jelly
				                                                    // Bean and screenshots need Lollipop. On older
				                                                    // versions the label shows the time instead, and the
				                                                    // same test on ACTION_UP skips running them.
				                                                    if((cmd.cmdDescription.equals(googleVoiceAssistantString) || cmd.cmdDescription.equals(googleTextAssistantString)) && android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
				                                                    	txtLabel.setText(getTimeString());
				                                                    }else if(cmd.cmdDescription.equals(screenShotString) && android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
				                                                    	txtLabel.setText(getTimeString());
				                                                    }else if(cmd.cmdDescription.equals(notificationString) && android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
				                                                    	txtLabel.setText(getTimeString());
				                                                    }else{
				                                                    	txtLabel.setText(gridCmd.get(curCmd).cmdDescription);
				                                                    }
				                                                }
				                                            }
				    		                			}else{
				    		                				longpress = -1;
				    		                				curCmd = -1;
				    		                				curPi = null;
				    		                				curLi = null;
				    		                				curSi = null;
				    		                				curNi = null;
						                					
				    		                				txtLabel.setText(getTimeString());
				    		                			}
			                						}
			                					}
		                					}
		                				}
		                			}
								}
		                	}
		                	
		                	// The scroll line is hidden on any move that did not land on the
		                	// scroll strip. This stops tracking as soon as the finger leaves it.
		                	if(!startTrackScrollLine){
		                		trackScrollLine = false;
		                		if(mLeftHanded){
		                			imgScrollLineLeft.setVisibility(View.GONE);
		                			imgScrollLineLeft.invalidate();
		                		}else{
		                			imgScrollLineRight.setVisibility(View.GONE);
		                			imgScrollLineRight.invalidate();
		                		}
		                	}
						}
					}else if(event.getAction()==MotionEvent.ACTION_UP){
						longpress = -1;

						// The pin action keeps the panel open after release. Every other release
						// closes it before the chosen action runs.
						if(homeaction != homeactions.pin){
							hidePanelShowStartBox();
                        }

						// In long-press mode release runs only the menu entry whose tag is 1. The
						// quick-tap and plain-selection branches below are skipped.
						if(cmdlongpressmod){
		                	cmdlongpressmod = false;
							if(curCmd != -1){
								Command cmd = gridCmd.get(curCmd);
								if(cmd.cmdFunc == cmdFunc.orientation){
				                	hideScreenOrientationContextMenu();
									if(portraitBtn.getTag() != null && portraitBtn.getTag().toString().equals("1")){
										setScreenOrientation(false, Surface.ROTATION_0);
									}else if(autoRotateBtn.getTag() != null && autoRotateBtn.getTag().toString().equals("1")){
										setScreenOrientation(true, Surface.ROTATION_0);
									}else if(landscapeBtn.getTag() != null && landscapeBtn.getTag().toString().equals("1")){
										setScreenOrientation(false, Surface.ROTATION_90);
									}
								}else if(cmd.cmdFunc == cmdFunc.setting){
									hideSettingContextMenu();
									
			    					for(int i=0;i<settingContextCmd.size();i++){
			    						if(restCmdButton[i].getTag() != null && restCmdButton[i].getTag().toString().equals("1")){
			    							executeCommand(TabStartService.this, settingContextCmd.get(i).cmdFunc);
			    						}
			    					}
								}
			    			}

                            if(curPi != null){
                                hideAppContextMenu();

                                if(actionAppInfoBtn.getTag() != null && actionAppInfoBtn.getTag().toString().equals("1")){
                                    openAppInfoPage(curPi.mPkgName);
                                }else if(actionLaunchBtn.getTag() != null && actionLaunchBtn.getTag().toString().equals("1")){
                                    try{
                                        startActivity(curPi.mLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                    }catch (Exception e) {
                                        Worker.log(e.getMessage());
                                        Toast.makeText(instance, (curPi.mAppName + " " + getString(R.string.fail_to_launch_notice)), Toast.LENGTH_SHORT).show();
                                    }
                                }else if(actionUninstallAppBtn.getTag() != null && actionUninstallAppBtn.getTag().toString().equals("1")){
                                    try{
                                        Intent intent = new Intent(Intent.ACTION_DELETE);
                                        intent.setData(Uri.parse("package:" + curPi.mPkgName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        Worker.log(e.getMessage());
                                    }
                                }else if(actionChangeGroupBtn.getTag() != null && actionChangeGroupBtn.getTag().toString().equals("1")){
                                    openChangeGroupPage(curPi.mPkgName);
                                }
                            }
                            
                            if(curLi != null){
                        		hideLinkContextMenu();

                                if(launchLinkBtn.getTag() != null && launchLinkBtn.getTag().toString().equals("1")){
                                    navigateToURL(curLi.mUrl);
                                }else if(editLinkBtn.getTag() != null && editLinkBtn.getTag().toString().equals("1")){
                                	ArrayList<link> allLinks = Worker.loadAllLink(instance, false);
                					for(int i=0;i<allLinks.size();i++){
                						if(allLinks.get(i).mUrl.equals(curLi.mUrl) && allLinks.get(i).mTitle.equals(curLi.mTitle)){
                							startEditLink(i);
                						}
                					}
                                }
                        	}
                            
                            if(curSi != null){
                        		hideShortcutContextMenu();

                                if(launchShortcutBtn.getTag() != null && launchShortcutBtn.getTag().toString().equals("1")){
                                	openFileOrFolder(curSi);
                                }else if(editShortcutBtn.getTag() != null && editShortcutBtn.getTag().toString().equals("1")){
                                	ArrayList<fileshortcut> allFileshortcut = Worker.loadAllfileshortcut(instance, false);
                					for(int i=0;i<allFileshortcut.size();i++){
                						if(allFileshortcut.get(i).mFileFullPath.equals(curSi.mFileFullPath) && allFileshortcut.get(i).mTitle.equals(curSi.mTitle)){
                							startEditFile(i);
                						}
                					}
                                }
                        	}
                            
                            if(curNi != null){
                        		hideNotifisContextMenu();

                                if(launchNotifiBtn.getTag() != null && launchNotifiBtn.getTag().toString().equals("1")){
                                	openNotification(curNi);
                                }else if(openAppNotificationPrefsBtn.getTag() != null && openAppNotificationPrefsBtn.getTag().toString().equals("1")){
    								goToNotificationSettings(TabStartService.this, curNi); //app notification settings of that specific app
                                }else if(clearNotifisBtn.getTag() != null && clearNotifisBtn.getTag().toString().equals("1")){
                                	clearNotifications();
                                }else if(dismissNotifisBtn.getTag() != null && dismissNotifisBtn.getTag().toString().equals("1")){
                                	dismissNotification(curNi);
                                }
                        	}
                            
                            if(homeaction == homeactions.shield){
                            	hideShieldContextMenu();
                            	
                            	if(transparentShieldBtn.getTag() != null && transparentShieldBtn.getTag().toString().equals("1")){
                                	showCover(tempShieldColor.transparent);
                                }else if(blackSchieldBtn.getTag() != null && blackSchieldBtn.getTag().toString().equals("1")){
                                	showCover(tempShieldColor.black);
                                }
                            }
                            
                            if(homeaction == homeactions.home){
                            	hideHomeContextMenu();
                            	
                            	if(backBtn.getTag() != null && backBtn.getTag().toString().equals("1")){
                                	backWeGo(TabStartService.this);
	                            }else if(recentBtn.getTag() != null && recentBtn.getTag().toString().equals("1")){
	                            	recentWeGo(TabStartService.this);
	                            }else if(notificationBtn.getTag() != null && notificationBtn.getTag().toString().equals("1")){
	                            	executeCommand(TabStartService.this, cmdFunc.notification);
	                        	}
                            }
                            
                            if(homeaction == homeactions.move){
                            	hideMoveContextMenu();
                            	
                            	if(pauseBtn.getTag() != null && pauseBtn.getTag().toString().equals("1")){
                            		if(!TabStartAccessibilityService.isTabStartAccessibilityServiceEnabled(TabStartService.this)){
            							Toast.makeText(TabStartService.this, getString(R.string.enable_accessibility_to_restart), Toast.LENGTH_LONG).show();
            						}else{
            							TabStartAccessibilityService.waitForAppChangeAndRestartTabStartService = true;
            						}
            						doStop();
			                    }else if(appBtn.getTag() != null && appBtn.getTag().toString().equals("1")){
			                    	Intent intent = new Intent(TabStartService.this, MainActivity.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(intent);
			                	}else if(optionBtn.getTag() != null && optionBtn.getTag().toString().equals("1")){
			                		Intent intent = new Intent(TabStartService.this, PreferencesActivity.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(intent);
			        			}else if(customizeBtn.getTag() != null && customizeBtn.getTag().toString().equals("1")){
			        				Intent intent = new Intent(TabStartService.this, SkinCustomizerActivity.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(intent);
			                	}
                            }
	                    }else if(System.currentTimeMillis() - downtime < quicktapThreshold){
                        	if(Worker.getBriefTouchGoHome(TabStartService.this, true)){
                        		suppressShowScreenTab = true;
								cancelGoingHome = false;
								startHomeWeGo(instance);
							}else{
                                pinBtn.setImageDrawable(pinOnDrawable);
							}
                        }else if(curTab >= 0 && curTab < vistabs.size() && Tab.isAppTab(curTab)
                        		&& curCellIndex>=0 && curCellIndex <= Worker.mDataApp[vistabs.get(curTab).tabID].size()){
							Intent intent = null;
							// the cell after the last app of the first tab opens the dialer
							if(vistabs.get(curTab).tabID == 0 && curCellIndex == Worker.mDataApp[vistabs.get(curTab).tabID].size()){
								intent = new Intent(Intent.ACTION_DIAL);
							}else{
								intent = Worker.mDataApp[vistabs.get(curTab).tabID].get(curCellIndex).mLaunchIntent;
							}
							if(intent!=null){
								try{
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									instance.startActivity(intent);
								}catch (Exception e) {
									Worker.log(e.getMessage());
									Toast.makeText(instance, (Worker.mDataApp[vistabs.get(curTab).tabID].get(curCellIndex).mAppName + " " + getString(R.string.fail_to_launch_notice)), Toast.LENGTH_SHORT).show();
								}
							}
	        			}else if(curTab >= 0 && curTab < vistabs.size() && vistabs.get(curTab).type == TabType.shortcut
	        					&& curCellIndex>=0 && curCellIndex <= allFiles.size()){
				        	openFileOrFolder(curCellIndex);
	        			}else if(curTab >= 0 && curTab < vistabs.size() && vistabs.get(curTab).type == TabType.link
	        					&& curCellIndex>=0 && curCellIndex <= allLinks.size()){
				        	navigateToURL(curCellIndex);
	        			}else if(curTab >= 0 && curTab < vistabs.size() && vistabs.get(curTab).type == TabType.notifis && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
	        					&& curCellIndex>=0 && curCellIndex <= MyNotificationListenerService.notifis.size()){
							openNotification(curCellIndex);
	        			}else if(curTab >= 0 && curTab < vistabs.size() && vistabs.get(curTab).type == TabType.notifis && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
								&& curCellIndex == -1 
								&& tvNotificationEnabler.getVisibility() == View.VISIBLE 
								&& isWithin(curYInt, y3, y4) 
								&& isWithin(curXInt, mLeftHanded?x2:x1, mLeftHanded?x3:x2)){ //UP event point is bounded in ruler
							MyNotificationListenerService.ensure(TabStartService.this, true, false);
	        			}else if(curTab >= 0 && curTab < vistabs.size() && vistabs.get(curTab).type == TabType.recentapp
	        					&& curCellIndex == -1
	        					&& tvRecentEnabler.getVisibility() == View.VISIBLE 
	        					&& isWithin(curYInt, y3, y4) 
	        					&& isWithin(curXInt, mLeftHanded?x2:x1, mLeftHanded?x3:x2)){ //UP event point is bounded in ruler
	        				instance.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	        			}else if(curCmd >= 0 && curCmd < gridCmd.size()){
                            Command cmd = gridCmd.get(curCmd);
                            if(cmd!=null ){
								// This repeats the version gate from the move handler, so a
								// command whose label was hidden is not run on release either.
								if(!((cmd.cmdDescription.equals(googleVoiceAssistantString)||cmd.cmdDescription.equals(googleTextAssistantString))
										&& android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
									&& !(cmd.cmdDescription.equals(screenShotString)
										&& android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
										&& !(cmd.cmdDescription.equals(notificationString)
										&& android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN))
								{
                                    executeCommand(instance, curCmd);
                                }
                            }
                        }else{
                        	switch(homeaction){
								case alarm:
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
										startActivity(new Intent(AlarmClock.ACTION_SHOW_ALARMS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
									}else{
										startActivity(new Intent(AlarmClock.ACTION_SET_ALARM).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
									}
									break;
								case pin:
									// Pinning sets a flag that makes every later ACTION_MOVE
									// return at once, so the open panel is not hit-tested while
									// pinned.
									ignoreActionMoveTillHide = true;
                                    pinBtn.setImageDrawable(pinOnDrawable);
									break;
								case shield:
									showCover(tempShieldColor.undefined);
									break;
								case home:
									homeWeGo(instance);
									break;
								case thisapp:
									Intent intent = new Intent(instance, MainActivity.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(intent);
									break;
								case move:
									// This returns before the scroll-line reset below, so move
									// mode starts without that cleanup.
									startMoveNow();
									return true;
								default:
									break;
							}
						}
                        
                        startTrackScrollLine = false;
	                	trackScrollLine = false;
	                	if(mLeftHanded){
		                	imgScrollLineLeft.setVisibility(View.GONE);
		                }else{
		                	imgScrollLineRight.setVisibility(View.GONE);
		                }
					}else{
						startTrackScrollLine = false;
	                	trackScrollLine = false;
	                	if(mLeftHanded){
		                	imgScrollLineLeft.setVisibility(View.GONE);
		                }else{
		                	imgScrollLineRight.setVisibility(View.GONE);
		                }
					}
					
					return true;
				}
			});
        }else{
        	// Without one-touch, a touch on the handle toggles the panel, and the panel is then
        	// used with ordinary taps.
        	startHandle.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					
					curX = event.getRawX() - offsetHorizontal;
                    curXInt = (int) curX;
                    curY = event.getRawY() - offsetVertical;
                    curYInt = (int) curY;
                    
                    if(movenow){
                        if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        	adaptHandlePosition(curXInt+offsetHorizontal, curYInt+offsetVertical);
                        }else if (event.getAction() == MotionEvent.ACTION_UP) {
							startBox.setBackgroundColor(Color.TRANSPARENT);
							moveDoneBtn.setVisibility(View.GONE);
							moveHintTv.setVisibility(View.GONE);
							movenow = false;
							
							LayoutParams lp = (LayoutParams)startHandle.getLayoutParams();
							lp.setMargins(0, 0, 0, 0);
							
							updateWidthHeight(lp, handleWidth, handleHeight);
							hidePanelShowStartBox();
						}
                        
                        longpress = -1;
						
						return true;
                    }
                    
					if(event.getAction()==MotionEvent.ACTION_DOWN){
						if(fadedOut){
							fadeIn(1000L);
						}
						lastInteractTime = System.currentTimeMillis();
						
						// DOWN opens a hidden panel with a short vibration and closes a visible
						// one.
						if(panelBox.getVisibility() == View.GONE){
							vibrate(TabStartService.this, 50);
							showPanelHideStartBox();
						}else{
							hidePanelShowStartBox();
						}
						
						downtime = System.currentTimeMillis();
						suppressShowScreenTab = false;
						downX = curXInt;
			            downY = curYInt;
						
						suppressMoveNow = false;
					}else if(event.getAction()==MotionEvent.ACTION_MOVE){
						// dragging the hidden handle far enough starts moving it
						if(panelBox.getVisibility() != View.VISIBLE && !suppressMoveNow && Worker.getPushToMove(instance)){
	                        double travelDistance = Math.sqrt(Math.pow(downX-curXInt, 2) + Math.pow(downY-curYInt, 2));
	                        Worker.log("Travel distance = "+travelDistance);
							if(travelDistance > minS){
								cancelGoingHome = true;
					            suppressShowScreenTab = true;
					            startMoveNowNoUI();
					            return true;
							}
						}
					}else if(event.getAction()==MotionEvent.ACTION_UP) {
						// A brief touch on the handle may also go home. That action runs on
						// release.
						if(System.currentTimeMillis() - downtime < quicktapThreshold){
                        	if(Worker.getBriefTouchGoHome(TabStartService.this, true)){
                        		suppressShowScreenTab = true;
								cancelGoingHome = false;
								startHomeWeGo(instance);
							}
                        }
					}
					
					return true;
				}
			});
			
			// Every event reaching this listener, DOWN included, hides the panel and opens
			// MainActivity.
			topRow.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					if(panelBox.getVisibility() == View.VISIBLE){
						hidePanelShowStartBox();
					}
					Intent intent = new Intent(instance, MainActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					return true;
				}
			});
			
			vTab.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					
					curX = event.getRawX() - offsetHorizontal;
                    curXInt = (int) curX;
                    curY = event.getRawY() - offsetVertical;
                    curYInt = (int) curY;
                    
                    // In tap mode any touch on the overlay outside its child views closes the
                    // panel. While the handle is being moved, the touch drives the move instead.
                    if(movenow){
                        if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        	adaptHandlePosition(curXInt+offsetHorizontal, curYInt+offsetVertical);
                        }else if (event.getAction() == MotionEvent.ACTION_UP) {
							startBox.setBackgroundColor(Color.TRANSPARENT);
							moveDoneBtn.setVisibility(View.GONE);
							moveHintTv.setVisibility(View.GONE);
							movenow = false;
							
							LayoutParams lp = (LayoutParams)startHandle.getLayoutParams();
							lp.setMargins(0, 0, 0, 0);
							
							updateWidthHeight(lp, handleWidth, handleHeight);
							hidePanelShowStartBox();
						}
                        
                        longpress = -1;
						
						return true;
                    }
                    
					hidePanelShowStartBox();
					
					return true;
				}
			});
        }
        
        // A touch on the start button only closes the panel.
        startBtn.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				hidePanelShowStartBox();
				return true;
			}
		});
        upperLeftCornerBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hidePanelShowStartBox();
				Intent intent = new Intent(instance, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
        txtLabel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hidePanelShowStartBox();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					startActivity(new Intent(AlarmClock.ACTION_SHOW_ALARMS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				}else{
					startActivity(new Intent(AlarmClock.ACTION_SET_ALARM).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				}
			}
		});
		pinBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hidePanelShowStartBox();
			}
		});
		coverBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showCover(tempShieldColor.undefined);
			}
		});
		homeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				homeWeGo(instance);
				hidePanelShowStartBox();
			}
		});
		moveBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startMoveNow();
			}
		});
        
        tvNotificationEnabler.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hidePanelShowStartBox();
				MyNotificationListenerService.ensure(TabStartService.this, true, false);
			}
		});
        tvRecentEnabler.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hidePanelShowStartBox();
				instance.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		});
		
		// Theme decoration runs after all views are sized and the window has been added.
		decorPanel();

        Worker.log("TSS: Add scren tab DONE in:" + (System.currentTimeMillis() - current) + " milisecs");

		// more service params init
        lastFadetime = System.currentTimeMillis() + 3000L;
        fadedOut = false;
        
        horistrip = getResources().getDrawable(R.drawable.horistripes);
        
        // showSpot runs half a second after the build rather than during it.
        handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				showSpot();
			}
		}, 500L);
	}


	private void refreshScrollbars() {
		if (curGv != null) {
			if (curGv.canScrollVertically(1)) {
				if (imgScrollUp.getTag() == null) {
					// The tag marks that the strip drawable is already set, so it is applied only
					// once until the tag is cleared again.
					imgScrollUp.setBackgroundDrawable(horistrip);// only set
					// bg drawable
					// once
					imgScrollUp.setTag(new Object());
				}
			} else {
				if (imgScrollUp.getTag() != null) {
					imgScrollUp.setBackgroundColor(0);
					imgScrollUp.setTag(null);
				}
				// A direction the grid can no longer scroll is reset to 0.
				if (curScrollDirection == 1) {
					curScrollDirection = 0;
				}
			}
			if (curGv.canScrollVertically(-1)) {
				if (imgScrollDown.getTag() == null) {
					imgScrollDown.setBackgroundDrawable(horistrip);
					imgScrollDown.setTag(new Object());
				}
			} else {
				if (imgScrollDown.getTag() != null) {
					imgScrollDown.setBackgroundColor(0);
					imgScrollDown.setTag(null);
				}
				if (curScrollDirection == -1) {
					curScrollDirection = 0;
				}
			}
		}
		if (tabGrid != null) {
			if (tabGrid.canScrollVertically(1)) {
				if (imgTabScrollUp.getTag() == null) {
					imgTabScrollUp.setBackgroundDrawable(horistrip);// only set
					// bg drawable
					// once
					imgTabScrollUp.setTag(new Object());
				}
			} else {
				if (imgTabScrollUp.getTag() != null) {
					imgTabScrollUp.setBackgroundColor(0);
					imgTabScrollUp.setTag(null);
					imgTabScrollUp.invalidate();
				}
				if (curTabScrollDirection == 1) {
					curTabScrollDirection = 0;
				}
			}
			if (tabGrid.canScrollVertically(-1)) {
				if (imgTabScrollDown.getTag() == null) {
					imgTabScrollDown.setBackgroundDrawable(horistrip);
					imgTabScrollDown.setTag(new Object());
				}
			} else {
				if (imgTabScrollDown.getTag() != null) {
					imgTabScrollDown.setBackgroundColor(0);
					imgTabScrollDown.setTag(null);
					imgTabScrollDown.invalidate();
				}
				if (curTabScrollDirection == -1) {
					curTabScrollDirection = 0;
				}
			}
		}
	}

	public void startMoveNow() {
		movenow = true;
		startBox.setBackgroundColor(moveModeBackColor);
		moveDoneBtn.setVisibility(View.VISIBLE);
		moveHintTv.setVisibility(View.VISIBLE);
		startBox.setVisibility(View.VISIBLE);
		panelBox.setVisibility(View.GONE);

		// The window covers the whole screen at 0,0 so the handle can be dropped anywhere.
		vTabParams.height = mScreenHeight;
		vTabParams.width = mScreenWidth;
		vTabParams.x = 0;
		vTabParams.y = 0;
		wm.updateViewLayout(vTab, vTabParams);
		renderHandleInMoveMode();
	}

	/**
	 * Same window change as startMoveNow, without the move background colour, done button or hint.
	 */
	public void startMoveNowNoUI() {
		movenow = true;
		startBox.setVisibility(View.VISIBLE);
		panelBox.setVisibility(View.GONE);
		vTabParams.height = mScreenHeight;
		vTabParams.width = mScreenWidth;
		vTabParams.x = 0;
		vTabParams.y = 0;
		wm.updateViewLayout(vTab, vTabParams);
		renderHandleInMoveMode();
	}

	/**
	 * Generate proper images for handle
	 */
	@SuppressWarnings("deprecation")
	public void setHandleStyle() {
		// Each style fills four slots in the same order: vertical bar, left, right, home. Any
		// value outside 0 to 4 uses set 5.
		switch (curHandleStyle) {
            case 0:
                handleIcons[0] = getResources().getDrawable(R.drawable.bar0_32x316);
                handleIcons[1] = getResources().getDrawable(R.drawable.bar0_32x316_left);
                handleIcons[2] = getResources().getDrawable(R.drawable.bar0_32x316_right);
                handleIcons[3] = getResources().getDrawable(R.drawable.bar0_65x60_home);
                break;
            case 1:
                handleIcons[0] = getResources().getDrawable(R.drawable.bar1_32x316);
                handleIcons[1] = getResources().getDrawable(R.drawable.bar1_32x316_left);
                handleIcons[2] = getResources().getDrawable(R.drawable.bar1_32x316_right);
                handleIcons[3] = getResources().getDrawable(R.drawable.bar1_65x60_home);
                break;
            case 2:
                handleIcons[0] = getResources().getDrawable(R.drawable.bar2_32x316);
                handleIcons[1] = getResources().getDrawable(R.drawable.bar2_32x316_left);
                handleIcons[2] = getResources().getDrawable(R.drawable.bar2_32x316_right);
                handleIcons[3] = getResources().getDrawable(R.drawable.bar2_65x60_home);
                break;
            case 3:
                handleIcons[0] = getResources().getDrawable(R.drawable.bar3_32x316);
                handleIcons[1] = getResources().getDrawable(R.drawable.bar3_32x316_left);
                handleIcons[2] = getResources().getDrawable(R.drawable.bar3_32x316_right);
                handleIcons[3] = getResources().getDrawable(R.drawable.bar3_65x60_home);
                break;
            case 4:
                handleIcons[0] = getResources().getDrawable(R.drawable.bar4_32x316);
                handleIcons[1] = getResources().getDrawable(R.drawable.bar4_32x316_left);
                handleIcons[2] = getResources().getDrawable(R.drawable.bar4_32x316_right);
                handleIcons[3] = getResources().getDrawable(R.drawable.bar4_65x60_home);
                break;
            default:
                handleIcons[0] = getResources().getDrawable(R.drawable.bar5_32x316);
                handleIcons[1] = getResources().getDrawable(R.drawable.bar5_32x316_left);
                handleIcons[2] = getResources().getDrawable(R.drawable.bar5_32x316_right);
                handleIcons[3] = getResources().getDrawable(R.drawable.bar5_65x60_home);
                break;
		}
	}

	// update w & h values after docking
	public void adaptHandlePosition(int x, int y) {
		handleDock = -1;
		int sWH = mScreenHeight - margin, setx, sety;// sWH is the threshold
		// below which the handle
		// docks at the bottom.
		int newIconConst = 1;

		// The bottom test runs first, so a drop in a bottom corner docks at the bottom, not at the
		// side.
		if (y > sWH) {// dock at bottom
			handleWidth = iconLength;
			handleHeight = iconBreadth;
			int i = Math.min(mScreenWidth - iconLength, x);
			i = Math.max(0, i);
			handleDock = 0;

			setx = i;
			sety = mScreenHeight - handleHeight;
			// Position is stored as a whole percent of the screen size, so a reload can be off by
			// up to one percent. For example, setx 540 on width 1080 stores 50.
			handleX = (int) (setx * 100f / mScreenWidth);
			handleY = (int) (sety * 100f / mScreenHeight);
			newIconConst = 0;
		} else if (x < margin) {// dock at left
			int i = Math.min(mScreenHeight - iconLength, y);
			i = Math.max(0, i);
			handleWidth = iconBreadth;
			handleHeight = iconLength;

			handleDock = 1;
			setx = 0;
			sety = i;
			handleX = 0;
			handleY = (int) (sety * 100f / mScreenHeight);
			newIconConst = 1;
		} else if (x > mScreenWidth - margin) {// dock at right

			int i = Math.min(mScreenHeight - iconLength, y);
			i = Math.max(0, i);
			handleWidth = iconBreadth;
			handleHeight = iconLength;

			handleDock = 2;
			setx = mScreenWidth - handleWidth;
			sety = i;
			handleX = (int) (setx * 100f / mScreenWidth);
			handleY = (int) (sety * 100f / mScreenHeight);
			newIconConst = 2;
		} else {// floating handle
			// A floating handle is centred horizontally on the touch and sits with its bottom edge
			// at the touch. Both axes are clamped so it stays fully on screen.
			int i = Math.min(mScreenWidth - fatIconWidth, x - fatIconWidth / 2);
			i = Math.max(0, i);
			int j = Math.min(mScreenHeight - fatIconHeight, y
					- fatIconHeight);
			j = Math.max(0, j);

			handleWidth = fatIconWidth;
			handleHeight = fatIconHeight;

			setx = i;
			sety = j;
			handleX = (int) (setx * 100f / mScreenWidth);
			handleY = (int) (sety * 100f / mScreenHeight);
			newIconConst = 3;
		}
		Worker.setHandle(instance, handleX, handleY, handleWidth, handleHeight, newIconConst, handleDock, Worker.getDensityBig(instance));
		// newIconConst indexes handleIcons: 0 bottom, 1 left, 2 right, 3 floating. The drawable is
		// swapped only when the slot changes.
		if (newIconConst != iconConst) {
			iconConst = newIconConst;
			startHandle.setImageDrawable(handleIcons[iconConst]);
		}
		renderHandleInMoveMode();
	}

	/**
	 * render appearance of start handle in move mode according to properties
	 */
	public void renderHandleInMoveMode() {
		int top, left;
		// Docked sides ignore the stored percent on their fixed axis and pin to the edge. Only
		// floating uses both percents.
		if (handleDock != 0) {
			top = (int) (handleY * mScreenHeight / 100f);
		} else {// bottom dock
			top = mScreenHeight - handleHeight;
		}
		if (handleDock == 1) {// left dock
			left = 0;
		} else if (handleDock == 2) {// right dock
			left = mScreenWidth - handleWidth;
		} else {
			left = (int) (handleX * mScreenWidth / 100f);
		}
		startHandleLayoutParams.setMargins(left, top, 0, 0);
		updateWidthHeight(startHandleLayoutParams, handleWidth, handleHeight);
		startBox.requestLayout();
	}

	public void loadHandleParams() {
		handleX = Worker.getHandleX(instance);
		handleY = Worker.getHandleY(instance);
		handleWidth = Worker.getHandleWidth(instance);
		handleHeight = Worker.getHandleHeight(instance);
		iconConst = Worker.getHandleIcon(instance);
		// The stored icon index must lie in 0 to 3, the slots setHandleStyle fills.
		handleIcon = handleIcons[iconConst];
		handleDock = Worker.getHandleDock(instance);
	}

	/**
	 * Transit vTab from handle to panel
	 */
	public void showPanelHideStartBox() {

		// Built once and reused, so posting again reuses the same runnable.
		if (showScreenTabRunnable == null) {

			showScreenTabRunnable = new Runnable() {
				@Override
				public void run() {

					// The flag is read when the delayed post runs, so setting it during
					// quicktapThreshold cancels opening the panel.
					if (suppressShowScreenTab)
						return;

					try {
						startBox.setVisibility(View.GONE);
						panelBox.setVisibility(View.VISIBLE);

						// The window grows to panel size before the buttons refresh.
						vTabParams.height = totalHeight;
						vTabParams.width = totalWidth;
						vTabParams.x = 0;
						vTabParams.y = 0;
						wm.updateViewLayout(vTab, vTabParams);

						refreshMuteBtn();
						refreshMuteMediaBtn();
						refreshFlashLightBtn();

						refreshCurrentRotationLock();

						refreshWifiBtn();
						refreshHotspotBtn();
						refreshBluetootBtn();
						refreshMobiledataBtn();
						refreshBrightnessBtn();
						refreshLocationBtn();
						refreshFlightmodeBtn();
						tabGrid.setSelection(vistabs.size() - 1);
                        tabGrid.invalidate();
						// Clearing the tag makes refreshScrollbars set the strip drawable again on
						// its next call.
						imgTabScrollUp.setBackgroundColor(0);
						imgTabScrollUp.setTag(null);
                        imgTabScrollUp.invalidate();

						if (recalcOffsetRunnable == null) {
							recalcOffsetRunnable = new Runnable() {
								@Override
								public void run() {
									try {
										// Runs on its own thread and waits 500 ms before reading
										// the start button's screen position.
										Thread.sleep(500);
									} catch (Exception e) {
										Worker.log(e.getMessage());
									}
									startBtn.getLocationOnScreen(startBtnTopLeft);
									// Offsets are taken from the start button's bottom-right
									// corner.
									offsetHorizontal = startBtnTopLeft[0]
											+ startBtnWidth
											- (mLeftHanded ? X2
											: X3);
									offsetVertical = startBtnTopLeft[1]
											+ startBtnHeight
											- Y6;
								}
							};
						}
						new Thread(recalcOffsetRunnable).start();
					} catch (Exception e) {
						Worker.log(e.getMessage());
					}
				}
			};
		}
		postToUI(showScreenTabRunnable, quicktapThreshold);
	}

	/**
	 * Transit from panel to start handle
	 */
	public void hidePanelShowStartBox() {
		try {
			ignoreActionMoveTillHide = false;
			panelBox.setVisibility(View.GONE);
			startBox.setVisibility(View.VISIBLE);

			vTabParams.height = handleHeight;
			vTabParams.width = handleWidth;
			// x is measured from the side the handle sits on. Right-handed it counts from the
			// right edge, which is why a left dock gives mScreenWidth - handleWidth there and a
			// right dock gives 0.
			vTabParams.x = (handleDock == 1 ? (mLeftHanded ? 0
					: (mScreenWidth - handleWidth))
					: (handleDock == 2 ? (mLeftHanded ? (mScreenWidth - handleWidth)
					: 0)
					:// bottom dock or floating handle.
					(mLeftHanded ? (int) (handleX * mScreenWidth / 100f)// left handed
							: (mScreenWidth - (int) (handleX
							* mScreenWidth / 100f)
							- handleWidth)))// right handed
			);
			// y counts up from the bottom edge. For example, with handleY 25, screen height 2000
			// and handleHeight 316: 2000 - 316 - 500 = 1184. A bottom dock always gets 0.
			vTabParams.y = (handleDock != 0 ? (mScreenHeight - handleHeight - (int) (handleY
					* mScreenHeight / 100f))
					: 0);
			wm.updateViewLayout(vTab, vTabParams);
		} catch (Exception e) {
			Worker.log(e.getMessage());
		}
	}

	public static void refreshAppCellsCurGvFromoutside() {
		if (instance != null) {
			// Work is posted to the UI thread, so these static entry points can be called from any
			// thread. They do nothing while instance is null.
			instance.postToUI(new Runnable() {
				@Override
				public void run() {
					instance.instanceRefreshAppCellsCurGv();
				}
			});
		}
	}

	public static void refreshRecentGvFromoutside() {
		if (instance != null) {
			instance.postToUI(new Runnable() {
				@Override
				public void run() {
					// Setting the adapter again on fixed slot 8 forces that grid to rebuild its
					// cells.
					instance.gvs[8].setAdapter(instance.ac[8]);
					instance.gvs[8].requestLayout();
					instance.gvs[8].invalidate();
				}
			});
		}
	}

	/**
	 * Rebuild the adapter of the current tab if it holds apps.
	 */
	private void instanceRefreshAppCellsCurGv() {
		if (curTab > -1) {
			// curTab is a visible index. ac and gvs are indexed by the fixed index, and -1 means
			// no mapping.
			int fixedIndex = Tab.lookupFixedTabIndexFromVisibleTabIndex(curTab);
			if (fixedIndex != -1) {
				Tab tab = Tab.allTabs.get(fixedIndex);
				// Only app and recent-app tabs get a fresh adapter.
				if (tab.type == Tab.TabType.recentapp || tab.type == Tab.TabType.app) {
					ac[fixedIndex] = new appCellAdapter(tab.tabID);
					gvs[fixedIndex].setAdapter(ac[fixedIndex]);
					gvs[fixedIndex].requestLayout();
					gvs[fixedIndex].invalidate();
				}
			}
		}
	}

	public static void refreshDecorPanelFromoutside() {
		if (instance != null) {
			instance.postToUI(new Runnable() {
				@Override
				public void run() {
					instance.curTheme = Worker.getTheme(instance, 0);
					// Cached backgrounds are voided before the grids are invalidated, so the
					// redraw uses the new theme.
					instance.curTheme.voidBgDrawables();
					for (int i = 0; i < instance.gvs.length; i++) {
						instance.gvs[i].invalidateViews();
					}
					instance.tabGrid.invalidateViews();
					// The notification listener API exists only from API level 18.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
						MyNotificationListenerService.invalidateNotifications();
					}
					instance.decorPanel();
				}
			});
		}
	}

    private void decorPanel() {
        txtLabel.setTextColor(curTheme.textColor);
        txtLabel.setShadowLayer(3, 3, 3, curTheme.primary_shadow);

        int handlestyle_settingval = Worker.getHandleStyle(instance, 0);
        // The handle style is reapplied only when the stored setting differs from the current one,
        // avoiding a rebuild on every redecoration.
        if (handlestyle_settingval!=curHandleStyle) {
            curHandleStyle=handlestyle_settingval;
            setHandleStyle();
        }

        // Each panel background is chosen by a slot number from 0 to 4 and by handedness. The
        // order here matches the views assigned below.
        Drawable bgTopRow = curTheme.getBgDrawable(this, 0, Worker.getLeftHanded(this));
        Drawable bgContent = curTheme.getBgDrawable(this, 1, Worker.getLeftHanded(this));
        Drawable bgCmdPanel = curTheme.getBgDrawable(this, 2, Worker.getLeftHanded(this));
        Drawable bgStartBtn = curTheme.getBgDrawable(this, 3, Worker.getLeftHanded(this));
        Drawable bgTabPanel = curTheme.getBgDrawable(this, 4, Worker.getLeftHanded(this));

        topRow.setBackgroundDrawable(bgTopRow);
        contentSection.setBackgroundDrawable(bgContent);
        cmdGrid.setBackgroundDrawable(bgCmdPanel);
        startBtn.setBackgroundDrawable(bgStartBtn);
        vTab.findViewById(R.id.tabGridParent).setBackgroundDrawable(bgTabPanel);

        // Command drawables must be loaded before the command buttons are created from them.
        loadCmdDrawables(true);
        createCmdButtons();

        loadHomeActionDrawables(true);




        // setting context menu icon
        int i;
        // restCmdButton holds 6 buttons, so at most 6 setting-context commands can be shown. A
        // longer list would overrun the array.
        settingContextCmd = getCommands(getCommandType.getSettingContextCommands,true);
        // the buttons exist only when addScreenTab built the command pane
        for (i = 0; mShowCommandPane && gridCmd.size() != 0 && i < settingContextCmd.size(); i++) {
            restCmdButton[i].setBackgroundDrawable(null);
            restCmdButton[i].setImageDrawable(settingContextCmd.get(i).cmdIcon);
        }


        // The tab root is relaid out once after all backgrounds and icons have changed.
        vTab.requestLayout();
    }

    /**
     * Builds the home-action icons tinted with the theme colour, with a shadow when
     * homeActionShadow is 1. With apply false the drawables are only loaded, not set on the
     * buttons.
     */
    private void loadHomeActionDrawables(boolean apply){
        // Home action icons matrix
        if (curTheme.homeActionShadow == 1) {
            // Sources are loaded at density 640 (xxxhdpi) so the masked bitmaps stay sharp when
            // scaled down. The cast requires each resource to be a bitmap drawable.
            pinOnDrawable = Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.pinon7, DisplayMetrics.DENSITY_XXXHIGH), curTheme.homeActionColor, curTheme.primary_shadow, 3, false);
            pinOffDrawable = Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.pinoff, DisplayMetrics.DENSITY_XXXHIGH), curTheme.homeActionColor, curTheme.primary_shadow, 3, false);

            // The cover icon is not tinted. It only reflects whether the black-screen shield
            // setting is on.
            coverDrawable = getResources().getDrawable(Worker.getBlackScreenShield(instance,false)? R.drawable.shield_nosee:R.drawable.transparent_shield);

            homeDrawable = Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.homeicon2, DisplayMetrics.DENSITY_XXXHIGH), curTheme.homeActionColor, curTheme.primary_shadow, 3, false);
            pauseDrawable = Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.timed_pause, DisplayMetrics.DENSITY_XXXHIGH), curTheme.homeActionColor, curTheme.primary_shadow, 3, false);
            moveDrawable = Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.moveicon, DisplayMetrics.DENSITY_XXXHIGH), curTheme.homeActionColor, curTheme.primary_shadow, 3, false);


        } else {
            pinOnDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.pinon7, DisplayMetrics.DENSITY_XXXHIGH), curTheme.homeActionColor, false);
            pinOffDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.pinoff, DisplayMetrics.DENSITY_XXXHIGH), curTheme.homeActionColor, false);

            coverDrawable = getResources().getDrawable(Worker.getBlackScreenShield(instance,false)? R.drawable.shield_nosee:R.drawable.transparent_shield);

            homeDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.homeicon2, DisplayMetrics.DENSITY_XXXHIGH), curTheme.homeActionColor, false);
            pauseDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.timed_pause, DisplayMetrics.DENSITY_XXXHIGH), curTheme.homeActionColor, false);
            moveDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.moveicon, DisplayMetrics.DENSITY_XXXHIGH), curTheme.homeActionColor, false);

        }

        if (apply){
            // The pin button starts in its "on" look. pinOffDrawable and pauseDrawable are kept
            // for later state changes and are not applied here.
            pinBtn.setImageDrawable(pinOnDrawable);
            coverBtn.setImageDrawable(coverDrawable);
            homeBtn.setImageDrawable(homeDrawable);
            moveBtn.setImageDrawable(moveDrawable);
        }


    }

    public void updateCurrentTab() {
        if (tabGrid!=null && tabGrid.getChildCount()>0)
        for (int i = 0; i < tabGrid.getChildCount(); i++) {
            LinearLayout tabCell = (LinearLayout) tabGrid.getChildAt(i);
            if (tabCell != null) {
                // Grid children exist only for on-screen rows. Child i maps to adapter position
                // getFirstVisiblePosition()+i, which is compared against curTab, a visible-tab
                // index.
                if ((tabGrid.getFirstVisiblePosition() + i) == curTab) {
                    tabCell.setBackgroundDrawable(getResources().getDrawable(R.drawable.dotted_square2));
                } else {
                    tabCell.setBackgroundDrawable(getResources().getDrawable(R.drawable.dotted_square2_transparent));
                }
            }
        }

        int i;
        // All grids and both enabler hints are hidden first, so that at most one grid and hint are
        // shown after this method.
        for (i = 0; i < gvs.length; i++) {
            gvs[i].setVisibility(View.GONE);
        }
        tvNotificationEnabler.setVisibility(View.GONE);
        tvRecentEnabler.setVisibility(View.GONE);

        if (curTab > -1 && curTab < vistabs.size()) {
            // curTab indexes the visible tabs, while gvs and Tab.allTabs are indexed by fixed tab
            // position, so it must be translated first. A result of -1 leaves every grid hidden.
            int localcurTab = Tab.lookupFixedTabIndexFromVisibleTabIndex(curTab);

            if (localcurTab != -1) {
                txtLabel.setText(Tab.allTabs.get(localcurTab).tabCustomizedDescription);
                curGv = gvs[localcurTab];
                gvs[localcurTab].setVisibility(View.VISIBLE);

                if (Tab.allTabs.get(localcurTab).type == Tab.TabType.notifis) {
                    if (!MyNotificationListenerService.isEnabled(this)) {
                        tvNotificationEnabler.setVisibility(View.VISIBLE);
                        // While the listener is disabled, held notifications are dropped and the
                        // grid is rebound, so stale entries are not shown under the enable hint.
                        if (MyNotificationListenerService.notifis != null) {
                            MyNotificationListenerService.notifis.clear();
                            bindNotifiGrid();
                        }
                    }
                } else if (Tab.allTabs.get(localcurTab).type == Tab.TabType.recentapp) {
                    if (!TabStartAccessibilityService.isTabStartAccessibilityServiceEnabled(instance)) {
                        tvRecentEnabler.setVisibility(View.VISIBLE);
                        // Without the accessibility service the list behind this grid is emptied
                        // and the current grid refreshed, so only the enable hint is meaningful.
                        Worker.mDataApp[8].clear();
                        refreshAppCellsCurGvFromoutside();
                    }
                }
            }
        }

        refreshScrollbars();
    }

    /**
     * Static entry points like this one can be called from any thread. They do nothing when no
     * service instance exists, and otherwise defer the work to the UI thread.
     */
    public static void bindTabGridFromoutside() {


        if (instance != null) instance.postToUI(new Runnable() {
            public void run() {
                instance.refreshTabs();
            }
        });

    }

    private void bindTabGrid() {

        tabGrid.setAdapter(new myTabAdapter());
    }

    public void refreshTabs() {
        // Tabs are reloaded before vistabs is re-pointed and the grid rebound, so the adapter sees
        // the fresh visible list.
        Tab.load(this);
        vistabs = Tab.visibleTabs;
        bindTabGrid();
    }

    public static void assignAppCellAdaptersFromoutside() {
        if (instance != null) instance.postToUI(new Runnable() {
            public void run() {
                instance.bindAppGrids();
            }
        });
    }

    private void bindAppGrids() {
        // ac is rebuilt with one slot per tab in Tab.allTabs. Only app and recentapp tabs get an
        // adapter; other slots stay null. gvs must be at least as long as Tab.allTabs.
        ac = new appCellAdapter[Tab.allTabs.size()];
        int i;
        for (i = 0; i < ac.length; i++) {
            if (Tab.allTabs.get(i).type == Tab.TabType.app || Tab.allTabs.get(i).type == Tab.TabType.recentapp) {
                ac[i] = new appCellAdapter(Tab.allTabs.get(i).tabID);
                gvs[i].setAdapter(ac[i]);
            }
        }
    }

    private void openAppInfoPage(final String packageName) {

        try {
            // NEW_TASK is required because the activity is started from a Service context rather
            // than an Activity.
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("package:" + packageName));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    private void openChangeGroupPage(final String packageName) {

        final ArrayList<Tab> appGroups = Tab.enabledAppTabs;

        // Resource id 0 is passed because getView inflates its own row layout.
        ArrayAdapter<Tab> appGroupAdapter = new ArrayAdapter<Tab>(instance, 0, appGroups) {

            class ViewHolder {
                ImageView icon;
                TextView title;
            }

            ViewHolder holder;

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // Recycled rows reuse their ViewHolder tag. Only untagged views are inflated
                // fresh.
                if (convertView != null && convertView.getTag() != null) {
                    holder = (ViewHolder) convertView.getTag();
                } else {
                    convertView = inflater.inflate(R.layout.tabcell_changeappgroup, null);
                    holder = new ViewHolder();

                    holder.icon = convertView.findViewById(R.id.imgIcon);
                    holder.title = convertView.findViewById(R.id.label);

                    convertView.setTag(holder);
                }

                holder.title.setText(appGroups.get(position).tabCustomizedDescription);
                holder.icon.setImageDrawable(appGroups.get(position).tabIcon);

                return convertView;
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Light_Dialog_Alert)).setCancelable(true)
                .setAdapter(appGroupAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int witch) {
                        // The group change is saved first, then every app grid is rebound so the
                        // app moves to its new tab.
                        Worker.assignGroup(instance, packageName, appGroups.get(witch).tabID, true);
                        // refresh ui
                        instance.bindAppGrids();
                        Toast t = Toast.makeText(instance, Worker.getAppNameFromAllPInfo(packageName) + " (" + packageName + ") " + getString(R.string.changed_to_group) + " " + appGroups.get(witch).tabCustomizedDescription, Toast.LENGTH_SHORT);
                        t.show();
                    }
                })
                .setTitle(getString(R.string.changegroup_notice));

        AlertDialog dia = builder.create();

        // Dialogs shown from a service need an overlay window type. From Android O,
        // TYPE_APPLICATION_OVERLAY replaces TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            dia.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        } else {
            dia.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
        }
        dia.show();
    }

    private void openChangePreferAppPage(preferAppType appType) {

        // show all packages with launcher
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> resinf;
        // MATCH_ALL lists every launcher activity, including those that would otherwise be
        // filtered out.
        resinf = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_ALL);

        ArrayAdapter<ResolveInfo> appAdapter = new ArrayAdapter<ResolveInfo>(instance, 0, resinf) {

            class ViewHolder {
                ImageView icon;
                TextView title;
            }

            ViewHolder holder;

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                if (convertView != null && convertView.getTag() != null) {
                    holder = (ViewHolder) convertView.getTag();
                } else {
                    convertView = inflater.inflate(R.layout.appcell2, null);
                    holder = new ViewHolder();

                    holder.icon = convertView.findViewById(R.id.imgIcon);
                    holder.title = convertView.findViewById(R.id.label);

                    convertView.setTag(holder);
                }

                // If the package lookup fails, the row keeps whatever title and icon it already
                // had. On a recycled row these may belong to another app.
                try {
                    PackageInfo pinf = pm.getPackageInfo(resinf.get(position).activityInfo.packageName, 0);
                    holder.title.setText(pinf.applicationInfo.loadLabel(pm));
                    holder.icon.setImageDrawable(Worker.getIcon(pinf));
                } catch (Exception e) {
                }

                return convertView;
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Light_Dialog_Alert)).setCancelable(true)
                .setAdapter(appAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int witch) {
                        // Choosing an app only opens a confirmation dialog. The preference is
                        // saved, and the matching intent rebuilt, only on OK.
                        final String pkg = resinf.get(witch).activityInfo.packageName;

                        AlertDialog dia = null;
                        try {
                            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(instance, R.style.Theme_AppCompat_Light_Dialog_Alert)).setCancelable(true)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int id) {
                                            if (appType == preferAppType.calendar) {
                                                Worker.setPreferCalendar(instance, pkg);
                                                initCalendarIntent(true);
                                            } else if (appType == preferAppType.calculator) {
                                                Worker.setPreferCalculator(instance, pkg);
                                                initCalculatorIntent(true);
                                            } else {
                                                Worker.setPreferCamera(instance, pkg);
                                                initCameraIntent(true);
                                            }
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    })
                                    .setMessage(getString(
                                            appType == preferAppType.calculator ? R.string.confirm_change_prefer_calculator :
                                                    appType == preferAppType.calendar ? R.string.confirm_change_prefer_calendar :
                                                            R.string.confirm_change_prefer_camera
                                    ) + " " + Worker.getAppNameFromAllPInfo(pkg) + " ?");

                            dia = builder.create();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                dia.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                            } else {
                                dia.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
                            }
                            // Failures while building or showing the confirmation are ignored,
                            // leaving the picker as the last visible dialog.
                            dia.show();
                        } catch (Exception e) {
                        }
                    }
                })
                .setTitle(getString(
                        appType == preferAppType.calculator ? R.string.notification_change_prefer_calculator :
                                appType == preferAppType.calendar ? R.string.notification_change_prefer_calendar :
                                        R.string.notification_change_prefer_camera
                ));

        AlertDialog dia = builder.create();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            dia.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        } else {
            dia.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
        }
        dia.show();
    }

    private void showAppContextMenu() {
        postToUI(new Runnable() {
            public void run() {
                // The box is 217dp wide and two 58dp rows tall. It is centred horizontally on the
                // long-press point and placed above it, in coordinates relative to X1/Y1. For
                // example, if the width converts to 434px, a press at x=300 with X1=0 gives
                // 300-217+10 = 93.
                int rightSide = dpiToPixelInt(217);
                int bottomSide = dpiToPixelInt(58) * 2;


                int tempX = Math.max(longpressAppStartX - X1 - rightSide / 2 + 10, 10);

                // The right-edge clamp runs after the 10px left minimum, so it wins. On a panel
                // narrower than the box plus 20px, tempX can drop below 10 or go negative.
                if (tempX + rightSide > totalWidth) tempX = totalWidth - rightSide - 10;

                // The box sits a full box height above the press point so it does not cover the
                // pressed cell. Near the top it is pinned at 10px instead.
                int tempY = Math.max(longpressAppStartY - Y1 - bottomSide, 10);

                appContextMenuBoxContentLayoutParams.topMargin = tempY;
                appContextMenuBoxContentLayoutParams.leftMargin = tempX;


                appContextMenuBox.setVisibility(View.VISIBLE);
                appContextMenuBox.requestLayout();

                // A tap anywhere on the box closes the menu. The listener is cleared again on
                // hide.
                appContextMenuBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideAppContextMenu();
                    }
                });
            }
        });
    }

    private void hideAppContextMenu() {
        postToUI(new Runnable() {
            public void run() {
                appContextMenuBox.setVisibility(View.GONE);
                appContextMenuBox.setOnClickListener(null);
            }
        });
    }


    public static void refreshNotifisGridFromoutside() {
        if (instance != null) instance.postToUI(new Runnable() {
            public void run() {
                // Notification listener support starts at API 18, so older devices never rebind
                // this grid.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) instance.bindNotifiGrid();
            }
        });
    }

    private void bindNotifiGrid() {
        // This can run before the notifications grid exists, in which case nothing is bound.
        if (notifisGrid != null) {
            notifisGrid.setAdapter(new myNotifisAdapter());
        }
    }

    /**
     * Selectors for getCommands: every command, the command grid's, or the setting context menu's.
     */
    enum getCommandType {
        getAll,
        getCmdGridCommands,
        getSettingContextCommands
    }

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
                settingsIntent.putExtra("app_uid", c.getPackageManager().getApplicationInfo(packageName, 0).uid);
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

    private void navigateToURL(final String url) {
        // Every link whose URL matches is launched, so duplicate URLs open more than once.
        // allLinks must have been filled by bindLinkGrid first.
        for (int ix = 0; ix < allLinks.size(); ix++) {
            if (allLinks.get(ix).mUrl.equals(url)) {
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

    private void startEditLink(final int linkNo) {
        // Finishes any open manager screen so a fresh one starts with these edit extras.
        if(LinkManagerActivity.LMAInstance!=null){
            LinkManagerActivity.LMAInstance.finish();
        }
        // Uses instance as the context, so the service must be running.
        Intent startEditLinkIntent = new Intent(instance, LinkManagerActivity.class);
        startEditLinkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startEditLinkIntent.putExtra("action","edit");
        // Index into allLinks at the time of the call.
        startEditLinkIntent.putExtra("linkNo",linkNo);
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

    private static void openFolder(Context c, String path, String preferredApp) {
        Uri uri = Uri.parse(path);
        Intent treeIntent = new Intent();
        treeIntent.setDataAndType(uri, "resource/folder");
        treeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // An empty package lets any app take the "resource/folder" type; the toast text tells the
        // two cases apart.
        if (!preferredApp.isEmpty()) {
            treeIntent.setPackage(preferredApp);
        }
        // Resolves before launching so a missing handler gives a toast rather than an exception.
        if (treeIntent.resolveActivityInfo(c.getPackageManager(), 0) != null) {
            c.startActivity(treeIntent);
        } else {
            if (!preferredApp.equals("")) {
                Toast.makeText(c, c.getString(R.string.app_not_handle_folder), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(c, c.getString(R.string.no_app_to_handle_folder), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static void openFile(Context c, String path, String preferredApp) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.parse(path);
        if (!preferredApp.isEmpty()) {
            // A dot anywhere in the path, including a folder name, selects this branch.
            int dotIndex = path.indexOf(".");
            if (dotIndex >= 0) {
                MimeTypeMap vMime = MimeTypeMap.getSingleton();
                String vType = null;
                // The extension is taken after the last dot and lowercased, so "/a/b.PDF" gives
                // "pdf". MimeTypeMap is asked first, then the first entry of
                // Worker.getMimeTypeModed. The type stays null if both fail.
                String vext = path.substring(path.lastIndexOf(".") + 1).toLowerCase();
                vType = vMime.getMimeTypeFromExtension(vext);
                if(vType==null){
                    ArrayList vTypeArrayList = Worker.getMimeTypeModed(vext);
                    if(vTypeArrayList!=null && !vTypeArrayList.isEmpty()){
                        vType = vTypeArrayList.get(0).toString();
                    }
                }

                intent.setPackage(preferredApp);
                intent.setDataAndType(Uri.fromFile(new File(path)), vType);
                // Resolving before launching turns a missing handler into the toast below.
                if (intent.resolveActivityInfo(c.getPackageManager(), 0) != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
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
                intent.setPackage(preferredApp);
                intent.setData(uri);
                if (intent.resolveActivityInfo(TabStartService.instance.getPackageManager(), PackageManager.MATCH_ALL) != null) {
                    c.startActivity(intent);
                } else {
                    Toast.makeText(c, c.getString(R.string.app_not_handle_file), Toast.LENGTH_LONG).show();
                }
            }
        } else {
            int dotIndex = path.indexOf(".");
            if (dotIndex >= 0) {
                MimeTypeMap vMime = MimeTypeMap.getSingleton();
                String vType = null;
                String vext = path.substring(path.lastIndexOf(".") + 1).toLowerCase();
                vType = vMime.getMimeTypeFromExtension(vext);
                if(vType==null){
                    ArrayList vTypeArrayList = Worker.getMimeTypeModed(vext);
                    if(vTypeArrayList!=null && !vTypeArrayList.isEmpty()){
                        vType = vTypeArrayList.get(0).toString();
                    }
                }
                intent.setDataAndType(Uri.fromFile(new File(path)), vType);
                // Same rules as the preferred-app branch, but any app may handle the typed file.
                if (intent.resolveActivityInfo(c.getPackageManager(), 0) != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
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
                if (intent.resolveActivityInfo(TabStartService.instance.getPackageManager(), PackageManager.MATCH_ALL) != null) {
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
            shortcutGrid.setAdapter(new myFileShortcutAdapter());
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
            this.linkGrid.setAdapter(new myLinkAdapter());
        }
    }

    private void openFileOrFolder(int index) {
        // Out-of-range positions are ignored.
        if (index >= 0 && index < allFiles.size()) {
            openFileOrFolder(allFiles.get(index));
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

    private void startEditFile(final int fileNo) {
        // Same rule as startEditLink: any open manager is closed, and "fileNo" is an index into
        // allFiles.
        if(FileShortcutManagerActivity.FSMInstance!=null){
            FileShortcutManagerActivity.FSMInstance.finish();
        }
        Intent startEditFileIntent = new Intent(instance, FileShortcutManagerActivity.class);
        startEditFileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startEditFileIntent.putExtra("action","edit");
        startEditFileIntent.putExtra("fileNo",fileNo);
        this.startActivity(startEditFileIntent);
    }

    /**
     * Reads every label from the given context instead of the service, so the language and
     * configuration follow that context's resources. Calling it again overwrites all labels.
     */
    private void loadCmdStrings(Context cmdContext){

        calculatorString = cmdContext.getString(R.string.calculator);
        screenOffString = cmdContext.getString(R.string.screen_off);
        screenOrientationLockString = cmdContext.getString(R.string.screen_orientation_lock);
        ringerVolumeMuteString = cmdContext.getString(R.string.ringer_volume_mute);
        cameraString = cmdContext.getString(R.string.camera);
        flashLightString = cmdContext.getString(R.string.flashlight);
        settingString = cmdContext.getString(R.string.setting);
        notificationString = cmdContext.getString(R.string.notification);
        screenShotString = cmdContext.getString(R.string.screenshot);
        mediaVolumeMuteString = cmdContext.getString(R.string.media_volume_mute);
        googleVoiceAssistantString = cmdContext.getString(R.string.voice_assistant);
        googleTextAssistantString = cmdContext.getString(R.string.text_assistant);
        calendarString = cmdContext.getString(R.string.calendar);
        wifiString = cmdContext.getString(R.string.wifi);
        hotspotString = cmdContext.getString(R.string.hotspot);
        bluetoothString = cmdContext.getString(R.string.bluetooth);
        flightmodeString = cmdContext.getString(R.string.flightmode);
        mobiledataString = cmdContext.getString(R.string.mobiledata);
        locationString = cmdContext.getString(R.string.locationservice);
        brightnessString = cmdContext.getString(R.string.brightness);
        scrollDownString = cmdContext.getString(R.string.scroll_down);
        scrollUpString = cmdContext.getString(R.string.scroll_up);
        contentSelectString = cmdContext.getString(R.string.content_select);


    }

    /**
     * Rebuilds every command icon in the current theme colour. Each resource is cast to
     * BitmapDrawable, so every id used here must resolve to a bitmap; a vector or other drawable
     * type throws ClassCastException. When updateGrid is true, cmdGrid must already exist.
     */
    private void loadCmdDrawables(boolean updateGrid){

        // 640 is the xxxhdpi density, so the largest bitmap variant is loaded whatever the screen
        // density, and the tinting works from the sharpest source.
        int iDensityDpi = DisplayMetrics.DENSITY_XXXHIGH;

        // Only the normal and "on" icons follow the theme's shadow setting. The off, mute and
        // disabled icons further down are always tinted flat.
        if (curTheme.cmdShadow == 1) {
            screenLockPortraitDrawable = Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.screenlockportrait, iDensityDpi), curTheme.cmdColor, curTheme.secondary_shadow, 3, false);
            screenLockLanscapeDrawable = Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.screenlocklandscape, iDensityDpi), curTheme.cmdColor, curTheme.secondary_shadow, 3, false);
            screenPortraitDrawable = Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.screen_portrait, iDensityDpi), curTheme.cmdColor, curTheme.secondary_shadow, 3, false);
            screenLanscapeDrawable = Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.screen_landscape, iDensityDpi), curTheme.cmdColor, curTheme.secondary_shadow, 3, false);
            screenAutorotateDrawable = Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.screenautorotate, iDensityDpi), curTheme.cmdColor, curTheme.secondary_shadow, 3, false);

            flashLightOnDrawable = Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.flashlight_on, iDensityDpi), curTheme.cmdColor, curTheme.secondary_shadow, 3, false);
            flashLightOffDrawable = Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.flashlight_off, iDensityDpi), curTheme.cmdColor, curTheme.secondary_shadow, 3, false);

            ringVolumeDrawable = Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.ringvolume, iDensityDpi), curTheme.cmdColor, curTheme.secondary_shadow, 3, false);
            mediaVolumeDrawable = Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.mediavolume, iDensityDpi), curTheme.cmdColor, curTheme.secondary_shadow, 3, false);

            calcDrawable = Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.calc, iDensityDpi), curTheme.cmdColor, curTheme.secondary_shadow, 3, false);
            calDrawable = Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.calendar, iDensityDpi), curTheme.cmdColor, curTheme.secondary_shadow, 3, false);
            screenoffDrawable = Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.screenoffquickset, iDensityDpi), curTheme.cmdColor, curTheme.secondary_shadow, 3, false);
            cameraDrawable = Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.cameraonquickset, iDensityDpi), curTheme.cmdColor, curTheme.secondary_shadow, 3, false);
            settingDrawable = Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.setting, iDensityDpi), curTheme.cmdColor, curTheme.secondary_shadow, 3, false);

            // Older platforms get the plain wincolor_5x5 drawable in place of the icon, so the
            // field is never null and callers need no version check. Screenshot requires M; the
            // others here require Jelly Bean.
            notificationDrawbale = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ? Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.pulldown, iDensityDpi), curTheme.cmdColor, curTheme.secondary_shadow, 3, false) : getResources().getDrawable(R.drawable.wincolor_5x5);
            screenshotDrawable = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.screenshot, iDensityDpi), curTheme.cmdColor, curTheme.secondary_shadow, 3, false) : getResources().getDrawable(R.drawable.wincolor_5x5);
            voiceAssistantDrawable = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ? Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.voiceassistant, iDensityDpi), curTheme.cmdColor, curTheme.secondary_shadow, 3, false) : getResources().getDrawable(R.drawable.wincolor_5x5);
            textAssistantDrawable = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ? Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.textassistant, iDensityDpi), curTheme.cmdColor, curTheme.secondary_shadow, 3, false) : getResources().getDrawable(R.drawable.wincolor_5x5);
            lockOrientationOnDrawable = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ? Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.rotationlocked, iDensityDpi), curTheme.cmdColor, curTheme.secondary_shadow, 3, false) : getResources().getDrawable(R.drawable.wincolor_5x5);
            lockOrientationOffDrawable = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ? Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.rotationunlocked, iDensityDpi), curTheme.cmdColor, curTheme.secondary_shadow, 3, false) : getResources().getDrawable(R.drawable.wincolor_5x5);


            // The connectivity "on" icons load the same bitmaps as the "off" icons further down.
            // The state is shown only by the tint colour.
            wifiOnDrawable = Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.wifi_144, iDensityDpi), curTheme.cmdColor, curTheme.secondary_shadow, 3, false);
            hotspotOnDrawable = Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.hotspot_144, iDensityDpi), curTheme.cmdColor, curTheme.secondary_shadow, 3, false);
            bluetoothOnDrawable = Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.bluetooth_144, iDensityDpi), curTheme.cmdColor, curTheme.secondary_shadow, 3, false);
            flightmodeOnDrawable = Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.flightmode_144, iDensityDpi), curTheme.cmdColor, curTheme.secondary_shadow, 3, false);
            mobiledataOnDrawable = Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.mobiledata_144, iDensityDpi), curTheme.cmdColor, curTheme.secondary_shadow, 3, false);
            locationOnDrawable = Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.location_144, iDensityDpi), curTheme.cmdColor, curTheme.secondary_shadow, 3, false);
            brightnessAutoDrawable = Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.screenbrightness_auto, iDensityDpi), curTheme.cmdColor, curTheme.secondary_shadow, 3, false);
            brightnessNoneAutoDrawable = Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.screenbrightness, iDensityDpi), curTheme.cmdColor, curTheme.secondary_shadow, 3, false);


        }else{
            // Same resources as the shadow branch, tinted with cmdColor and no shadow. Keep the
            // two branches in step when an icon is added, or it stays null under one of the
            // settings.
            screenLockPortraitDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.screenlockportrait, iDensityDpi), curTheme.cmdColor, false);
            screenLockLanscapeDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.screenlocklandscape, iDensityDpi), curTheme.cmdColor, false);
            screenPortraitDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.screen_portrait, iDensityDpi), curTheme.cmdColor, false);
            screenLanscapeDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.screen_landscape, iDensityDpi), curTheme.cmdColor, false);
            screenAutorotateDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.screenautorotate, iDensityDpi), curTheme.cmdColor, false);

            flashLightOnDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.flashlight_on, iDensityDpi), curTheme.cmdColor, false);
            flashLightOffDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.flashlight_off, iDensityDpi), curTheme.cmdColor, false);

            ringVolumeDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.ringvolume, iDensityDpi), curTheme.cmdColor, false);
            mediaVolumeDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.mediavolume, iDensityDpi), curTheme.cmdColor, false);

            calcDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.calc, iDensityDpi), curTheme.cmdColor, false);
            calDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.calendar, iDensityDpi), curTheme.cmdColor, false);
            screenoffDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.screenoffquickset, iDensityDpi), curTheme.cmdColor, false);
            cameraDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.cameraonquickset, iDensityDpi), curTheme.cmdColor, false);
            settingDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.setting, iDensityDpi), curTheme.cmdColor, false);

            // Same version gate as in the shadow branch, with the same wincolor_5x5 placeholder on
            // older platforms.
            notificationDrawbale = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ? Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.pulldown, iDensityDpi), curTheme.cmdColor, false) : getResources().getDrawable(R.drawable.wincolor_5x5);
            screenshotDrawable = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.screenshot, iDensityDpi), curTheme.cmdColor, false) : getResources().getDrawable(R.drawable.wincolor_5x5);
            voiceAssistantDrawable = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ? Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.voiceassistant, iDensityDpi), curTheme.cmdColor, false) : getResources().getDrawable(R.drawable.wincolor_5x5);
            textAssistantDrawable = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ? Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.textassistant, iDensityDpi), curTheme.cmdColor, false) : getResources().getDrawable(R.drawable.wincolor_5x5);
            // No version gate here, so these two are always tinted from the bitmap, whatever the
            // platform version.
            lockOrientationOnDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.rotationlocked, iDensityDpi), curTheme.cmdColor, false);
            lockOrientationOffDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.rotationunlocked, iDensityDpi), curTheme.cmdColor, false);

            wifiOnDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.wifi_144, iDensityDpi), curTheme.cmdColor, false);
            hotspotOnDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.hotspot_144, iDensityDpi), curTheme.cmdColor, false);
            bluetoothOnDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.bluetooth_144, iDensityDpi), curTheme.cmdColor, false);
            flightmodeOnDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.flightmode_144, iDensityDpi), curTheme.cmdColor, false);
            mobiledataOnDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.mobiledata_144, iDensityDpi), curTheme.cmdColor, false);
            locationOnDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.location_144, iDensityDpi), curTheme.cmdColor, false);
            brightnessAutoDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.screenbrightness_auto, iDensityDpi), curTheme.cmdColor, false);
            brightnessNoneAutoDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.screenbrightness, iDensityDpi), curTheme.cmdColor, false);

        }

        // Runs after both branches, so the disabled flashlight icon is built the same way whatever
        // cmdShadow is. It reuses the flashlight_off bitmap and differs only by being tinted with
        // invertColor(curTheme.cmdColor).
        flashLightDisableDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.flashlight_off, iDensityDpi), invertColor(curTheme.cmdColor), false);

        // The mute icons reuse the normal volume bitmaps, so the inverted tint is the only thing
        // that sets them apart from ringVolumeDrawable and mediaVolumeDrawable.
        ringVolumeMuteDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.ringvolume, iDensityDpi), invertColor(curTheme.cmdColor), false);
        mediaMuteVolumeDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.mediavolume, iDensityDpi), invertColor(curTheme.cmdColor), false);

        // Each "off" icon is the matching "on" bitmap with the inverted tint. Changing one of
        // these resource ids without its "on" partner makes the pair look unrelated.
        locationOffDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.location_144, iDensityDpi), invertColor(curTheme.cmdColor), false);
        wifiOffDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.wifi_144, iDensityDpi), invertColor(curTheme.cmdColor), false);
        hotspotOffDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.hotspot_144, iDensityDpi), invertColor(curTheme.cmdColor), false);
        bluetoothOffDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.bluetooth_144, iDensityDpi), invertColor(curTheme.cmdColor), false);
        flightmodeOffDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.flightmode_144, iDensityDpi), invertColor(curTheme.cmdColor), false);
        mobiledataOffDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.mobiledata_144, iDensityDpi), invertColor(curTheme.cmdColor), false);

        // Must stay after every assignment above, because the command list is rebuilt from the
        // fields as they are at this point. Rebuilding it earlier would carry the previous icons.
        if(updateGrid){
            // The list is replaced before the grid is invalidated, so the redraw reads the new
            // commands and not the old ones.
            gridCmd = getCommands(getCommandType.getCmdGridCommands, true);
            // Redraws the grid's views without recreating the view. This throws if cmdGrid has not
            // been set yet.
            cmdGrid.invalidateViews();
        }

    }

	/**
	 * Fills a new ArrayList of commands
	 * 
	 * @param CommandType which commands to return
	 * @param verbose rebuild the command objects even if they already exist
	 * @return the selected commands
	 */
	public ArrayList<Command> getCommands(getCommandType CommandType, boolean verbose) {

		// Existing commands are reused unless verbose is true, so the label strings and icons must
		// be assigned before the first call. Later changes to them show only after a verbose
		// rebuild.
		cm0 = (cm0 == null || verbose) ? new Command(calculatorString, calcDrawable, cmdFunc.calculator) : cm0;
		cm1 = (cm1 == null || verbose) ? new Command(screenOffString, screenoffDrawable, cmdFunc.screenOff) : cm1;
		cm2 = (cm2 == null || verbose) ? new Command(screenOrientationLockString, screenAutorotateDrawable,
				cmdFunc.orientation) : cm2;
		cm3 = (cm3 == null || verbose) ? new Command(ringerVolumeMuteString, ringVolumeDrawable, cmdFunc.ringVolume)
				: cm3;
		cm4 = (cm4 == null || verbose) ? new Command(cameraString, cameraDrawable, cmdFunc.camera) : cm4;
		cm5 = (cm5 == null || verbose) ? new Command(flashLightString, flashLightOnDrawable, cmdFunc.flashLight) : cm5;
		cm6 = (cm6 == null || verbose) ? new Command(settingString, settingDrawable, cmdFunc.setting) : cm6;
		cm7 = (cm7 == null || verbose) ? new Command(notificationString, notificationDrawbale, cmdFunc.notification)
				: cm7;
		cm8 = (cm8 == null || verbose) ? new Command(screenShotString, screenshotDrawable, cmdFunc.screenshot) : cm8;
		cm9 = (cm9 == null || verbose) ? new Command(mediaVolumeMuteString, mediaVolumeDrawable, cmdFunc.mediaVolume)
				: cm9;
		cm10 = (cm10 == null || verbose) ? new Command(googleVoiceAssistantString, voiceAssistantDrawable,
				cmdFunc.voiceAssistant) : cm10;
		cm11 = (cm11 == null || verbose) ? new Command(calendarString, calDrawable, cmdFunc.calendar) : cm11;
		cm12 = (cm12 == null || verbose) ? new Command(wifiString, wifiOnDrawable, cmdFunc.wifi) : cm12;
		cm13 = (cm13 == null || verbose) ? new Command(hotspotString, hotspotOnDrawable, cmdFunc.hotspot) : cm13;
		cm14 = (cm14 == null || verbose) ? new Command(bluetoothString, bluetoothOnDrawable, cmdFunc.bluetooth) : cm14;
		cm15 = (cm15 == null || verbose) ? new Command(flightmodeString, flightmodeOnDrawable, cmdFunc.flighmode)
				: cm15;
		cm16 = (cm16 == null || verbose) ? new Command(mobiledataString, mobiledataOnDrawable, cmdFunc.mobiledata)
				: cm16;
		cm17 = (cm17 == null || verbose) ? new Command(locationString, locationOnDrawable, cmdFunc.location) : cm17;
		cm18 = (cm18 == null || verbose) ? new Command(brightnessString, brightnessAutoDrawable, cmdFunc.brightness)
				: cm18;
		cm19 = (cm19 == null || verbose) ? new Command(googleTextAssistantString, textAssistantDrawable,
				cmdFunc.textAssistant) : cm19;

		// The array order fixes what each stored index means: 0 is calculator, 4 is camera and 19
		// is the text assistant. Reordering it changes what every entry of cmdGridCommands and
		// settingContextCommands selects.
		cm = (cm == null || verbose) ? new Command[] { cm0, cm1, cm2, cm3, cm4, cm5, cm6, cm7, cm8, cm9, cm10, cm11,
				cm12, cm13, cm14, cm15, cm16, cm17, cm18, cm19 } : cm;

		ArrayList<Command> commands = new ArrayList<Command>();

		if (CommandType == getCommandType.getCmdGridCommands) {

			for (int i = 0; i < cmdGridCommands.length; i++) {
				commands.add(cm[cmdGridCommands[i]]);
			}

		} else if (CommandType == getCommandType.getSettingContextCommands) {

			for (int i = 0; i < settingContextCommands.length; i++) {
				commands.add(cm[settingContextCommands[i]]);
			}

		} else {

			// This branch serves getAll and also a null CommandType, and returns all twenty
			// commands in array order.
			for (int i = 0; i < cm.length; i++) {
				commands.add(cm[i]);
			}

		}

		return commands;
	}

	private void bindCmdGrid() {
		// cmdGrid must be assigned before this runs, or the call throws on null.
		cmdGrid.setAdapter(new myCmdAdapter(this));

	}

	/**
	 * Builds every command button and wires its handlers. cmdGrid must already exist. Each handler
	 * that runs a command then calls hidePanelShowStartBox.
	 */
	private void createCmdButtons(){
		settingBtn = createCmdImageButton();
		settingBtn.setImageDrawable(settingDrawable);
		settingBtn.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						executeCommand(TabStartService.this,cmdFunc.setting);
						hidePanelShowStartBox();
					}
				});
		settingBtn.setOnLongClickListener(
				new View.OnLongClickListener() {
					public boolean onLongClick(View view) {
						int[] location=new int[2];
						settingBtn.getLocationOnScreen(location);
						// Anchor point at the bottom centre of the pressed button, in screen
						// coordinates, set before the menu is shown.
						longpressstartx = location[0]+settingBtn.getWidth()/2;
						longpressstarty = location[1]+settingBtn.getHeight();
						// Only the first settingContextCmd.size() slots are cleared, so that list
						// must hold no more than six entries or the index runs past restCmdButton.
						for (int i = 0; i<settingContextCmd.size(); i++){
							restCmdButton[i].setTag(null);
							restCmdButton[i].setBackgroundDrawable(null);
						}
						longVibrate();
						showSettingContextMenu();
						return true;
					}
				});

		calculatorButton = createCmdImageButton();
		calculatorButton.setImageDrawable(calcDrawable);

		calculatorButton.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						executeCommand(TabStartService.this,cmdFunc.calculator);
						hidePanelShowStartBox();
					}
				});
		// A long press opens the preferred-app choice instead of launching the app.
		calculatorButton.setOnLongClickListener(
				new View.OnLongClickListener() {
					public boolean onLongClick(View view) {
						openChangePreferAppPage(preferAppType.calculator);
						hidePanelShowStartBox();
						return true;
					}
				});

		calendarButton = createCmdImageButton();
		calendarButton.setImageDrawable(calDrawable);
		calendarButton.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {

						executeCommand(TabStartService.this,cmdFunc.calendar);
						hidePanelShowStartBox();
					}
				});
		calendarButton.setOnLongClickListener(
				new View.OnLongClickListener() {
					public boolean onLongClick(View view) {
						openChangePreferAppPage(preferAppType.calendar);
						hidePanelShowStartBox();
						return true;
					}
				});

		cameraButton = createCmdImageButton();
		cameraButton.setImageDrawable(cameraDrawable);
		cameraButton.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {

						executeCommand(TabStartService.this,cmdFunc.camera);
						hidePanelShowStartBox();
					}
				});
		cameraButton.setOnLongClickListener(
				new View.OnLongClickListener() {
					public boolean onLongClick(View view) {
						openChangePreferAppPage(preferAppType.camera);
						hidePanelShowStartBox();
						return true;
					}
				});

		muteBtn = createCmdImageButton();
		muteBtn.setOnTouchListener(
				new View.OnTouchListener() {
					public boolean onTouch(View view, MotionEvent motionEvent) {
						curXInt = (int) (motionEvent.getRawX());
						curYInt = (int) (motionEvent.getRawY());
						// Returning false lets the view start its own press and long-press
						// detection. Every flag from the previous gesture is cleared here.
						if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
							processLongSingleBrightness = false;
							processLongSingleMute = false;
							processLongSingleMediaMute = false;
							longpresslasty = -1;
							adjOnce = false;
							ignoreLong = false;
							return false;
						} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
							// Consuming UP means the view never sees it and never performs its own
							// click. The ring command runs only when the finger lifts inside the
							// button and no drag or long press took place.
							int[] location = new int[2];
							muteBtn.getLocationOnScreen(location);
							insideAdj = isWithin(curXInt, location[0], location[0] + muteBtn.getWidth())
									&& isWithin(curYInt, location[1], location[1] + muteBtn.getHeight());
							if (insideAdj && !processLongSingleMute) {
								executeCommand(TabStartService.this, cmdFunc.ringVolume);
								hidePanelShowStartBox();
							}
							processLongSingleBrightness = false;
							processLongSingleMute = false;
							processLongSingleMediaMute = false;
							// The view's pending long-press check is not cancelled when UP is
							// consumed, so this flag turns a late long-click callback into a
							// no-op.
							ignoreLong = true;
							return true;
						} else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
							// -1 marks that no baseline exists yet, so the first MOVE only records
							// it.
							if (longpresslasty == -1) {
								longpresslasty = curYInt;
							} else {
								// Upward drag is positive. For example, last 500, current 470 and
								// deltaFactorAdj 10 give 3 steps. A zero deltaFactorAdj makes the
								// quotient infinite, and Math.round clamps it to
								// Integer.MAX_VALUE.
								float dyi = Math.round((longpresslasty - curYInt) / deltaFactorAdj);
								if (adjOnce) {
									Worker.adjustVolume(TabStartService.this,true, (int) dyi);
									longpresslasty = curYInt;
									// Marks the gesture as a drag, which suppresses the tap on
									// release and makes the grid forward later events.
									processLongSingleMute = true;
								} else if (Math.abs(longpresslasty - curYInt) > 7) {
									adjOnce = true;
									Worker.showAdjustVolumes(TabStartService.this);
									Worker.adjustVolume(TabStartService.this,true, (int) dyi);
									longpresslasty = curYInt;
									processLongSingleMute = true;
								}

							}
							return true;
						}
						return false;
					}
				}
		);
		muteBtn.setOnLongClickListener(
				new View.OnLongClickListener() {
					public boolean onLongClick(View view) {
						if (!ignoreLong) {
							longVibrate();
							Worker.showAdjustVolumes(TabStartService.this);
							// Resets the baseline so the next move starts measuring from where the
							// finger is now. Setting the flag both suppresses the tap and starts
							// grid forwarding.
							longpresslasty = -1;
							processLongSingleMute = true;
						}
						return false;
					}
				}
		);


		//-------MuteMedia----------

		muteMediaBtn = createCmdImageButton();
		// Same tap, drag and long-press scheme as the ring volume button, but it drives media
		// volume and its own flag.
		muteMediaBtn.setOnTouchListener(
				new View.OnTouchListener() {
					public boolean onTouch(View view, MotionEvent motionEvent) {
						curXInt = (int) (motionEvent.getRawX());
						curYInt = (int) (motionEvent.getRawY());
						if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
							processLongSingleBrightness = false;
							processLongSingleMute = false;
							processLongSingleMediaMute = false;
							longpresslasty = -1;
							adjOnce = false;
							ignoreLong = false;
							return false;
						} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
							int[] location = new int[2];
							muteMediaBtn.getLocationOnScreen(location);
							insideAdj = isWithin(curXInt, location[0], location[0] + muteMediaBtn.getWidth())
									&& isWithin(curYInt, location[1], location[1] + muteMediaBtn.getHeight());
							if (insideAdj && !processLongSingleMediaMute) {
								executeCommand(TabStartService.this, cmdFunc.mediaVolume);
								hidePanelShowStartBox();
							}
							processLongSingleBrightness = false;
							processLongSingleMute = false;
							processLongSingleMediaMute = false;
							ignoreLong = true;
							return true;
						} else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
							if (longpresslasty == -1) {
								longpresslasty = curYInt;
							} else {
								float dyi = Math.round((longpresslasty - curYInt) / deltaFactorAdj);
								if (adjOnce) {
									Worker.adjustVolume(TabStartService.this, false, (int) dyi);
									longpresslasty = curYInt;
									processLongSingleMediaMute = true;
								} else if (Math.abs(longpresslasty - curYInt) > 7) {
									adjOnce = true;
									Worker.showAdjustVolumes(TabStartService.this);
									Worker.adjustVolume(TabStartService.this, false, (int) dyi);
									longpresslasty = curYInt;
									processLongSingleMediaMute = true;
								}

							}
							return true;
						}
						return false;
					}
				}
		);
		muteMediaBtn.setOnLongClickListener(
				new View.OnLongClickListener() {
					public boolean onLongClick(View view) {
						if (!ignoreLong) {
							longVibrate();
							Worker.showAdjustVolumes(TabStartService.this);
							longpresslasty = -1;
							processLongSingleMediaMute = true;
						}
						return false;
					}
				}
		);



		flashLightBtn = createCmdImageButton();
		flashLightBtn.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {

						executeCommand(TabStartService.this,cmdFunc.flashLight);
						hidePanelShowStartBox();
					}
				});
		flashLightBtn.setOnLongClickListener(
				new View.OnLongClickListener() {
					public boolean onLongClick(View view) {
						longVibrate();
						executeCommand(TabStartService.this,cmdFunc.flashLight);
						hidePanelShowStartBox();
						return true;
					}
				});
		rotationBtn = createCmdImageButton();
		rotationBtn.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						executeCommand(TabStartService.this,cmdFunc.orientation);
						hidePanelShowStartBox();
					}
				});
		rotationBtn.setOnLongClickListener(
				new View.OnLongClickListener() {
					public boolean onLongClick(View view) {
						int[] location=new int[2];
						rotationBtn.getLocationOnScreen(location);
						longpressstartx = location[0]+rotationBtn.getWidth()/2;
						longpressstarty = location[1]+rotationBtn.getHeight();
						// Clears the highlight left on the orientation choices by an earlier menu
						// before showing it again.
						portraitBtn.setTag(null);
						autoRotateBtn.setTag(null);
						landscapeBtn.setTag(null);
						portraitBtn.setBackgroundDrawable(null);
						autoRotateBtn.setBackgroundDrawable(null);
						landscapeBtn.setBackgroundDrawable(null);
						longVibrate();
						showScreenOrientationContextMenu();
						return true;
					}
				});

		wifiBtn = createCmdImageButton();
		wifiBtn.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						executeCommand(TabStartService.this,cmdFunc.wifi);
						hidePanelShowStartBox();
					}
				});
		wifiBtn.setOnLongClickListener(
				new View.OnLongClickListener() {
					public boolean onLongClick(View view) {
						longVibrate();
						Helper.Wifi.openWifiSetting(TabStartService.this, true);
						hidePanelShowStartBox();
						return true;
					}
				});

		hotspotBtn = createCmdImageButton();
		hotspotBtn.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						executeCommand(TabStartService.this,cmdFunc.hotspot);
						hidePanelShowStartBox();
					}
				});
		hotspotBtn.setOnLongClickListener(
				new View.OnLongClickListener() {
					public boolean onLongClick(View view) {
						longVibrate();
						Helper.WifiHotSpot.openWifiAPSetting(TabStartService.this, true);
						hidePanelShowStartBox();
						return true;
					}
				});

		bluetoothBtn = createCmdImageButton();
		bluetoothBtn.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						executeCommand(TabStartService.this,cmdFunc.bluetooth);
						hidePanelShowStartBox();
					}
				});
		bluetoothBtn.setOnLongClickListener(
				new View.OnLongClickListener() {
					public boolean onLongClick(View view) {
						longVibrate();
						Helper.Bluetooth.openBluetoothSetting(TabStartService.this, true);
						hidePanelShowStartBox();
						return true;
					}
				});

		mobiledataBtn = createCmdImageButton();
		mobiledataBtn.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						executeCommand(TabStartService.this,cmdFunc.mobiledata);
						hidePanelShowStartBox();
					}
				});
		mobiledataBtn.setOnLongClickListener(
				new View.OnLongClickListener() {
					public boolean onLongClick(View view) {
						longVibrate();
						Helper.MobileData.toggleMobileData(TabStartService.this, true);
						hidePanelShowStartBox();
						return true;
					}
				});

		flightmodeBtn = createCmdImageButton();
		flightmodeBtn.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						executeCommand(TabStartService.this,cmdFunc.flighmode);
						hidePanelShowStartBox();
					}
				});

		locationBtn = createCmdImageButton();
		locationBtn.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						executeCommand(TabStartService.this,cmdFunc.location);
						hidePanelShowStartBox();
					}
				});
		locationBtn.setOnLongClickListener(
				new View.OnLongClickListener() {
					public boolean onLongClick(View view) {
						Helper.Location.openLocationSetting(TabStartService.this, true);
						hidePanelShowStartBox();
						return true;
					}
				});
		screenOffBtn = createCmdImageButton();
		screenOffBtn.setImageDrawable(screenoffDrawable);
		screenOffBtn.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						executeCommand(TabStartService.this,cmdFunc.screenOff);
						hidePanelShowStartBox();
					}
				});
		screenOffBtn.setOnLongClickListener(
				new View.OnLongClickListener() {
					public boolean onLongClick(View view) {
						longVibrate();
						executeCommand(TabStartService.this,cmdFunc.powermenu);
						hidePanelShowStartBox();
						return true;
					}
				});

		screenShotBtn = createCmdImageButton();

		// Below API 21 the button still exists but has no image and does nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			screenShotBtn.setImageDrawable(screenshotDrawable);
			screenShotBtn.setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View view) {
							executeCommand(TabStartService.this, cmdFunc.screenshot);
							hidePanelShowStartBox();
						}
					});
		}

		voiceAssistantBtn = createCmdImageButton();
		// Below API 16 both assistant buttons exist without image or action.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			voiceAssistantBtn.setImageDrawable(voiceAssistantDrawable);
			voiceAssistantBtn.setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View view) {
							executeCommand(TabStartService.this, cmdFunc.voiceAssistant);
							hidePanelShowStartBox();
						}
					});
		}
		textAssistantBtn = createCmdImageButton();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			textAssistantBtn.setImageDrawable(textAssistantDrawable);
			textAssistantBtn.setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View view) {
							executeCommand(TabStartService.this, cmdFunc.textAssistant);
							hidePanelShowStartBox();
						}
					});
		}

		brightnessBtn = createCmdImageButton();
		brightnessBtn.setImageDrawable(brightnessAutoDrawable);
		// Same scheme as the volume buttons, but it changes brightness and shows no volume panel.
		brightnessBtn.setOnTouchListener(
				new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
						curXInt = (int) (motionEvent.getRawX());
						curYInt = (int) (motionEvent.getRawY());
						if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
							processLongSingleBrightness = false;
							processLongSingleMute = false;
							processLongSingleMediaMute = false;
							longpresslasty = -1;
							adjOnce = false;
							ignoreLong = false;
							return false;
						} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
							int[] location = new int[2];
							brightnessBtn.getLocationOnScreen(location);
							insideAdj = isWithin(curXInt, location[0], location[0] + brightnessBtn.getWidth())
									&& isWithin(curYInt, location[1], location[1] + brightnessBtn.getHeight());
							if (insideAdj && !processLongSingleBrightness) {
								executeCommand(TabStartService.this, cmdFunc.brightness);
								hidePanelShowStartBox();
							}
							processLongSingleBrightness = false;
							processLongSingleMute = false;
							processLongSingleMediaMute = false;
							ignoreLong = true;
							return true;
						} else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
							if (longpresslasty == -1) {
								longpresslasty = curYInt;
							} else {
								float dyi = Math.round((longpresslasty - curYInt) / deltaFactorAdj);
								if (adjOnce) {
									adjustBrightness((int) dyi);
									longpresslasty = curYInt;
									processLongSingleBrightness = true;
								} else if (Math.abs(longpresslasty - curYInt) > 7) {
									adjOnce = true;
									adjustBrightness((int) dyi);
									longpresslasty = curYInt;
									processLongSingleBrightness = true;
								}
							}
							return true;
						}
						return false;
					}
				}
		);
		brightnessBtn.setOnLongClickListener(
				new View.OnLongClickListener() {
					public boolean onLongClick(View view) {
						if (!ignoreLong) {
							longVibrate();
							longpresslasty = -1;
							processLongSingleBrightness = true;
						}
						return false;
					}
				}
		);

		// Once a press on mute, media mute or brightness becomes a drag or long press, every grid
		// touch is sent to that button, so the adjustment continues after the finger leaves it.
		// The handlers read raw screen coordinates, so forwarded events still give true positions.
		// Always returning true means the grid never scrolls or handles touches itself.
		cmdGrid.setOnTouchListener(
				new View.OnTouchListener() {
					public boolean onTouch(View view, MotionEvent motionEvent) {
						if (processLongSingleMute) {
							muteBtn.dispatchTouchEvent(motionEvent);
							return true;
						}
						if (processLongSingleMediaMute) {
							muteMediaBtn.dispatchTouchEvent(motionEvent);
							return true;
						}
						if (processLongSingleBrightness)
							brightnessBtn.dispatchTouchEvent(motionEvent);
						return true;
					}
				}
		);
	}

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
                            setScreenOrientation(true, Surface.ROTATION_0);
                        }
                        else{
                            int ori = Surface.ROTATION_90;
                            if (isPhoneStandup) ori = Surface.ROTATION_0;
                            else if (isPhoneLeftRoll) ori = Surface.ROTATION_90;
                            else ori = Surface.ROTATION_270;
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
        return getBrightnessMode() == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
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
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, isAuto ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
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
                testIntent = new Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_APP_CALENDAR);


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
                camera.setErrorCallback(cameraErrorCallback);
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
                mCameraManager = getSystemService(Context.CAMERA_SERVICE);

            String[] cameraIids = ((CameraManager) mCameraManager).getCameraIdList();
            ((CameraManager) mCameraManager).setTorchMode(cameraIids[0], !flashOn);
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.error_activating_flashlight), Toast.LENGTH_SHORT).show();
            Worker.log(e.getMessage());
        }
    }

    /**
     * Below API 23 the legacy Camera state is shown, including a disabled icon while no camera is
     * open. From API 23 on, the torch-callback state is shown.
     */
    private void refreshFlashLightBtn() {
        if (flashLightBtn != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                flashLightBtn.setImageDrawable(isFlashOn ? flashLightOnDrawable : (flashInit ? flashLightOffDrawable : flashLightDisableDrawable));
            else {
                flashLightBtn.setImageDrawable(flashOn ? flashLightOnDrawable : flashLightOffDrawable);
            }
            flashLightBtn.invalidate();
        } else {
            Worker.log("Why null?");
        }
    }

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
                    else if (newOrienationValue == Surface.ROTATION_0 || newOrienationValue == Surface.ROTATION_180)
                        vTab_ForceScreenOrientation(1);
                    else if (newOrienationValue == Surface.ROTATION_90 || newOrienationValue == Surface.ROTATION_270) {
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
            return Surface.ROTATION_0;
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
            if (vibrator == null)
                vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(milisecond);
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
        return (int) Math.ceil((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 24 : 25) * resources.getDisplayMetrics().density);
    }

    /**
     * Converts dp to px from mScreenDensityBig in dpi, with 160 as the baseline, and truncates.
     * For example, 480 dpi gives a ratio of 3, so 10.5 dp becomes 31 px.
     */
    public int dpiToPixelInt(float dpi) {
        final float densityRatio = mScreenDensityBig / DisplayMetrics.DENSITY_DEFAULT;
        return (int) (dpi * densityRatio);
    }

    public static boolean isWriteSettingPermitted(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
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
        boolean needsChange = !permitted && enabled || (permitted && !enabled);
        if (needsChange) {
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
    private boolean isWithin(int value, int minValue, int maxValue) {
        return (value >= minValue && value <= maxValue) || (value <= minValue && value >= maxValue);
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
        final float densityRatio = density / DisplayMetrics.DENSITY_DEFAULT;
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
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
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
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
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
                                    // A viewer app can't read this folder by path, so the file is
                                    // handed on through the app's FileProvider.
                                    fileUri = FileProvider.getUriForFile(TabStartService.this, getPackageName() + ".fileprovider", new File(fileName));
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
                                .setDataAndType(fileUri, "image/*")
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    NotificationManager notificationManager = (NotificationManager) instance.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Request code and notification id are both 9998, so each new screenshot
                    // replaces the previous notice. FLAG_ONE_SHOT lets the pending intent fire
                    // once.
                    PendingIntent i = PendingIntent.getActivity(instance, 9998, intent, PendingIntent.FLAG_ONE_SHOT);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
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
                holder.text = view.findViewById(R.id.label);
                holder.image = view.findViewById(R.id.imgIcon);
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

    private class myNotifisAdapter extends BaseAdapter {
        public myNotifisAdapter() {
        }

        @Override
        public int getCount() {
            // A null list counts as empty; getItem has no such guard and relies on being called
            // only with positions below this count.
            return MyNotificationListenerService.notifis == null ? 0 : MyNotificationListenerService.notifis.size();
        }

        @Override
        public Object getItem(int pos) {
            return MyNotificationListenerService.notifis.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        //wrapper type for icon and text
        class ViewHolder {
            public ImageView image;
            public TextView text;
        }

        @Override
        public View getView(int pos, View cell, ViewGroup parent) {
            final Worker.notifi curnotifi = (Worker.notifi) getItem(pos);

            ViewHolder holder;
            if (cell == null) {
                cell = inflater.inflate(R.layout.notification_cell, null);
                holder = new ViewHolder();
                holder.text = cell.findViewById(R.id.label);
                holder.image = cell.findViewById(R.id.imgIcon);
                cell.setTag(holder);
            } else {
                holder = (ViewHolder) cell.getTag();
            }
            // Set data into the view.
            holder.text.setTextColor(curTheme.textColor);
            holder.text.setShadowLayer(3.0f, 3.0f, 3.0f, curTheme.primary_shadow);
            // Views are recycled, so every field and listener is set again on each call.
            holder.image.setImageDrawable(curnotifi.drawable);
            holder.text.setText(curnotifi.title + " - " + curnotifi.text);

			cell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// A failure to open the notification is only logged; the panel is hidden
					// either way.
					try {
						openNotification(curnotifi);
					} catch (Exception e) {
						Worker.log(e.getMessage());
					}

					hidePanelShowStartBox();
				}
			});

			cell.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					int[] loc = new int[2];
					v.getLocationOnScreen(loc);
					// Anchors the context menu at the horizontal centre of the cell's bottom edge,
					// in screen coordinates.
					longpressAppStartX = loc[0] + v.getWidth() / 2;
					longpressAppStartY = loc[1] + v.getHeight();

					curNi = curnotifi;
					// Clears tags and backgrounds left on the menu buttons by a previous menu
					// before it is shown again.
					launchNotifiBtn.setTag(null);
					openAppNotificationPrefsBtn.setTag(null);
					clearNotifisBtn.setTag(null);
					dismissNotifisBtn.setTag(null);
					launchNotifiBtn.setBackgroundDrawable(null);
					openAppNotificationPrefsBtn.setBackgroundDrawable(null);
					clearNotifisBtn.setBackgroundDrawable(null);
					dismissNotifisBtn.setBackgroundDrawable(null);

					longVibrate();
					showNotifisContextMenu();
					return true;
				}
			});
			return cell;
		}

	}

	private class myTabAdapter extends BaseAdapter {

		/**
		 * Computed once per adapter and shared by all tab cells.
		 */
		final int dp4 = dpiToPixelInt(4.0f);

		public myTabAdapter() {
		}

		@Override
		public int getCount() {
			// A null tab list counts as empty.
			return vistabs == null ? 0 : vistabs.size();
		}

		@Override
		public Object getItem(int pos) {
			return vistabs.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		//wrapper type for icon and text
		class ViewHolder {
			public ImageView image;
			public TextView text;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position, View cell, ViewGroup parent) {

			final Tab tab = vistabs.get(position);
			ViewHolder holder;

			if (cell == null) {
				// Inflating against the parent without attaching keeps its layout params, so the
				// cell can be resized below.
				cell = inflater.inflate(R.layout.tabcell, parent, false);
				holder = new ViewHolder();
				holder.text = cell.findViewById(R.id.label);

				// text takes three quarters of the tab width
				updateWidthHeight(holder.text.getLayoutParams(),
						(int) (1.0f * (mTabW - (mLeftHanded ? 0 : dp4)) * 3 / 4), mTabH);

				// icon takes the remaining quarter
				holder.image = cell.findViewById(R.id.imgIcon);
				updateWidthHeight(holder.image.getLayoutParams(),
						(int) (1.0f * (mTabW - (mLeftHanded ? 0 : dp4)) * 1 / 4), mTabH);

				ViewGroup.LayoutParams layoutParams = cell.getLayoutParams();
				if (layoutParams != null) {
					updateWidthHeight(layoutParams, mTabW, mTabH);
				}

				// The 4dp padding sits on the left for right-handed use and on the right for
				// left-handed use.
				cell.setPadding(mLeftHanded ? 0 : dp4, 0, mLeftHanded ? dp4 : 0, 0);

				cell.setTag(holder);

				cell.setBackgroundDrawable(getResources().getDrawable(R.drawable.dotted_square2_transparent));
			} else {
				holder = (ViewHolder) cell.getTag();
			}

			// Icon, text and colours are reassigned on every call because recycled cells keep the
			// previous tab's values.
			holder.text.setText(tab.tabCustomizedDescription);
			holder.text.setMaxLines(1);
			holder.image.setImageDrawable(tab.tabCustomizedIcon);

			holder.text.setTextColor(curTheme.tabTextColor);
			holder.text.setShadowLayer(3.0f, 3.0f, 3.0f, curTheme.secondary_shadow);

			cell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the tab that is already current does nothing.
					if (position != curTab) {
						curTab = position;
						updateCurrentTab();
					}
				}
			});
			return cell;
		}
	}

	private class appCellAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Any failure, such as no lying outside Worker.mDataApp, counts as an empty page.
			try {
				if (Worker.mDataApp[no] == null) {
					Worker.log("What is this?");
					return 0;
				}
				// the first page has an extra cell for the dialer
				if (no == 0)
					return Worker.mDataApp[no].size() + 1;
				return Worker.mDataApp[no].size();
			} catch (Exception ex) {
			}
			return 0;
		}

		@Override
		public Object getItem(int pos) {
			return Worker.mDataApp[no].get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		//wrapper type for icon and text
		class ViewHolder {
			public ImageView image;
			public TextView text;
		}

		int no;

		public appCellAdapter(int _no) {
			no = _no;
		}

		@Override
		public View getView(int pos, View cell, ViewGroup parent) {
			ViewHolder holder;

			if (cell == null) {
				// The layout is picked at inflation time, so a recycled cell keeps the layout it
				// was first inflated with.
				if (showAppName)
					cell = inflater.inflate(R.layout.appcell_vertical, parent, false);
				else
					cell = inflater.inflate(R.layout.appcell, parent, false);

				holder = new ViewHolder();

				holder.text = cell.findViewById(R.id.label);
				holder.image = cell.findViewById(R.id.imgIcon);
				cell.setTag(holder);

			} else {
				holder = (ViewHolder) cell.getTag();
			}

			// The first page's dialer cell is its last position, the one extra cell added in
			// getCount, so every other position maps straight onto Worker.mDataApp[0].
			if (no == 0 && pos == getCount() - 1) {

				// Set data into the view.
				holder.text.setTextColor(curTheme.textColor);
				holder.text.setShadowLayer(3.0f, 3.0f, 3.0f, curTheme.primary_shadow);

				if (showAppName)
					holder.text.setText("Phone");
				holder.image.setImageDrawable(instance.getResources().getDrawable(R.drawable.dialer5));

				cell.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						instance.startActivity(new Intent(Intent.ACTION_DIAL).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
						hidePanelShowStartBox();
					}
				});

			} else {

				final Worker.PInfo dataItem = (Worker.PInfo) getItem(pos);

				// Set data into the view.
				holder.text.setTextColor(curTheme.textColor);
				holder.text.setShadowLayer(3.0f, 3.0f, 3.0f, curTheme.primary_shadow);
				if (showAppName)
					holder.text.setText(dataItem.mAppName7);
				holder.image.setImageDrawable(Worker.getIcon(dataItem.mPackageInfo));

				cell.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent launcher = dataItem.mLaunchIntent;
						// Without a launch intent the click does nothing and the panel stays open.
						if (launcher != null) {
							try {
								// A failed launch is logged and reported, and the panel is still
								// hidden.
								startActivity(launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
							} catch (Exception e) {
								Worker.log(e.getMessage());
								Toast.makeText(instance, dataItem.mAppName + " " +
										getString(R.string.fail_to_launch_notice), Toast.LENGTH_SHORT).show();
							}

							hidePanelShowStartBox();
						}
					}
				});

				cell.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						ImageView iv = v.findViewById(R.id.imgIcon);

						int[] loc = new int[2];
						iv.getLocationOnScreen(loc);
						// App cells anchor on the icon rather than the whole cell.
						longpressAppStartX = loc[0] + iv.getWidth() / 2;
						longpressAppStartY = loc[1] + iv.getHeight();

						curPi = dataItem;
						// Resets every app menu button so no state from an earlier long press
						// carries over.
						actionAppInfoBtn.setTag(null);
						actionLaunchBtn.setTag(null);
						actionUninstallAppBtn.setTag(null);
						actionChangeGroupBtn.setTag(null);
						actionLaunchBtn.setBackgroundDrawable(null);
						actionAppInfoBtn.setBackgroundDrawable(null);
						actionUninstallAppBtn.setBackgroundDrawable(null);
						actionChangeGroupBtn.setBackgroundDrawable(null);

						longVibrate();
						showAppContextMenu();
						return true;
					}
				});
			}
			return cell;
		}
	}

	private class myLinkAdapter extends BaseAdapter {
		public myLinkAdapter() {
		}

		@Override
		public int getCount() {
			// A null link list counts as empty.
			return allLinks == null ? 0 : allLinks.size();
		}

		@Override
		public Object getItem(int pos) {
			return allLinks.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		//wrapper type for icon and text
		class ViewHolder {
			public ImageView image;
			public TextView text;
		}

		@Override
		public View getView(int pos, View cell, ViewGroup parent) {
			ViewHolder holder;
			final Worker.link curlink = allLinks.get(pos);

			if (cell == null) {
				cell = inflater.inflate(R.layout.linkcell, null);
				holder = new ViewHolder();
				holder.text = cell.findViewById(R.id.label);
				holder.image = cell.findViewById(R.id.imgIcon);
				/* Need a wrapper object to keep references to the views */
				cell.setTag(holder);
			} else {
				holder = (ViewHolder) cell.getTag();
			}
			//never show our icon for contacts
			if (curlink.mUrl.toLowerCase().startsWith("tel:") || curlink.mUrl.toLowerCase().startsWith("sms:")) {
				boolean hasImage = false;
				try {
					int index = curlink.mUrl.indexOf(",");
					// Skips the four-character "tel:" or "sms:" prefix and stops at the first
					// comma after it, so "tel:123,456" looks up "123"; with no comma the whole
					// rest of the URL is used.
					Drawable drawable = Worker.getContactThumbnail(instance, curlink.mUrl.substring(4, index > 4 ? index : curlink.mUrl.length()));
					// A null or non-bitmap drawable throws here and is caught below, which leaves
					// hasImage false so the plain contact icon is shown.
					if (((BitmapDrawable) drawable).getBitmap() == null) {
						drawable = getResources().getDrawable(curlink.mUrl.toLowerCase().startsWith("tel:") ? R.drawable.contact_tel : R.drawable.contact_sms);
						holder.image.setImageDrawable(drawable);
						hasImage = true;
					} else {
						Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
						int height = bitmap.getHeight(), width = bitmap.getWidth();

						Bitmap tempbitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

						Canvas tempcanvas = new Canvas(tempbitmap);

						Paint p = new Paint(); // pen

						// fill black
						p.setStyle(Paint.Style.FILL);
						p.setColor(Color.BLACK);

						tempcanvas.drawRect(new RectF(0, 0, width, height), p); // fill rect

						// create oval
						p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
						// The mask is opaque black outside the oval and cleared inside it, so the
						// thumbnail is cut to an oval that fills the whole bitmap.
						tempcanvas.drawOval(new RectF(0, 0, width, height), p);//rectangular circle

						// mask cut
						Bitmap target = Theme.maskCut(tempbitmap, bitmap, true);

						Canvas tempcan2 = new Canvas(target);
						Bitmap edgeBM = BitmapFactory.decodeResource(getResources(), curlink.mUrl.toLowerCase().startsWith("tel:") ? R.drawable.tel_3 : R.drawable.sms_3);
						// The tel or sms badge is scaled into the bottom-right quarter of the
						// thumbnail; for a 96x96 photo the target is (48,48)-(96,96).
						tempcan2.drawBitmap(edgeBM, new Rect(0, 0, edgeBM.getWidth(), edgeBM.getHeight()), new Rect(width / 2, height / 2, width, height), null);
						holder.image.setImageBitmap(target);
						hasImage = true;
					}
				} catch (Exception e) {
					hasImage = false;
				}

				if (!hasImage) {
					Drawable drawable = getResources().getDrawable(curlink.mUrl.toLowerCase().startsWith("tel:") ? R.drawable.contact_tel : R.drawable.contact_sms);
					holder.image.setImageDrawable(drawable);
				}
			} else {
				String preferedApp = curlink.mPreferedApp;
				boolean hasicon = false;
				// An empty preferred app means none; a package that cannot be found falls back to
				// the icon chosen by URL scheme.
				if (!preferedApp.isEmpty()) {
					try {
						PackageInfo pi = pm.getPackageInfo(preferedApp, 0);
						if (pi != null) {
							holder.image.setImageDrawable(Worker.getIcon(pi));
							hasicon = true;
						}
					} catch (Exception e) {
					}
				}
				if (!hasicon) {
					// The prefix check is case-insensitive and also matches https.
					if (curlink.mUrl.toLowerCase().startsWith("http"))
						holder.image.setImageDrawable(webIcon);
					else if (curlink.mUrl.toLowerCase().startsWith("mailto:"))
						holder.image.setImageDrawable(mailIcon);
					else
						holder.image.setImageDrawable(baseIcon);
				}
			}
			holder.text.setText(curlink.mTitle);
			holder.text.setTextColor(curTheme.textColor);

			holder.text.setShadowLayer(3.0f, 3.0f, 3.0f, curTheme.primary_shadow);

			holder.image.setBackgroundColor(Color.TRANSPARENT);
			holder.image.invalidate();
			cell.setOnClickListener(new View.OnClickListener() {


				@Override
				public void onClick(View v) {
					navigateToURL(curlink.mUrl);

					hidePanelShowStartBox();
				}
			});

			cell.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					int[] loc = new int[2];
					v.getLocationOnScreen(loc);
					longpressAppStartX = loc[0] + v.getWidth() / 2;
					longpressAppStartY = loc[1] + v.getHeight();

					curLi = curlink;
					launchLinkBtn.setTag(null);
					editLinkBtn.setTag(null);
					launchLinkBtn.setBackgroundDrawable(null);
					editLinkBtn.setBackgroundDrawable(null);

					longVibrate();
					showLinkContextMenu();
					return true;
				}
			});
			return cell;
		}
	}
}
