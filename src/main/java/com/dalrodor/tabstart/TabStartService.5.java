package com.dalrodor.tabstart;

import android.app.Service;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Build;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class TabStartService extends Service {

	/**
	 * One slot per context command: the loop below indexes this array with the same idx as
	 * settingContextCmd, so that list must hold at most 6 entries or the rebind step throws.
	 */
	private ImageButton[] restCmdButton = new ImageButton[6];

	private static Camera camera = null;
	public static boolean isFlashOn = false;
	private static boolean flashInit = false;
	boolean flashOn = false;
	
	Drawable flashLightOnDrawable;
	Drawable flashLightOffDrawable;
	Drawable flashLightDisableDrawable;
	Drawable wifiOnDrawable;
	Drawable wifiOffDrawable;
	Drawable hotspotOnDrawable;
	Drawable hotspotOffDrawable;
	Drawable bluetoothOnDrawable;
	Drawable bluetoothOffDrawable;
	Drawable mobiledataOnDrawable;
	Drawable mobiledataOffDrawable;
	Drawable flightmodeOnDrawable;
	Drawable flightmodeOffDrawable;
	Drawable locationOnDrawable;
	Drawable locationOffDrawable;
	Drawable ringVolumeDrawable;
	Drawable ringVolumeMuteDrawable;
	Drawable mediaMuteVolumeDrawable;
	Drawable mediaVolumeDrawable;

	int dp64;
	int longpressstartx;
	int X1;
	
	enum cmdFunc {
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

	private RelativeLayout settingContextMenuBox;
	private RelativeLayout.LayoutParams settingContextMenuBoxContentLayoutParams;
	ArrayList<Command> settingContextCmd;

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
				int imgsize = dp64;
				int spitup = (int) (imgsize * 1.5f);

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



}
