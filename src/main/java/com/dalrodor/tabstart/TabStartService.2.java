package com.dalrodor.tabstart;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TabStartService extends Service {

    //@region [NOT RELEVANT TO USER INTERACTION] variables
    public static TabStartService instance;

    //Container of the screen "tab"---------
    private static WindowManager wm;
    private static ClipboardManager clipboard;
    private LayoutInflater inflater;
    private static View vTab;
    private PackageManager pm;


    public static boolean coverOn;
    private static boolean flashInit;
    public static boolean isFlashOn;
    private int shortAnimationDuration;
    private Handler handler;

    Drawable baseIcon;
    Drawable callIcon;
    Drawable fileIcon;
    Drawable folderIcon;
    Drawable mailIcon;
    Drawable smsIcon;
    Drawable webIcon;
    String contentSelect;
    String scrollDown;
    String scrollUp;
    KeyguardManager myKM;
    private View showSpotView;
    //@endregion


    //@region [RELEVANT TO USER INTERACTION] variables

    //>region Adjustable by the end user
    public boolean mRollShake = false;
    public rollAction mRollAction = rollAction.nothing; //Default: Nothing
    public long mLastShakeTime;

    private final int maxVisibleTabs = 8;
    private int curVisibleTabs = -1;

    final int maxHeightDP = 600;
    final int maxWidthDP = 600;
    final float txtLabelPortion = .1f;
    final float startBtnWidthPC = .22f;     //percentage of icon width
    final float startBtnHeightPC = .18f;     //percentage of icon height
    final float enlongPC = 1.0f;            //enlongation of the scrollbar length
    final int scrollBarHeightDP = 10;		//in DP
    final int scrollVibrateMilisec = 5;
    final int appCols = 4;
    int cmdGridWidth = 0;
    int cmdGridHeight = 0;
    //>endregion

    private int mCmdW = 0, mCmdH = 0, mTabW = 0, mTabH = 0;
    int curTab = -1;
    int curCellIndex = -1;
    int curScrollDirection = 0;
    int curTabScrollDirection = 0;

    int curCellIndexUI = -1;
    int curCmd = -1;

    /**
     * Color in #AARRGGBB form: alpha 0x88 = 136/255, about 53 percent opaque light grey.
     */
    final int moveModeBackColor = Color.parseColor("#88cccccc");

    //how fast it refreshes on touch, the smaller the faster
    int refreshCurGvFactor = 5;
    int refreshCurGvTick = 0;
    int refreshTabGvFactor = 1;
    int refreshTabGvTick = 0;

    //faked long press related - using quick touch to fake long press to bring up command grid
    int longpressstepcount = 4;
    long longpress = -1;
    boolean cmdlongpressmod = false;
    float longpresslastx = -1;
    float longpresslasty = -1;//keep track of coord on last iteration
    int longpressstarty = -1;
    int longpressstartx = 0;



    //for modifying the content for certain types []
    Worker.PInfo curPi = null;//changing label of an app
    Worker.link curLi = null;
    Worker.fileshortcut curSi = null;
    Worker.notifi curNi = null;

    public Theme curTheme = null;

    int X1 = 0;
    int X2 = 0;
    int X3 = 0;
    int Y1 = 0;
    int Y6 = 0;
    long downtime = 0;
    boolean suppressShowScreenTab = false;
    boolean suppressMoveNow = false;
    long quicktapThreshold = 200;
    long lastFadetime = 0;
    public long breathInterval = 6000;
    tempShieldColor mTempShieldColor = tempShieldColor.undefined;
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
    boolean ignoreActionMoveTillHide = false;
    boolean startTrackScrollLine = false;
    boolean trackScrollLine = false;
    boolean movenow = false;


    // [++] HANDLE STYLES[START]
    public final Drawable handleIcons[] = new Drawable[4];    // set image for left, top, right and none
    int handleDock = -1;
    int margin = 64;
    int iconLength = 316;
    int iconBreadth = 48;
    int fatIconWidth = 120;
    int fatIconHeight = 130;


    public int curHandleStyle = 0;

    int[] startBtnTopLeft = new int[2];
    int[] spotTopLeft = new int[2];

    int offsetVertical = 0;//for repositioning
    int offsetHorizontal = 0;//for repositioning
    // [++] HANDLE STYLES[END]


    //System settings commands
    private ImageButton rotationBtn = null;
    private ImageButton settingBtn = null;
    private ImageButton calculatorButton = null;
    private ImageButton calendarButton = null;
    private ImageButton cameraButton = null;
    private ImageButton muteBtn = null;
    private ImageButton muteMediaBtn = null;
    private ImageButton flashLightBtn = null;
    private ImageButton wifiBtn = null;
    private ImageButton hotspotBtn = null;
    private ImageButton bluetoothBtn = null;
    private ImageButton mobiledataBtn = null;
    private ImageButton brightnessBtn = null;
    private ImageButton flightmodeBtn = null;
    private ImageButton locationBtn = null;
    private ImageButton screenOffBtn = null;
    private ImageButton screenShotBtn = null;
    private ImageButton voiceAssistantBtn = null;
    private ImageButton textAssistantBtn = null;


    public int[] cmdGridCommands = new int[]{12, 5, 11, 18, 9, 3, 1, 14, 2, 4, 0, 6};
    public int[] settingContextCommands = new int[]{15, 16, 17, 8, 10, 19};


    boolean ignoreLong = false;
    int deltaFactorAdj = 3;

    boolean cancelGoingHome = false;
    long homeWeGoDelay = 150;

    //CAMERA FLASHLIGHT TOGGLE RELATED
    Camera.ErrorCallback eb = new Camera.ErrorCallback() {

        @Override
        public void onError(int arg0, Camera arg1) {
            // An error leaves the flash marked uninitialised and off.
            flashInit = false;//failed
            isFlashOn = false;
        }
    };
    //CAMERA FLASHLIGHT TOGGLE RELATED


    //BELOW FOR CAPTURING ON-OFF SCREEN EVENTS

    private BroadcastReceiver screenOnOffReceiver = new Receiver_ScreenOnOff();

    private boolean oneTimeCaptureStarted = false;

    private boolean mOrientationListenerRegistered = false;
    boolean isPhoneStandup = false;
    boolean isPhoneLeftRoll = false;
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
                if (Math.abs(yAxisRotateSpd) > 6 && mRollShake && !lockShakeAction)
                {
                    lockRollAction = true;  //disable zAxis<->rollAction interactions

                    // Both locks stay set until this fires 2000 ms later, so one shake yields one
                    // orientation change and blocks the z-axis action for that window too.
                    handler.postDelayed(unlockRollAndShakeActionRunnable, 2000);

                    long now = System.currentTimeMillis();
                    // Shakes under 1000 ms after the last accepted one still set both locks but
                    // change nothing.
                    if((now-mLastShakeTime)>1000 ) {
                        mLastShakeTime = now;

                        if (isDefaultScreenOrientationLocked())
                        {
                            int defaultOrientation = getDefaultScreenOrientationIfLocked();
                            // When the posture matches the family of the locked default (0 or 2
                            // upright, 1 or 3 lying), rotation is handed back to auto instead of
                            // being locked again.
                            if (isPhoneStandup && (defaultOrientation == 0 || defaultOrientation == 2))
                            {
                                setScreenOrientation(true, 0);
                                Toast.makeText(TabStartService.instance, getString(R.string.screen_autorotate_notice), Toast.LENGTH_SHORT).show();
                            }
                            else if(!isPhoneStandup && (defaultOrientation == 1 || defaultOrientation == 3))
                            {
                                setScreenOrientation(true, 0);
                                Toast.makeText(TabStartService.instance, getString(R.string.screen_autorotate_notice), Toast.LENGTH_SHORT).show();
                            }
                            else
                            {
                                Worker.logToFile(TabStartService.instance, "Lock (not autorotate) screen orientation from gyroscope: code A, at:" + getTimeString());
                                // Orientation code is 0 when upright, else 1 for a positive roll
                                // and 3 otherwise; the toast below follows the same upright test.
                                setScreenOrientation(false, isPhoneStandup ? 0 : (isPhoneLeftRoll ? 1 : 3));
                                Toast.makeText(TabStartService.instance, isPhoneStandup ? getString(R.string.screen_portrait_notice) : getString(R.string.screen_landscape_notice), Toast.LENGTH_SHORT).show();
                            }
                        }
                        else
                        {
                            Worker.logToFile(TabStartService.instance, "Lock (not autorotate) screen orientation from gyroscope: code B, at: " + getTimeString());
                            setScreenOrientation(false, isPhoneStandup ? 0 : (isPhoneLeftRoll ? 1 : 3));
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



    /**
     * 360 rounds at 500 ms each give a 3 minute window.
     */
    int unlockCheckMaxRound = 360;
    int unlockCheckTryRound = 0;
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

    //################################################################################
    //################################################################################


    public static enum tempShieldColor{
        undefined,
        black,
        transparent,
    }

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


}
