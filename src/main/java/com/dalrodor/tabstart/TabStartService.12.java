package com.dalrodor.tabstart;

import android.app.Service;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import java.util.ArrayList;

public class TabStartService extends Service {

	/**
	 * Y of the last processed move in raw screen pixels, or -1 when no baseline is set.
	 */
	float longpresslasty;
	/**
	 * Raw screen coordinates of the latest touch on an adjustable button.
	 */
	private int curXInt;
	private int curYInt;
	/**
	 * Set once a press on that button becomes a long press or drag. It blocks the tap on release
	 * and routes grid touches back to the button.
	 */
	boolean processLongSingleBrightness;
	boolean processLongSingleMute;
	boolean processLongSingleMediaMute;
	/**
	 * True after the first adjustment of the current gesture has passed the 7-pixel threshold.
	 */
	boolean adjOnce;
	/**
	 * Set on release so a long-click that fires after the gesture ends is ignored.
	 */
	boolean ignoreLong;

	int longpressstartx;
	int longpressstarty;

	private GridView cmdGrid;

	/**
	 * Commands dispatched through executeCommand.
	 */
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
		brightness,
	}
	/**
	 * App kinds whose preferred app can be changed by long-pressing their button.
	 */
	enum preferAppType {
		calculator,
		calendar,
		camera,
	}
	private static Camera camera;

	/**
	 * Six slots used by the setting context menu.
	 */
	private ImageButton[] restCmdButton = new ImageButton[6];
	private ImageButton rotationBtn,portraitBtn,autoRotateBtn,landscapeBtn;
	private ImageButton settingBtn;
	private ImageButton calculatorButton;
	private ImageButton calendarButton;
	private ImageButton cameraButton;
	private ImageButton muteBtn;
	private ImageButton muteMediaBtn;
	private ImageButton flashLightBtn;
	private ImageButton wifiBtn;
	private ImageButton hotspotBtn;
	private ImageButton bluetoothBtn;
	private ImageButton mobiledataBtn;
	private ImageButton brightnessBtn;
	private ImageButton flightmodeBtn;
	private ImageButton locationBtn;
	private ImageButton screenOffBtn;
	private ImageButton screenShotBtn;
	private ImageButton voiceAssistantBtn;
	private ImageButton textAssistantBtn;
	ArrayList<Command> settingContextCmd;
	boolean insideAdj;

	Drawable screenoffDrawable;
	Drawable screenshotDrawable;
	Drawable voiceAssistantDrawable;
	Drawable textAssistantDrawable;
	Drawable brightnessAutoDrawable;
	Drawable settingDrawable;
	Drawable calcDrawable;
	Drawable calDrawable;
	Drawable cameraDrawable;
	/**
	 * Pixels of vertical drag per adjustment step. It must be positive.
	 */
	int deltaFactorAdj;

	/**
	 * Builds every command button and wires its handlers. cmdGrid must already exist. Each handler
	 * that runs a command then calls hidePanelShowStartBox.
	 */
	private void createCmdButtons(){
		settingBtn = createCmdImageButton();
		settingBtn.setImageDrawable(settingDrawable);
		settingBtn.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						executeCommand(TabStartService.this,cmdFunc.setting);
						hidePanelShowStartBox();
					}
				});
		settingBtn.setOnLongClickListener(
				new View.OnLongClickListener() {
					public boolean onLongClick(View view) {
						int[] location=new int[2];
						settingBtn.getLocationOnScreen(location);
						// Anchor point at the bottom centre of the pressed button, in screen
						// coordinates, set before the menu is shown.
						longpressstartx = location[0]+settingBtn.getWidth()/2;
						longpressstarty = location[1]+settingBtn.getHeight();
						// Only the first settingContextCmd.size() slots are cleared, so that list
						// must hold no more than six entries or the index runs past restCmdButton.
						for (int i = 0; i<settingContextCmd.size(); i++){
							restCmdButton[i].setTag(null);
							restCmdButton[i].setBackgroundDrawable(null);
						}
						longVibrate();
						showSettingContextMenu();
						return true;
					}
				});

		calculatorButton = createCmdImageButton();
		calculatorButton.setImageDrawable(calcDrawable);

		calculatorButton.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						executeCommand(TabStartService.this,cmdFunc.calculator);
						hidePanelShowStartBox();
					}
				});
		// A long press opens the preferred-app choice instead of launching the app.
		calculatorButton.setOnLongClickListener(
				new View.OnLongClickListener() {
					public boolean onLongClick(View view) {
						openChangePreferAppPage(preferAppType.calculator);
						hidePanelShowStartBox();
						return true;
					}
				});

		calendarButton = createCmdImageButton();
		calendarButton.setImageDrawable(calDrawable);
		calendarButton.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {

						executeCommand(TabStartService.this,cmdFunc.calendar);
						hidePanelShowStartBox();
					}
				});
		calendarButton.setOnLongClickListener(
				new View.OnLongClickListener() {
					public boolean onLongClick(View view) {
						openChangePreferAppPage(preferAppType.calendar);
						hidePanelShowStartBox();
						return true;
					}
				});

		cameraButton = createCmdImageButton();
		cameraButton.setImageDrawable(cameraDrawable);
		cameraButton.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {

						executeCommand(TabStartService.this,cmdFunc.camera);
						hidePanelShowStartBox();
					}
				});
		cameraButton.setOnLongClickListener(
				new View.OnLongClickListener() {
					public boolean onLongClick(View view) {
						openChangePreferAppPage(preferAppType.camera);
						hidePanelShowStartBox();
						return true;
					}
				});

		muteBtn = createCmdImageButton();
		muteBtn.setOnTouchListener(
				new View.OnTouchListener() {
					public boolean onTouch(View view, MotionEvent motionEvent) {
						curXInt = (int) (motionEvent.getRawX());
						curYInt = (int) (motionEvent.getRawY());
						// Returning false lets the view start its own press and long-press
						// detection. Every flag from the previous gesture is cleared here.
						if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
							processLongSingleBrightness = false;
							processLongSingleMute = false;
							processLongSingleMediaMute = false;
							longpresslasty = -1;
							adjOnce = false;
							ignoreLong = false;
							return false;
						} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
							// Consuming UP means the view never sees it and never performs its own
							// click. The ring command runs only when the finger lifts inside the
							// button and no drag or long press took place.
							int[] location = new int[2];
							muteBtn.getLocationOnScreen(location);
							insideAdj = isWithin(curXInt, location[0], location[0] + muteBtn.getWidth())
									&& isWithin(curYInt, location[1], location[1] + muteBtn.getHeight());
							if (insideAdj && !processLongSingleMute) {
								executeCommand(TabStartService.this, cmdFunc.ringVolume);
								hidePanelShowStartBox();
							}
							processLongSingleBrightness = false;
							processLongSingleMute = false;
							processLongSingleMediaMute = false;
							// The view's pending long-press check is not cancelled when UP is
							// consumed, so this flag turns a late long-click callback into a
							// no-op.
							ignoreLong = true;
							return true;
						} else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
							// -1 marks that no baseline exists yet, so the first MOVE only records
							// it.
							if (longpresslasty == -1) {
								longpresslasty = curYInt;
							} else {
								// Upward drag is positive. For example, last 500, current 470 and
								// deltaFactorAdj 10 give 3 steps. A zero deltaFactorAdj makes the
								// quotient infinite, and Math.round clamps it to
								// Integer.MAX_VALUE.
								float dyi = Math.round((float) (longpresslasty - curYInt) / (float) (deltaFactorAdj));
								if (adjOnce) {
									Worker.adjustVolume(TabStartService.this,true, (int) dyi);
									longpresslasty = curYInt;
									// Marks the gesture as a drag, which suppresses the tap on
									// release and makes the grid forward later events.
									processLongSingleMute = true;
								} else if (Math.abs(longpresslasty - curYInt) > 7) {
									adjOnce = true;
									Worker.showAdjustVolumes(TabStartService.this);
									Worker.adjustVolume(TabStartService.this,true, (int) dyi);
									longpresslasty = curYInt;
									processLongSingleMute = true;
								}

							}
							return true;
						}
						motionEvent.getAction();
						return false;
					}
				}
		);
		muteBtn.setOnLongClickListener(
				new View.OnLongClickListener() {
					public boolean onLongClick(View view) {
						if (!ignoreLong) {
							longVibrate();
							Worker.showAdjustVolumes(TabStartService.this);
							// Resets the baseline so the next move starts measuring from where the
							// finger is now. Setting the flag both suppresses the tap and starts
							// grid forwarding.
							longpresslasty = -1;
							processLongSingleMute = true;
						}
						return false;
					}
				}
		);


		//-------MuteMedia----------

		muteMediaBtn = createCmdImageButton();
		// Same tap, drag and long-press scheme as the ring volume button, but it drives media
		// volume and its own flag.
		muteMediaBtn.setOnTouchListener(
				new View.OnTouchListener() {
					public boolean onTouch(View view, MotionEvent motionEvent) {
						curXInt = (int) (motionEvent.getRawX());
						curYInt = (int) (motionEvent.getRawY());
						if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
							processLongSingleBrightness = false;
							processLongSingleMute = false;
							processLongSingleMediaMute = false;
							longpresslasty = -1;
							adjOnce = false;
							ignoreLong = false;
							return false;
						} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
							int[] location = new int[2];
							muteMediaBtn.getLocationOnScreen(location);
							insideAdj = isWithin(curXInt, location[0], location[0] + muteMediaBtn.getWidth())
									&& isWithin(curYInt, location[1], location[1] + muteMediaBtn.getHeight());
							if (insideAdj && !processLongSingleMediaMute) {
								executeCommand(TabStartService.this, cmdFunc.mediaVolume);
								hidePanelShowStartBox();
							}
							processLongSingleBrightness = false;
							processLongSingleMute = false;
							processLongSingleMediaMute = false;
							ignoreLong = true;
							return true;
						} else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
							if (longpresslasty == -1) {
								longpresslasty = curYInt;
							} else {
								float dyi = Math.round((float) (longpresslasty - curYInt) / (float) (deltaFactorAdj));
								if (adjOnce) {
									Worker.adjustVolume(TabStartService.this, false, (int) dyi);
									longpresslasty = curYInt;
									processLongSingleMediaMute = true;
								} else if (Math.abs(longpresslasty - curYInt) > 7) {
									adjOnce = true;
									Worker.showAdjustVolumes(TabStartService.this);
									Worker.adjustVolume(TabStartService.this, false, (int) dyi);
									longpresslasty = curYInt;
									processLongSingleMediaMute = true;
								}

							}
							return true;
						}
						motionEvent.getAction();
						return false;
					}
				}
		);
		muteMediaBtn.setOnLongClickListener(
				new View.OnLongClickListener() {
					public boolean onLongClick(View view) {
						if (!ignoreLong) {
							longVibrate();
							Worker.showAdjustVolumes(TabStartService.this);
							longpresslasty = -1;
							processLongSingleMediaMute = true;
						}
						return false;
					}
				}
		);



		flashLightBtn = createCmdImageButton();
		flashLightBtn.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {

						executeCommand(TabStartService.this,cmdFunc.flashLight);
						hidePanelShowStartBox();
					}
				});
		flashLightBtn.setOnLongClickListener(
				new View.OnLongClickListener() {
					public boolean onLongClick(View view) {
						longVibrate();
						executeCommand(TabStartService.this,cmdFunc.flashLight);
						hidePanelShowStartBox();
						return true;
					}
				});
		rotationBtn = createCmdImageButton();
		rotationBtn.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						executeCommand(TabStartService.this,cmdFunc.orientation);
						hidePanelShowStartBox();
					}
				});
		rotationBtn.setOnLongClickListener(
				new View.OnLongClickListener() {
					public boolean onLongClick(View view) {
						int[] location=new int[2];
						rotationBtn.getLocationOnScreen(location);
						longpressstartx = location[0]+rotationBtn.getWidth()/2;
						longpressstarty = location[1]+rotationBtn.getHeight();
						// Clears the highlight left on the orientation choices by an earlier menu
						// before showing it again.
						portraitBtn.setTag(null);
						autoRotateBtn.setTag(null);
						landscapeBtn.setTag(null);
						portraitBtn.setBackgroundDrawable(null);
						autoRotateBtn.setBackgroundDrawable(null);
						landscapeBtn.setBackgroundDrawable(null);
						longVibrate();
						showScreenOrientationContextMenu();
						return true;
					}
				});

		wifiBtn = createCmdImageButton();
		wifiBtn.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						executeCommand(TabStartService.this,cmdFunc.wifi);
						hidePanelShowStartBox();
					}
				});
		wifiBtn.setOnLongClickListener(
				new View.OnLongClickListener() {
					public boolean onLongClick(View view) {
						longVibrate();
						Helper.Wifi.openWifiSetting(TabStartService.this, true);
						hidePanelShowStartBox();
						return true;
					}
				});

		hotspotBtn = createCmdImageButton();
		hotspotBtn.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						executeCommand(TabStartService.this,cmdFunc.hotspot);
						hidePanelShowStartBox();
					}
				});
		hotspotBtn.setOnLongClickListener(
				new View.OnLongClickListener() {
					public boolean onLongClick(View view) {
						longVibrate();
						Helper.WifiHotSpot.openWifiAPSetting(TabStartService.this, true);
						hidePanelShowStartBox();
						return true;
					}
				});

		bluetoothBtn = createCmdImageButton();
		bluetoothBtn.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						executeCommand(TabStartService.this,cmdFunc.bluetooth);
						hidePanelShowStartBox();
					}
				});
		bluetoothBtn.setOnLongClickListener(
				new View.OnLongClickListener() {
					public boolean onLongClick(View view) {
						longVibrate();
						Helper.Bluetooth.openBluetoothSetting(TabStartService.this, true);
						hidePanelShowStartBox();
						return true;
					}
				});

		mobiledataBtn = createCmdImageButton();
		mobiledataBtn.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						executeCommand(TabStartService.this,cmdFunc.mobiledata);
						hidePanelShowStartBox();
					}
				});
		mobiledataBtn.setOnLongClickListener(
				new View.OnLongClickListener() {
					public boolean onLongClick(View view) {
						longVibrate();
						Helper.MobileData.toggleMobileData(TabStartService.this, true);
						hidePanelShowStartBox();
						return true;
					}
				});

		flightmodeBtn = createCmdImageButton();
		flightmodeBtn.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						executeCommand(TabStartService.this,cmdFunc.flighmode);
						hidePanelShowStartBox();
					}
				});

		locationBtn = createCmdImageButton();
		locationBtn.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						executeCommand(TabStartService.this,cmdFunc.location);
						hidePanelShowStartBox();
					}
				});
		locationBtn.setOnLongClickListener(
				new View.OnLongClickListener() {
					public boolean onLongClick(View view) {
						Helper.Location.openLocationSetting(TabStartService.this, true);
						hidePanelShowStartBox();
						return true;
					}
				});
		screenOffBtn = createCmdImageButton();
		screenOffBtn.setImageDrawable(screenoffDrawable);
		screenOffBtn.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						executeCommand(TabStartService.this,cmdFunc.screenOff);
						hidePanelShowStartBox();
					}
				});
		screenOffBtn.setOnLongClickListener(
				new View.OnLongClickListener() {
					public boolean onLongClick(View view) {
						longVibrate();
						executeCommand(TabStartService.this,cmdFunc.powermenu);
						hidePanelShowStartBox();
						return true;
					}
				});

		screenShotBtn = createCmdImageButton();

		// Below API 21 the button still exists but has no image and does nothing.
		if (Build.VERSION.SDK_INT >= 21) {
			screenShotBtn.setImageDrawable(screenshotDrawable);
			screenShotBtn.setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View view) {
							executeCommand(TabStartService.this, cmdFunc.screenshot);
							hidePanelShowStartBox();
						}
					});
		}

		voiceAssistantBtn = createCmdImageButton();
		// Below API 16 both assistant buttons exist without image or action.
		if (Build.VERSION.SDK_INT >= 16) {
			voiceAssistantBtn.setImageDrawable(voiceAssistantDrawable);
			voiceAssistantBtn.setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View view) {
							executeCommand(TabStartService.this, cmdFunc.voiceAssistant);
							hidePanelShowStartBox();
						}
					});
		}
		textAssistantBtn = createCmdImageButton();
		if (Build.VERSION.SDK_INT >= 16) {
			textAssistantBtn.setImageDrawable(textAssistantDrawable);
			textAssistantBtn.setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View view) {
							executeCommand(TabStartService.this, cmdFunc.textAssistant);
							hidePanelShowStartBox();
						}
					});
		}

		brightnessBtn = createCmdImageButton();
		brightnessBtn.setImageDrawable(brightnessAutoDrawable);
		// Same scheme as the volume buttons, but it changes brightness and shows no volume panel.
		brightnessBtn.setOnTouchListener(
				new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
						curXInt = (int) (motionEvent.getRawX());
						curYInt = (int) (motionEvent.getRawY());
						if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
							processLongSingleBrightness = false;
							processLongSingleMute = false;
							processLongSingleMediaMute = false;
							longpresslasty = -1;
							adjOnce = false;
							ignoreLong = false;
							return false;
						} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
							int[] location = new int[2];
							brightnessBtn.getLocationOnScreen(location);
							insideAdj = isWithin(curXInt, location[0], location[0] + brightnessBtn.getWidth())
									&& isWithin(curYInt, location[1], location[1] + brightnessBtn.getHeight());
							if (insideAdj && !processLongSingleBrightness) {
								executeCommand(TabStartService.this, cmdFunc.brightness);
								hidePanelShowStartBox();
							}
							processLongSingleBrightness = false;
							processLongSingleMute = false;
							processLongSingleMediaMute = false;
							ignoreLong = true;
							return true;
						} else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
							if (longpresslasty == -1) {
								longpresslasty = curYInt;
							} else {
								float dyi = Math.round((float) (longpresslasty - curYInt) / (float) (deltaFactorAdj));
								if (adjOnce) {
									adjustBrightness((int) dyi);
									longpresslasty = curYInt;
									processLongSingleBrightness = true;
								} else if (Math.abs(longpresslasty - curYInt) > 7) {
									adjOnce = true;
									adjustBrightness((int) dyi);
									longpresslasty = curYInt;
									processLongSingleBrightness = true;
								}
							}
							return true;
						}
						motionEvent.getAction();
						return false;
					}
				}
		);
		brightnessBtn.setOnLongClickListener(
				new View.OnLongClickListener() {
					public boolean onLongClick(View view) {
						if (!ignoreLong) {
							longVibrate();
							longpresslasty = -1;
							processLongSingleBrightness = true;
						}
						return false;
					}
				}
		);

		// Once a press on mute, media mute or brightness becomes a drag or long press, every grid
		// touch is sent to that button, so the adjustment continues after the finger leaves it.
		// The handlers read raw screen coordinates, so forwarded events still give true positions.
		// Always returning true means the grid never scrolls or handles touches itself.
		cmdGrid.setOnTouchListener(
				new View.OnTouchListener() {
					public boolean onTouch(View view, MotionEvent motionEvent) {
						if (processLongSingleMute) {
							muteBtn.dispatchTouchEvent(motionEvent);
							return true;
						}
						if (processLongSingleMediaMute) {
							muteMediaBtn.dispatchTouchEvent(motionEvent);
							return true;
						}
						if (processLongSingleBrightness)
							brightnessBtn.dispatchTouchEvent(motionEvent);
						return true;
					}
				}
		);
	}
}
