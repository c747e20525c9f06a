package com.dalrodor.tabstart;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;
import com.dalrodor.tabstart.Tab.TabType;
import com.dalrodor.tabstart.Worker.PInfo;
import com.dalrodor.tabstart.Worker.fileshortcut;
import com.dalrodor.tabstart.Worker.link;
import com.dalrodor.tabstart.Worker.notifi;
import java.util.ArrayList;

/**
 * A service that keeps the TabStart panel on screen as a system overlay and handles every touch on
 * it. The static fields let the panel views and window outlive a single rebuild.
 */
public class TabStartService extends Service {
	private static ArrayList<Worker.fileshortcut> allFiles;
	private static ArrayList<Worker.link> allLinks;
	public static boolean fadedOut;
	/**
	 * The running service, used by listeners that need a Context.
	 */
	public static TabStartService instance;
	/**
	 * This holds the time of the last touch on the panel, in milliseconds, and is reset on every
	 * DOWN.
	 */
	public static long lastInteractTime;
	private static View vTab;
	private static WindowManager.LayoutParams vTabParams;
	private static WindowManager wm;
	private ImageButton actionAppInfoBtn;
	private ImageButton actionChangeGroupBtn;
	private ImageButton actionLaunchBtn;
	private ImageButton actionUninstallAppBtn;
	ArrayList<Command> allCmd;
	private ImageButton appBtn;
	private RelativeLayout appContextMenuBox;
	private LinearLayout appContextMenuBoxContent;
	private RelativeLayout.LayoutParams appContextMenuBoxContentLayoutParams;
	private ImageButton autoRotateBtn;
	private ImageButton backBtn;
	private ImageButton blackSchieldBtn;
	private RelativeLayout bottomRow;
	int bottomRowHeight;
	private ImageButton clearNotifisBtn;
	private GridView cmdGrid;
	private RelativeLayout contentSection;
	String contentSelect;
	private ImageButton coverBtn;
	private GridView curGv;
	private float curX;
	private int curXInt;
	private float curY;
	private int curYInt;
	private ImageButton customizeBtn;
	int deltafactor;
	private ImageButton dismissNotifisBtn;
	/**
	 * This is the DOWN position of the current gesture. Push-to-move measures travel distance from
	 * it.
	 */
	int downX;
	int downY;
	int dp10;
	int dp20;
	int dp5;
	int dp64;
	private ImageButton editLinkBtn;
	private ImageButton editShortcutBtn;
	String googleTextAssistantString;
	String googleVoiceAssistantString;
	ArrayList<Command> gridCmd;
	private LinearLayout gvContainer;
	int gvStartY;
	private GridView[] gvs;
	int handleHeight;
	Drawable handleIcon;
	int handleWidth;
	private Handler handler;
	private ImageButton homeBtn;
	private RelativeLayout homeContextMenuBox;
	private LinearLayout homeContextMenuBoxContent;
	private RelativeLayout.LayoutParams homeContextMenuBoxContentLayoutParams;
	homeactions homeaction;
	Drawable horistrip;
	private ImageButton imgScrollDown;
	private ImageButton imgScrollLineLeft;
	private ImageButton imgScrollLineRight;
	private ImageButton imgScrollLineTabLeft;
	private ImageButton imgScrollLineTabRight;
	private ImageButton imgScrollUp;
	private ImageButton imgTabScrollDown;
	private ImageButton imgTabScrollUp;
	private LayoutInflater inflater;
	boolean inside;
	public boolean isLandscape;
	private ImageButton landscapeBtn;
	int lastScrollY;
	private ImageButton launchLinkBtn;
	private ImageButton launchNotifiBtn;
	private ImageButton launchShortcutBtn;
	private RelativeLayout leftSection;
	private RelativeLayout linkContextMenuBox;
	private LinearLayout linkContextMenuBoxContent;
	private RelativeLayout.LayoutParams linkContextMenuBoxContentLayoutParams;
	private GridView linkGrid;
	int localX;
	int localY;
	/**
	 * This is the screen point a context menu is anchored to, taken from the pressed button or
	 * icon.
	 */
	int longpressAppStartX;
	int longpressAppStartY;
	public int mContentHeight;
	public float mScreenDensityBig;
	public int mScreenHeight;
	public int mScreenWidth;
	public int mStatusbarHeight;
	int minS;
	private ImageButton moveBtn;
	private RelativeLayout moveContextMenuBox;
	private LinearLayout moveContextMenuBoxContent;
	private RelativeLayout.LayoutParams moveContextMenuBoxContentLayoutParams;
	private Button moveDoneBtn;
	private TextView moveHintTv;
	private RelativeLayout notifiContextMenuBox;
	private LinearLayout notifiContextMenuBoxContent;
	private RelativeLayout.LayoutParams notifiContextMenuBoxContentLayoutParams;
	private ImageButton notificationBtn;
	String notificationString;
	private GridView notifisGrid;
	private ImageButton openAppNotificationPrefsBtn;
	private ImageButton optionBtn;
	private RelativeLayout panelBox;
	private ImageButton pauseBtn;
	private ImageButton pinBtn;
	Drawable pinOffDrawable;
	Drawable pinOnDrawable;
	private ImageButton portraitBtn;
	private ImageButton recentBtn;
	private GridView recentGrid;
	private RelativeLayout rightSection;
	String screenOrientationLockString;
	private RelativeLayout screenOrientationMenuBox;
	private LinearLayout screenOrientationMenuBoxContent;
	private RelativeLayout.LayoutParams screenOrientationMenuBoxContentLayoutParams;
	String screenShotString;
	private int scrollBarHeight;
	String scrollDown;
	String scrollUp;
	ArrayList<Command> settingContextCmd;
	private RelativeLayout settingContextMenuBox;
	private LinearLayout settingContextMenuBoxContent;
	private RelativeLayout.LayoutParams settingContextMenuBoxContentLayoutParams;
	private RelativeLayout shieldContextMenuBox;
	private GridView shortcutGrid;
	/**
	 * The panel's left edge on screen, set on each build.
	 */
	int X1;

