package com.dalrodor.tabstart;

import android.app.Service;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.GridView;
import java.util.ArrayList;

/**
 * Service that keeps the current theme, the grid's command list, and every command icon and label
 * as fields, so they are built once per theme or config load rather than on each draw.
 */
public class TabStartService extends Service {

    /**
     * Selectors for getCommands; only getCmdGridCommands is used in this file, to rebuild the grid
     * list after the icons change.
     */
    enum getCommandType {
        getAll,
        getCmdGridCommands,
        getSettingContextCommands
    }

    /**
     * Read by loadCmdDrawables for cmdShadow and cmdColor, so it must be set before that method
     * runs or the first access throws a NullPointerException.
     */
    public Theme curTheme;

    /**
     * Replaced as a whole by loadCmdDrawables when updateGrid is true, so holding on to an older
     * list keeps the older icons.
     */
    ArrayList<Command> gridCmd;
    private GridView cmdGrid;

    /**
     * The icons below are tinted copies of bitmap resources. Each load decodes and tints them
     * again, so a theme change needs another call to loadCmdDrawables before it shows.
     */
    Drawable screenLockPortraitDrawable;
    Drawable screenLockLanscapeDrawable;
    Drawable screenPortraitDrawable;
    Drawable screenLanscapeDrawable;
    Drawable screenAutorotateDrawable;
    Drawable bluetoothOnDrawable;
    Drawable wifiOnDrawable;
    Drawable hotspotOnDrawable;
    Drawable flightmodeOnDrawable;
    Drawable mobiledataOnDrawable;
    Drawable locationOnDrawable;
    Drawable flashLightOnDrawable;
    Drawable flashLightOffDrawable;
    Drawable flashLightDisableDrawable;
    Drawable calcDrawable;
    Drawable calDrawable;
    Drawable cameraDrawable;
    Drawable screenoffDrawable;
    Drawable settingDrawable;
    Drawable lockOrientationOnDrawable;
    Drawable bluetoothOffDrawable;
    Drawable wifiOffDrawable;
    Drawable hotspotOffDrawable;
    Drawable flightmodeOffDrawable;
    Drawable mobiledataOffDrawable;
    Drawable locationOffDrawable;
    Drawable lockOrientationOffDrawable;
    Drawable ringVolumeMuteDrawable;
    Drawable mediaMuteVolumeDrawable;
    Drawable brightnessAutoDrawable;
    Drawable brightnessNoneAutoDrawable;
    Drawable ringVolumeDrawable;
    Drawable mediaVolumeDrawable;
    Drawable notificationDrawbale;
    Drawable screenshotDrawable;
    Drawable voiceAssistantDrawable;
    Drawable textAssistantDrawable;

    /**
     * Localized labels for the commands, filled by loadCmdStrings.
     */
    String screenOffString;
    String screenOrientationLockString;
    String ringerVolumeMuteString;
    String mediaVolumeMuteString;
    String calculatorString;
    String cameraString;
    String flashLightString;
    String settingString;
    String notificationString;
    String screenShotString;
    String googleVoiceAssistantString;
    String googleTextAssistantString;
    String calendarString;
    String wifiString;
    String hotspotString;
    String bluetoothString;
    String flightmodeString;
    String mobiledataString;
    String locationString;
    String brightnessString;
    String scrollDownString;
    String scrollUpString;
    String contentSelectString;

