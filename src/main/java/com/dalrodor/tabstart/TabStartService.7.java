package com.dalrodor.tabstart;

import android.app.Service;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.ArrayList;

public class TabStartService extends Service {

	public static TabStartService instance;
	private static WindowManager wm;
	private static View vTab;
	public ImageButton startHandle;

	private RelativeLayout.LayoutParams startHandleLayoutParams;

	appCellAdapter[] ac;
	private GridView curGv;
	private GridView[] gvs;
	Drawable handleIcon;
	Drawable horistrip;
	private ImageButton imgScrollDown;
	private ImageButton imgScrollUp;
	private ImageButton imgTabScrollDown;
	private ImageButton imgTabScrollUp;
	public int mScreenHeight;
	public int mScreenWidth;
	private Button moveDoneBtn;
	private TextView moveHintTv;
	private RelativeLayout panelBox;
	Runnable recalcOffsetRunnable;
	private RelativeLayout startBox;
	private ImageButton startBtn;
	private GridView tabGrid;
	ArrayList<Tab> vistabs;
	public boolean mLeftHanded = false;
	int curTab;
	int curScrollDirection;
	int curTabScrollDirection;
	public Theme curTheme;
	boolean movenow;
	public int curHandleStyle;

	final int moveModeBackColor;

	int handleX, handleY, handleWidth, handleHeight, iconConst;

	Runnable showScreenTabRunnable;
	private static WindowManager.LayoutParams vTabParams;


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

	int iconLength, iconBreadth, handleDock, margin, fatIconWidth, fatIconHeight;
	public final Drawable[] handleIcons;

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

	boolean suppressShowScreenTab, ignoreActionMoveTillHide;

	long quicktapThreshold;

	private int totalHeight, totalWidth;
	int X2, X3, Y6;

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
					if (Build.VERSION.SDK_INT >= 18) {
						MyNotificationListenerService.invalidateNotifications();
					}
					instance.decorPanel();
				}
			});
		}
	}

	private int startBtnWidth, startBtnHeight;
	int offsetHorizontal, offsetVertical;
	int[] startBtnTopLeft;
}
