package com.dalrodor.tabstart;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.text.Format;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Android service holding the overlay's views, layout numbers, settings and command lists. Several
 * fields are static, so their values outlive a single service instance and are shared by the whole
 * process.
 */
public class TabStartService extends Service {

    // a command entry: its label, its icon and the function it triggers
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
    private int curXInt,curYInt;
    int downX,downY;
    int localX,localY;
    int gvStartY;
    float longpresslastx, longpresslasty;
    int longpressstartx, longpressstarty;
    int longpressAppStartX, longpressAppStartY;
    int deltafactor;
    int deltaFactorAdj;
    boolean adjOnce, insideAdj;
    private boolean curCovered;
    int minS;
    int iconBreadth;
    int iconLength;
    int handleX, handleY;
    int lastScrollY;
    int startedScrollY;
    int handleWidth, fatIconWidth, handleHeight, fatIconHeight;
    private int curVisibleTabs;
    public int mContentHeight;
    private int totalWidth, totalHeight;
    int curCmd, curTab, curCellIndex, curScrollDirection, curTabScrollDirection;
    int curCellIndexUI;
    long longpress;
    int longpressstepcount;
    boolean cmdlongpressmod, ignoreLong, ignoreActionMoveTillHide;
    Runnable refreshScrollRunnable, recalcOffsetRunnable, showScreenTabRunnable;
    Timer refreshScrollTimer;
    TimerTask refreshScrollTimerTask;
    Timer longpressWatchTimer;
    TimerTask longpressWatchTimerTask;
    Worker.PInfo curPi;
    Worker.link curLi;
    Worker.fileshortcut curSi;
    Worker.notifi curNi;

    public Theme curTheme;
    public int curHandleStyle;
    int offsetHorizontal;
    int offsetVertical;
    int cmdGridWidth, cmdGridHeight;
    public int mStatusbarHeight, mScreenWidth, mScreenHeight;
    public float mScreenDensityBig;
    static Vibrator v;
    /**
     * Defaults that apply until they are changed. Roll handling starts as rollAction.nothing.
     */
    public boolean mShowCommandPane=true;public boolean mLeftHanded=false;public boolean mOneTouch=true;public boolean mPostToGallery=false;public boolean showAppName=true;public boolean mVibrateOnLong=true;public boolean mRollShake=false;public boolean mForceOrientation=false;public boolean mExceptHomeScreen=false; public rollAction mRollAction=rollAction.nothing;
    KeyguardManager myKM;
    private int shortAnimationDuration;
    /**
     * Static reference to a service object, readable from anywhere in the process while it is set.
     */
    public static TabStartService instance;
	public boolean isLandscape;
	Drawable handleIcon;
    /**
     * Final with no initializer, so every constructor must assign it exactly once. The array
     * reference is fixed, but its elements can still change.
     */
    public final Drawable[] handleIcons;
    int handleDock, margin;
    int[] startBtnTopLeft, spotTopLeft;
    public ImageButton startHandle;
    private ImageButton startBtn;
    private RelativeLayout.LayoutParams startHandleLayoutParams;
    boolean inside;
    int bottomRowHeight;
    private int startBtnHeight, startBtnWidth;
    /**
     * These finals have no initializer, so each constructor must assign every one of them exactly
     * once.
     */
    final float txtLabelPortion;
    final float startBtnWidthPC;
    final float startBtnHeightPC;
    final float enlongPC;
	private int scrollBarHeight;
	final int scrollBarHeightDP;
	final int scrollVibrateMilisec;
	final int appCols;
	final int moveModeBackColor;
	int refreshCurGvTick, refreshCurGvFactor, refreshTabGvTick, refreshTabGvFactor;
	public long mLastShakeTime;
	int dp10;
	int dp5;
	/**
	 * Also blank finals that each constructor must assign.
	 */
	final int maxWidthDP;
	final int maxHeightDP;
	int dp64;
	int dp20;
	int iconConst;
	int currentRotation;
	int X1, X2, X3, Y1, Y6;
	long downtime;
	boolean suppressShowScreenTab, suppressMoveNow;
	boolean startTrackScrollLine, trackScrollLine, movenow;
	private int mCmdW, mCmdH, mTabW, mTabH;
	