    /**
     * Reads every label from the given context instead of the service, so the language and
     * configuration follow that context's resources. Calling it again overwrites all labels.
     */
    private void loadCmdStrings(Context cmdContext){

        calculatorString = cmdContext.getString(R.string.calculator);
        screenOffString = cmdContext.getString(R.string.screen_off);
        screenOrientationLockString = cmdContext.getString(R.string.screen_orientation_lock);
        ringerVolumeMuteString = cmdContext.getString(R.string.ringer_volume_mute);
        cameraString = cmdContext.getString(R.string.camera);
        flashLightString = cmdContext.getString(R.string.flashlight);
        settingString = cmdContext.getString(R.string.setting);
        notificationString = cmdContext.getString(R.string.notification);
        screenShotString = cmdContext.getString(R.string.screenshot);
        mediaVolumeMuteString = cmdContext.getString(R.string.media_volume_mute);
        googleVoiceAssistantString = cmdContext.getString(R.string.voice_assistant);
        googleTextAssistantString = cmdContext.getString(R.string.text_assistant);
        calendarString = cmdContext.getString(R.string.calendar);
        wifiString = cmdContext.getString(R.string.wifi);
        hotspotString = cmdContext.getString(R.string.hotspot);
        bluetoothString = cmdContext.getString(R.string.bluetooth);
        flightmodeString = cmdContext.getString(R.string.flightmode);
        mobiledataString = cmdContext.getString(R.string.mobiledata);
        locationString = cmdContext.getString(R.string.locationservice);
        brightnessString = cmdContext.getString(R.string.brightness);
        scrollDownString = cmdContext.getString(R.string.scroll_down);
        scrollUpString = cmdContext.getString(R.string.scroll_up);
        contentSelectString = cmdContext.getString(R.string.content_select);


    }

