package com.dalrodor.tabstart;

import android.app.Service;
import android.graphics.drawable.Drawable;
import android.widget.GridView;
import java.util.ArrayList;

public class TabStartService extends Service {

	private GridView cmdGrid;
	private Command[] cm;

	/**
	 * The different actions we support
	 */
	enum cmdFunc {
		orientation, textAssistant, voiceAssistant, flashLight, ringVolume, mediaVolume, calculator, calendar,
		/**
		 * powermenu has no Command built in getCommands, so it never appears in a returned list.
		 */
		screenOff, camera, setting, screenshot, notification, wifi, hotspot, bluetooth, flighmode, mobiledata, location, powermenu, brightness
	}

	/**
	 * An action or Command to perform
	 */
	private class Command {
		String cmdDescription;
		Drawable cmdIcon;
		cmdFunc cmdFunc;

		Command(String cmdDescription, Drawable cmdIcon, cmdFunc cmdFunc) {
			this.cmdDescription = "Command";
			this.cmdIcon = null;
			this.cmdDescription = cmdDescription;
			this.cmdIcon = cmdIcon;
			this.cmdFunc = cmdFunc;
		}
	}

	private Command cm0, cm1, cm2, cm3, cm4, cm5, cm6, cm7, cm8, cm9, cm10, cm11, cm12, cm13, cm14, cm15, cm16, cm17,
			cm18, cm19;

	enum getCommandType {
		getAll, getCmdGridCommands, getSettingContextCommands
	}

	/**
	 * Each entry is an index into cm, valid from 0 to 19. A value outside that range throws when
	 * getCommands reads it, and a duplicate adds the same Command twice. Each array must be set
	 * before its list is requested.
	 */
	public int cmdGridCommands[];
	public int settingContextCommands[];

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

	String wifiString;
	String googleTextAssistantString;
	String googleVoiceAssistantString;
	String screenOffString;
	String brightnessString;
	String screenOrientationLockString;
	String mediaVolumeMuteString;
	String ringerVolumeMuteString;
	String screenShotString;
	String flashLightString;
	String cameraString;
	String calculatorString;
	String settingString;
	String calendarString;
	String notificationString;
	String hotspotString;
	String bluetoothString;
	String flightmodeString;
	String mobiledataString;
	String locationString;

	// icons
	Drawable calDrawable;
	Drawable settingDrawable;
	Drawable calcDrawable;
	Drawable screenoffDrawable;
	Drawable ringVolumeDrawable;
	Drawable mediaVolumeDrawable;
	Drawable cameraDrawable;
	Drawable flashLightOnDrawable;
	Drawable screenshotDrawable;
	Drawable notificationDrawbale;
	Drawable wifiOnDrawable;
	Drawable hotspotOnDrawable;
	Drawable bluetoothOnDrawable;
	Drawable flightmodeOnDrawable;
	Drawable brightnessAutoDrawable;
	Drawable mobiledataOnDrawable;
	Drawable locationOnDrawable;
	Drawable screenAutorotateDrawable;
	Drawable textAssistantDrawable;
	Drawable voiceAssistantDrawable;

	private void bindCmdGrid() {
		myCmdAdapter cmdadapter = new myCmdAdapter(this);
		// cmdGrid must be assigned before this runs, or the call throws on null.
		cmdGrid.setAdapter(cmdadapter);

	}

}
