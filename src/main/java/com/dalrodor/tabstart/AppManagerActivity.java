/*
 * Shows the enabled app tabs in one grid and the apps of the selected tab in a second grid.
 * Dragging an app onto another tab reassigns it, and dragging it onto one of three command buttons
 * launches it, opens its system info page or asks to uninstall it. onResume reloads the tabs,
 * rebuilds one adapter per tab and the groups array of tab views, and shows the last tab. Tab
 * clicks, drops and the view-mode toggle all go through updateCurTabAndAppGrid, which swaps the
 * app grid's adapter and resets the tab backgrounds. A static instance, set in onResume and
 * cleared in onPause, lets refreshCurGvFromoutside reach the resumed activity.
 */
package com.dalrodor.tabstart;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class AppManagerActivity extends AppCompatActivity {
	/**
	 * Picks both the cell layout that AppCellAdapter.getView inflates and the column count of gvs:
	 * listview uses one column and full names, thumbview uses four columns and names cut by
	 * Worker.getMax to 18.
	 */
	private enum AppViewMode {listview, thumbview}

	private ImageButton viewModeBtn, appInfoBtn, unistallBtn;
	/**
	 * Set in onResume and cleared in onPause, so it is non-null only while an instance is resumed;
	 * refreshCurGvFromoutside reads it, and the tab long-click uses it as the intent context.
	 */
	private static AppManagerActivity instance;
	private IntentFilter iFilter3;
	private BroadcastReceiver appInstallationReceiver;
	/**
	 * One slot per tab position, filled by myTabAdapter.getView as tab views are bound, so a slot
	 * stays null until then; unhighlightAllgroup checks for that.
	 */
	private LinearLayout[] groups;
	private GridView gvs, gvTab;
	private ImageButton launchBtn;
	private Handler handler;
	/**
	 * A position into tabs, groups and cellAdapters, not a tab ID; onResume resets it to the last
	 * tab.
	 */
	private int curTabPosition;
	private ArrayList<Tab> tabs;
	private AppViewMode curAppViewMode = AppViewMode.listview;
	private View.OnDragListener dragOnTabs, dragOnCmdBtn;
	/**
	 * Parallel to tabs: the adapter at position i is built with the tabID of tabs.get(i).
	 */
	private AppCellAdapter[] cellAdapters;
	private RelativeLayout cmdBtnRL;
	private LayoutInflater inflater;
	/**
	 * Static so it outlives a recreated activity; onResume compares it with the stored language to
	 * detect a change.
	 */
	private static String curLang = "";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new Handler();
		inflater = LayoutInflater.from(this);

		// Update language
		String lang = Worker.getLanguage(this, "");
		// Only a non-empty stored language is applied; otherwise the resources keep their current
		// locale.
		if (!lang.equals(""))
			Worker.setLocale(this, lang, getResources().getDisplayMetrics());

		// Runs after the locale update so the inflated layout takes its strings from the chosen
		// language.
		setContentView(R.layout.activity_app_manager);
		findViewById(R.id.optionBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AppManagerActivity.this, PreferencesActivity.class);
				startActivity(intent);
			}
		});
		findViewById(R.id.exitBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		cmdBtnRL = findViewById(R.id.cmdBtnRL);
		viewModeBtn = findViewById(R.id.viewModeBtn);
		// The button shows the icon of the mode a tap switches to, not the mode now in use.
		if (curAppViewMode == AppViewMode.listview)
			viewModeBtn.setImageDrawable(getResources().getDrawable(R.drawable.thumbviewicon));
		else
			viewModeBtn.setImageDrawable(getResources().getDrawable(R.drawable.listviewicon));
		viewModeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (curAppViewMode == AppViewMode.listview) {
					curAppViewMode = AppViewMode.thumbview;
					viewModeBtn.setImageDrawable(getResources().getDrawable(R.drawable.listviewicon));
					gvs.setNumColumns(4);
				} else {
					viewModeBtn.setImageDrawable(getResources().getDrawable(R.drawable.thumbviewicon));
					curAppViewMode = AppViewMode.listview;
					gvs.setNumColumns(1);
				}
				// Re-setting the adapter makes the grid bind its cells afresh, so getView inflates
				// the layout that matches the new mode.
				updateCurTabAndAppGrid();
			}
		});
		// Shared by every tab cell through myTabAdapter.getView; dropping an app on a tab moves
		// the app to that tab.
		dragOnTabs = new View.OnDragListener() {
			@Override
			public boolean onDrag(View v, DragEvent event) {
				// Handles each of the expected events
				View selfview = (View) event.getLocalState();
				switch (event.getAction()) {
					// The true returned for this event keeps the view receiving the later events
					// of the same drag.
					case DragEvent.ACTION_DRAG_STARTED:
						break;

					case DragEvent.ACTION_DRAG_ENTERED:
						highlightGroup(v);
						break;

					case DragEvent.ACTION_DRAG_ENDED:
						unhighlightAllgroup();
						break;

					case DragEvent.ACTION_DROP:
						// The package name comes from the icon tag set in AppCellAdapter.getView,
						// and the tab ID from the label tag set in myTabAdapter.getView.
						String appID = (String) selfview.findViewById(R.id.imgIcon).getTag();
						int tabID = Integer.parseInt(v.findViewById(R.id.label).getTag().toString());

						// Record the first visible position so the scroll position can be restored
						int firstVisiblePos = gvs.getFirstVisiblePosition();

						// Called before the grid is re-bound, so the refreshed grid reflects
						// Worker's handling of the assignment.
						Worker.assignGroup(AppManagerActivity.this, appID, tabID, true);

						// Re-setting the adapter scrolls the grid back to the top, which is why
						// the first visible position is saved before this call and restored after
						// it.
						updateCurTabAndAppGrid();

						// Restore the scroll position in listview mode
						if (curAppViewMode == AppViewMode.listview)
							gvs.setSelection(firstVisiblePos);

						// Signal TabStartService to update its tabs
						TabStartService.assignAppCellAdaptersFromoutside();

						break;

					case DragEvent.ACTION_DRAG_EXITED:
						unhighlightAllgroup();
						break;
				}
				return true;
			}
		};

		gvTab = findViewById(R.id.gvTab);
		gvs = findViewById(R.id.gvs);


		// Init cmd icon relative layout items
		launchBtn = findViewById(R.id.launchBtn);
		appInfoBtn = findViewById(R.id.appInfoBtn);
		unistallBtn = findViewById(R.id.uninstallBtn);

		// Shared by the three command buttons, whose tag gives an index that selects the action: 0
		// launches the app, 1 opens its info page and 2 asks to uninstall it.
		dragOnCmdBtn = new View.OnDragListener() {
			@Override
			public boolean onDrag(View v, DragEvent event) {
				// Handles each of the expected events
				View selfview = (View) event.getLocalState(); // getLocalState() returns the value passed to the last startDrag(...) invocation
				switch (event.getAction()) {
					case DragEvent.ACTION_DRAG_STARTED:
						break;

					case DragEvent.ACTION_DRAG_ENTERED:
						// Highlight the background of that cell
						int cmdIndex = Integer.parseInt(v.getTag().toString());
						highlightCmd(cmdIndex);
						break;

					// Drag-ended reaches every view that accepted the drag, so the panel that the
					// long click showed is hidden here even when the drop missed the buttons.
					case DragEvent.ACTION_DRAG_ENDED:
						unHighlightAllCmd();
						cmdBtnRL.setVisibility(View.GONE);
						break;

					case DragEvent.ACTION_DROP:
						// Retrieve the dragged icon info
						String pkgName = (String) selfview.findViewById(R.id.imgIcon).getTag();

						// Determine which command button the app was dropped on
						int index = Integer.parseInt(v.getTag().toString());
						switch (index) {
							case 0:
								// The lookup is by package name, so an unknown package does
								// nothing; a failed launch shows a toast naming the app.
								Worker.PInfo pinfo = Worker.allPInfo.get(pkgName);
								if (pinfo != null) {
									try {
										startActivity(pinfo.mLaunchIntent);

									} catch (Exception e1) {
										Toast.makeText(AppManagerActivity.this, pinfo.mAppName + " " + getString(R.string.fail_to_launch_notice), Toast.LENGTH_SHORT).show();
									}
								}
								break;

							case 1:
								openAppInfoPage(pkgName);
								break;

							case 2:
								// ACTION_DELETE with a package: URI asks the system to show its
								// uninstall confirmation for that package.
								Intent intent2 = new Intent(Intent.ACTION_DELETE);
								intent2.setData(Uri.parse("package:" + pkgName));
								startActivity(intent2);
								break;

						}

						break;

					case DragEvent.ACTION_DRAG_EXITED:
						unHighlightAllCmd();
						break;
				}
				return true;
			}
		};
		launchBtn.setOnDragListener(dragOnCmdBtn);
		appInfoBtn.setOnDragListener(dragOnCmdBtn);
		unistallBtn.setOnDragListener(dragOnCmdBtn);


	}


	@Override
	protected void onResume() {
		super.onResume();
		instance = this;

		// Track language change
		boolean restart = false;
		String lang = Worker.getLanguage(this, "");
		// An empty curLang means this is the first resume in the process, so the language is only
		// recorded; otherwise a changed language finishes and restarts the activity so its layouts
		// reload in the new locale.
		if (!curLang.equals(lang)) {
			if (!curLang.equals("")) {
				restart = true;
				finish();
				startActivity(new Intent(this, AppManagerActivity.class));
			} else
			   restart = false;
			curLang = lang;
		}

		// A restarting instance skips registration; the new instance registers in its own
		// onResume.
		if (!restart) {
			// Register appInstallationReceiver
			registerAppInstallationReceiver();
		}

		Tab.load(this);
		tabs = Tab.enabledAppTabs;
		// Starts on the last enabled tab.
		curTabPosition = tabs.size() - 1;

		// create a LinearLayout array to store those tabs
		groups = new LinearLayout[tabs.size()];

		// Populate the tab icons
		gvTab.setAdapter(new myTabAdapter());

		// Init cellAdapters for gridviews
		cellAdapters = new AppCellAdapter[tabs.size()];
		for (int i = 0; i < cellAdapters.length; i++)
			cellAdapters[i] = new AppCellAdapter(this, tabs.get(i).tabID);

		// Assign cellAdapters to the gridvew
		gvs.setAdapter(cellAdapters[curTabPosition]);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// un-register appInstallationReceiver
		unregisterAppInstallationReceiver();
		instance = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void registerAppInstallationReceiver() {
		// The static flag on the receiver class prevents a second registration while one is
		// active.
		if (Receiver_AppInstallation.Registered)
			return;

		try {
			appInstallationReceiver = new Receiver_AppInstallation();
			iFilter3 = new IntentFilter();
			iFilter3.addCategory(Intent.CATEGORY_DEFAULT);
			iFilter3.addAction(Intent.ACTION_PACKAGE_ADDED);
			iFilter3.addAction(Intent.ACTION_PACKAGE_CHANGED);
			iFilter3.addAction(Intent.ACTION_PACKAGE_INSTALL);
			iFilter3.addAction(Intent.ACTION_PACKAGE_REMOVED);
			iFilter3.addAction(Intent.ACTION_PACKAGE_REPLACED);
			iFilter3.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
			// Package broadcasts carry a package: data URI, and a filter without this scheme would
			// not match them.
			iFilter3.addDataScheme("package");
			registerReceiver(appInstallationReceiver, iFilter3);
			Receiver_AppInstallation.Registered = true;
		} catch (Exception e) {
		}
	}

	private void unregisterAppInstallationReceiver() {
		try {
			// Unregisters only a receiver this instance created, and then clears the shared flag
			// so the next onResume can register again.
			if (appInstallationReceiver != null) {
				if (Receiver_AppInstallation.Registered) {
					unregisterReceiver(appInstallationReceiver);
					Receiver_AppInstallation.Registered = false;
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Clears all three first, then paints only the button at the index yellow; any other index
	 * leaves all of them transparent.
	 */
	private void highlightCmd(int index) {
		unHighlightAllCmd();
		switch (index) {
			case 0:
				launchBtn.setBackgroundColor(Color.YELLOW);
				appInfoBtn.setBackgroundColor(Color.TRANSPARENT);
				unistallBtn.setBackgroundColor(Color.TRANSPARENT);
				break;

			case 1:
				launchBtn.setBackgroundColor(Color.TRANSPARENT);
				appInfoBtn.setBackgroundColor(Color.YELLOW);
				unistallBtn.setBackgroundColor(Color.TRANSPARENT);
				break;

			case 2:
				launchBtn.setBackgroundColor(Color.TRANSPARENT);
				appInfoBtn.setBackgroundColor(Color.TRANSPARENT);
				unistallBtn.setBackgroundColor(Color.YELLOW);
				break;

			default:
				launchBtn.setBackgroundColor(Color.TRANSPARENT);
				appInfoBtn.setBackgroundColor(Color.TRANSPARENT);
				unistallBtn.setBackgroundColor(Color.TRANSPARENT);
				break;
		}
	}

	private void unHighlightAllCmd() {
		launchBtn.setBackgroundColor(Color.TRANSPARENT);
		appInfoBtn.setBackgroundColor(Color.TRANSPARENT);
		unistallBtn.setBackgroundColor(Color.TRANSPARENT);
	}

	/**
	 * The identity check limits the yellow highlight to the tab cell views stored in groups.
	 */
	private void highlightGroup(View v) {
		unhighlightAllgroup();
		// Only highlight views that are one of the tab groups
		for (int i = 0; i < groups.length; i++) {
			if (v == groups[i]) {
				v.setBackgroundColor(Color.YELLOW);
				return;
			}
		}
	}

	private void unhighlightAllgroup() {
		for (int i = 0; i < groups.length; i++) {
			if (groups[i] != null) {
				// The current tab stays white after clearing, matching the background
				// myTabAdapter.getView gives it.
				groups[i].setBackgroundColor(i == curTabPosition ? Color.WHITE : Color.TRANSPARENT);
				groups[i].invalidate();
			}
		}
	}


	/**
	 * no is a tab ID and serves as the index into Worker.mDataApp for this adapter's app list.
	 */
	private class AppCellAdapter extends BaseAdapter {
		Context mContext;
		int no;

		public AppCellAdapter(Context context, int no) {
			mContext = context;
			this.no = no;

		}

		@Override
		public int getCount() {
			try {
				// Any exception, such as a missing list, reports zero items, so the grid shows
				// nothing instead of failing.
				return Worker.mDataApp[no].size();
			} catch (Exception e) {
				return 0;
			}
		}

		@Override
		public Object getItem(int position) {
			return Worker.mDataApp[no].get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view keeps the layout it was inflated with, so a mode change relies on
			// the adapter being set again.
			final Worker.PInfo dataItem = (Worker.PInfo) getItem(position);
			ViewHolder viewHolder;
			if (convertView == null) {
				if (curAppViewMode == AppViewMode.listview)
					convertView = LayoutInflater.from(mContext).inflate(R.layout.appcell2, parent, false);
				else
					convertView = LayoutInflater.from(mContext).inflate(R.layout.appcell3, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.text = convertView.findViewById(R.id.label);
				viewHolder.image = convertView.findViewById(R.id.imgIcon);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.image.setImageDrawable(Worker.getIcon(dataItem.mPackageInfo));
			// The package name on the icon tag is what both drag listeners read on a drop.
			viewHolder.image.setTag(dataItem.mPkgName);
			if (curAppViewMode == AppViewMode.listview)
				viewHolder.text.setText(dataItem.mAppName);
			else
				viewHolder.text.setText(Worker.getMax(dataItem.mAppName, 18));

			// Necessary codes to incorporate long click actions
			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					// The clip data is empty; the dragged cell view itself travels as local state,
					// which this activity's listeners cast back to a View.
					ClipData data = ClipData.newPlainText("", "");
					View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
					TabStartService.vibrate(AppManagerActivity.this, 75);
					view.startDrag(data, shadowBuilder, view, 0);

					// display the command buttons for moving the clicked app
					cmdBtnRL.setVisibility(View.VISIBLE);
					return true;
				}
			});


			// Necessary codes to incorporate click actions
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						mContext.startActivity(dataItem.mLaunchIntent);

					} catch (Exception e1) {
						Toast.makeText(mContext, getString(R.string.fail_to_launch_notice), Toast.LENGTH_SHORT).show();
					}
				}
			});

			return convertView;
		}


		class ViewHolder {
			public TextView text;
			public ImageView image;
		}

	}

	/**
	 * Binds one cell per enabled tab and registers each cell's view, tab ID, click, long-click and
	 * drop handling.
	 */
	private class myTabAdapter extends BaseAdapter {
		public myTabAdapter() {
		}

		@Override
		public int getCount() {
			if (tabs == null)
				return 0;
			return tabs.size();
		}

		@Override
		public Object getItem(int position) {
			return tabs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			final Tab tab = tabs.get(position);

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.tabcell_apporganizer, parent, false);
				holder = new ViewHolder();
				holder.text = convertView.findViewById(R.id.label);
				holder.image = convertView.findViewById(R.id.imgIcon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.text.setText(tab.tabCustomizedDescription);
			holder.text.setMaxLines(1);
			holder.image.setImageDrawable(tab.tabCustomizedIcon);

			// Keep the tab views so their background can be highlighted
			groups[position] = (LinearLayout) convertView;
			// The tab ID on the label is what dragOnTabs parses on a drop.
			groups[position].findViewById(R.id.label).setTag(tab.tabID);

			// Make the background of the current tab white
			convertView.setBackgroundColor(position == curTabPosition ? Color.WHITE : Color.TRANSPARENT);

			// define OnClick listener
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Remember the clicked tab number and set app grid to the latest
					curTabPosition = position;
					updateCurTabAndAppGrid();
				}
			});

			// Incorporate long click action to the tab
			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					// Open tab customizer for editing this tab
					Intent intent = new Intent(instance, TabCustomizerActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("action", "edit");
					intent.putExtra("tabID", tab.tabID);
					startActivity(intent);

					return true;
				}
			});


			// define OnDrag listener

			convertView.setOnDragListener(dragOnTabs);

			return convertView;
		}


		class ViewHolder {
			public TextView text;
			public ImageView image;
		}

	}

	/**
	 * Shared by tab clicks, drops and the view-mode toggle: it shows the current tab's apps and
	 * restores the white background on the current tab only.
	 */
	private void updateCurTabAndAppGrid() {
		// Update the gridview
		gvs.setAdapter(cellAdapters[curTabPosition]);

		// Un-highlight the group
		unhighlightAllgroup();
	}

	/**
	 * The handler was created in onCreate on the main thread, so posted actions run there.
	 */
	private void postToUI(Runnable action) {
		handler.post(action);
	}

	/**
	 * Does nothing when no instance is resumed.
	 */
	public static void refreshCurGvFromoutside() {
		final AppManagerActivity activity = instance;
		if (activity != null) {
			activity.postToUI(new Runnable() {
				@Override
				public void run() {
					// The handler was created in onCreate on the main thread, so this runs on the
					// UI thread. The activity read above is used, since onPause may clear instance first.
					activity.instanceRefreshCurGv();
				}
			});
		}
	}

	/**
	 * Re-binds the current tab's apps while keeping the scroll position in list mode, as the tab
	 * drop handler does.
	 */
	private void instanceRefreshCurGv() {
		int firstVisiblePos = gvs.getFirstVisiblePosition();
		gvs.setAdapter(cellAdapters[curTabPosition]);
		if (curAppViewMode == AppViewMode.listview)
			gvs.setSelection(firstVisiblePos);
		gvs.requestLayout();
		gvs.invalidate();
	}

	/**
	 * Any failure to start the settings page is ignored, so the drop has no visible effect.
	 */
	private void openAppInfoPage(String pkgName) {
		try {
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.parse("package:" + pkgName);
			intent.setData(uri);
			startActivity(intent);
		} catch (Exception e) {
		}
	}
}