    /**
     * Rebuilds every command icon in the current theme colour. Each resource is cast to
     * BitmapDrawable, so every id used here must resolve to a bitmap; a vector or other drawable
     * type throws ClassCastException. When updateGrid is true, cmdGrid must already exist.
     */
    private void loadCmdDrawables(boolean updateGrid){

        // 640 is the xxxhdpi density, so the largest bitmap variant is loaded whatever the screen
        // density, and the tinting works from the sharpest source.
        int iDensityDpi = 640;

        // Only the normal and "on" icons follow the theme's shadow setting. The off, mute and
        // disabled icons further down are always tinted flat.
        if (curTheme.cmdShadow == 1) {
            screenLockPortraitDrawable = Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.screenlockportrait, iDensityDpi), curTheme.cmdColor, curTheme.secondary_shadow, 3, false);
            screenLockLanscapeDrawable = Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.screenlocklandscape, iDensityDpi), curTheme.cmdColor, curTheme.secondary_shadow, 3, false);
            screenPortraitDrawable = Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.screen_portrait, iDensityDpi), curTheme.cmdColor, curTheme.secondary_shadow, 3, false);
            screenLanscapeDrawable = Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.screen_landscape, iDensityDpi), curTheme.cmdColor, curTheme.secondary_shadow, 3, false);
            screenAutorotateDrawable = Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.screenautorotate, iDensityDpi), curTheme.cmdColor, curTheme.secondary_shadow, 3, false);

            flashLightOnDrawable = Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.flashlight_on, iDensityDpi), curTheme.cmdColor, curTheme.secondary_shadow, 3, false);
            flashLightOffDrawable = Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.flashlight_off, iDensityDpi), curTheme.cmdColor, curTheme.secondary_shadow, 3, false);

            ringVolumeDrawable = Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.ringvolume, iDensityDpi), curTheme.cmdColor, curTheme.secondary_shadow, 3, false);
            mediaVolumeDrawable = Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.mediavolume, iDensityDpi), curTheme.cmdColor, curTheme.secondary_shadow, 3, false);

            calcDrawable = Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.calc, iDensityDpi), curTheme.cmdColor, curTheme.secondary_shadow, 3, false);
            calDrawable = Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.calendar, iDensityDpi), curTheme.cmdColor, curTheme.secondary_shadow, 3, false);
            screenoffDrawable = Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.screenoffquickset, iDensityDpi), curTheme.cmdColor, curTheme.secondary_shadow, 3, false);
            cameraDrawable = Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.cameraonquickset, iDensityDpi), curTheme.cmdColor, curTheme.secondary_shadow, 3, false);
            settingDrawable = Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.setting, iDensityDpi), curTheme.cmdColor, curTheme.secondary_shadow, 3, false);

            // Older platforms get the plain wincolor_5x5 drawable in place of the icon, so the
            // field is never null and callers need no version check. Screenshot requires M; the
            // others here require Jelly Bean.
            notificationDrawbale = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ? Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.pulldown, iDensityDpi), curTheme.cmdColor, curTheme.secondary_shadow, 3, false) : getResources().getDrawable(R.drawable.wincolor_5x5);
            screenshotDrawable = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.screenshot, iDensityDpi), curTheme.cmdColor, curTheme.secondary_shadow, 3, false) : getResources().getDrawable(R.drawable.wincolor_5x5);
            voiceAssistantDrawable = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ? Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.voiceassistant, iDensityDpi), curTheme.cmdColor, curTheme.secondary_shadow, 3, false) : getResources().getDrawable(R.drawable.wincolor_5x5);
            textAssistantDrawable = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ? Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.textassistant, iDensityDpi), curTheme.cmdColor, curTheme.secondary_shadow, 3, false) : getResources().getDrawable(R.drawable.wincolor_5x5);
            lockOrientationOnDrawable = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ? Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.rotationlocked, iDensityDpi), curTheme.cmdColor, curTheme.secondary_shadow, 3, false) : getResources().getDrawable(R.drawable.wincolor_5x5);
            lockOrientationOffDrawable = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ? Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.rotationunlocked, iDensityDpi), curTheme.cmdColor, curTheme.secondary_shadow, 3, false) : getResources().getDrawable(R.drawable.wincolor_5x5);


            // The connectivity "on" icons load the same bitmaps as the "off" icons further down.
            // The state is shown only by the tint colour.
            wifiOnDrawable = Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.wifi_144, iDensityDpi), curTheme.cmdColor, curTheme.secondary_shadow, 3, false);
            hotspotOnDrawable = Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.hotspot_144, iDensityDpi), curTheme.cmdColor, curTheme.secondary_shadow, 3, false);
            bluetoothOnDrawable = Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.bluetooth_144, iDensityDpi), curTheme.cmdColor, curTheme.secondary_shadow, 3, false);
            flightmodeOnDrawable = Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.flightmode_144, iDensityDpi), curTheme.cmdColor, curTheme.secondary_shadow, 3, false);
            mobiledataOnDrawable = Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.mobiledata_144, iDensityDpi), curTheme.cmdColor, curTheme.secondary_shadow, 3, false);
            locationOnDrawable = Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.location_144, iDensityDpi), curTheme.cmdColor, curTheme.secondary_shadow, 3, false);
            brightnessAutoDrawable = Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.screenbrightness_auto, iDensityDpi), curTheme.cmdColor, curTheme.secondary_shadow, 3, false);
            brightnessNoneAutoDrawable = Theme.maskCutShadow((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.screenbrightness, iDensityDpi), curTheme.cmdColor, curTheme.secondary_shadow, 3, false);


        }else{
            // Same resources as the shadow branch, tinted with cmdColor and no shadow. Keep the
            // two branches in step when an icon is added, or it stays null under one of the
            // settings.
            screenLockPortraitDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.screenlockportrait, iDensityDpi), curTheme.cmdColor, false);
            screenLockLanscapeDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.screenlocklandscape, iDensityDpi), curTheme.cmdColor, false);
            screenPortraitDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.screen_portrait, iDensityDpi), curTheme.cmdColor, false);
            screenLanscapeDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.screen_landscape, iDensityDpi), curTheme.cmdColor, false);
            screenAutorotateDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.screenautorotate, iDensityDpi), curTheme.cmdColor, false);

            flashLightOnDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.flashlight_on, iDensityDpi), curTheme.cmdColor, false);
            flashLightOffDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.flashlight_off, iDensityDpi), curTheme.cmdColor, false);

            ringVolumeDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.ringvolume, iDensityDpi), curTheme.cmdColor, false);
            mediaVolumeDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.mediavolume, iDensityDpi), curTheme.cmdColor, false);

            calcDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.calc, iDensityDpi), curTheme.cmdColor, false);
            calDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.calendar, iDensityDpi), curTheme.cmdColor, false);
            screenoffDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.screenoffquickset, iDensityDpi), curTheme.cmdColor, false);
            cameraDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.cameraonquickset, iDensityDpi), curTheme.cmdColor, false);
            settingDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.setting, iDensityDpi), curTheme.cmdColor, false);

            // Same version gate as in the shadow branch, with the same wincolor_5x5 placeholder on
            // older platforms.
            notificationDrawbale = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ? Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.pulldown, iDensityDpi), curTheme.cmdColor, false) : getResources().getDrawable(R.drawable.wincolor_5x5);
            screenshotDrawable = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.screenshot, iDensityDpi), curTheme.cmdColor, false) : getResources().getDrawable(R.drawable.wincolor_5x5);
            voiceAssistantDrawable = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ? Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.voiceassistant, iDensityDpi), curTheme.cmdColor, false) : getResources().getDrawable(R.drawable.wincolor_5x5);
            textAssistantDrawable = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ? Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.textassistant, iDensityDpi), curTheme.cmdColor, false) : getResources().getDrawable(R.drawable.wincolor_5x5);
            // No version gate here, so these two are always tinted from the bitmap, whatever the
            // platform version.
            lockOrientationOnDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.rotationlocked, iDensityDpi), curTheme.cmdColor, false);
            lockOrientationOffDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.rotationunlocked, iDensityDpi), curTheme.cmdColor, false);

            wifiOnDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.wifi_144, iDensityDpi), curTheme.cmdColor, false);
            hotspotOnDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.hotspot_144, iDensityDpi), curTheme.cmdColor, false);
            bluetoothOnDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.bluetooth_144, iDensityDpi), curTheme.cmdColor, false);
            flightmodeOnDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.flightmode_144, iDensityDpi), curTheme.cmdColor, false);
            mobiledataOnDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.mobiledata_144, iDensityDpi), curTheme.cmdColor, false);
            locationOnDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.location_144, iDensityDpi), curTheme.cmdColor, false);
            brightnessAutoDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.screenbrightness_auto, iDensityDpi), curTheme.cmdColor, false);
            brightnessNoneAutoDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.screenbrightness, iDensityDpi), curTheme.cmdColor, false);

        }

        // Runs after both branches, so the disabled flashlight icon is built the same way whatever
        // cmdShadow is. It reuses the flashlight_off bitmap and differs only by being tinted with
        // invertColor(curTheme.cmdColor).
        flashLightDisableDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.flashlight_off, iDensityDpi), invertColor(curTheme.cmdColor), false);

        // The mute icons reuse the normal volume bitmaps, so the inverted tint is the only thing
        // that sets them apart from ringVolumeDrawable and mediaVolumeDrawable.
        ringVolumeMuteDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.ringvolume, iDensityDpi), invertColor(curTheme.cmdColor), false);
        mediaMuteVolumeDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.mediavolume, iDensityDpi), invertColor(curTheme.cmdColor), false);

        // Each "off" icon is the matching "on" bitmap with the inverted tint. Changing one of
        // these resource ids without its "on" partner makes the pair look unrelated.
        locationOffDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.location_144, iDensityDpi), invertColor(curTheme.cmdColor), false);
        wifiOffDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.wifi_144, iDensityDpi), invertColor(curTheme.cmdColor), false);
        hotspotOffDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.hotspot_144, iDensityDpi), invertColor(curTheme.cmdColor), false);
        bluetoothOffDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.bluetooth_144, iDensityDpi), invertColor(curTheme.cmdColor), false);
        flightmodeOffDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.flightmode_144, iDensityDpi), invertColor(curTheme.cmdColor), false);
        mobiledataOffDrawable = Theme.maskCut((BitmapDrawable) getResources().getDrawableForDensity(R.drawable.mobiledata_144, iDensityDpi), invertColor(curTheme.cmdColor), false);

        // Must stay after every assignment above, because the command list is rebuilt from the
        // fields as they are at this point. Rebuilding it earlier would carry the previous icons.
        if(updateGrid){
            // The list is replaced before the grid is invalidated, so the redraw reads the new
            // commands and not the old ones.
            gridCmd = getCommands(getCommandType.getCmdGridCommands, true);
            // Redraws the grid's views without recreating the view. This throws if cmdGrid has not
            // been set yet.
            cmdGrid.invalidateViews();
        }

    }
}
