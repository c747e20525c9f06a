/*
 * Lets the user edit a copy of the stored skin and preview it live on a mock panel before anything
 * is saved. onCreate wires three overlay pickers: ARGB colors, three panel opacities, and template
 * images stepped by seek bars and arrow buttons. Each picker writes its values into tempTheme and
 * then calls refreshTempTheme to redraw the preview views. A custom background can be loaded from
 * storage through a file dialog, framed with a draggable, resizable crop box, and cropped and
 * saved as JPEG on a worker thread, after which the UI thread restores the editor. The stored
 * theme changes only when the apply button or the exit confirmation writes tempTheme through
 * Worker.setTheme and asks TabStartService to refresh its panel.
 */
package com.dalrodor.tabstart;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class SkinCustomizerActivity extends AppCompatActivity {
	
	/**
	 * Working copy that the color, transparency and template pickers all edit; it is a clone of
	 * stored theme 0, so the stored theme changes only when this copy is applied. The preview, the
	 * confirm dialog's comparison and both save paths read it.
	 */
	private Theme tempTheme;
	TextView scTextLabel;
	RelativeLayout scpanelBox;	
	RelativeLayout sctopRow; 
	RelativeLayout scbottomRow;	
	RelativeLayout scleftSection;
	LinearLayout scgvContainer;
	RelativeLayout sccontentSection;
	ImageButton scstartBtn;
	LinearLayout sctabGridProxy;
	TextView tabTv;
	TextView tab1;
	TextView tab2;
	TextView tab3;
	TextView tab4;
	TextView tab5;
	TextView currentTabTv;
	TextView cellTv;
	TextView cell1;
	TextView cell2;
	TextView cell3;
	TextView cell4;
	TextView cell5;
	TextView cell6;
	TextView selectedCellTv;
	LinearLayout sccmdGrid; 
	ImageButton screenOffBtn;
	ImageButton screenOrientationBtn;
	ImageButton flashlightBtn;
	ImageButton calcBtn;
	ImageButton calBtn;
	ImageButton settingBtn;
	ImageButton assistantBtn;
	ImageButton notificationBtn;
	ImageButton screenshotBtn;
	ImageButton cameraBtn;
	ImageButton mediaVolBtn;
	ImageButton ringVolBtn;
	
	ImageButton scmoveBtn; 
	ImageButton screcentBtn;
	ImageButton schomeBtn;
	ImageButton scbackBtn;
	ImageButton sccoverBtn;
	ImageButton scpintBtn;
	CheckBox chkCmdShadow;
	CheckBox chkHomeActionShadow;
	TextView textColorTv;
	TextView textShadowColorTv;
	TextView tabTextColorTv;
	TextView tabTextShadowColorTv;
	TextView panelBackColorTv;
	TextView panelBaseBackColorTv;
	TextView cmdColorTv;
	TextView homeActionColorTv;
	TextView panelTransparencyTv;
	TextView moreTv;
	
	LinearLayout colorPicker;
	LinearLayout transPicker;
	
	SeekBar sbA;
	SeekBar sbR;
	SeekBar sbG;
	SeekBar sbB;
	SeekBar sbTopOpa;
	SeekBar sbMidOpa;
	SeekBar sbEndOpa;
	
	/**
	 * Names which color property the color picker is editing; showColorPicker stores the constant
	 * as sampleView's tag and refreshTempThemeFromColorPickerSeekbars reads it back to choose the
	 * tempTheme field to write.
	 */
	enum prop {
		textColor, 
		primary_shadow, 
		tabTextColor, 
		secondary_shadow,
		panelBackColor,
		panelBaseBackColor,
		cmdColor,
		homeActionColor};
		
	//color picker 
	TextView titleTv;
	TextView sampleView;
	ScrollView svOption;
	ImageButton closeColorBtn;
	ImageButton closeTransBtn;
	ImageButton modeBtn;
	ImageButton copyBtn;
	ImageButton pasteBtn;
	LinearLayout colorsPad;

	//bitmap picker
	LinearLayout bmpPicker;
	
	SeekBar sbBackground;
	SeekBar sbContent;
	SeekBar sbTrim;
	SeekBar sbFrame;
	SeekBar sbCut;
	
	ImageButton bgRightBtn;
	ImageButton bgLeftBtn;
	ImageButton contentRightBtn;
	ImageButton contentLeftBtn;
	ImageButton trimRightBtn;
	ImageButton trimLeftBtn;
	ImageButton frameRightBtn;
	ImageButton frameLeftBtn;
	ImageButton cutRightBtn;
	ImageButton cutLeftBtn;
	ImageButton closeBmpBtn;
	
	TextView customBgPickTv;
	LinearLayout bmpPickerContent;
	LinearLayout bmpPickerCustomEdit;
	View centerView;
	ImageView sampleBmp;
	/**
	 * Layout params of the crop box, cached in onCreate together with lpRight and lpBottom for its
	 * two handles; the touch handlers and fsl change their margins and sizes in place and then
	 * request layout.
	 */
	RelativeLayout.LayoutParams lpCenterView;
	/**
	 * Touch positions shared by the crop box, right-handle and bottom-handle listeners: start
	 * values are set on ACTION_DOWN and current values on ACTION_MOVE, each in the touched view's
	 * own coordinates.
	 */
	float startX; 
	float startY;
	float curX;
	float curY;
	LinearLayout rightLine;
	RelativeLayout.LayoutParams lpRight;
	/**
	 * Side of the square area in which fsl fits the crop box, computed in onCreate from 250
	 * through TabStartService.dpiToPixelInt; h250 equals w250, so positioning always works with an
	 * aspect ratio of 1.
	 */
	int w250;
	int h250;
	/**
	 * Offset and minimum size for the crop editor: the handles are placed dp20 inside the box's
	 * right and bottom edges, and a resize applies only while the new size stays above dp20.
	 */
	int dp20;
	Button okBtn;
	Button cancelBtn;
	LinearLayout bottomLine;
	RelativeLayout.LayoutParams lpBottom;
	
	/**
	 * Static, so the folder of the last chosen image outlives this screen's instances; the file
	 * dialog opens there, or at a fixed folder under external storage while it is empty or null.
	 */
	private static String lastPath = "";		
	/**
	 * Set while the storage permission prompt is up, so the pause it causes does not finish the
	 * screen.
	 */
	private boolean askingPermission = false;
	/**
	 * Static clipboard for one ARGB color, shared by all instances in the process; 0 counts as
	 * nothing copied, so fully transparent black cannot be pasted.
	 */
	private static int copiedColor;
	private ImageButton exitBtn;
	private Button applyBtn;
	/**
	 * Static language recorded at the last onResume; it stays empty until the first resume, which
	 * stores the language without restarting the screen.
	 */
	private static String curLang = "";
	/**
	 * Created on the UI thread in onCreate, so runnables posted from the save thread run there and
	 * may change views.
	 */
	Handler handler;
	/**
	 * Sets the locale before inflating so the layout picks up the chosen language, builds
	 * tempTheme, then finds the views and attaches their listeners. The layout params and pixel
	 * sizes at the end are read only inside listeners, which run after onCreate returns, so
	 * fetching them last is enough.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An empty language means none was chosen, and the device locale is left as it is.
		String selectedLang = Worker.getLanguage(this, "");
		if (!selectedLang.equals("")) {
			Worker.setLocale(this, selectedLang , getResources().getDisplayMetrics());	
		}		
		setContentView(R.layout.activity_skin_customizer);
		handler = new Handler();
		tempTheme = Theme.cloneFromTheme(Worker.getTheme(this, 0));
		// When cloning the stored theme gives null, the first entry of Theme.getAllTheme() becomes
		// the working copy.
		if (tempTheme == null) tempTheme = Theme.getAllTheme()[0];
		exitBtn = findViewById(R.id.exitBtn);
		exitBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmApplyChangesAndFinish();
			}
		});
		applyBtn = findViewById(R.id.applyBtn);
		// Saves tempTheme and refreshes the panel directly, skipping the comparison and dialog
		// that the exit path goes through.
		applyBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Worker.setTheme(SkinCustomizerActivity.this,tempTheme);
				TabStartService.refreshDecorPanelFromoutside();
				finish();
			}
		});
		
		scpanelBox = findViewById(R.id.scpanelBox);
		sctopRow = findViewById(R.id.sctopRow); 
		scTextLabel = findViewById(R.id.sctxtLabel);
		scbottomRow = findViewById(R.id.scbottomRow);	
		scleftSection = findViewById(R.id.scleftSection);
		scgvContainer = findViewById(R.id.scgvContainer);
		sccmdGrid = findViewById(R.id.sccmdGrid); 
		sccontentSection = findViewById(R.id.sccontentSection);
		scstartBtn = findViewById(R.id.scstartBtn);
		sctabGridProxy = findViewById(R.id.sctabGridProxy);
		tabTv = findViewById(R.id.tab);
		tab1 = findViewById(R.id.tab1);
		tab2 = findViewById(R.id.tab2);
		tab3 = findViewById(R.id.tab3);
		tab4 = findViewById(R.id.tab4);
		tab5 = findViewById(R.id.tab5);
		currentTabTv = findViewById(R.id.currentTab);
		cellTv = findViewById(R.id.cell);
		cell1 = findViewById(R.id.cell1);
		cell2 = findViewById(R.id.cell2);
		cell3 = findViewById(R.id.cell3);
		cell4 = findViewById(R.id.cell4);
		cell5 = findViewById(R.id.cell5);
		cell6 = findViewById(R.id.cell6);
		selectedCellTv = findViewById(R.id.selectedcell);
		screenOffBtn = findViewById(R.id.screenOffBtn);
		screenOrientationBtn = findViewById(R.id.screenOrientationBtn);
		flashlightBtn = findViewById(R.id.flashlightBtn);
		calcBtn = findViewById(R.id.calcBtn);
		calBtn = findViewById(R.id.calBtn);
		settingBtn = findViewById(R.id.settingBtn);
		assistantBtn = findViewById(R.id.assistantBtn);
		notificationBtn = findViewById(R.id.notificationBtn);
		screenshotBtn = findViewById(R.id.screnshotBtn);
		cameraBtn = findViewById(R.id.cameraBtn);
		mediaVolBtn = findViewById(R.id.mediaVolBtn);
		ringVolBtn = findViewById(R.id.ringVolBtn);
		scmoveBtn = findViewById(R.id.scmoveBtn); 
		screcentBtn = findViewById(R.id.screcentBtn);
		schomeBtn = findViewById(R.id.schomeBtn);
		scbackBtn = findViewById(R.id.scbackBtn);
		sccoverBtn = findViewById(R.id.sccoverBtn);
		scpintBtn = findViewById(R.id.scpinBtn);
		colorPicker = findViewById(R.id.colorPicker);
		// Tapping the picker's own background closes it and brings back the option list, the same
		// as closeColorBtn.
		colorPicker.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				colorPicker.setVisibility(View.GONE);
				svOption.setVisibility(View.VISIBLE);
			}
		});
		titleTv = findViewById(R.id.titleTv);
		sampleView = findViewById(R.id.sampleView);
		chkCmdShadow = findViewById(R.id.chkCmdShadow);
		chkHomeActionShadow = findViewById(R.id.chkHomeActionShadow);
		sbA = findViewById(R.id.seekBarLineA);
		sbR = findViewById(R.id.seekBarLineR);
		sbG = findViewById(R.id.seekBarLineG);
		sbB = findViewById(R.id.seekBarLineB);
		closeColorBtn = findViewById(R.id.closeColorBtn);
		closeColorBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				colorPicker.setVisibility(View.GONE);
				svOption.setVisibility(View.VISIBLE);
			}
		});
		colorsPad = findViewById(R.id.colorsPad);
		modeBtn = findViewById(R.id.modeBtn);
		// Only the visibility of colorsPad changes; the seek bars and tempTheme are left
		// untouched.
		modeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (colorsPad.getVisibility() == View.VISIBLE) colorsPad.setVisibility(View.GONE);
				else colorsPad.setVisibility(View.VISIBLE);
				colorsPad.invalidate();
			}
		});
		copyBtn = findViewById(R.id.copyBtn);
		copyBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds the color from the four bars, each 0 to 255; for example A=255, R=16,
				// G=32, B=48 gives 0xFF102030.
				copiedColor = Color.argb(sbA.getProgress(), sbR.getProgress(), sbG.getProgress(),sbB.getProgress());
				Toast.makeText(SkinCustomizerActivity.this, getString(R.string.color_copied), Toast.LENGTH_SHORT).show();
			}
		});
		pasteBtn = findViewById(R.id.pasteBtn);
		pasteBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				try {
					// A stored 0 counts as empty, so nothing happens and no message is shown.
					// setProgress from code does not reach the bars' listener as a user change, so
					// the refresh is called explicitly.
					if (copiedColor != 0) {
						int c = copiedColor;
						sbA.setProgress(Color.alpha(c));
						sbR.setProgress(Color.red(c));
						sbG.setProgress(Color.green(c));
						sbB.setProgress(Color.blue(c));
						refreshTempThemeFromColorPickerSeekbars();
					}
				}
				catch(Exception e) {
					Toast.makeText(SkinCustomizerActivity.this, getString(R.string.no_color_to_paste), Toast.LENGTH_SHORT).show();
					Worker.log(e.getMessage());
				}
			}
		});

		OnClickListener colorOnClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each swatch carries its color as a hex string in its tag, and parseColor needs
				// the leading '#'. Six digits yield alpha 0xFF; eight digits carry their own
				// alpha. As with paste, the bars are set and the theme refreshed explicitly.
				int c = Color.parseColor("#" + v.getTag().toString());
				sbA.setProgress(Color.alpha(c));
				sbR.setProgress(Color.red(c));
				sbG.setProgress(Color.green(c));
				sbB.setProgress(Color.blue(c));
				refreshTempThemeFromColorPickerSeekbars();
			}
		};

		// The sixteen swatches share one listener, which reads the color from whichever view was
		// tapped.
		findViewById(R.id.color1).setOnClickListener(colorOnClick);
		findViewById(R.id.color2).setOnClickListener(colorOnClick);
		findViewById(R.id.color3).setOnClickListener(colorOnClick);
		findViewById(R.id.color4).setOnClickListener(colorOnClick);
		findViewById(R.id.color5).setOnClickListener(colorOnClick);
		findViewById(R.id.color6).setOnClickListener(colorOnClick);
		findViewById(R.id.color7).setOnClickListener(colorOnClick);
		findViewById(R.id.color8).setOnClickListener(colorOnClick);
		findViewById(R.id.color1b).setOnClickListener(colorOnClick);
		findViewById(R.id.color2b).setOnClickListener(colorOnClick);
		findViewById(R.id.color3b).setOnClickListener(colorOnClick);
		findViewById(R.id.color4b).setOnClickListener(colorOnClick);
		findViewById(R.id.color5b).setOnClickListener(colorOnClick);
		findViewById(R.id.color6b).setOnClickListener(colorOnClick);
		findViewById(R.id.color7b).setOnClickListener(colorOnClick);
		findViewById(R.id.color8b).setOnClickListener(colorOnClick);
		
		svOption = findViewById(R.id.scrollViewOption);
		textColorTv = findViewById(R.id.textColorTv);
		// Each option row opens the color picker for its own property; the row's background shows
		// that property's current color, set by refreshTempTheme.
		textColorTv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showColorPicker(prop.textColor);
			}
		});
		textShadowColorTv = findViewById(R.id.textShadowColorTv);
		textShadowColorTv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showColorPicker(prop.primary_shadow);
			}
		});
		tabTextColorTv = findViewById(R.id.tabTextColorTv);
		tabTextColorTv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showColorPicker(prop.tabTextColor);
			}
		});
		tabTextShadowColorTv = findViewById(R.id.tabTextShadowColorTv);
		tabTextShadowColorTv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showColorPicker(prop.secondary_shadow);
			}
		});
		panelBackColorTv = findViewById(R.id.panelBackColorTv);
		panelBackColorTv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showColorPicker(prop.panelBackColor);
			}
		});
		panelBaseBackColorTv = findViewById(R.id.panelBaseBackColorTv);
		panelBaseBackColorTv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showColorPicker(prop.panelBaseBackColor);
			}
		});
		cmdColorTv = findViewById(R.id.cmdColorTv);
		cmdColorTv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showColorPicker(prop.cmdColor);
			}
		});
		homeActionColorTv = findViewById(R.id.homeActionColorTv);
		homeActionColorTv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showColorPicker(prop.homeActionColor);
			}
		});
		
		
		// Shared by the four ARGB bars. Programmatic setProgress calls (showColorPicker, paste,
		// swatches) report fromUser false and are ignored here, so loading a color into the bars
		// does not trigger four refreshes; callers that need one make it themselves.
		OnSeekBarChangeListener l = new OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser) refreshTempThemeFromColorPickerSeekbars();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

		};
		sbA.setOnSeekBarChangeListener(l);
		sbR.setOnSeekBarChangeListener(l);
		sbG.setOnSeekBarChangeListener(l);
		sbB.setOnSeekBarChangeListener(l);
		panelTransparencyTv = findViewById(R.id.panelTransparencyTv);
		panelTransparencyTv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showTransparencyPicker();
			}
		});
		transPicker = findViewById(R.id.transparencyPicker);
		// Tapping the transparency overlay itself closes it, like closeTransBtn.
		transPicker.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				transPicker.setVisibility(View.GONE);
				svOption.setVisibility(View.VISIBLE);
			}
		});
		// Uses the same fromUser rule as the color bars, so showTransparencyPicker can load
		// tempTheme's alphas into the bars without a write-back.
		OnSeekBarChangeListener l2 = new OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser) refreshTempThemeFromTransPickerSeekbars();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		};			
		sbTopOpa = findViewById(R.id.seekBarStartOpa);
		sbMidOpa = findViewById(R.id.seekBarMidOpa);
		sbEndOpa = findViewById(R.id.seekBarEndOpan);
		sbTopOpa.setOnSeekBarChangeListener(l2);
		sbMidOpa.setOnSeekBarChangeListener(l2);
		sbEndOpa.setOnSeekBarChangeListener(l2);
		
		closeTransBtn = findViewById(R.id.closeTransBtn);
		closeTransBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				transPicker.setVisibility(View.GONE);
				svOption.setVisibility(View.VISIBLE);				
			}
		});
		
		moreTv = findViewById(R.id.moreTv);
		moreTv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showBmpPicker();				
			}
		});
		bmpPicker = findViewById(R.id.bmpPicker);
		// Dragging any one template bar rewrites all six template fields in tempTheme from the
		// five bars and rebuilds the preview.
		OnSeekBarChangeListener l3 = new OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser) refreshTempThemeFromBmpPickerSeekbars();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		};
		sbBackground = findViewById(R.id.seekBarBackgroundImg);
		// Each bar's maximum is its table length minus one, so progress from 0 to max is always a
		// valid index; a table of 8 entries gives 0 to 7.
		sbBackground.setMax(Theme.bgId.length - 1);
		sbContent = findViewById(R.id.seekBarContentImg);
		sbContent.setMax(Theme.ctId.length - 1);
		sbTrim = findViewById(R.id.seekBarTrim);
		sbTrim.setMax(Theme.tri.length - 1);
		sbFrame = findViewById(R.id.seekBarFrame);
		sbFrame.setMax(Theme.fra.length - 1);
		sbCut = findViewById(R.id.seekBarCut);
		sbCut.setMax(Theme.cut.length - 1);

		sbBackground.setOnSeekBarChangeListener(l3);
		sbContent.setOnSeekBarChangeListener(l3);
		sbTrim.setOnSeekBarChangeListener(l3);
		sbFrame.setOnSeekBarChangeListener(l3);
		sbCut.setOnSeekBarChangeListener(l3);
		
		// One listener serves the ten arrow buttons. Each arrow steps its bar by one within
		// 0..max, applies the change itself (setProgress from code is ignored by l3), then updates
		// which arrows are enabled. At a limit the click does nothing, for example bgRightBtn when
		// progress already equals max.
		OnClickListener btnOnClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v == bgRightBtn) {
					if (sbBackground.getProgress() < sbBackground.getMax()) {
						sbBackground.setProgress(sbBackground.getProgress() + 1);
						refreshTempThemeFromBmpPickerSeekbars();
						setBitmapPickerButtonsVisibility();
					}
				}
				else if (v == bgLeftBtn) {
					if (sbBackground.getProgress() > 0) 
					{
						sbBackground.setProgress(sbBackground.getProgress() - 1);
						refreshTempThemeFromBmpPickerSeekbars();
						setBitmapPickerButtonsVisibility();
					}
				}
				else if (v == contentRightBtn) {
					if (sbContent.getProgress() < sbContent.getMax()) {
						sbContent.setProgress(sbContent.getProgress() + 1);
						refreshTempThemeFromBmpPickerSeekbars();
						setBitmapPickerButtonsVisibility();
					}
				}
				else if (v == contentLeftBtn) {
					if (sbContent.getProgress() > 0) {
						sbContent.setProgress(sbContent.getProgress() - 1);
						refreshTempThemeFromBmpPickerSeekbars();
						setBitmapPickerButtonsVisibility();
					}
				}
				else if (v == trimRightBtn) {
					if (sbTrim.getProgress() < sbTrim.getMax()) {
						sbTrim.setProgress(sbTrim.getProgress() + 1);
						refreshTempThemeFromBmpPickerSeekbars();
						setBitmapPickerButtonsVisibility();
					}
				}
				else if (v == trimLeftBtn) {
					if (sbTrim.getProgress() > 0) {
						sbTrim.setProgress(sbTrim.getProgress() - 1);
						refreshTempThemeFromBmpPickerSeekbars();
						setBitmapPickerButtonsVisibility();
					}
				}
				else if (v == frameRightBtn) {
					if (sbFrame.getProgress() < sbFrame.getMax()) {
						sbFrame.setProgress(sbFrame.getProgress() + 1);
						refreshTempThemeFromBmpPickerSeekbars();
						setBitmapPickerButtonsVisibility();
					}
				}
				else if (v == frameLeftBtn) {
					if (sbFrame.getProgress() > 0) {
						sbFrame.setProgress(sbFrame.getProgress() - 1);
						refreshTempThemeFromBmpPickerSeekbars();
						setBitmapPickerButtonsVisibility();
					}
				}
				else if (v == cutRightBtn) {
					if (sbCut.getProgress() < sbCut.getMax()) {
						sbCut.setProgress(sbCut.getProgress() + 1);
						refreshTempThemeFromBmpPickerSeekbars();
						setBitmapPickerButtonsVisibility();
					}
				}
				else if (v == cutLeftBtn) {
					if (sbCut.getProgress() > 0) {
						sbCut.setProgress(sbCut.getProgress() - 1);
						refreshTempThemeFromBmpPickerSeekbars();
						setBitmapPickerButtonsVisibility();
					}
				}
			}
		};
		// The arrows are looked up after btnOnClick is built; it compares v against these fields
		// only at click time, when they are already assigned.
		bgRightBtn = findViewById(R.id.bgRightBtn);
		bgRightBtn.setOnClickListener(btnOnClick);
		bgLeftBtn = findViewById(R.id.bgLeftBtn);
		bgLeftBtn.setOnClickListener(btnOnClick);
		contentRightBtn = findViewById(R.id.contentRightBtn);
		contentRightBtn.setOnClickListener(btnOnClick);
		contentLeftBtn = findViewById(R.id.contentLeftBtn);
		contentLeftBtn.setOnClickListener(btnOnClick);
		trimRightBtn = findViewById(R.id.trimRightBtn);
		trimRightBtn.setOnClickListener(btnOnClick);
		trimLeftBtn = findViewById(R.id.trimLeftBtn);
		trimLeftBtn.setOnClickListener(btnOnClick);
		frameRightBtn = findViewById(R.id.frameRightBtn);
		frameRightBtn.setOnClickListener(btnOnClick);
		frameLeftBtn = findViewById(R.id.frameLeftBtn);
		frameLeftBtn.setOnClickListener(btnOnClick);
		cutRightBtn = findViewById(R.id.cutRightBtn);
		cutRightBtn.setOnClickListener(btnOnClick);
		cutLeftBtn = findViewById(R.id.cutLeftBtn);
		cutLeftBtn.setOnClickListener(btnOnClick);
		closeBmpBtn = findViewById(R.id.closeBmpBtn);
		closeBmpBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				bmpPicker.setVisibility(View.GONE);
				svOption.setVisibility(View.VISIBLE);
			}
		});
		customBgPickTv = findViewById(R.id.customBgPickTv);
		customBgPickTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without storage permission it asks first and returns. onRequestPermissionsResult
				// opens the same file dialog on a grant, and askingPermission keeps the prompt's
				// pause from finishing the screen.
				if (ContextCompat.checkSelfPermission(SkinCustomizerActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
					askingPermission = true;
					ActivityCompat.requestPermissions(SkinCustomizerActivity.this, perms, 2345);
					return;
				}
				File fi;
				// Opens in the last folder used, or at a fixed path under external storage the
				// first time.
				if (lastPath == null || lastPath.equals("")) {
					fi = new File(Environment.getExternalStorageDirectory() + "//DIR//");
				}
				else {
					fi = new File(lastPath);
				}
				fileDialogEx fFolder = new fileDialogEx(SkinCustomizerActivity.this, fi, null, null);
				fFolder.setSelectDirectoryOption(false);
				// The chosen file arrives in fsl.fileSelected, which loads it into the crop
				// editor.
				fFolder.addFileListener(fsl);
				fFolder.show();	
			}
		});
		
		bmpPickerContent = findViewById(R.id.bmpPickerContent);
		bmpPickerCustomEdit = findViewById(R.id.bmpPickerCustomEdit);
		sampleBmp = findViewById(R.id.sampleBmp);
		centerView = findViewById(R.id.centerView);
		// Dragging the crop box moves it and both handles by the same delta from the down point.
		// With the box at (40,60), a down at (10,10) and a move to (25,18), the new margins are
		// (55,68); the right handle moves to r + 15 - dp20 and the bottom handle to b + 8 - dp20.
		centerView.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					startX = motionEvent.getX();
					startY = motionEvent.getY();
				}
				else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
					curX = motionEvent.getX();
					curY = motionEvent.getY();
					int l = centerView.getLeft();
					int t = centerView.getTop();
					int r = l + centerView.getWidth();
					int b = t + centerView.getHeight();
					
					int deltaX = (int)(curX - startX);
					int deltaY = (int)(curY - startY);
					// A move of zero in both directions changes nothing, so no layout is
					// requested.
					if (! (deltaX == 0 && deltaY == 0)) {
						lpCenterView.setMargins(l + deltaX, t + deltaY, -1, -1);
						centerView.requestLayout();
						lpRight.setMargins(r + deltaX - dp20,0,-1,-1);
						rightLine.requestLayout();
						lpBottom.setMargins(0,b + deltaY - dp20,-1,-1);
						bottomLine.requestLayout();
					}
				}
				// Returning true consumes ACTION_DOWN, so the later ACTION_MOVE events of the same
				// gesture keep arriving here.
				return true;
			}
		});
				
		bottomLine = findViewById(R.id.bottomLine);
		// The bottom handle changes the box's height by the vertical drag while the width is
		// pinned to its current value. A height at or below dp20 is refused: with dp20 = 40, a box
		// 50 high dragged up by 15 would be 35 and stays at 50.
		bottomLine.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					startY = event.getY();
				}
				else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					curY = event.getY();
					int delta = (int) (curY - startY);
					int b = centerView.getTop() + centerView.getHeight();
					if (delta != 0) {
						int newH = centerView.getHeight() + delta;
						if (newH > dp20) {
							lpCenterView.height = newH;
							lpCenterView.width = centerView.getWidth();
							centerView.requestLayout();
							// The handle follows the new bottom edge, kept dp20 above it as in the
							// other handlers.
							lpBottom.setMargins(0, b + delta - dp20, -1, -1);
							bottomLine.requestLayout();
						}
					}
				}
				return true;
			}
		});
		rightLine = findViewById(R.id.rightLine);
		// The right handle works like the bottom one, horizontally: the width changes by the drag,
		// the height is pinned, and widths at or below dp20 are refused.
		rightLine.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					startX = event.getX();
				}
				else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					curX = event.getX();
					int delta = (int) (curX - startX);
					int r = centerView.getLeft() + centerView.getWidth();
					if (delta != 0) {
						int newW = centerView.getWidth() + delta;
						if (newW > dp20) {
							lpCenterView.width = newW;
							lpCenterView.height = centerView.getHeight();
							centerView.requestLayout();
							lpRight.setMargins(r + delta - dp20, 0, -1, -1);
							rightLine.requestLayout();
						}
					}
				}
				return true;
			}
		});
		// Cached after the listeners above are attached; the listeners read these fields only when
		// a touch arrives.
		lpCenterView = (RelativeLayout.LayoutParams) centerView.getLayoutParams();
		lpRight = (RelativeLayout.LayoutParams) rightLine.getLayoutParams();
		lpBottom = (RelativeLayout.LayoutParams) bottomLine.getLayoutParams();
		okBtn = findViewById(R.id.okBtn);
		cancelBtn = findViewById(R.id.cancelBtn);
		// Crops the shown image to the crop box. The box lies in sampleBmp's pixel space, so it is
		// scaled by zoomCal's factor into a canvas the size of that view at bitmap scale, where
		// the bitmap is drawn centered. The scaled box is then clamped to the area the bitmap
		// covers.
		okBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Expects the BitmapDrawable that fsl set; any other drawable throws, and the
					// catch at the end only logs it.
					Bitmap bmp = ((BitmapDrawable)sampleBmp.getDrawable()).getBitmap();
					
					int incW = sampleBmp.getWidth();
					int incH = sampleBmp.getHeight();
					int bmpW = bmp.getWidth();
					int bmpH = bmp.getHeight();
					// Example: a 500x500 view and a 1000x2000 bitmap give zoom 4, so the canvas is
					// 2000x2000, disW is 1000, disH is 0, and the bitmap is drawn at (500,0).
					final float zoomLevel = zoomCal(incW, incH,bmpW, bmpH);
					int l = centerView.getLeft();
					int t = centerView.getTop();
					final int r = l + centerView.getWidth();
					final int b = t + centerView.getHeight();
					Rect cropRect = new Rect(l,t,r,b);
					Rect projectedRect = project(cropRect, zoomLevel);
					final Bitmap fullBitmap = Bitmap.createBitmap((int)(incW * zoomLevel),(int)(incH * zoomLevel),Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(fullBitmap);
					
					int disW = (int)(incW * zoomLevel) - bmpW;
					int disH = (int)(incH * zoomLevel) - bmpH;
					canvas.drawBitmap(bmp, disW / 2, disH / 2, null);
					// Clamping to the drawn bitmap: box (125,125,375,375) projects to
					// (500,500,1500,1500), which already lies inside the bitmap's bounds
					// (500,0)-(1500,2000), giving a 1000x1000 crop.
					int adjusted_l = Math.max(projectedRect.left, disW / 2);
					int adjusted_t = Math.max(projectedRect.top, disH / 2);
					int adjusted_r = Math.min(projectedRect.right, disW / 2 + bmpW);
					int adjusted_b = Math.min(projectedRect.bottom, disH / 2 + bmpH);
					final Rect adjustedRect = new Rect(adjusted_l,adjusted_t,adjusted_r,adjusted_b);
					// A crop box wholly outside the image leaves nothing to save, and the editor
					// stays as it was.
					if (adjustedRect.isEmpty()) return;
					
					// crop and save on a background thread, then restore the editor on the UI thread
					Runnable saveTask = new Runnable() {

						@Override
						public void run() {
							Bitmap finalBitmap = Bitmap.createBitmap(adjustedRect.width(), adjustedRect.height(), Bitmap.Config.ARGB_8888);
							Canvas finalCanvas = new Canvas(finalBitmap);
							// Copies only the clamped rectangle out of fullBitmap into a bitmap of
							// exactly its size.
							finalCanvas.drawBitmap(fullBitmap, adjustedRect, new Rect(0,0,adjustedRect.width(),adjustedRect.height()), null);
							try {
								String fullPathFileName = Worker.getCustomBgFullPathFileName(SkinCustomizerActivity.this);
								FileOutputStream fos = new FileOutputStream(fullPathFileName);
								// JPEG at quality 80 keeps no alpha; the path comes from Worker. A
								// write failure is logged, and the editor is still restored below.
								finalBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
								fos.flush();
								fos.close();
							}
							catch(Exception e) {
								Worker.log(e.getMessage());
							}
							// Views may change only on the UI thread, so the restore is posted
							// through handler. It resets the background bar to 0, refreshes the
							// preview with the drawables voided, hides the crop editor and shows
							// again the handles and buttons hidden while saving.
							handler.post(new Runnable() {

								@Override
								public void run() {
									sbBackground.setProgress(0);
									refreshTempThemeFromBmpPickerSeekbars();
									findViewById(R.id.savingTv).setVisibility(View.GONE);
									okBtn.setVisibility(View.VISIBLE);
									cancelBtn.setVisibility(View.VISIBLE);
									rightLine.setVisibility(View.VISIBLE);
									bottomLine.setVisibility(View.VISIBLE);
									bmpPickerCustomEdit.setVisibility(View.GONE);
									bmpPickerContent.setVisibility(View.VISIBLE);
								}
							});
						}
					};
					// While the thread runs, the saving label shows and the handles and buttons
					// are hidden, so the box cannot be moved or saved twice.
					new Thread(saveTask).start();
					findViewById(R.id.savingTv).setVisibility(View.VISIBLE);
					rightLine.setVisibility(View.GONE);
					bottomLine.setVisibility(View.GONE);
					okBtn.setVisibility(View.GONE);
					cancelBtn.setVisibility(View.GONE);
				}
				catch(Exception e) {
					Worker.log(e.getMessage());
				}
			}
		});
		// Keeps the loaded image and crop box as they are and returns to the template view;
		// nothing is saved.
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				bmpPickerCustomEdit.setVisibility(View.GONE);
				bmpPickerContent.setVisibility(View.VISIBLE);
			}
		});
		// Pixel sizes derived from Worker's density, for the crop area and handle offsets used by
		// fsl and the touch handlers.
		w250 = TabStartService.dpiToPixelInt(Worker.getDensityBig(this),250);
		h250 = w250;
		dp20 = TabStartService.dpiToPixelInt(Worker.getDensityBig(this),20);
	}
	
	/**
	 * Receives the file picked in the dialog. It remembers the folder, decodes the image as
	 * ARGB_8888 and shows it, places the crop box centered within the image's fit inside the w250
	 * area, then swaps the template view for the crop editor.
	 */
	private fileDialogEx.FileSelectedListener fsl = new fileDialogEx.FileSelectedListener() {
		@Override
		public void fileSelected(File file) {
			// The parent folder is stored so the next dialog opens where this file was found.
			lastPath = file.getParent();
			File imgFile = new  File(file.getAbsolutePath());
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			try {
				FileInputStream fis = new FileInputStream(imgFile);
				Bitmap b = BitmapFactory.decodeStream(fis, null, options);
				// A file that is not an image decodes to null and is ignored.
				if (b == null) return;
				sampleBmp.setImageBitmap(b);
				int bw = b.getWidth();
				int bh = b.getHeight();
				// With a 2000x1000 image and a 500x500 area, the box becomes (125,125,375,375):
				// 250x250, centered.
				Rect r = positioning(w250, h250, bw, bh);
				lpCenterView.width = r.right - r.left;
				lpCenterView.height = r.bottom - r.top;
				lpCenterView.setMargins(r.left, r.top, -1, -1);
				// The handles sit dp20 inside the box's right and bottom edges, matching the
				// offsets the drag handlers keep.
				lpRight.setMargins(r.right - dp20, 0, -1, -1);
				lpBottom.setMargins(0, r.bottom - dp20, -1, -1);
				bmpPickerCustomEdit.setVisibility(View.VISIBLE);
				bmpPickerContent.setVisibility(View.GONE);
			} catch (FileNotFoundException e) {
				Worker.log(e.getMessage());
			}			
		}
	};
	
    /**
     * Handles only request code 2345, the one customBgPickTv uses. The flag is cleared whether or
     * not permission was granted, so the next pause finishes the screen again. A denial does
     * nothing further.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 2345) {
			askingPermission = false;
			// the file dialog is opened when the storage permission request comes back granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        	File fi;
	    		if (lastPath == null || lastPath.equals("")) {
	    			fi = new File(Environment.getExternalStorageDirectory() + "//DIR//");
	    		}
	    		else {
	    			fi = new File(lastPath);
	    		}
	    		fileDialogEx fFolder = new fileDialogEx(SkinCustomizerActivity.this, fi, null, null);
	    		fFolder.setSelectDirectoryOption(false);
	    		fFolder.addFileListener(fsl);
	    		fFolder.show();	
			}
		}
	}

	/**
	 * Scales every edge by zoomLevel, truncating toward zero: (125,125,375,375) at 4 gives
	 * (500,500,1500,1500).
	 */
	private Rect project(Rect r, float zoomLevel) {
		return new Rect((int)(r.left* zoomLevel),
		(int)(r.top * zoomLevel), 
		(int)(r.right * zoomLevel),
		(int)(r.bottom * zoomLevel));
	}
	
	/**
	 * Returns the crop box for an image fitted into a cropBoxW by cropBoxH area. The smaller of
	 * the two fit factors scales the image, the box side comes from the scaled short side
	 * multiplied by the area's ratio, and the box is centered. In the square area used here, a
	 * 2000x1000 image in 500x500 fits as 500x250, so desiredH and desiredW are 250 and the box is
	 * (125,125,375,375).
	 */
	private Rect positioning(float cropBoxW, float cropBoxH, float incBmpW, float incBmpH) {
		float zoomLevelW = cropBoxW / incBmpW;
		float zoomLevelH = cropBoxH / incBmpH;
		float cropBoxRatio = cropBoxW / cropBoxH;
		float desiredH;
		float desiredW;
		if (zoomLevelW < zoomLevelH) {
			desiredH = incBmpH * zoomLevelW;
			desiredW = desiredH * cropBoxRatio;
		}
		else { // H fit first
			desiredW = incBmpW * zoomLevelH;
			desiredH = desiredW * cropBoxRatio;
		}
		float left = (cropBoxW - desiredW) / 2 ;
		float bt = (cropBoxH - desiredH) / 2;
		float bottom = cropBoxH - bt;
		return new Rect((int)left,(int)(bottom - desiredH), (int)(left + desiredW), (int)bottom);
	}
	
	/**
	 * Returns the factor that maps view pixels to bitmap pixels for a bitmap fitted inside the
	 * view, the larger of actualW/desiredW and actualH/desiredH. For a 500x500 view and a
	 * 1000x2000 bitmap the width ratio is 2, but 500 * 2 = 1000 < 2000, so the height ratio 4 is
	 * returned.
	 */
	private float zoomCal(float desiredW, float desiredH, float actualW, float actualH)
	{
		float zoomLevelW = actualW / desiredW;
		if (desiredH * zoomLevelW < actualH) {
			return actualH / desiredH;
		}
		else return zoomLevelW;
	}
	
	/**
	 * Copies the five template bars into tempTheme; sbTrim feeds both trimOverlayTemplateIDIndex
	 * and trimModeIndex. Passing true makes tempTheme.voidBgDrawables run before the preview
	 * fetches its background drawables again.
	 */
	public void refreshTempThemeFromBmpPickerSeekbars() {

		tempTheme.panelBgTemplateIDIndex = sbBackground.getProgress();
		tempTheme.contentBgTemplateIDIndex = sbContent.getProgress();
		tempTheme.frameOverlayTemplateIDIndex = sbFrame.getProgress();
		tempTheme.trimOverlayTemplateIDIndex = sbTrim.getProgress();
		tempTheme.trimModeIndex = sbTrim.getProgress();
		tempTheme.cutOverlayTemplateIDIndex = sbCut.getProgress();
		
		refreshTempTheme(true);
	}
	
	/**
	 * Copies the three alpha bars into tempTheme as their raw progress values, then refreshes with
	 * the drawables voided.
	 */
	public void refreshTempThemeFromTransPickerSeekbars() {
		tempTheme.topPanelAlpha = sbTopOpa.getProgress();
		tempTheme.midPanelAlpha = sbMidOpa.getProgress();
		tempTheme.bottomPanelAlpha = sbEndOpa.getProgress();
		refreshTempTheme(true);
	}
	
	/**
	 * Builds the color from the four bars, shows it and its #RRGGBB text on sampleView, and writes
	 * it into the tempTheme field named by sampleView's tag. Enum constants are single instances,
	 * so == matches the tag set in showColorPicker; a tag matching no branch writes nothing but
	 * still refreshes.
	 */
	public void refreshTempThemeFromColorPickerSeekbars() {
		
		int c = Color.argb(sbA.getProgress(), sbR.getProgress(), sbG.getProgress(),sbB.getProgress());
		sampleView.setBackgroundColor(c);
		sampleView.setText(getColorHexString(c));
		sampleView.requestLayout();
		if (sampleView.getTag() == prop.textColor) {
			tempTheme.textColor = c;
		}
		else if (sampleView.getTag() == prop.primary_shadow) {
			tempTheme.primary_shadow = c;
		}
		else if (sampleView.getTag() == prop.tabTextColor) {
			tempTheme.tabTextColor = c;
		}
		else if (sampleView.getTag() == prop.secondary_shadow) {
			tempTheme.secondary_shadow = c;
		}
		else if (sampleView.getTag() == prop.panelBackColor) {
			tempTheme.panelBackColor = c;
		}
		else if (sampleView.getTag() == prop.panelBaseBackColor) {
			tempTheme.panelBaseBackColor = c;
		}
		else if (sampleView.getTag() == prop.cmdColor) {
			tempTheme.cmdColor = c;
		}
		else if (sampleView.getTag() == prop.homeActionColor) {
			tempTheme.homeActionColor = c;
		}
		refreshTempTheme(true);
	};
    /**
     * Back goes through the same confirmation as exitBtn.
     */
    @Override
    public void onBackPressed() {
		confirmApplyChangesAndFinish();
    }	
   
    /**
     * Re-reads the stored theme and compares it with tempTheme. If no stored theme is found or
     * nothing differs, the screen closes at once; otherwise a dialog offers apply (save, refresh
     * the panel, close) or discard (close). The switch handles only those two buttons.
     */
    private void confirmApplyChangesAndFinish(){
		
		Theme currentTheme = Theme.cloneFromTheme(Worker.getTheme(this, 0));
		if (currentTheme == null || !Theme.isDifferent(currentTheme, tempTheme)) finish();
		else {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
						case DialogInterface.BUTTON_POSITIVE:
							Worker.setTheme(SkinCustomizerActivity.this,tempTheme);
							TabStartService.refreshDecorPanelFromoutside();
							finish();
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							finish();
							break;
					}
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.apply_skin_confirm))
					.setPositiveButton(getString(R.string.apply_skin_confirm_apply), listener)
					.setNegativeButton(getString(R.string.apply_skin_confirm_discard), listener)
					.show();
		}	
	}
	
	/**
	 * Enables each arrow only when a step in its direction is possible and swaps a disabled
	 * arrow's image for nullarrow. For sbCut at progress 0 of max 3, cutLeftBtn is disabled and
	 * cutRightBtn enabled.
	 */
	private void setBitmapPickerButtonsVisibility() {
		Drawable rightDrawable = getResources().getDrawable(R.drawable.rightarrow);
		Drawable leftDrawable = getResources().getDrawable(R.drawable.leftarrow);
		Drawable nullDrawable = getResources().getDrawable(R.drawable.nullarrow);
		
		bgRightBtn.setEnabled(sbBackground.getProgress() < sbBackground.getMax());
		bgRightBtn.setImageDrawable(bgRightBtn.isEnabled() ? rightDrawable : nullDrawable);
		bgLeftBtn.setEnabled(sbBackground.getProgress() > 0);
		bgLeftBtn.setImageDrawable(bgLeftBtn.isEnabled() ? leftDrawable : nullDrawable);

		contentRightBtn.setEnabled(sbContent.getProgress() < sbContent.getMax());
		contentRightBtn.setImageDrawable(contentRightBtn.isEnabled() ? rightDrawable : nullDrawable);
		contentLeftBtn.setEnabled(sbContent.getProgress() > 0);
		contentLeftBtn.setImageDrawable(contentLeftBtn.isEnabled() ? leftDrawable : nullDrawable);

		frameRightBtn.setEnabled(sbFrame.getProgress() < sbFrame.getMax());
		frameRightBtn.setImageDrawable(frameRightBtn.isEnabled() ? rightDrawable : nullDrawable);
		frameLeftBtn.setEnabled(sbFrame.getProgress() > 0);
		frameLeftBtn.setImageDrawable(frameLeftBtn.isEnabled() ? leftDrawable : nullDrawable);

		trimRightBtn.setEnabled(sbTrim.getProgress() < sbTrim.getMax());
		trimRightBtn.setImageDrawable(trimRightBtn.isEnabled() ? rightDrawable : nullDrawable);
		trimLeftBtn.setEnabled(sbTrim.getProgress() > 0);
		trimLeftBtn.setImageDrawable(trimLeftBtn.isEnabled() ? leftDrawable : nullDrawable);

		cutRightBtn.setEnabled(sbCut.getProgress() < sbCut.getMax());
		cutRightBtn.setImageDrawable(cutRightBtn.isEnabled() ? rightDrawable : nullDrawable);
		cutLeftBtn.setEnabled(sbCut.getProgress() > 0);
		cutLeftBtn.setImageDrawable(cutLeftBtn.isEnabled() ? leftDrawable : nullDrawable);
	}
	
	/**
	 * Redraws the preview from tempTheme: option row swatches, text colors with a shadow layer of
	 * radius 2 offset 2,2, the five background drawables, and the command and home-action icons
	 * tinted through Theme.maskCut or, when the shadow flag is 1, Theme.maskCutShadow. Callers
	 * pass true after template, alpha or color edits and false for shadow toggles and onResume.
	 */
	private void refreshTempTheme(boolean voidBgDrawable) {
		if (voidBgDrawable) tempTheme.voidBgDrawables();
		textColorTv.setBackgroundColor(tempTheme.textColor);
		textShadowColorTv.setBackgroundColor(tempTheme.primary_shadow);
		tabTextColorTv.setBackgroundColor(tempTheme.tabTextColor);
		tabTextShadowColorTv.setBackgroundColor(tempTheme.secondary_shadow);
		panelBackColorTv.setBackgroundColor(tempTheme.panelBackColor);
		panelBaseBackColorTv.setBackgroundColor(tempTheme.panelBaseBackColor);
		cmdColorTv.setBackgroundColor(tempTheme.cmdColor);
		homeActionColorTv.setBackgroundColor(tempTheme.homeActionColor);
		
		
		scTextLabel.setTextColor(tempTheme.textColor);
		scTextLabel.setShadowLayer(2, 2, 2, tempTheme.primary_shadow);
		// getBgDrawable indices 0 to 4 feed the top row, content section, command grid, start
		// button and tab strip, in that order.
		BitmapDrawable topD = tempTheme.getBgDrawable(this, 0, false);
		BitmapDrawable contentD = tempTheme.getBgDrawable(this, 1, false);
		BitmapDrawable cmdD = tempTheme.getBgDrawable(this, 2, false);
		BitmapDrawable startD = tempTheme.getBgDrawable(this, 3, false);
		BitmapDrawable tabD = tempTheme.getBgDrawable(this, 4, false);
		sctopRow.setBackgroundDrawable(topD);
		sccontentSection.setBackgroundDrawable(contentD);
		sccmdGrid.setBackgroundDrawable(cmdD);
		scstartBtn.setBackgroundDrawable(startD);
		sctabGridProxy.setBackgroundDrawable(tabD);
				
		tabTv.setTextColor(tempTheme.tabTextColor);
		tab1.setTextColor(tempTheme.tabTextColor);
		tab2.setTextColor(tempTheme.tabTextColor);
		tab3.setTextColor(tempTheme.tabTextColor);
		tab4.setTextColor(tempTheme.tabTextColor);
		tab5.setTextColor(tempTheme.tabTextColor);
		tabTv.setShadowLayer(2, 2, 2, tempTheme.secondary_shadow);
		tab1.setShadowLayer(2, 2, 2, tempTheme.secondary_shadow);
		tab2.setShadowLayer(2, 2, 2, tempTheme.secondary_shadow);
		tab3.setShadowLayer(2, 2, 2, tempTheme.secondary_shadow);
		tab4.setShadowLayer(2, 2, 2, tempTheme.secondary_shadow);
		tab5.setShadowLayer(2, 2, 2, tempTheme.secondary_shadow);
		
		currentTabTv.setTextColor(tempTheme.tabTextColor);
		currentTabTv.setShadowLayer(2, 2, 2, tempTheme.secondary_shadow);
		// The current tab and the selected cell get the dotted frame so they stand out from the
		// others in the preview.
		currentTabTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.dotted_square2));
		
		cellTv.setTextColor(tempTheme.textColor);
		cellTv.setShadowLayer(2, 2, 2, tempTheme.primary_shadow);
		cell1.setTextColor(tempTheme.textColor);
		cell1.setShadowLayer(2, 2, 2, tempTheme.primary_shadow);
		cell2.setTextColor(tempTheme.textColor);
		cell2.setShadowLayer(2, 2, 2, tempTheme.primary_shadow);
		cell3.setTextColor(tempTheme.textColor);
		cell3.setShadowLayer(2, 2, 2, tempTheme.primary_shadow);
		cell4.setTextColor(tempTheme.textColor);
		cell4.setShadowLayer(2, 2, 2, tempTheme.primary_shadow);
		cell5.setTextColor(tempTheme.textColor);
		cell5.setShadowLayer(2, 2, 2, tempTheme.primary_shadow);
		cell6.setTextColor(tempTheme.textColor);
		cell6.setShadowLayer(2, 2, 2, tempTheme.primary_shadow);
		selectedCellTv.setTextColor(tempTheme.textColor);
		selectedCellTv.setShadowLayer(2, 2, 2, tempTheme.primary_shadow);
		selectedCellTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.dotted_square2));
		if (tempTheme.cmdShadow == 1) {
			// Icons are loaded at XXXHIGH density before tinting; command icons go through
			// cmdColor and secondary_shadow.
			screenOffBtn.setImageDrawable(Theme.maskCutShadow((BitmapDrawable)getResources().getDrawableForDensity(R.drawable.screenoffquickset, DisplayMetrics.DENSITY_XXXHIGH), tempTheme.cmdColor, tempTheme.secondary_shadow, 3, false));
			screenOrientationBtn.setImageDrawable(Theme.maskCutShadow((BitmapDrawable)getResources().getDrawableForDensity(R.drawable.screenautorotate, DisplayMetrics.DENSITY_XXXHIGH), tempTheme.cmdColor, tempTheme.secondary_shadow, 3, false));
			flashlightBtn.setImageDrawable(Theme.maskCutShadow((BitmapDrawable)getResources().getDrawableForDensity(R.drawable.flashlight_off, DisplayMetrics.DENSITY_XXXHIGH), tempTheme.cmdColor, tempTheme.secondary_shadow, 3, false));
			calcBtn.setImageDrawable(Theme.maskCutShadow((BitmapDrawable)getResources().getDrawableForDensity(R.drawable.calc, DisplayMetrics.DENSITY_XXXHIGH), tempTheme.cmdColor, tempTheme.secondary_shadow, 3, false));
			calBtn.setImageDrawable(Theme.maskCutShadow((BitmapDrawable)getResources().getDrawableForDensity(R.drawable.calendar, DisplayMetrics.DENSITY_XXXHIGH), tempTheme.cmdColor, tempTheme.secondary_shadow, 3, false));
			settingBtn.setImageDrawable(Theme.maskCutShadow((BitmapDrawable)getResources().getDrawableForDensity(R.drawable.setting, DisplayMetrics.DENSITY_XXXHIGH), tempTheme.cmdColor, tempTheme.secondary_shadow, 3, false));
			assistantBtn.setImageDrawable(Theme.maskCutShadow((BitmapDrawable)getResources().getDrawableForDensity(R.drawable.assistant, DisplayMetrics.DENSITY_XXXHIGH), tempTheme.cmdColor, tempTheme.secondary_shadow, 3, false));
			notificationBtn.setImageDrawable(Theme.maskCutShadow((BitmapDrawable)getResources().getDrawableForDensity(R.drawable.pulldown, DisplayMetrics.DENSITY_XXXHIGH), tempTheme.cmdColor, tempTheme.secondary_shadow, 3, false));
			screenshotBtn.setImageDrawable(Theme.maskCutShadow((BitmapDrawable)getResources().getDrawableForDensity(R.drawable.screenshot, DisplayMetrics.DENSITY_XXXHIGH), tempTheme.cmdColor, tempTheme.secondary_shadow, 3, false));
			cameraBtn.setImageDrawable(Theme.maskCutShadow((BitmapDrawable)getResources().getDrawableForDensity(R.drawable.cameraonquickset, DisplayMetrics.DENSITY_XXXHIGH), tempTheme.cmdColor, tempTheme.secondary_shadow, 3, false));
			mediaVolBtn.setImageDrawable(Theme.maskCutShadow((BitmapDrawable)getResources().getDrawableForDensity(R.drawable.mediavolume, DisplayMetrics.DENSITY_XXXHIGH), tempTheme.cmdColor, tempTheme.secondary_shadow, 3, false));
			ringVolBtn.setImageDrawable(Theme.maskCutShadow((BitmapDrawable)getResources().getDrawableForDensity(R.drawable.ringvolume, DisplayMetrics.DENSITY_XXXHIGH), tempTheme.cmdColor, tempTheme.secondary_shadow, 3, false));
		}
		else {
			screenOffBtn.setImageDrawable(Theme.maskCut((BitmapDrawable)getResources().getDrawableForDensity(R.drawable.screenoffquickset, DisplayMetrics.DENSITY_XXXHIGH), tempTheme.cmdColor, false));
			screenOrientationBtn.setImageDrawable(Theme.maskCut((BitmapDrawable)getResources().getDrawableForDensity(R.drawable.screenautorotate, DisplayMetrics.DENSITY_XXXHIGH), tempTheme.cmdColor, false));
			flashlightBtn.setImageDrawable(Theme.maskCut((BitmapDrawable)getResources().getDrawableForDensity(R.drawable.flashlight_off, DisplayMetrics.DENSITY_XXXHIGH), tempTheme.cmdColor, false));
			calcBtn.setImageDrawable(Theme.maskCut((BitmapDrawable)getResources().getDrawableForDensity(R.drawable.calc, DisplayMetrics.DENSITY_XXXHIGH), tempTheme.cmdColor, false));
			calBtn.setImageDrawable(Theme.maskCut((BitmapDrawable)getResources().getDrawableForDensity(R.drawable.calendar, DisplayMetrics.DENSITY_XXXHIGH), tempTheme.cmdColor, false));
			settingBtn.setImageDrawable(Theme.maskCut((BitmapDrawable)getResources().getDrawableForDensity(R.drawable.setting, DisplayMetrics.DENSITY_XXXHIGH), tempTheme.cmdColor, false));
			assistantBtn.setImageDrawable(Theme.maskCut((BitmapDrawable)getResources().getDrawableForDensity(R.drawable.assistant, DisplayMetrics.DENSITY_XXXHIGH), tempTheme.cmdColor, false));
			notificationBtn.setImageDrawable(Theme.maskCut((BitmapDrawable)getResources().getDrawableForDensity(R.drawable.pulldown, DisplayMetrics.DENSITY_XXXHIGH), tempTheme.cmdColor, false));
			screenshotBtn.setImageDrawable(Theme.maskCut((BitmapDrawable)getResources().getDrawableForDensity(R.drawable.screenshot, DisplayMetrics.DENSITY_XXXHIGH), tempTheme.cmdColor, false));
			cameraBtn.setImageDrawable(Theme.maskCut((BitmapDrawable)getResources().getDrawableForDensity(R.drawable.cameraonquickset, DisplayMetrics.DENSITY_XXXHIGH), tempTheme.cmdColor, false));
			mediaVolBtn.setImageDrawable(Theme.maskCut((BitmapDrawable)getResources().getDrawableForDensity(R.drawable.mediavolume, DisplayMetrics.DENSITY_XXXHIGH), tempTheme.cmdColor, false));
			ringVolBtn.setImageDrawable(Theme.maskCut((BitmapDrawable)getResources().getDrawableForDensity(R.drawable.ringvolume, DisplayMetrics.DENSITY_XXXHIGH), tempTheme.cmdColor, false));
		}
		
		if (tempTheme.homeActionShadow == 1) {
			// Home-action icons go through homeActionColor and primary_shadow; the cover button
			// shows the fixed nohand4 image in both branches, untinted.
			scmoveBtn.setImageDrawable(Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.moveicon, DisplayMetrics.DENSITY_XXXHIGH), tempTheme.homeActionColor,tempTheme.primary_shadow, 3, false));
			screcentBtn.setImageDrawable(Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.recenticon, DisplayMetrics.DENSITY_XXXHIGH), tempTheme.homeActionColor,tempTheme.primary_shadow, 3, false));
			schomeBtn.setImageDrawable(Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.homeicon2, DisplayMetrics.DENSITY_XXXHIGH), tempTheme.homeActionColor,tempTheme.primary_shadow, 3, false));
			scbackBtn.setImageDrawable(Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.backicon, DisplayMetrics.DENSITY_XXXHIGH), tempTheme.homeActionColor,tempTheme.primary_shadow, 3, false));		
			sccoverBtn.setImageDrawable(getResources().getDrawable(R.drawable.nohand4));
			scpintBtn.setImageDrawable(Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.pinoff, DisplayMetrics.DENSITY_XXXHIGH), tempTheme.homeActionColor,tempTheme.primary_shadow, 3, false));
		}
		else {
			scmoveBtn.setImageDrawable(Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.moveicon, DisplayMetrics.DENSITY_XXXHIGH), tempTheme.homeActionColor, false));
			screcentBtn.setImageDrawable(Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.recenticon, DisplayMetrics.DENSITY_XXXHIGH), tempTheme.homeActionColor, false));
			schomeBtn.setImageDrawable(Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.homeicon2, DisplayMetrics.DENSITY_XXXHIGH), tempTheme.homeActionColor, false));
			scbackBtn.setImageDrawable(Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.backicon, DisplayMetrics.DENSITY_XXXHIGH), tempTheme.homeActionColor, false));
			sccoverBtn.setImageDrawable(getResources().getDrawable(R.drawable.nohand4));
			scpintBtn.setImageDrawable(Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.pinoff, DisplayMetrics.DENSITY_XXXHIGH), tempTheme.homeActionColor, false));
		}
		scpanelBox.invalidate();
	}
	
	  /**
	   * When the stored language differs from the one recorded at the last resume, the screen
	   * restarts so onCreate rebuilds it under the new locale; the first resume only records the
	   * language. The preview is then drawn without voiding the drawables.
	   */
	  @Override
	    protected void onResume() {
	        super.onResume();
			String selectedLang = Worker.getLanguage(this, "");
			if (!curLang.equals(selectedLang)) {
				if (!curLang.equals("")) {
					finish();
					startActivity(new Intent(this, SkinCustomizerActivity.class));
				}
				curLang = selectedLang;
			}
			refreshTempTheme(false);
		}
	  
	  /**
	   * Leaving the screen finishes it, except for the storage permission prompt. Unapplied edits
	   * in tempTheme are dropped without the confirm dialog.
	   */
	  @Override
	    protected void onPause() {
	        super.onPause();
	        // askingPermission is cleared in onRequestPermissionsResult, so only the pause caused
	        // by the prompt itself is skipped.
	        if (!askingPermission)
	            finish();
	  }
	  
	  @Override
	    protected void onDestroy() {
	        super.onDestroy();
	    }
	  
	  /**
	   * Loads tempTheme's template indices into the bars before showing the overlay; setProgress
	   * from code is ignored by l3, so tempTheme is not rewritten here, and SeekBar keeps each
	   * value within 0..max.
	   */
	  private void showBmpPicker() {
			
			sbBackground.setProgress(tempTheme.panelBgTemplateIDIndex);
			sbContent.setProgress(tempTheme.contentBgTemplateIDIndex);
			sbTrim.setProgress(tempTheme.trimOverlayTemplateIDIndex);
			sbFrame.setProgress(tempTheme.frameOverlayTemplateIDIndex);
			sbCut.setProgress(tempTheme.cutOverlayTemplateIDIndex);
			
			setBitmapPickerButtonsVisibility();
	
			bmpPicker.setVisibility(LinearLayout.VISIBLE);
			svOption.setVisibility(ScrollView.GONE);
		}	
	  
	  /**
	   * Loads the three alphas into the bars and shows the overlay in place of the option list;
	   * the fromUser check keeps this from writing them back.
	   */
	  private void showTransparencyPicker() {
			sbTopOpa.setProgress(tempTheme.topPanelAlpha);
			sbMidOpa.setProgress(tempTheme.midPanelAlpha);
			sbEndOpa.setProgress(tempTheme.bottomPanelAlpha);
			
			transPicker.setVisibility(LinearLayout.VISIBLE);
			svOption.setVisibility(ScrollView.GONE);
		}

	  
	  /**
	   * Prepares the color picker for one property. It hides both shadow checkboxes and syncs
	   * their state, shows only the one tied to cmdColor or homeActionColor, tags sampleView with
	   * the property, and loads the property's current color into the bars, preview and title.
	   */
	  private void showColorPicker(prop property) {
			int oldColor;
			String propertyName = "";
			chkCmdShadow.setVisibility(View.GONE);
			chkHomeActionShadow.setVisibility(View.GONE);
			// The listener is removed before setChecked, so syncing the box does not fire a
			// listener left from an earlier opening and rewrite the shadow flag.
			chkCmdShadow.setOnCheckedChangeListener(null);
			chkCmdShadow.setChecked(tempTheme.cmdShadow == 1);
			chkHomeActionShadow.setOnCheckedChangeListener(null);
			chkHomeActionShadow.setChecked(tempTheme.homeActionShadow == 1);
			switch(property) {
				case textColor:
					oldColor = tempTheme.textColor;
					propertyName = getString(R.string.text_color);
					break;
					
				case primary_shadow:
					oldColor = tempTheme.primary_shadow;
					propertyName = getString(R.string.primary_shadow);
					break;
					
				case tabTextColor:
					oldColor = tempTheme.tabTextColor;
					propertyName = getString(R.string.tab_text_color);
					break;
					
				case secondary_shadow:
					oldColor = tempTheme.secondary_shadow;
					propertyName = getString(R.string.secondary_shadow);
					break;
				
				case panelBackColor:
					oldColor = tempTheme.panelBackColor;
					propertyName = getString(R.string.panel_upper_background_color);
					break;
					
				case panelBaseBackColor:
					oldColor = tempTheme.panelBaseBackColor;
					propertyName = getString(R.string.panel_lower_background_color);
					break;
					
				case cmdColor:
					oldColor = tempTheme.cmdColor;
					propertyName = getString(R.string.cmd_color);
					chkCmdShadow.setVisibility(View.VISIBLE);
					// The new listener writes cmdShadow as 1 or 0 and redraws without voiding
					// drawables, since the flag only changes how the command icons are tinted.
					chkCmdShadow.setOnCheckedChangeListener(new OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							tempTheme.cmdShadow = isChecked ? 1 : 0; 
							refreshTempTheme(false);
						}
					});
					break;
					
				case homeActionColor:
					oldColor = tempTheme.homeActionColor;
					propertyName = getString(R.string.home_action_color);
					chkHomeActionShadow.setVisibility(View.VISIBLE);
					chkHomeActionShadow.setOnCheckedChangeListener(new OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							tempTheme.homeActionShadow = isChecked ? 1 : 0; 
							refreshTempTheme(false);
						}
					});
					break;
					
				// All eight constants have their own case; this branch only satisfies Java's rule
				// that oldColor be assigned on every path.
				default: 
					oldColor = Color.WHITE;
					break;
			}
			// The tag is set before the bars, so a refresh after a later drag writes into this
			// property.
			sampleView.setTag(property);
			sampleView.setBackgroundColor(oldColor);
			sampleView.setText(getColorHexString(oldColor));
			sbA.setProgress(Color.alpha(oldColor));
			sbR.setProgress(Color.red(oldColor));
			sbG.setProgress(Color.green(oldColor));
			sbB.setProgress(Color.blue(oldColor));
			titleTv.setText(propertyName);
			colorPicker.setVisibility(LinearLayout.VISIBLE);
			svOption.setVisibility(ScrollView.GONE);
		}
	  
	  /**
	   * Formats red, green and blue as two uppercase hex digits each and drops alpha, so
	   * 0x80FF8000 becomes #FF8000.
	   */
	  private String getColorHexString(int c) {
			return "#" + 
				String.format("%02X", Color.red(c)) +
				String.format("%02X", Color.green(c)) +
				String.format("%02X", Color.blue(c));
		}
}
