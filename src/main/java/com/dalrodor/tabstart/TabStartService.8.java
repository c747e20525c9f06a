package com.dalrodor.tabstart;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import java.util.ArrayList;
import java.util.List;

public class TabStartService extends Service {

    public static TabStartService instance;
    int longpressAppStartX, longpressAppStartY;

    ArrayList<Tab> vistabs;


    private RelativeLayout contentSection;


    private GridView tabGrid;
    int curTab;

    private GridView[] gvs;
    appCellAdapter[] ac;
    private GridView curGv;

    private RelativeLayout appContextMenuBox;
    private RelativeLayout.LayoutParams appContextMenuBoxContentLayoutParams;

    private TextView tvNotificationEnabler, tvRecentEnabler;

    private ImageButton startBtn;
    private GridView notifisGrid;

    private ImageButton[] restCmdButton = new ImageButton[6];
    private ImageButton pinBtn, coverBtn, homeBtn, moveBtn;
    private GridView cmdGrid;

    private RelativeLayout topRow;

    Drawable pinOnDrawable, pinOffDrawable, coverDrawable, homeDrawable, moveDrawable, pauseDrawable;

    ArrayList<Command> settingContextCmd;

    private LayoutInflater inflater;
    private PackageManager pm;
    private TextView txtLabel;

    public Theme curTheme;
    public int curHandleStyle;

    private int totalWidth;
    int X1;
    int Y1;

    private static View vTab;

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
        for (i = 0; i < settingContextCmd.size(); i++) {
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
            pinOnDrawable = Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.pinon7, 640), curTheme.homeActionColor, curTheme.primary_shadow, 3, false);
            pinOffDrawable = Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.pinoff, 640), curTheme.homeActionColor, curTheme.primary_shadow, 3, false);

            // The cover icon is not tinted. It only reflects whether the black-screen shield
            // setting is on.
            coverDrawable = getResources().getDrawable(Worker.getBlackScreenShield(instance,false)? R.drawable.shield_nosee:R.drawable.transparent_shield);

            homeDrawable = Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.homeicon2, 640), curTheme.homeActionColor, curTheme.primary_shadow, 3, false);
            pauseDrawable = Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.timed_pause, 640), curTheme.homeActionColor, curTheme.primary_shadow, 3, false);
            moveDrawable = Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.moveicon, 640), curTheme.homeActionColor, curTheme.primary_shadow, 3, false);


        } else {
            pinOnDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.pinon7, 640), curTheme.homeActionColor, false);
            pinOffDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.pinoff, 640), curTheme.homeActionColor, false);

            coverDrawable = getResources().getDrawable(Worker.getBlackScreenShield(instance,false)? R.drawable.shield_nosee:R.drawable.transparent_shield);

            homeDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.homeicon2, 640), curTheme.homeActionColor, false);
            pauseDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.timed_pause, 640), curTheme.homeActionColor, false);
            moveDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.moveicon, 640), curTheme.homeActionColor, false);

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

        myTabAdapter tabAdapter = new myTabAdapter();
        tabGrid.setAdapter(tabAdapter);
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
            Uri uri = Uri.parse("package:" + packageName);
            intent.setData(uri);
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
                    holder.title = (TextView) convertView.findViewById(R.id.label);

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

    enum preferAppType {
        calculator,
        calendar,
        camera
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

                    holder.icon = (ImageView) convertView.findViewById(R.id.imgIcon);
                    holder.title = (TextView) convertView.findViewById(R.id.label);

                    convertView.setTag(holder);
                }

                // If the package lookup fails, the row keeps whatever title and icon it already
                // had. On a recycled row these may belong to another app.
                try {
                    String pkgStr = resinf.get(position).activityInfo.packageName;
                    PackageInfo pinf = pm.getPackageInfo(pkgStr, 0);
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
                if (Build.VERSION.SDK_INT >= 18) instance.bindNotifiGrid();
            }
        });
    }

    private void bindNotifiGrid() {
        // This can run before the notifications grid exists, in which case nothing is bound.
        if (notifisGrid != null) {
            myNotifisAdapter notifisAdapter = new myNotifisAdapter();
            notifisGrid.setAdapter(notifisAdapter);
        }
    }

    enum getCommandType {
        getAll,
        getCmdGridCommands,
        getSettingContextCommands
    }

}
