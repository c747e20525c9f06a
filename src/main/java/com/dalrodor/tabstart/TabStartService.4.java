package com.dalrodor.tabstart;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;

/**
 * Service that keeps the overlay windows: the screen tab (vTab), the full-screen cover and the
 * short spot animation. Much of its state is static so other classes can reach it through
 * instance.
 */
public class TabStartService extends Service {

    private LayoutInflater inflater;

    /**
     * Side length in px of the spot animation, and the extra size of its window in each dimension.
     */
    private final int SPOTSIZE = 300;
    /**
     * True only between a successful cover addView and hideCover or releaseEverything. showSpot
     * returns early while it is set.
     */
    public static boolean coverOn;//screenCover,必须停用sreenTab !
    int[] spotTopLeft = new int[2];
    private static View vTab;
    private View cover;
    private WindowManager.LayoutParams coverParams, showSpotViewParams;
    private GIFView gifView;
    private RelativeLayout.LayoutParams gifViewParam;
    private View showSpotView;
    private View coverView;
    private Toast coverToast ,uncoverToast;
    private Handler handler;
    private Runnable removeShowSpotView;

    private RelativeLayout homeContextMenuBox, moveContextMenuBox, shieldContextMenuBox;
    public ImageButton startHandle;
    private ImageButton pauseBtn;
    private RelativeLayout.LayoutParams homeContextMenuBoxContentLayoutParams;
    private RelativeLayout.LayoutParams moveContextMenuBoxContentLayoutParams;
    private RelativeLayout.LayoutParams shieldContextMenuBoxContentLayoutParams;

    public int mScreenHeight , mScreenWidth;
    public boolean mForceOrientation = false;
    public boolean mExceptHomeScreen = false;
    public int mStatusbarHeight;
    private boolean curCovered ;

    public enum tempShieldColor{
        undefined,
        black, transparent
    }
    tempShieldColor mTempShieldColor = tempShieldColor.undefined;

    int dp64; int X1, handleWidth, handleHeight ;
    int longpressAppStartX;
    private static ClipboardManager clipboard;
    private static ClipboardManager.OnPrimaryClipChangedListener pccl;
    private static WindowManager wm;
    private static WindowManager.LayoutParams vTabParams;

    public static TabStartService instance;
    /**
     * Hides the cover and stops orientation tracking while a call rings or is active. Tracking
     * restarts 5000 ms after the call goes idle. It does nothing when no instance is running.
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
    Timer longpressWatchTimer
            ,refreshScrollTimer;
    private BroadcastReceiver screenOnOffReceiver;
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
        if (Build.VERSION.SDK_INT >= 19)
            mUIFlagHideNavigation = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE;
        else if(Build.VERSION.SDK_INT >=16)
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

            gifView = (GIFView) showSpotView.findViewById(R.id.gifView);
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
            // removeShowSpotView takes the spot window down again after 1200 ms.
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

}
