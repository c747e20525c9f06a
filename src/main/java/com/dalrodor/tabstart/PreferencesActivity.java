/*
 * Shows the app's settings screen and keeps each control in step with the stored settings and with
 * a running TabStartService. In onCreate every checkbox, seek bar, radio button and theme grid is
 * wired to Worker. A change is written back through Worker and, when TabStartService.instance is
 * non-null, copied into that instance's fields, so it can take effect without a restart. Options
 * that need the accessibility service are switched back off when TabStartAccessibilityService
 * reports it disabled, and a dialog offers the system accessibility settings. onResume reconciles
 * stored values with current permissions and accessibility state, restarts the screen after a
 * language change, and can bring a control named by the "showView" extra into view. Picking a
 * theme records the previous one in a recent list, which bindRecentThemeGrid shows in a second
 * grid through gvThemeAdapter.
 */
package com.dalrodor.tabstart;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class PreferencesActivity extends AppCompatActivity {
    /**
     * Static, so it outlives a single activity instance and a recreated screen knows which
     * language the previous one was built with. The empty string marks "not yet recorded", so the
     * first onResume only stores the value.
     */
    private static String curLang = "";
    /**
     * Filled once in onCreate from Theme.getAllTheme; the gvTheme click handler indexes it by grid
     * position, so its order must match the adapter's.
     */
    private Theme[] allThemes;
    /**
     * Replaced on every bindRecentThemeGrid call together with gvRecentTheme's adapter, so grid
     * positions and list indices always refer to the same theme. The reset label's click handler
     * reads its size.
     */
    private ArrayList<Theme> recentThemes;
    private TextView tabCustomizerTv;
    private GridView gvTheme, gvRecentTheme;
    private LayoutInflater inflater;

    private RadioButton radioRollActionDonothing, radioRollActionScreenOff, radioRollActionScreenShield, radioRollActionShowSpot;
    private ImageView handleImageView;
    private ImageView handleImageViewRound;
    private TextView txtScreenshotDelay;
    private TextView blackShieldExplanationTV;
    private SeekBar screenshotDelaySB;
    private TextView breathExplanationTV;
    private SeekBar breathSB;
    private CheckBox leftHandedCB, showCmdCB, oneTouchCB, showAppNameCB, glowShieldCB, vibrateOnLongTouchCB, rollShakeCB,
            exceptionHomeScreenCB, forceOrientationCB, shieldSoftKeyCB, blackShieldCB;
    private CheckBox showPowerIconCB, briefTouchGoHomeCB, pushToMoveCB;
    private TextView txtPostToGalleryExplanation;
    private CheckBox postToGalleryCB;
    private RelativeLayout exceptionHomeScreenLayout;
    private SeekBar handleStyleSeekbar;

    /**
     * Set to this at the start of onCreate and used as the Context inside anonymous listeners,
     * where a bare this would mean the listener object.
     */
    private PreferencesActivity instance;

    private ImageButton backBtn, exitBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be assigned before any listener or gvThemeAdapter below is created, because they
        // pass it to Worker, dialogs and the adapter.
        instance = this;

        // The saved locale is applied before setContentView, so strings inflated from the layout
        // already use it. An empty result means no language was saved and the system locale stays.
        String savedLang = Worker.getLanguage(this, "");
        if (!savedLang.equals("")) {
            Worker.setLocale(this, savedLang, getResources().getDisplayMetrics());
        }

        setContentView(R.layout.activity_preferences);

        // LayoutInflater
        inflater = LayoutInflater.from(this);

        // Back button init
        backBtn = findViewById(R.id.backBtn);
        // Both header buttons only finish the activity; settings are already saved as each control
        // changes, so nothing is left to commit.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // exit button init
        exitBtn = findViewById(R.id.exitBtn);
        exitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        handleImageView = findViewById(R.id.handleImageView);
        handleImageViewRound = findViewById(R.id.handleImageViewRound);

        /* show command panel */
        showCmdCB = findViewById( R.id.showCmdCB );
        // Throughout onCreate the initial state is set before the listener is attached, so loading
        // a value does not fire the listener and write it straight back.
        showCmdCB.setChecked(Worker.getShowCmd(PreferencesActivity.this));
        showCmdCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Common pattern: save through Worker, then, only if the service is running, copy
                // the value into its field and call configChanged.
                Worker.setShowCmd(instance, isChecked);
                if( TabStartService.instance != null )
                {
                    TabStartService.instance.mShowCommandPane = isChecked;
                    TabStartService.configChanged();
                }
            }
        });

        /* LEFT handed */
        leftHandedCB = findViewById( R.id.leftHandedCB );
        leftHandedCB.setChecked(Worker.getLeftHanded(PreferencesActivity.this));
        leftHandedCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Worker.setLeftHanded(instance, isChecked);
                if( TabStartService.instance != null )
                {
                    TabStartService.instance.mLeftHanded = isChecked;
                    // Unlike the other toggles, left-handed also calls voidBgDrawables on the
                    // service's current theme before configChanged.
                    TabStartService.instance.curTheme.voidBgDrawables();
                    TabStartService.configChanged();
                }
            }
        });

        /* One touch effect */
        oneTouchCB = findViewById( R.id.oneTouchCB );
        oneTouchCB.setChecked(Worker.getOneTouch(PreferencesActivity.this));
        // Runs after setChecked and before the listener is attached, so the explanation text
        // matches the loaded state from the start.
        refreshOneTouchExplanationTextView();
        oneTouchCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Worker.setOneTouch(instance, isChecked);
                if( TabStartService.instance != null )
                {
                    TabStartService.instance.mOneTouch = isChecked;
                    TabStartService.configChanged();
                }

                refreshOneTouchExplanationTextView();
            }
        });

        /* Show App name */
        showAppNameCB = findViewById( R.id.showAppNameCB );
        showAppNameCB.setChecked(Worker.getShowAppName(PreferencesActivity.this));
        showAppNameCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Worker.setShowAppName(instance, isChecked);
                if( TabStartService.instance != null )
                {
                    TabStartService.instance.showAppName = isChecked;
                    TabStartService.configChanged();
                }
            }
        });

        /* Glow cover */
        glowShieldCB = findViewById(R.id.glowShieldCB);
        glowShieldCB.setChecked(Worker.getGlowCover(PreferencesActivity.this, true));
        glowShieldCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Glow cover is only saved; no running-service field is updated, the same as power
                // icon, push to move and brief touch go home below.
                Worker.setGlowCover(instance, isChecked);
            }
        });

        /* Vibrate on long touch */
        vibrateOnLongTouchCB = findViewById( R.id.vibrateOnLongTouchCB );
        vibrateOnLongTouchCB.setChecked(Worker.getVibrateOnLongTouch(PreferencesActivity.this, true));
        vibrateOnLongTouchCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Vibrate-on-long-touch and roll-shake update the service field without calling
                // configChanged.
                Worker.setVibrateOnLongTouch(instance, isChecked);
                if( TabStartService.instance != null )
                {
                    TabStartService.instance.mVibrateOnLong = isChecked;
                }
            }
        });

        /* Enable roll action */
        rollShakeCB = findViewById( R.id.rollShakeCB );
        rollShakeCB.setChecked(Worker.getRollShake(PreferencesActivity.this, false));
        rollShakeCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Worker.setRollShake(instance, isChecked);
                if( TabStartService.instance != null )
                {
                    TabStartService.instance.mRollShake = isChecked;
                }
            }
        });

        /* Hide in home screen */
        exceptionHomeScreenLayout = findViewById(R.id.exceptHomeScreenLayout);
        // No initial setChecked here; onResume sets this box after the listener is attached, so
        // that call runs the listener too.
        exceptionHomeScreenCB = findViewById(R.id.exceptHomeScreenCB);
        exceptionHomeScreenCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Worker.setExceptHomeScreen(instance, isChecked);
                if (TabStartService.instance != null) {
                    TabStartService.instance.mExceptHomeScreen = isChecked;
                }

                // Checking the box while the accessibility service is off shows a confirmation
                // dialog and then switches the option straight back off in storage, in the box and
                // in the service. Unchecking, or checking while the service is on, only saves the
                // value.
                if (!TabStartAccessibilityService.isTabStartAccessibilityServiceEnabled(PreferencesActivity.this)) {
                    if (isChecked) {
                        DialogInterface.OnClickListener dialogClickListener
                                = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Both accessibility prompts pass only the activity to
                                        // tryUpdateSettingPerPermission, so the static checkFlag
                                        // is the value in this code that tells this request
                                        // (accessibility2) from the shield-soft-key one
                                        // (accessibility).
                                        PermissionCheckService.checkFlag = PermissionCheckService.checkFlags.accessibility2;
                                        PermissionCheckService.tryUpdateSettingPerPermission(instance);
                                        // The Yes answer leads to the system accessibility
                                        // settings screen, where the user can turn the service on.
                                        instance.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:

                                        break;
                                }
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(instance);
                        builder
                                .setMessage(instance.getString(R.string.accessibility_service_confirm))
                                .setPositiveButton(instance.getString(R.string.yes), dialogClickListener)
                                .setNegativeButton(instance.getString(R.string.no), dialogClickListener)
                                .show();

                        // show() does not block, so this revert runs before the user answers.
                        // setChecked(false) re-enters this listener with false, which saves false
                        // again and shows no dialog.
                        Worker.setExceptHomeScreen(instance, false);
                        exceptionHomeScreenCB.setChecked(false);
                        if (TabStartService.instance != null) {
                            TabStartService.instance.mExceptHomeScreen = false;
                        }
                    }
                }
            }
        });

        /* Force orientation */
        forceOrientationCB = findViewById(R.id.forceOrientationCB);
        // The home-screen exception row is visible only while force orientation is on; onResume
        // applies the same rule from the stored value.
        forceOrientationCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Worker.setForceOrientation(instance, isChecked);
                if (TabStartService.instance != null) {
                    TabStartService.instance.mForceOrientation = isChecked;
                }

                exceptionHomeScreenLayout.setVisibility(isChecked?View.VISIBLE:View.GONE);
            }
        });

        /* handle shield soft keys on touch */
        shieldSoftKeyCB = findViewById(R.id.shieldSoftKeysCB);
        // Same flow as the home-screen exception, but with the accessibility flag and no
        // running-service field to update.
        shieldSoftKeyCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Worker.setShieldSoftKey(instance, isChecked);

                if (!TabStartAccessibilityService.isTabStartAccessibilityServiceEnabled(PreferencesActivity.this)) {
                    if (isChecked) {
                        DialogInterface.OnClickListener dialogClickListener
                                = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        PermissionCheckService.checkFlag = PermissionCheckService.checkFlags.accessibility;
                                        PermissionCheckService.tryUpdateSettingPerPermission(instance);
                                        instance.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:

                                        break;
                                }
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(instance);
                        builder
                                .setMessage(instance.getString(R.string.accessibility_service_confirm))
                                .setPositiveButton(instance.getString(R.string.yes), dialogClickListener)
                                .setNegativeButton(instance.getString(R.string.no), dialogClickListener)
                                .show();

                        Worker.setShieldSoftKey(instance, false);
                        shieldSoftKeyCB.setChecked(false);
                    }
                }
            }
        });

        /* Black shield when touch at soft key */
        blackShieldCB = findViewById( R.id.blackShieldCB );
        // Loaded before the listener is attached. The listener uses blackShieldExplanationTV,
        // which is only looked up a few lines later; this works because the listener runs only on
        // later user changes.
        blackShieldCB.setChecked(Worker.getBlackScreenShield(instance, false));
        blackShieldCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Worker.setBlackScreenShield(instance, isChecked);
                blackShieldExplanationTV.setText(isChecked? getString(R.string.black_shield_explanation_black): getString(R.string.black_shield_explanation_transparent));
                // Called without a null check on the service instance, unlike the field updates
                // elsewhere.
                TabStartService.refreshDecorPanelFromoutside();
            }
        });
        blackShieldExplanationTV = findViewById( R.id.blackShieldExplanationTV );
        blackShieldExplanationTV.setText(Worker.getBlackScreenShield(instance, false)? getString(R.string.black_shield_explanation_black): getString(R.string.black_shield_explanation_transparent));

        txtPostToGalleryExplanation = findViewById(R.id.txtPostToGalleryExplanation);
        // The gallery explanation is shown only while WRITE_EXTERNAL_STORAGE is not granted.
        txtPostToGalleryExplanation.setVisibility(ContextCompat.checkSelfPermission(PreferencesActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED? View.GONE: View.VISIBLE);

        /* Show power icon */
        showPowerIconCB = findViewById(R.id.showPowerIconCB);
        showPowerIconCB.setChecked(Worker.getShowPowerIcon(PreferencesActivity.this));
        showPowerIconCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Worker.setShowPowerIcon(instance, isChecked);
            }
        });

        /* Push to move */
        pushToMoveCB = findViewById( R.id.pushToMoveCB );
        pushToMoveCB.setChecked(Worker.getPushToMove(PreferencesActivity.this));
        pushToMoveCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Worker.setPushToMove(instance, isChecked);
            }
        });

        /* Brief touch go home */
        briefTouchGoHomeCB = findViewById(R.id.briefTouchGoHomeCB);
        briefTouchGoHomeCB.setChecked(Worker.getBriefTouchGoHome(PreferencesActivity.this, true));
        briefTouchGoHomeCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Worker.setBriefTouchGoHome(instance, isChecked);
            }
        });

        /* Screenshot delay label */
        txtScreenshotDelay = findViewById(R.id.txtSSDelay);

        tabCustomizerTv = findViewById(R.id.tabCustomizeLabel);
        tabCustomizerTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(PreferencesActivity.this, TabCustomizerActivity.class));
            }
        });

        /* Breath duration */
        breathExplanationTV = findViewById(R.id.breathExplanationTv);
        // Each step is 6 seconds. Example: progress 3 saves 3, sets the service interval to 3 *
        // 6000 = 18000 ms and shows "18 seconds"; progress 0 shows the "none" string. fromUser
        // filters out the setProgress call in onResume.
        breathSB = findViewById(R.id.breathSeekbar);
        breathSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                if (fromUser) {
                    Worker.setBreathDuration(instance, i);
                    if (TabStartService.instance != null) {
                        TabStartService.instance.breathInterval = i * 6000;
                    }
                    breathExplanationTV.setText(i == 0 ? getString(R.string.none) : i * 6 + " " + getString(R.string.seconds));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The stored style is saved before refreshHandleStyle, which reads it back from Worker.
        // The running service then gets the index, reapplies its handle style and redraws
        // startHandle with handleIcons at the stored handle-icon index.
        handleStyleSeekbar = findViewById(R.id.handleStyleSeekbar);
        handleStyleSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                if (fromUser) {
                    Worker.setHandleStyle(instance, i);
                    refreshHandleStyle();

                    if (TabStartService.instance != null) {
                        TabStartService.instance.curHandleStyle = i;
                        TabStartService.instance.setHandleStyle();
                        TabStartService.instance.startHandle.setImageDrawable(TabStartService.instance.handleIcons[Worker.getHandleIcon(instance)]);
                        TabStartService.instance.startHandle.invalidate();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        /* Post to gallery */
        postToGalleryCB = findViewById(R.id.postToGalleryCB);
        // Checking without storage permission unchecks the box and asks for the permission with
        // request code 1234. The setChecked(false) re-enters this listener and saves false; return
        // stops the outer call from saving true. onRequestPermissionsResult checks the box again
        // if the permission is granted.
        postToGalleryCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    if (ContextCompat.checkSelfPermission(PreferencesActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        postToGalleryCB.setChecked(false);

                        ActivityCompat.requestPermissions(PreferencesActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1234);
                        return;
                    }
                }

                Worker.setPostToGallery(instance, isChecked);
                if (TabStartService.instance != null) {
                    TabStartService.instance.mPostToGallery = isChecked;
                }
            }
        });

        /* Screenshot delay seekbar */
        screenshotDelaySB = findViewById( R.id.screenshotDelaySB );
        // Loaded before the listener is attached; the label is filled from this progress in
        // onResume.
        screenshotDelaySB.setProgress(Worker.getScreenShotDelayInt(PreferencesActivity.this));
        screenshotDelaySB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                if( fromUser )
                {
                    Worker.setScreenShotDelayInt(instance, i);
                    refreshScreenShotDelayText();

                    if( TabStartService.instance != null )
                    {
                        // The service gets milliseconds converted by
                        // Worker.screenshotDelayIntToMilisec, while storage keeps the seek bar
                        // step.
                        TabStartService.instance.mScreenshotDelayMilisec = Worker.screenshotDelayIntToMilisec(i);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        /* Roll Actions */
        radioRollActionDonothing = findViewById( R.id.radioRollActionDoNothing );
        radioRollActionScreenOff = findViewById( R.id.radioRollActionScreenOff );
        radioRollActionScreenShield = findViewById( R.id.radioRollActionScreenShield );
        radioRollActionShowSpot = findViewById( R.id.radioRollActionShowspot );
        // Selects the radio button for the stored roll action before any radio listener exists.
        // showspot and any other value fall through to the show-spot button.
        switch( Worker.getRollAction(PreferencesActivity.this) )
        {
            case nothing:
                radioRollActionDonothing.setChecked(true);
                break;
            case screenoff:
                radioRollActionScreenOff.setChecked(true);
                break;
            case screenshield:
                radioRollActionScreenShield.setChecked(true);
                break;
            case showspot:
            default:
                radioRollActionShowSpot.setChecked(true);
        }

        // Each radio listener acts only when its button becomes checked, so the callback for the
        // button being unchecked writes nothing.
        radioRollActionDonothing.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if( checked )
                {
                    Worker.setRollAction(PreferencesActivity.this, TabStartService.rollAction.nothing);
                    if( TabStartService.instance != null )
                    {
                        TabStartService.instance.mRollAction = TabStartService.rollAction.nothing;
                    }
                }
            }
        });

        radioRollActionShowSpot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if( checked )
                {
                    Worker.setRollAction(PreferencesActivity.this, TabStartService.rollAction.showspot);
                    if( TabStartService.instance != null )
                    {
                        TabStartService.instance.mRollAction = TabStartService.rollAction.showspot;
                    }
                }
            }
        });

        radioRollActionScreenOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if( checked )
                {
                    Worker.setRollAction(PreferencesActivity.this, TabStartService.rollAction.screenoff);
                    if( TabStartService.instance != null )
                    {
                        TabStartService.instance.mRollAction = TabStartService.rollAction.screenoff;
                    }
                }
            }
        });

        radioRollActionScreenShield.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if( checked )
                {
                    Worker.setRollAction(PreferencesActivity.this, TabStartService.rollAction.screenshield);
                    if( TabStartService.instance != null )
                    {
                        TabStartService.instance.mRollAction = TabStartService.rollAction.screenshield;
                    }
                }
            }
        });

        /* change theme panel */
        gvTheme = findViewById(R.id.gvTheme);
        // Each grid cell shows one theme's panelBackColor; the grid position is the index into
        // allThemes.
        allThemes = Theme.getAllTheme();
        gvTheme.setAdapter(new gvThemeAdapter(instance, allThemes));
        gvTheme.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The previous theme is read before setTheme replaces it, so it can be added to
                // the recent list. If there is no previous theme (null), the recent list is left
                // as it is. The preview view takes the new panel colour at once.
                Theme theme = allThemes[i];
                Theme lastTheme = Worker.getTheme(PreferencesActivity.this, 0);
                Worker.setTheme(instance, theme);
                TabStartService.refreshDecorPanelFromoutside();

                findViewById(R.id.themeView).setBackgroundColor(theme.panelBackColor);
                findViewById(R.id.themeView).invalidate();

                if (lastTheme != null) {
                    Worker.appendRecentTheme(PreferencesActivity.this, lastTheme);
                    bindRecentThemeGrid();
                }
            }
        });

        // Same selection flow as the main grid, but the clicked position indexes recentThemes.
        // Rebinding replaces both the list and the adapter, so positions still match on the next
        // click.
        gvRecentTheme = findViewById(R.id.gvRecentTheme);
        gvRecentTheme.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Theme theme = recentThemes.get(position);
                Theme lastTheme = Worker.getTheme(PreferencesActivity.this, 0);
                Worker.setTheme(instance, theme);
                TabStartService.refreshDecorPanelFromoutside();

                findViewById(R.id.themeView).setBackgroundColor(theme.panelBackColor);
                findViewById(R.id.themeView).invalidate();

                if (lastTheme != null) {
                    Worker.appendRecentTheme(PreferencesActivity.this, lastTheme);
                    bindRecentThemeGrid();
                }
            }
        });

        findViewById(R.id.resetRecentLabel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is offered only when there is something to clear; the label is also
                // hidden when the list is empty.
                if (recentThemes.size() > 0) {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            switch (i) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    Worker.clearRecentThemes(PreferencesActivity.this);
                                    bindRecentThemeGrid();
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:

                                    break;
                            }
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(instance);
                    builder
                            .setMessage(instance.getString(R.string.clear_recent))
                            .setPositiveButton(instance.getString(R.string.yes), dialogClickListener)
                            .setNegativeButton(instance.getString(R.string.no), dialogClickListener)
                            .show();
                }
            }
        });
        // Bound after the listeners so that recentThemes is non-null before the reset label can be
        // clicked.
        bindRecentThemeGrid();

        findViewById(R.id.skinCustomizeLabel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(PreferencesActivity.this, SkinCustomizerActivity.class));
            }
        });

        // The screenshot section is hidden below API 21 (Lollipop).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            findViewById(R.id.ssLayout).setVisibility(View.GONE);
        }

        SensorManager mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        // The roll-action section is hidden when the device has no default orientation sensor.
        if (mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION) == null) {
            findViewById(R.id.rollActionLayout).setVisibility(View.GONE);
        }
    }

    /**
     * Runs after onCreate and each time the user returns from another screen, so it reloads values
     * that other screens or system settings may have changed.
     */
    protected void onResume()
    {
        super.onResume();

        String savedLang = Worker.getLanguage(this, "");
        // Example: curLang "" and saved "fr" only records "fr". A later resume with saved "de"
        // finishes and restarts this activity, so onCreate applies the new locale. The rest of
        // this method still runs on the closing instance.
        if (!curLang.equals(savedLang)) {
            if (!curLang.equals("")) { //notify change language only if current language already initialized
                finish();
                startActivity(new Intent(PreferencesActivity.this, PreferencesActivity.class));
            }

            curLang = savedLang;
        }

        // Refreshes the label from the seek bar's current progress, so it reflects the value
        // loaded in onCreate.
        refreshScreenShotDelayText();
        refreshHandleStyle();
        // A programmatic setProgress has fromUser false, so the handle-style listener does not
        // save it again.
        handleStyleSeekbar.setProgress(Worker.getHandleStyle(instance, 0));

        int breathDuration = Worker.getBreathDuration(instance);
        breathSB.setProgress(breathDuration);
        breathExplanationTV.setText(breathDuration == 0? getString(R.string.none): breathDuration * 6 + " " + getString(R.string.seconds));

        // Keeps the exception row visible only when force orientation is stored as on, matching
        // the force-orientation listener.
        exceptionHomeScreenLayout.setVisibility(Worker.getForceOrientation(this, false)? View.VISIBLE: View.GONE);

        // The stored flag is cleared before setChecked, so the box never shows on while the
        // accessibility service is off. setChecked runs the listener with the corrected value, and
        // it writes that value back.
        if (!TabStartAccessibilityService.isTabStartAccessibilityServiceEnabled(PreferencesActivity.this)) {
            Worker.setExceptHomeScreen(this, false);
        }
        exceptionHomeScreenCB.setChecked(Worker.getExceptHomeScreen(this, false));
        forceOrientationCB.setChecked(Worker.getForceOrientation(this, false));

        // A stored "post to gallery" value is kept only while storage permission is still granted;
        // otherwise both the box and the stored value are set to false.
        if (Worker.getPostToGallery(PreferencesActivity.this)) {
            if (ContextCompat.checkSelfPermission(instance, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                postToGalleryCB.setChecked(true);
            } else {
                postToGalleryCB.setChecked(false);
                Worker.setPostToGallery(PreferencesActivity.this, false);
            }
        } else {
            postToGalleryCB.setChecked(false);
        }

        // The skip-in-call setting has no control on this screen but is cleared here when
        // phone-state permission is missing.
        if (ContextCompat.checkSelfPermission(instance, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            if (Worker.getSkipInCall(instance, false)) {
                Worker.setSkipInCall(instance, false);
            }
        }

        // The "showView" extra picks a control to bring into view: 0 shield soft keys, 2 post to
        // gallery, 3 force orientation. 1 does nothing, and the default -1 skips the switch. The
        // intent is unchanged between resumes, so this repeats on every resume.
        int customFocus = getIntent().getIntExtra("showView", -1);
        if (customFocus != -1) {
            switch (customFocus) {
                case 0: {
                    shieldSoftKeyCB.getParent().requestChildFocus(shieldSoftKeyCB, shieldSoftKeyCB);
                    break;
                }
                case 1: {

                    break;
                }
                case 2: {
                    postToGalleryCB.getParent().requestChildFocus(postToGalleryCB, postToGalleryCB);
                    break;
                }
                case 3: {
                    forceOrientationCB.getParent().requestChildFocus(forceOrientationCB, forceOrientationCB);
                    break;
                }
            }
        }


        // Same reconciliation as the home-screen exception: without the accessibility service the
        // stored shield-soft-key flag is cleared before the box is loaded.
        if (!TabStartAccessibilityService.isTabStartAccessibilityServiceEnabled(PreferencesActivity.this)) {
            if ( Worker.getShieldSoftKey(PreferencesActivity.this, false )) {
                Worker.setShieldSoftKey(PreferencesActivity.this, false);
            }
        }

        shieldSoftKeyCB.setChecked(Worker.getShieldSoftKey(PreferencesActivity.this, false));
        forceOrientationCB.setChecked(Worker.getForceOrientation(PreferencesActivity.this, false));

        // With no stored theme, the preview uses the first entry of Theme.getAllTheme.
        Theme theme = Worker.getTheme(PreferencesActivity.this, 0);
        if( theme == null )
        {
            theme = Theme.getAllTheme()[0];
        }
        findViewById(R.id.themeView).setBackgroundColor(theme.panelBackColor);
        findViewById(R.id.themeView).invalidate();

        // Rebuilt on every resume, after the seek bars have their progress.
        setSeekbarThinLines();
    }

    protected void onPause()
    {
        super.onPause();
    }

    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * On a grant for request 1234 the box is checked again. Its listener now sees the permission
     * and saves true, and the lines below save and push it again. On a denial, nothing is saved
     * because the listener already stored false.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1234) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                postToGalleryCB.setChecked(true);
                Worker.setPostToGallery(instance, true);
                if( TabStartService.instance != null )
                {
                    TabStartService.instance.mPostToGallery = true;
                }
            } else {
                if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    // After a denial, a false result here means the system will not show the
                    // prompt again, so the user is pointed to the settings screen instead.
                    // An interrupted request delivers empty arrays and is left alone.
                    if (permissions.length > 0 && !shouldShowRequestPermissionRationale(permissions[0])) {
                        Toast.makeText(this, getString(R.string.please_grant_storage_permission_on_setting), Toast.LENGTH_LONG).show();
                        PermissionCheckService.checkFlag = PermissionCheckService.checkFlags.writestorage;
                        PermissionCheckService.tryUpdateSettingPerPermission(this);
                    }
                }
            }
        }
    }

    /**
     * Converts density-independent pixels using the display metrics and truncates toward zero.
     * Example: at density 2.0, 20 dp gives 40 px.
     */
    private int dip_to_px(int dip)
    {
        Resources r = getResources();
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dip,
                r.getDisplayMetrics()

        );
    }

    /**
     * Builds one bitmap 20 dp wide and 40 dp tall and draws a 2 dp stroke at y = 20 dp, which is
     * half the height. The line runs from x = 20 dp to the screenshot bar's intrinsic progress
     * width minus 20 dp. The same drawable then becomes the progress drawable of both seek bars.
     */
    public void setSeekbarThinLines()
    {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        int midLineWidthPad = dip_to_px(20);
        int midLineHeight = dip_to_px(40);
        int midLineThickness = dip_to_px(2);

        // setup new bitmap on the drawn canvas
        Bitmap lineBitmap = Bitmap.createBitmap(midLineWidthPad, midLineHeight, Bitmap.Config.ARGB_8888);
        Canvas lineCanvas = new Canvas(lineBitmap);
        p.setStrokeWidth(midLineThickness);
        // draw a single horizontal line at the middle of `lineCanvas`
        lineCanvas.drawLine(midLineWidthPad, midLineWidthPad, screenshotDelaySB.getProgressDrawable().getIntrinsicWidth() - midLineWidthPad, midLineWidthPad, p);

        // reuse the drawable provider on the new bitmap and SeekBar
        BitmapDrawable lineBitmapDrawable = new BitmapDrawable(lineBitmap);

        // The old drawable's bounds are captured before it is replaced, so the new drawable covers
        // the same area. Those bounds are reused for the handle-style bar.
        Rect bounds = screenshotDelaySB.getProgressDrawable().getBounds();
        screenshotDelaySB.setProgressDrawable(lineBitmapDrawable);
        screenshotDelaySB.getProgressDrawable().setBounds(bounds);
        screenshotDelaySB.refreshDrawableState();

        // Both seek bars share this one BitmapDrawable instance.
        handleStyleSeekbar.setProgressDrawable(lineBitmapDrawable);
        handleStyleSeekbar.getProgressDrawable().setBounds(bounds);
        handleStyleSeekbar.refreshDrawableState();
    }

    /**
     * Uses the seek bar's current progress rather than the stored value, so it must run after the
     * progress is set or changed.
     */
    private void refreshScreenShotDelayText()
    {
        txtScreenshotDelay.setText(getString(R.string.screenshot_delay) + " " + Worker.screenshotDelayIntToStringDescription(screenshotDelaySB.getProgress(), instance));
    }

    /**
     * Picks the yes or no explanation from the checkbox's current state, so callers run it after
     * the box changes.
     */
    private void refreshOneTouchExplanationTextView()
    {
        if( oneTouchCB.isChecked() )
        {
            ((TextView) findViewById(R.id.oneTouchExplanationTv)).setText(getString(R.string.one_touch_effect_explanation_yes));
        }
        else
        {
            ((TextView) findViewById(R.id.oneTouchExplanationTv)).setText(getString(R.string.one_touch_effect_explanation_no));
        }
    }

    /**
     * Reads the stored style, not the seek bar. Styles 0 to 4 map to their bar0 to bar4 drawable
     * pairs, and any other value shows the bar5 pair. The long bar image and the round home image
     * are always updated together.
     */
    private void refreshHandleStyle()
    {
        int handleStyle = Worker.getHandleStyle(instance, 0);
        switch (handleStyle) {
            case 1: {
                handleImageView.setImageDrawable(getResources().getDrawable(R.drawable.bar1_32x316));
                handleImageViewRound.setImageDrawable(getResources().getDrawable(R.drawable.bar1_65x60_home));
                break;
            }
            case 2: {
                handleImageView.setImageDrawable(getResources().getDrawable(R.drawable.bar2_32x316));
                handleImageViewRound.setImageDrawable(getResources().getDrawable(R.drawable.bar2_65x60_home));
                break;
            }
            case 3: {
                handleImageView.setImageDrawable(getResources().getDrawable(R.drawable.bar3_32x316));
                handleImageViewRound.setImageDrawable(getResources().getDrawable(R.drawable.bar3_65x60_home));
                break;
            }
            case 4: {
                handleImageView.setImageDrawable(getResources().getDrawable(R.drawable.bar4_32x316));
                handleImageViewRound.setImageDrawable(getResources().getDrawable(R.drawable.bar4_65x60_home));
                break;
            }
            case 0: {
                handleImageView.setImageDrawable(getResources().getDrawable(R.drawable.bar0_32x316));
                handleImageViewRound.setImageDrawable(getResources().getDrawable(R.drawable.bar0_65x60_home));
                break;
            }
            default: {
                handleImageView.setImageDrawable(getResources().getDrawable(R.drawable.bar5_32x316));
                handleImageViewRound.setImageDrawable(getResources().getDrawable(R.drawable.bar5_65x60_home));
                break;
            }
        }
    }

    /**
     * Reloads the list from Worker, copies it into an array for the adapter and replaces the
     * adapter. Both the grid and the reset label are hidden when the list is empty.
     */
    private void bindRecentThemeGrid()
    {
        recentThemes = Worker.getRecentThemes(this);
        Theme[] themes = new Theme[recentThemes.size()];
        for (int i = 0; i < recentThemes.size(); i++) {
            themes[i] = recentThemes.get(i);
        }
        gvRecentTheme.setAdapter(new gvThemeAdapter(instance, themes));


        findViewById(R.id.resetRecentLabel).setVisibility(recentThemes.size() > 0? View.VISIBLE: View.GONE);
        gvRecentTheme.setVisibility(recentThemes.size() > 0? View.VISIBLE: View.GONE);
    }

    /**
     * Inner (non-static) class so getView can use the activity's inflater field. One cell per
     * theme, coloured with its panelBackColor.
     */
    private class gvThemeAdapter extends BaseAdapter
    {
        Context mContext;
        Theme[] themes;

        public gvThemeAdapter(Context context, Theme[] ts)
        {
            mContext = context;
            themes = ts;
        }

        @Override
        public int getCount() {
            return themes.length;
        }

        @Override
        public Object getItem(int i) {
            return themes[i];
        }

        @Override
        public long getItemId(int i) {
            // The row id is simply the position; click handlers index their arrays by position,
            // not by id.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A new cell is inflated only when no recycled view is passed in. The colour is set on
            // every call, because a recycled cell may still carry another theme's colour.
            if (view == null) {
                view = inflater.inflate(R.layout.view, viewGroup, false);
            }

            view.setBackgroundColor(themes[i].panelBackColor);

            return view;
        }
    }
}
