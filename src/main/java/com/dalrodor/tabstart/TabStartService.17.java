package com.dalrodor.tabstart;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;

public class TabStartService extends Service {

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
                holder.text = (TextView) cell.findViewById(R.id.label);
                holder.image = (ImageView) cell.findViewById(R.id.imgIcon);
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
				holder.text = (TextView) cell.findViewById(R.id.label);

				// text takes three quarters of the tab width
				updateWidthHeight(holder.text.getLayoutParams(),
						(int) (1.0f * (mTabW - (mLeftHanded ? 0 : dp4)) * 3 / 4), mTabH);

				// icon takes the remaining quarter
				holder.image = (ImageView) cell.findViewById(R.id.imgIcon);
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

				holder.text = (TextView) cell.findViewById(R.id.label);
				holder.image = (ImageView) cell.findViewById(R.id.imgIcon);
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
						ImageView iv = (ImageView) v.findViewById(R.id.imgIcon);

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
				holder.text = (TextView) cell.findViewById(R.id.label);
				holder.image = (ImageView) cell.findViewById(R.id.imgIcon);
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


	/**
	 * Static reference to the running service, used by the adapters to reach resources and start
	 * activities.
	 */
	public static TabStartService instance;

	/**
	 * Static, so the link list is shared by every instance of the service.
	 */
	private static ArrayList<Worker.link> allLinks;

	private int mTabW, mTabH;

	public Theme curTheme;

	/**
	 * Index into vistabs of the selected tab.
	 */
	int curTab;
	Worker.PInfo curPi;
	Worker.link curLi;
	Worker.notifi curNi;

	// anchor of the last long press, used to place the context menu
	int longpressAppStartX, longpressAppStartY;

	ArrayList<Tab> vistabs;

	private LayoutInflater inflater;
	private PackageManager pm;

	private ImageButton dismissNotifisBtn, clearNotifisBtn, openAppNotificationPrefsBtn, launchNotifiBtn;
	private ImageButton launchLinkBtn, editLinkBtn;
	private ImageButton actionAppInfoBtn, actionLaunchBtn, actionUninstallAppBtn, actionChangeGroupBtn;

	Drawable webIcon, mailIcon, baseIcon;
	public boolean mLeftHanded = false;
	public boolean showAppName = true;

	enum preferAppType {
		calculator,
		calendar,
		camera
	}

	public enum tempShieldColor {
		undefined,
		black,
		transparent
	}

	enum homeactions {
		donothing,
		thisapp,
		alarm,
		pin,
		shield,
		home,
		move
	}

	public enum rollAction {
		screenoff,
		screenshield,
		nothing,
		showspot
	}

}