    public enum rollAction {screenoff,screenshield,nothing,showspot}
    public enum tempShieldColor {undefined,black,transparent}
    tempShieldColor mTempShieldColor;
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
	private boolean oneTimeCaptureStarted;
	/**
	 * Static lists start as null, and one copy is shared by all instances.
	 */
	private static ArrayList<Worker.fileshortcut> allFiles;
	private static ArrayList<Worker.link> allLinks;
	public long mScreenshotDelayMilisec;
	public long breathInterval;
	private BroadcastReceiver screenOnOffReceiver, appInstallationReceiver;
	int unlockCheckMaxRound, unlockCheckTryRound;
	/**
	 * Blank final, so the runnable is fixed once construction ends.
	 */
	final Runnable rRecursivelyCheckTillScreenUnlocked;
	private SensorEventListener orientationListener;
	private boolean mOrientationListenerRegistered;
	boolean isPhoneStandup, isPhoneLeftRoll;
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
    private Runnable removeShowSpotView;
    /**
     * Static, so a stored value outlives this instance. Code that reads these must treat the
     * initial -2 as distinct from any value it stored.
     */
    private static int defBrightness = -2;
    private static int defBrightnessmode = -2;
    private static int defTimeOut = -2;
    /**
     * Starts at -1 and is static like the fields above.
     */
    private static int savedMediaVol = -1;
    private static int savedRingVol = -1;
    long quicktapThreshold,lastFadetime;
    /**
     * Static time and state flags that any code in the process can read or change.
     */
    public static long lastInteractTime;
    public static boolean fadedOut,coverOn;
    private LinearLayout homeContextMenuBoxContent,appContextMenuBoxContent,screenOrientationMenuBoxContent,settingContextMenuBoxContent,
    shieldContextMenuBoxContent,notifiContextMenuBoxContent,linkContextMenuBoxContent,shortcutContextMenuBoxContent,moveContextMenuBoxContent;
    private ImageButton muteBtn,muteMediaBtn,flashLightBtn,wifiBtn,pinBtn,rotationBtn,settingBtn,hotspotBtn,bluetoothBtn,brightnessBtn,mobiledataBtn,
    textAssistantBtn,voiceAssistantBtn,flightmodeBtn,locationBtn, screenShotBtn, screenOffBtn,actionAppInfoBtn,actionUninstallAppBtn,actionLaunchBtn,
    actionChangeGroupBtn,calculatorButton,calendarButton,cameraButton,editLinkBtn,launchLinkBtn,openAppNotificationPrefsBtn,clearNotifisBtn,
    dismissNotifisBtn,launchNotifiBtn,autoRotateBtn,blackSchieldBtn,transparentShieldBtn,coverBtn,editShortcutBtn,launchShortcutBtn,customizeBtn,
    moveBtn,optionBtn, portraitBtn,landscapeBtn,backBtn, pauseBtn, recentBtn, appBtn, notificationBtn, homeBtn,imgScrollLineTabLeft,imgScrollLineTabRight,imgScrollLineRight,imgScrollLineLeft,imgTabScrollUp,imgTabScrollDown,imgScrollDown,imgScrollUp,upperLeftCornerBtn;
    /**
     * Six slots, each null until a button is stored in it.
     */
    private ImageButton[] restCmdButton = new ImageButton[6];
    homeactions homeaction;
    enum homeactions {donothing,thisapp,alarm,pin,shield,home,move}
    private TextView txtLabel,moveHintTv,tvNotificationEnabler,tvRecentEnabler;
    private LayoutInflater inflater;
    private RelativeLayout topRow,bottomRow,rightSection,leftSection;
    private LinearLayout gvContainer;
    private GridView shortcutGrid,tabGrid,linkGrid,notifisGrid,recentGrid,cmdGrid;
    private Button moveDoneBtn;
    private RelativeLayout startBox;
	String bluetoothString,wifiString,locationString,flashLightString,contentSelectString,googleVoiceAssistantString,googleTextAssistantString,cameraString,brightnessString,notificationString,ringerVolumeMuteString,screenShotString,screenOffString,calculatorString,calendarString,settingString,mediaVolumeMuteString,mobiledataString,flightmodeString,hotspotString,scrollUp,scrollDown,contentSelect,scrollUpString,scrollDownString,screenOrientationLockString;
    private RelativeLayout.LayoutParams appContextMenuBoxContentLayoutParams,screenOrientationMenuBoxContentLayoutParams,settingContextMenuBoxContentLayoutParams,notifiContextMenuBoxContentLayoutParams,shieldContextMenuBoxContentLayoutParams,linkContextMenuBoxContentLayoutParams,shortcutContextMenuBoxContentLayoutParams,moveContextMenuBoxContentLayoutParams,homeContextMenuBoxContentLayoutParams,gifViewParam;
    private GIFView gifView;
    Drawable brightnessAutoDrawable,brightnessNoneAutoDrawable,ringVolumeDrawable,ringVolumeMuteDrawable,mediaVolumeDrawable, mediaMuteVolumeDrawable,webIcon,smsIcon,mailIcon,pauseDrawable,cameraDrawable,flashLightDisableDrawable,flashLightOnDrawable,flashLightOffDrawable,settingDrawable,pinOnDrawable,pinOffDrawable,notificationDrawbale,homeDrawable,textAssistantDrawable,voiceAssistantDrawable,mobiledataOnDrawable,mobiledataOffDrawable,flightmodeOnDrawable,flightmodeOffDrawable,wifiOnDrawable,wifiOffDrawable,bluetoothOffDrawable,bluetoothOnDrawable,calcDrawable,calDrawable,moveDrawable,hotspotOffDrawable,hotspotOnDrawable,locationOffDrawable,locationOnDrawable,horistrip,callIcon,screenLanscapeDrawable,screenPortraitDrawable,screenLockLanscapeDrawable,screenLockPortraitDrawable,screenAutorotateDrawable,baseIcon,folderIcon,fileIcon, screenshotDrawable, screenoffDrawable,lockOrientationOnDrawable,lockOrientationOffDrawable,coverDrawable;
    ArrayList<Tab> vistabs;
	private int txtLabelHeight;
	