	/**
	 * This builds, or rebuilds, the whole overlay panel from the current screen size, theme and
	 * settings, then adds it as a window. Any panel from an earlier call is removed first.
	 * inflater, handler and wm must already be set.
	 */
	private void addScreenTab() {
		// The start time is kept only for the build-time log at the end of the method.
		long current = System.currentTimeMillis();

		// When no stored theme is found, entry 7 of the built-in themes is used.
		curTheme = Worker.getTheme(this, 7);
		if (curTheme == null) {
			curTheme = Theme.getAllTheme()[7];
		}
		
		mScreenDensityBig = Worker.getDensityBig(this);

		mScreenHeight = getDisplayHeight(this);
		mScreenWidth = getDisplayWidth(this);
		mStatusbarHeight = getStatusBarHeight(this);

        // A screen wider than it is tall counts as landscape. Both the panel size and the hit
        // tests depend on this.
        isLandscape = mScreenHeight < mScreenWidth;

        if(isLandscape){
        	totalWidth = (int)(totalHeight * 1f);
        	totalWidth += mStatusbarHeight;
        	// The panel height is at most 600 dp and never reaches under the status bar.
        	totalHeight = Math.min(dpiToPixelInt(600), mScreenHeight - mStatusbarHeight);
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

		panelBox = (RelativeLayout) vTab.findViewById(R.id.panelBox);
		startBox = (RelativeLayout)vTab.findViewById(R.id.startBox);

		topRow = (RelativeLayout) vTab.findViewById(R.id.topRow);
        topRow.setLayoutParams(new RelativeLayout.LayoutParams(totalWidth, txtLabelHeight));

		txtLabel = (TextView) vTab.findViewById(R.id.txtLabel);
		txtLabel.setTextColor(curTheme.textColor);
        txtLabel.setShadowLayer(3, 3, 3, curTheme.primary_shadow);
        upperLeftCornerBtn = (ImageButton) vTab.findViewById(R.id.upperLeftCornerBtn);

		bottomRow = (RelativeLayout) vTab.findViewById(R.id.bottomRow);
		leftSection = (RelativeLayout) vTab.findViewById(R.id.leftSection);

		contentSection = (RelativeLayout) vTab.findViewById(R.id.contentSection);

		gvContainer = (LinearLayout) vTab.findViewById(R.id.gvContainer);

		imgScrollUp = (ImageButton) vTab.findViewById(R.id.scrollUp);
		imgScrollDown = (ImageButton) vTab.findViewById(R.id.scrollDown);

		imgTabScrollUp = (ImageButton) vTab.findViewById(R.id.scrollUpTab);
		imgTabScrollDown = (ImageButton) vTab.findViewById(R.id.scrollDownTab);

		imgScrollLineLeft = (ImageButton) vTab.findViewById(R.id.scrollLineLeft);
		imgScrollLineRight = (ImageButton) vTab.findViewById(R.id.scrollLineRight);

		imgScrollLineTabLeft = (ImageButton) vTab.findViewById(R.id.scrollLineTabLeft);
		imgScrollLineTabRight = (ImageButton) vTab.findViewById(R.id.scrollLineTabRight);

		cmdGrid = (GridView) vTab.findViewById(R.id.cmdGrid);

		rightSection = (RelativeLayout) vTab.findViewById(R.id.rightSection);
		tabGrid = (GridView) vTab.findViewById(R.id.tabGrid);
		
		linkContextMenuBox = (RelativeLayout)vTab.findViewById(R.id.linkContextMenuBox);
		linkContextMenuBoxContent = (LinearLayout)vTab.findViewById(R.id.linkContextMenuBoxContent);
		linkContextMenuBoxContentLayoutParams = (LayoutParams)linkContextMenuBoxContent.getLayoutParams();
		launchLinkBtn = (ImageButton)vTab.findViewById(R.id.launchLinkIcon);
		editLinkBtn = (ImageButton)vTab.findViewById(R.id.editLinkIcon);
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
		
		shieldContextMenuBox = (RelativeLayout)vTab.findViewById(R.id.shieldContextMenuBox);
		shieldContextMenuBoxContent = (LinearLayout)vTab.findViewById(R.id.shieldContextMenuBoxContent);
		shieldContextMenuBoxContentLayoutParams = (LayoutParams)shieldContextMenuBoxContent.getLayoutParams();
		transparentShieldBtn = (ImageButton)vTab.findViewById(R.id.transparentShieldIcon);
		blackSchieldBtn = (ImageButton)vTab.findViewById(R.id.blackShieldIcon);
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
		coverBtn = (ImageButton)vTab.findViewById(R.id.coverBtn);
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
		
		notifiContextMenuBox = (RelativeLayout)vTab.findViewById(R.id.notifiContextMenuBox);
		notifiContextMenuBoxContent = (LinearLayout)vTab.findViewById(R.id.notifiContextMenuBoxContent);
		notifiContextMenuBoxContentLayoutParams = (LayoutParams)notifiContextMenuBoxContent.getLayoutParams();
		launchNotifiBtn = (ImageButton)vTab.findViewById(R.id.launchNotifiIcon);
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
		openAppNotificationPrefsBtn = (ImageButton)vTab.findViewById(R.id.openNotifiDetailIcon);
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
		clearNotifisBtn = (ImageButton)vTab.findViewById(R.id.clearNotifisIcon);
		clearNotifisBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clearNotifications();
				hideNotifisContextMenu();
				hidePanelShowStartBox();
			}
		});
		dismissNotifisBtn = (ImageButton)vTab.findViewById(R.id.dismissNotifiIcon);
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
		
		shortcutContextMenuBox = (RelativeLayout)vTab.findViewById(R.id.shortcutContextMenuBox);
		shortcutContextMenuBoxContent = (LinearLayout)vTab.findViewById(R.id.shortcutContextMenuBoxContent);
		shortcutContextMenuBoxContentLayoutParams = (LayoutParams)shortcutContextMenuBoxContent.getLayoutParams();
		launchShortcutBtn = (ImageButton)vTab.findViewById(R.id.launchShortcutIcon);
		editShortcutBtn = (ImageButton)vTab.findViewById(R.id.editShortcutIcon);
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
		
		appContextMenuBox = (RelativeLayout)vTab.findViewById(R.id.appContextMenuBox);
		appContextMenuBoxContent = (LinearLayout)vTab.findViewById(R.id.appContextMenuBoxContent);
		appContextMenuBoxContentLayoutParams = (LayoutParams)appContextMenuBoxContent.getLayoutParams();

		actionLaunchBtn = (ImageButton)vTab.findViewById(R.id.actionLaunchIcon);
		actionAppInfoBtn = (ImageButton)vTab.findViewById(R.id.actionAppInfoIcon);
		actionUninstallAppBtn = (ImageButton)vTab.findViewById(R.id.actionUninstallAppIcon);
		actionChangeGroupBtn = (ImageButton)vTab.findViewById(R.id.actionChangeGroupIcon);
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
		
		screenOrientationMenuBox = (RelativeLayout)vTab.findViewById(R.id.screenOrientationMenuBox);
		screenOrientationMenuBoxContent = (LinearLayout)vTab.findViewById(R.id.screenOrientationMenuBoxContent);
		screenOrientationMenuBoxContentLayoutParams = (LayoutParams)screenOrientationMenuBoxContent.getLayoutParams();
		portraitBtn = (ImageButton)vTab.findViewById(R.id.portraitIcon);
		autoRotateBtn = (ImageButton)vTab.findViewById(R.id.autoRotateIcon);
		landscapeBtn = (ImageButton)vTab.findViewById(R.id.landscapeIcon);
		portraitBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setScreenOrientation(false, 0);
				hideScreenOrientationContextMenu();
				hidePanelShowStartBox();
			}
		});
		autoRotateBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setScreenOrientation(true, 0);
				hideScreenOrientationContextMenu();
				hidePanelShowStartBox();
			}
		});
		landscapeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setScreenOrientation(false, 1);
				hideScreenOrientationContextMenu();
				hidePanelShowStartBox();
			}
		});
		
		startBtn = (ImageButton) vTab.findViewById(R.id.startBtn);
		startHandle = (ImageButton)vTab.findViewById(R.id.startHandle);
		
		moveDoneBtn = (Button) vTab.findViewById(R.id.moveDoneBtn);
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
		moveHintTv = (TextView)vTab.findViewById(R.id.moveHintTv);

		pinBtn = (ImageButton) vTab.findViewById(R.id.pinBtn);
		homeBtn = (ImageButton) vTab.findViewById(R.id.homeBtn);
		moveBtn = (ImageButton) vTab.findViewById(R.id.moveBtn);
		
		homeContextMenuBox = (RelativeLayout)vTab.findViewById(R.id.homeContextMenuBox);
		homeContextMenuBoxContent = (LinearLayout)vTab.findViewById(R.id.homeContextMenuBoxContent);
		homeContextMenuBoxContentLayoutParams = (LayoutParams)homeContextMenuBoxContent.getLayoutParams();
		backBtn = (ImageButton)vTab.findViewById(R.id.backIcon);
		recentBtn = (ImageButton)vTab.findViewById(R.id.recentIcon);
		notificationBtn = (ImageButton)vTab.findViewById(R.id.notificationIcon);
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				backWeGo(instance);
				hidePanelShowStartBox();
			}
		});
		recentBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				recentWeGo(instance);
				hidePanelShowStartBox();
			}
		});
		notificationBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				executeCommand(instance, cmdFunc.notification);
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
		
		moveContextMenuBox = (RelativeLayout)vTab.findViewById(R.id.moveContextMenuBox);
		moveContextMenuBoxContent = (LinearLayout)vTab.findViewById(R.id.moveContextMenuBoxContent);
		moveContextMenuBoxContentLayoutParams = (LayoutParams)moveContextMenuBoxContent.getLayoutParams();
		pauseBtn = (ImageButton)vTab.findViewById(R.id.pauseIcon);
		appBtn = (ImageButton)vTab.findViewById(R.id.appIcon);
		optionBtn = (ImageButton)vTab.findViewById(R.id.optionIcon);
		customizeBtn = (ImageButton)vTab.findViewById(R.id.customizeIcon);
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
				
				hidePanelShowStartBox();
			}
		});
		optionBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TabStartService.this, PreferencesActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				
				hidePanelShowStartBox();
			}
		});
		customizeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TabStartService.this, SkinCustomizerActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				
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

		tvNotificationEnabler = (TextView) vTab.findViewById(R.id.txtNotifisEnabler);
		tvRecentEnabler = (TextView) vTab.findViewById(R.id.txtRecentEnabler);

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
	    	
			settingContextMenuBox = (RelativeLayout)vTab.findViewById(R.id.settingContextMenuBox);
			settingContextMenuBoxContent = (LinearLayout)vTab.findViewById(R.id.settingContextMenuBoxContent);
			settingContextMenuBoxContentLayoutParams = (LayoutParams)settingContextMenuBoxContent.getLayoutParams();
			restCmdButton[0] = (ImageButton)vTab.findViewById(R.id.cmd1Icon);
			restCmdButton[1] = (ImageButton)vTab.findViewById(R.id.cmd2Icon);
			restCmdButton[2] = (ImageButton)vTab.findViewById(R.id.cmd3Icon);
			restCmdButton[3] = (ImageButton)vTab.findViewById(R.id.cmd4Icon);
			restCmdButton[4] = (ImageButton)vTab.findViewById(R.id.cmd5Icon);
			restCmdButton[5] = (ImageButton)vTab.findViewById(R.id.cmd6Icon);
			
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
			if(defaultScreenOrientation == 0 || defaultScreenOrientation == 2){
				vTabParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			}else if(defaultScreenOrientation == 1 || defaultScreenOrientation == 3){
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
			                		int menuY = screenOrientationMenuBoxContentLayoutParams.leftMargin;
									int menuH = dpiToPixelInt(152);
			                		
			                		// The orientation menu is laid out horizontally. Its
			                		// leftMargin is compared with the finger's x relative to the
			                		// panel, and its width is split into thirds for portrait,
			                		// auto-rotate and landscape.
			                		if(isWithin(curXInt-x1, menuY, menuY+menuH/3)){
		                            	portraitBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.dottedrec));
		                                autoRotateBtn.setBackgroundDrawable(null);
		                                landscapeBtn.setBackgroundDrawable(null);
		                                
		                                portraitBtn.setTag(1);
		                                autoRotateBtn.setTag(0);
		                                landscapeBtn.setTag(0);
		                                
		                                txtLabel.setText(getString(R.string.screen_portrait_notice));
		                            }else{
		                            	if(isWithin(curXInt-x1, menuY+menuH/3, menuY+menuH*2/3)){
		                            		portraitBtn.setBackgroundDrawable(null);
		                            		autoRotateBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.dottedrec));
		                                    landscapeBtn.setBackgroundDrawable(null);
		                                    
		                                    portraitBtn.setTag(0);
		                                    autoRotateBtn.setTag(1);
		                                    landscapeBtn.setTag(0);
			                                
		                                    txtLabel.setText(getString(R.string.screen_autorotate_notice));
		                            	}else{
		                            		if(isWithin(curXInt-x1, menuY+menuH*2/3, menuY+menuH)){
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
									int menuY = appContextMenuBoxContentLayoutParams.leftMargin;
									int menuH = dpiToPixelInt(217);
			                		
			                		if(isWithin(curXInt-x1, menuY, menuY+menuH/4)){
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
				                    	if(isWithin(curXInt-x1, menuY+menuH/4, menuY+menuH*2/4)){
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
				                    		if(isWithin(curXInt-x1, menuY+menuH*2/4, menuY+menuH*3/4)){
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
				                            	if(isWithin(curXInt-x1, menuY+menuH*3/4, menuY+menuH)){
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
										int menuY = linkContextMenuBoxContentLayoutParams.leftMargin;
										int menuH = dpiToPixelInt(103);
				                		
				                		if(isWithin(curXInt-x1, menuY, menuY+menuH/2)){
					                    	launchLinkBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.dottedrec));
					                    	editLinkBtn.setBackgroundDrawable(null);
					                        
					                        launchLinkBtn.setTag(1);
											editLinkBtn.setTag(0);
					                        
					                        txtLabel.setText(getString(R.string.launch_notice));
					                    }else{
					                    	if(isWithin(curXInt-x1, menuY+menuH/2, menuY+menuH)){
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
										int menuY = shortcutContextMenuBoxContentLayoutParams.leftMargin;
										int menuH = dpiToPixelInt(103);
				                		
				                		if(isWithin(curXInt-x1, menuY, menuY+menuH/2)){
					                    	launchShortcutBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.dottedrec));
					                    	editShortcutBtn.setBackgroundDrawable(null);
					                        
					                        launchShortcutBtn.setTag(1);
											editShortcutBtn.setTag(0);
					                        
					                        txtLabel.setText(getString(R.string.launch_notice));
					                    }else{
					                    	if(isWithin(curXInt-x1, menuY+menuH/2, menuY+menuH)){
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
				                		int menuY = notifiContextMenuBoxContentLayoutParams.leftMargin;
										int menuH = dpiToPixelInt(201);
				                		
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
										
				            			if(isWithin(curXInt-x1, menuY, menuY+menuH/4)){
				                    		launchNotifiBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.dottedrec));
				                    		
				                    		launchNotifiBtn.setTag(1);
				                    		
				                    		txtLabel.setText(getString(R.string.notifi_launch));
										}else{
					            			if(isWithin(curXInt-x1, menuY+menuH/4, menuY + menuH*2/4)){
					                    		openAppNotificationPrefsBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.dottedrec));
					                            
					                    		openAppNotificationPrefsBtn.setTag(1);
					                    		
					                    		txtLabel.setText(getString(R.string.notifi_detail));
					                    	}else{
						                    	if(isWithin(curXInt-x1, menuY + menuH*2/4, menuY + menuH*3/4)){
						                    		dismissNotifisBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.dottedrec));
						                            
						                    		dismissNotifisBtn.setTag(1);
						                    		
						                    		txtLabel.setText(getString(R.string.notifi_dismiss));
						                    	}else{
						                    		if(isWithin(curXInt-x1, menuY + menuH*3/4, menuY + menuH)){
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
					                                                			ImageView iconImg = (ImageView)cell.findViewById(R.id.imgIcon);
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
										setScreenOrientation(false, 0);
									}else if(autoRotateBtn.getTag() != null && autoRotateBtn.getTag().toString().equals("1")){
										setScreenOrientation(true, 0);
									}else if(landscapeBtn.getTag() != null && landscapeBtn.getTag().toString().equals("1")){
										setScreenOrientation(false, 1);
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
}