	/**
	 * Blank final, so each constructor must assign it.
	 */
	private final int maxVisibleTabs;
	public int[]cmdGridCommands; public int[] settingContextCommands;
	/**
	 * Static intents are built once and then shared across instances.
	 */
	private static Intent cameraIntent,screenshotIntent,settingIntent,calcIntent,calendarIntent;
	Intent testIntent;
	private Command[] cm;
	private Command cm0,cm1,cm2,cm3,cm4,cm5,cm6,cm7,cm8,cm9,cm10,cm11,cm12,cm13,cm14,cm15,cm16,cm17,cm18,cm19;
	ArrayList<Command> allCmd, gridCmd, settingContextCmd;
	/**
	 * The camera and its parameters are static, so a camera opened by one instance is still
	 * referenced after that instance is gone.
	 */
	private static Camera camera;
	private static Camera.Parameters params;
	private static boolean flashInit;
	/**
	 * Static and public, separate from the instance field flashOn below. Changing one does not
	 * change the other.
	 */
	public static boolean isFlashOn;
	boolean flashOn;
	Object mCameraManager;
	Object torchCallback;
	Camera.ErrorCallback eb;
	boolean processLongSingleBrightness, processLongSingleMediaMute, processLongSingleMute;
	boolean cancelGoingHome;
	long homeWeGoDelay;
	/**
	 * java.text formats are not synchronized, so one shared static copy must not be used by
	 * several threads at the same time.
	 */
	private static Format dateFormat, timeFormat;
}
