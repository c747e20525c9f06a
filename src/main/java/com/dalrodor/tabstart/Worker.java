/*
 * Keeps the app's shared state in static members. Settings are read and written through one
 * private SharedPreferences file by typed helpers that log any exception and fall back to the
 * caller's default. A catalogue of launchable apps is held in allPInfo plus one list per tab in
 * mDataApp: init builds it from a launcher-intent query, and refreshPackage, assignGroup,
 * deleteGroupFromDisk and updateRecentApp change it under LOCK by building new lists and swapping
 * them in, so a reader still holding an old list is not disturbed. Links and file shortcuts are
 * stored as one UTF-8 properties file per title under the external files directory. Most members
 * that take a Context first pass it to remember, which keeps the application context for members
 * that take none, such as getIcon and updateRecentApp.
 */
package com.dalrodor.tabstart;

import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Static helpers shared by the whole app: settings, the app catalogue, links and file
 * shortcuts, volume, icons and logging.
 */
public class Worker {
    /**
     * Tag given to every logcat line written by log.
     */
    private static final String TAG = "TabStart";
    /**
     * The single preferences file behind every setting below, including the per-package
     * "AppGroup_" keys and the per-tab "GroupDesc_" and "GroupIcon_" keys.
     */
    private static final String PREFS_NAME = "tabstart_prefs";
    /**
     * Created in the internal files directory and only ever appended to by logToFile.
     */
    private static final String LOG_FILE_NAME = "tabstart_log.txt";
    /**
     * Joined to the app folder by getCustomBgFullPathFileName, so the background always lives at
     * one fixed path.
     */
    private static final String CUSTOM_BG_FILE_NAME = "custom_bg.jpg";

    /**
     * Size of mDataApp and the upper bound for isAppGroup, which counts 9 to TAB_COUNT - 1 as app
     * groups, so changing it changes how many groups exist.
     */
    private static final int TAB_COUNT = 16;
    /**
     * Apps with no saved group, or with a saved value outside the app groups, land here, and
     * deleteGroupFromDisk moves a deleted group's apps here.
     */
    private static final int DEFAULT_GROUP = 4; // "other"
    /**
     * Cap kept by updateRecentApp when it rebuilds the recent list; init keeps whatever entries
     * survive and does not trim them.
     */
    private static final int RECENT_MAX = 12;
    /**
     * Cap kept by appendRecentTheme when it rewrites the stored list.
     */
    private static final int RECENT_THEMES_MAX = 8;

    // Default handle: floating (dock -1, icon slot 3), 30 x 33 dp, right of centre.
    private static final int DEFAULT_HANDLE_X = 85;
    private static final int DEFAULT_HANDLE_Y = 50;
    /**
     * Width and height are in dp; handleSize turns them into pixels as dp * dpi / 160, so 30 dp at
     * 320 dpi gives 60 px.
     */
    private static final int DEFAULT_HANDLE_WIDTH_DP = 30;
    private static final int DEFAULT_HANDLE_HEIGHT_DP = 33;

    /**
     * Held by every writer that swaps entries of mDataApp or replaces allPInfo, so two writers
     * cannot interleave their read-copy-swap steps; readers do not take it and see either the old
     * list or the new one.
     */
    private static final Object LOCK = new Object();
    /**
     * Serialises appends in logToFile so lines from different threads each go to the file in one
     * open-write-close step.
     */
    private static final Object LOG_LOCK = new Object();

    // Application context captured by init and by every member taking a Context.
    private static volatile Context sCtx;

    // All launchable apps by package name. Replaced as a whole, never changed in place.
    public static volatile Map<String, PInfo> allPInfo = new HashMap<>();

    // One list per tab ID; 8 holds recent apps. Elements are swapped, not changed in place.
    public static final ArrayList<PInfo>[] mDataApp;

    static {
        // Every slot starts as an empty list, so code that reads a tab before init finishes sees
        // an empty tab rather than null.
        mDataApp = newGroupLists();
    }

    /**
     * One catalogue entry per package, built by newPInfo; the same instance is shared between
     * allPInfo and the tab lists.
     */
    public static class PInfo {
        public PackageInfo mPackageInfo;
        public String mAppName;
        /**
         * The label cut to 7 characters by getMax, computed once when the entry is built.
         */
        public String mAppName7;
        public String mPkgName;
        /**
         * Comes from getLaunchIntentForPackage, which returns null when the package has no launch
         * activity.
         */
        public Intent mLaunchIntent;
    }

    /**
     * A stored link, kept on disk by saveLink as one properties file named after its title.
     */
    public static class link {
        public String mTitle;
        public String mUrl;
        public String mPreferedApp;
        public boolean mIsActive;

        public link(String title, String url, String preferedApp, boolean active, Context ctx) {
            // A null ctx leaves the remembered context untouched; loadAllLink passes null, so
            // reading files never replaces it.
            if (ctx != null) {
                remember(ctx);
            }
            // Null strings become empty ones, so saveLink can put every field into Properties,
            // which rejects null values.
            mTitle = title == null ? "" : title;
            mUrl = url == null ? "" : url;
            mPreferedApp = preferedApp == null ? "" : preferedApp;
            mIsActive = active;
        }
    }

    /**
     * A stored path to a file or folder with an optional preferred app; null strings become empty
     * ones as in link.
     */
    public static class fileshortcut {
        public String mTitle;
        public String mFileFullPath;
        public String mPreferedApp;
        public boolean mIsActive;

        public fileshortcut(String title, String fullPath, String preferedApp, boolean active) {
            mTitle = title == null ? "" : title;
            mFileFullPath = fullPath == null ? "" : fullPath;
            mPreferedApp = preferedApp == null ? "" : preferedApp;
            mIsActive = active;
        }
    }

    /**
     * Plain holder for one notification's fields; nothing in this class reads or creates it.
     */
    public static class notifi {
        public int id;
        public String pkg;
        public String key;
        public String groupKey;
        public PendingIntent pendingIntent;
        public Drawable drawable;
        public String ticker;
        public String title;
        public String text;
        public String tag;

        public notifi(int id, String pkg, String key, String groupKey, PendingIntent pendingIntent, Drawable drawable,
                      String ticker, String title, String text, String tag) {
            this.id = id;
            this.pkg = pkg;
            this.key = key;
            this.groupKey = groupKey;
            this.pendingIntent = pendingIntent;
            this.drawable = drawable;
            this.ticker = ticker;
            this.title = title;
            this.text = text;
            this.tag = tag;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Context and SharedPreferences helpers
    // ---------------------------------------------------------------------------------------

    // Stores the application context and returns the context to use (the static one if ctx is null).
    private static Context remember(Context ctx) {
        if (ctx != null) {
            // Keeps the application context instead of ctx, so this long-lived static does not
            // hold on to an activity; ctx itself is kept when no application context is returned.
            Context app = ctx.getApplicationContext();
            sCtx = app != null ? app : ctx;
            // Returns the caller's own context, not the stored one, so lookups such as getString
            // use the caller's resources and configuration.
            return ctx;
        }
        // With a null ctx this is the last stored context, which is still null until some call has
        // passed one; the typed getters then catch the failure and return their default.
        return sCtx;
    }

    /**
     * Every setting read and write goes through here, so passing null uses the remembered context.
     */
    private static SharedPreferences prefs(Context ctx) {
        return remember(ctx).getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Shared pattern for the typed helpers: any exception, including a missing context, is logged
     * and the default is returned instead of being thrown to the caller.
     */
    private static boolean getBool(Context ctx, String key, boolean def) {
        try {
            return prefs(ctx).getBoolean(key, def);
        } catch (Exception e) {
            Worker.log(e.getMessage());
            return def;
        }
    }

    private static void putBool(Context ctx, String key, boolean value) {
        try {
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a get right after a put already sees the new value.
            prefs(ctx).edit().putBoolean(key, value).apply();
        } catch (Exception e) {
            Worker.log(e.getMessage());
        }
    }

    private static int getInt(Context ctx, String key, int def) {
        try {
            return prefs(ctx).getInt(key, def);
        } catch (Exception e) {
            Worker.log(e.getMessage());
            return def;
        }
    }

    private static void putInt(Context ctx, String key, int value) {
        try {
            prefs(ctx).edit().putInt(key, value).apply();
        } catch (Exception e) {
            Worker.log(e.getMessage());
        }
    }

    private static String getStr(Context ctx, String key, String def) {
        try {
            return prefs(ctx).getString(key, def);
        } catch (Exception e) {
            Worker.log(e.getMessage());
            return def;
        }
    }

    private static void putStr(Context ctx, String key, String value) {
        try {
            // Null is stored as "", so a later get returns "" rather than its default:
            // setPreferCamera(ctx, null) followed by getPreferCamera(ctx, "x") gives "".
            prefs(ctx).edit().putString(key, value == null ? "" : value).apply();
        } catch (Exception e) {
            Worker.log(e.getMessage());
        }
    }

    // ---------------------------------------------------------------------------------------
    // Settings
    // ---------------------------------------------------------------------------------------

    public static boolean getShowCmd(Context ctx) {
        return getBool(ctx, "ShowCmd", true);
    }

    public static void setShowCmd(Context ctx, boolean value) {
        putBool(ctx, "ShowCmd", value);
    }

    public static boolean getLeftHanded(Context ctx) {
        return getBool(ctx, "LeftHanded", false);
    }

    public static void setLeftHanded(Context ctx, boolean value) {
        putBool(ctx, "LeftHanded", value);
    }

    public static boolean getOneTouch(Context ctx) {
        return getBool(ctx, "OneTouch", true);
    }

    public static void setOneTouch(Context ctx, boolean value) {
        putBool(ctx, "OneTouch", value);
    }

    public static boolean getShowAppName(Context ctx) {
        return getBool(ctx, "ShowAppName", true);
    }

    public static void setShowAppName(Context ctx, boolean value) {
        putBool(ctx, "ShowAppName", value);
    }

    /**
     * Settings taking def let each caller choose the default; the stored value replaces it only
     * after the first set.
     */
    public static boolean getGlowCover(Context ctx, boolean def) {
        return getBool(ctx, "GlowCover", def);
    }

    public static void setGlowCover(Context ctx, boolean value) {
        putBool(ctx, "GlowCover", value);
    }

    public static boolean getVibrateOnLongTouch(Context ctx, boolean def) {
        return getBool(ctx, "VibrateOnLongTouch", def);
    }

    public static void setVibrateOnLongTouch(Context ctx, boolean value) {
        putBool(ctx, "VibrateOnLongTouch", value);
    }

    public static boolean getRollShake(Context ctx, boolean def) {
        return getBool(ctx, "RollShake", def);
    }

    public static void setRollShake(Context ctx, boolean value) {
        putBool(ctx, "RollShake", value);
    }

    // Stored by name; anything unknown or missing reads as nothing, so this never returns null.
    public static TabStartService.rollAction getRollAction(Context ctx) {
        try {
            // valueOf throws for a name that is not a constant, including the stored value "", and
            // the catch turns that into nothing.
            return TabStartService.rollAction.valueOf(getStr(ctx, "RollAction", TabStartService.rollAction.nothing.name()));
        } catch (Exception e) {
            return TabStartService.rollAction.nothing;
        }
    }

    public static void setRollAction(Context ctx, TabStartService.rollAction action) {
        // Null is stored under the name of nothing, so reading it back gives the same value as an
        // unset preference.
        putStr(ctx, "RollAction", (action == null ? TabStartService.rollAction.nothing : action).name());
    }

    public static boolean getExceptHomeScreen(Context ctx, boolean def) {
        return getBool(ctx, "ExceptHomeScreen", def);
    }

    public static void setExceptHomeScreen(Context ctx, boolean value) {
        putBool(ctx, "ExceptHomeScreen", value);
    }

    public static boolean getForceOrientation(Context ctx, boolean def) {
        return getBool(ctx, "ForceOrientation", def);
    }

    public static void setForceOrientation(Context ctx, boolean value) {
        putBool(ctx, "ForceOrientation", value);
    }

    public static boolean getShieldSoftKey(Context ctx, boolean def) {
        return getBool(ctx, "ShieldSoftKey", def);
    }

    public static void setShieldSoftKey(Context ctx, boolean value) {
        putBool(ctx, "ShieldSoftKey", value);
    }

    public static boolean getBlackScreenShield(Context ctx, boolean def) {
        return getBool(ctx, "BlackScreenShield", def);
    }

    public static void setBlackScreenShield(Context ctx, boolean value) {
        putBool(ctx, "BlackScreenShield", value);
    }

    public static boolean getSkipInCall(Context ctx, boolean def) {
        return getBool(ctx, "SkipInCall", def);
    }

    public static void setSkipInCall(Context ctx, boolean value) {
        putBool(ctx, "SkipInCall", value);
    }

    public static boolean getPostToGallery(Context ctx) {
        return getBool(ctx, "PostToGallery", false);
    }

    public static void setPostToGallery(Context ctx, boolean value) {
        putBool(ctx, "PostToGallery", value);
    }

    public static boolean getShowPowerIcon(Context ctx) {
        return getBool(ctx, "ShowPowerIcon", false);
    }

    public static void setShowPowerIcon(Context ctx, boolean value) {
        putBool(ctx, "ShowPowerIcon", value);
    }

    public static boolean getPushToMove(Context ctx) {
        return getBool(ctx, "PushToMove", false);
    }

    public static void setPushToMove(Context ctx, boolean value) {
        putBool(ctx, "PushToMove", value);
    }

    public static boolean getBriefTouchGoHome(Context ctx, boolean def) {
        return getBool(ctx, "BriefTouchGoHome", def);
    }

    public static void setBriefTouchGoHome(Context ctx, boolean value) {
        putBool(ctx, "BriefTouchGoHome", value);
    }

    // Seekbar steps of 6 seconds; 0 = no fading. Default 1 step (the service's 6000 ms).
    public static int getBreathDuration(Context ctx) {
        return getInt(ctx, "BreathDuration", 1);
    }

    public static void setBreathDuration(Context ctx, int value) {
        putInt(ctx, "BreathDuration", value);
    }

    public static int getHandleStyle(Context ctx, int def) {
        return getInt(ctx, "HandleStyle", def);
    }

    public static void setHandleStyle(Context ctx, int value) {
        putInt(ctx, "HandleStyle", value);
    }

    // Seekbar progress in seconds; default 0 = no delay.
    public static int getScreenShotDelayInt(Context ctx) {
        return getInt(ctx, "ScreenShotDelay", 0);
    }

    public static void setScreenShotDelayInt(Context ctx, int value) {
        putInt(ctx, "ScreenShotDelay", value);
    }

    public static long screenshotDelayIntToMilisec(int i) {
        // Negative steps count as 0 and the product is done in long: 3 becomes 3000 ms, -2 becomes
        // 0.
        return Math.max(0, i) * 1000L;
    }

    public static String screenshotDelayIntToStringDescription(int i, Context ctx) {
        Context c = remember(ctx);
        // 5 gives "5 " followed by the seconds string; 0 or less gives the none string, looked up
        // in the caller's resources or the remembered context.
        return i <= 0 ? c.getString(R.string.none) : i + " " + c.getString(R.string.seconds);
    }

    // True on the first call after install, false afterwards.
    public static boolean getFirstTimeUse(Context ctx) {
        // The flag is consumed on read: the first call writes false at once, so every later call,
        // even in the same run, returns false.
        boolean first = getBool(ctx, "FirstTimeUse", true);
        if (first) {
            putBool(ctx, "FirstTimeUse", false);
        }
        return first;
    }

    // Preferred apps: package name, "" = detect automatically.
    public static String getPreferCamera(Context ctx, String def) {
        return getStr(ctx, "PreferCamera", def);
    }

    public static void setPreferCamera(Context ctx, String pkg) {
        putStr(ctx, "PreferCamera", pkg);
    }

    public static String getPreferCalculator(Context ctx, String def) {
        return getStr(ctx, "PreferCalculator", def);
    }

    public static void setPreferCalculator(Context ctx, String pkg) {
        putStr(ctx, "PreferCalculator", pkg);
    }

    public static String getPreferCalendar(Context ctx, String def) {
        return getStr(ctx, "PreferCalendar", def);
    }

    public static void setPreferCalendar(Context ctx, String pkg) {
        putStr(ctx, "PreferCalendar", pkg);
    }

    // ---------------------------------------------------------------------------------------
    // Tabs and groups
    // ---------------------------------------------------------------------------------------

    public static String getEnableTab(Context ctx) {
        // Stored as opaque strings whose format is left to callers; "" is returned until one is
        // saved.
        return getStr(ctx, "EnableTab", "");
    }

    public static void setEnableTab(Context ctx, String value) {
        putStr(ctx, "EnableTab", value);
    }

    public static String getVisibleTab(Context ctx) {
        return getStr(ctx, "VisibleTab", "");
    }

    public static void setVisibleTab(Context ctx, String value) {
        putStr(ctx, "VisibleTab", value);
    }

    public static String getAppGroupCustomizedDescription(Context ctx, int tabID, String def) {
        // The key holds the tab ID, so tab 9 uses "GroupDesc_9"; deleteGroupFromDisk removes the
        // same key names, so both prefixes must stay in step.
        return getStr(ctx, "GroupDesc_" + tabID, def);
    }

    public static void setAppGroupCustomizedDescription(Context ctx, int tabID, String value) {
        putStr(ctx, "GroupDesc_" + tabID, value);
    }

    public static String getAppGroupCustomizedIconFileName(Context ctx, int tabID) {
        return getStr(ctx, "GroupIcon_" + tabID, "");
    }

    public static void setAppGroupCustomizedIconFileName(Context ctx, int tabID, String value) {
        putStr(ctx, "GroupIcon_" + tabID, value);
    }

    // ---------------------------------------------------------------------------------------
    // Start handle
    // ---------------------------------------------------------------------------------------

    // x/y in whole percent, width/height in pixels at the given density (dpi).
    public static void setHandle(Context ctx, int x, int y, int width, int height, int icon, int dock, float density) {
        try {
            // One editor writes all seven values in one apply, and the density is saved with them
            // so handleSize can later rescale the pixel sizes for another density.
            prefs(ctx).edit().putInt("HandleX", x).putInt("HandleY", y).putInt("HandleWidth", width)
                    .putInt("HandleHeight", height).putInt("HandleIcon", icon).putInt("HandleDock", dock)
                    .putFloat("HandleDensity", density).apply();
        } catch (Exception e) {
            Worker.log(e.getMessage());
        }
    }

    public static int getHandleX(Context ctx) {
        // Whole percent of the screen, 85 and 50 by default.
        return getInt(ctx, "HandleX", DEFAULT_HANDLE_X);
    }

    public static int getHandleY(Context ctx) {
        return getInt(ctx, "HandleY", DEFAULT_HANDLE_Y);
    }

    public static int getHandleWidth(Context ctx) {
        // Pixels at the current density, taken from handleSize.
        return handleSize(ctx, "HandleWidth", DEFAULT_HANDLE_WIDTH_DP);
    }

    public static int getHandleHeight(Context ctx) {
        return handleSize(ctx, "HandleHeight", DEFAULT_HANDLE_HEIGHT_DP);
    }

    // Always 0..3, the slots of the service's handleIcons.
    public static int getHandleIcon(Context ctx) {
        int icon = getInt(ctx, "HandleIcon", 3);
        // An out-of-range stored value is replaced, not clamped: 7 and -1 both give 3.
        return (icon < 0 || icon > 3) ? 3 : icon;
    }

    public static int getHandleDock(Context ctx) {
        // -1 by default, the floating handle described above the default constants.
        return getInt(ctx, "HandleDock", -1);
    }

    // Stored pixels rescaled to the current density; the dp default when nothing is stored.
    private static int handleSize(Context ctx, String key, int defaultDp) {
        // densityDpi, not the scale factor, which is why dp values are divided by DENSITY_DEFAULT
        // (160) below.
        float density = getDensityBig(ctx);
        int size = getInt(ctx, key, -1);
        // Nothing stored, or a non-positive value, falls back to the dp default: 33 dp at 480 dpi
        // gives 33 * 480 / 160 = 99 px.
        if (size <= 0) {
            return (int) (defaultDp * density / DisplayMetrics.DENSITY_DEFAULT);
        }
        float savedDensity;
        try {
            savedDensity = prefs(ctx).getFloat("HandleDensity", 0);
        } catch (Exception e) {
            savedDensity = 0;
        }
        // A size saved at another density is scaled: 60 px saved at 320 dpi becomes round(60 * 480
        // / 320) = 90 px at 480 dpi, and never below 1. With no saved density the stored pixels
        // are returned as they are.
        if (savedDensity > 0 && savedDensity != density) {
            return Math.max(1, Math.round(size * density / savedDensity));
        }
        return size;
    }

    // Screen density in dpi.
    public static float getDensityBig(Context ctx) {
        Context c = remember(ctx);
        // Falls back to the system resources when no context has been remembered, so the density
        // is still available.
        Resources res = c != null ? c.getResources() : Resources.getSystem();
        return res.getDisplayMetrics().densityDpi;
    }

    // ---------------------------------------------------------------------------------------
    // Themes
    // ---------------------------------------------------------------------------------------

    // The saved theme, else built-in theme n.
    public static Theme getTheme(Context ctx, int n) {
        // A null result from the parse, including when nothing is saved, is taken to mean no saved
        // theme.
        Theme theme = Theme.fromPrefString(getStr(ctx, "Theme", ""));
        if (theme == null) {
            Theme[] all = Theme.getAllTheme();
            // An n outside the built-in list picks the first theme rather than throwing.
            theme = all[(n >= 0 && n < all.length) ? n : 0];
        }
        return theme;
    }

    public static void setTheme(Context ctx, Theme theme) {
        // A null theme is ignored, so the saved theme stays unchanged.
        if (theme != null) {
            putStr(ctx, "Theme", theme.toPrefString());
        }
    }

    // Newest first, without duplicates, at most RECENT_THEMES_MAX.
    public static void appendRecentTheme(Context ctx, Theme theme) {
        if (theme == null) {
            return;
        }
        ArrayList<Theme> themes = getRecentThemes(ctx);
        ArrayList<Theme> result = new ArrayList<>();
        // The new theme goes first, followed by older ones that isDifferent reports as different,
        // until eight are kept: stored [A, B, C] plus B gives [B, A, C].
        result.add(theme);
        for (Theme t : themes) {
            if (result.size() >= RECENT_THEMES_MAX) {
                break;
            }
            if (Theme.isDifferent(t, theme)) {
                result.add(t);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (Theme t : result) {
            // Themes are joined with ";" and getRecentThemes splits on ";", so the stored form
            // relies on a theme's pref string never containing that character.
            sb.append(sb.length() == 0 ? "" : ";").append(t.toPrefString());
        }
        putStr(ctx, "RecentThemes", sb.toString());
    }

    public static ArrayList<Theme> getRecentThemes(Context ctx) {
        ArrayList<Theme> themes = new ArrayList<>();
        // Pieces that do not parse to a theme are skipped, so a bad entry drops only itself.
        for (String s : getStr(ctx, "RecentThemes", "").split(";")) {
            Theme t = Theme.fromPrefString(s);
            if (t != null) {
                themes.add(t);
            }
        }
        return themes;
    }

    public static void clearRecentThemes(Context ctx) {
        putStr(ctx, "RecentThemes", "");
    }

    // ---------------------------------------------------------------------------------------
    // Language
    // ---------------------------------------------------------------------------------------

    // Saved language code, def when none is saved.
    public static String getLanguage(Context ctx, String def) {
        return getStr(ctx, "Language", def);
    }

    // Applies a code such as "de", "zh_TW", "zh-TW" or "zh-rTW" to ctx's resources.
    public static void setLocale(Context ctx, String lang, DisplayMetrics dm) {
        try {
            if (lang == null || lang.isEmpty()) {
                return;
            }
            // Splits on "_" or "-": "zh-rTW" gives ["zh", "rTW"], and the three-letter region
            // starting with r is cut to "TW"; "de" gives only a language, and any piece after the
            // second is ignored.
            String[] parts = lang.split("[_-]");
            Locale locale;
            if (parts.length > 1) {
                String region = parts[1];
                if (region.length() == 3 && region.charAt(0) == 'r') {
                    region = region.substring(1);
                }
                locale = new Locale(parts[0], region);
            } else {
                locale = new Locale(parts[0]);
            }
            // Also changes the process-wide default locale, which affects formatting elsewhere,
            // not only these resources.
            Locale.setDefault(locale);
            Resources res = remember(ctx).getResources();
            // A copy is edited so the resources' current configuration object is not changed
            // before updateConfiguration applies the new one.
            Configuration config = new Configuration(res.getConfiguration());
            config.setLocale(locale);
            // With no metrics passed, the resources' current display metrics are kept.
            res.updateConfiguration(config, dm != null ? dm : res.getDisplayMetrics());
        } catch (Exception e) {
            Worker.log(e.getMessage());
        }
    }

    // ---------------------------------------------------------------------------------------
    // App catalogue
    // ---------------------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private static ArrayList<PInfo>[] newGroupLists() {
        // Java cannot create an array of a generic type, so a raw ArrayList array is made, hence
        // the suppressed warning.
        ArrayList<PInfo>[] lists = new ArrayList[TAB_COUNT];
        for (int i = 0; i < TAB_COUNT; i++) {
            lists[i] = new ArrayList<>();
        }
        return lists;
    }

    // App groups are tabs 0-4 and 9-15 (5, 6, 7 are link/file/notification, 8 is recent).
    private static boolean isAppGroup(int tabID) {
        // 4 and 15 are app groups; 8 and 16 are not.
        return (tabID >= 0 && tabID <= 4) || (tabID >= 9 && tabID < TAB_COUNT);
    }

    private static int savedGroup(SharedPreferences sp, String pkg) {
        // A saved value that is not an app group, such as 8 or 16, is treated like no saved value
        // and gives the default group.
        int group = sp.getInt("AppGroup_" + pkg, DEFAULT_GROUP);
        return isAppGroup(group) ? group : DEFAULT_GROUP;
    }

    /**
     * Case-insensitive by label, with ties broken by package name, so two apps with the same label
     * always sort in the same order.
     */
    private static final Comparator<PInfo> BY_NAME = new Comparator<PInfo>() {
        @Override
        public int compare(PInfo a, PInfo b) {
            int c = a.mAppName.compareToIgnoreCase(b.mAppName);
            return c != 0 ? c : a.mPkgName.compareTo(b.mPkgName);
        }
    };

    private static PInfo newPInfo(PackageManager pm, ResolveInfo ri) throws PackageManager.NameNotFoundException {
        PInfo p = new PInfo();
        p.mPkgName = ri.activityInfo.packageName;
        // Throws NameNotFoundException if the package vanished after the query; init and
        // refreshPackage catch that for this entry alone.
        p.mPackageInfo = pm.getPackageInfo(p.mPkgName, 0);
        CharSequence label = ri.loadLabel(pm);
        // A null label falls back to the package name, so mAppName and BY_NAME never see null.
        p.mAppName = label != null ? label.toString() : p.mPkgName;
        p.mAppName7 = getMax(p.mAppName, 7);
        p.mLaunchIntent = pm.getLaunchIntentForPackage(p.mPkgName);
        return p;
    }

    // Rebuilds allPInfo and the app groups from the launchable apps; the recent list keeps its
    // order with entries refreshed.
    public static void init(Context ctx, boolean boot) {
        try {
            remember(ctx);
            // sCtx was just set by remember; if neither ctx nor a remembered context exists, the
            // exception is caught below and the old catalogue stays.
            PackageManager pm = sCtx.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);

            Map<String, PInfo> map = new HashMap<>();
            for (ResolveInfo ri : infos) {
                try {
                    // A package with several launcher activities gets one entry, built from the
                    // first of them in the query result.
                    if (!map.containsKey(ri.activityInfo.packageName)) {
                        map.put(ri.activityInfo.packageName, newPInfo(pm, ri));
                    }
                } catch (Exception e) {
                    Worker.log(e.getMessage());
                }
            }

            SharedPreferences sp = prefs(ctx);
            // The slow query and the sorting happen on fresh lists outside the lock, so LOCK is
            // held only for the swap.
            ArrayList<PInfo>[] groups = newGroupLists();
            for (PInfo p : map.values()) {
                groups[savedGroup(sp, p.mPkgName)].add(p);
            }
            for (ArrayList<PInfo> list : groups) {
                Collections.sort(list, BY_NAME);
            }

            synchronized (LOCK) {
                ArrayList<PInfo> recent = new ArrayList<>();
                // The recent list keeps its order, but each entry is replaced by the new PInfo for
                // its package and uninstalled packages are dropped; this keeps recent entries the
                // same objects as in allPInfo, which updateRecentApp's identity check needs.
                for (PInfo old : mDataApp[Tab.recentTabID]) {
                    PInfo p = map.get(old.mPkgName);
                    if (p != null) {
                        recent.add(p);
                    }
                }
                // allPInfo and every tab list are replaced inside the same locked block, so other
                // writers never see a new map next to old lists.
                allPInfo = map;
                for (int i = 0; i < TAB_COUNT; i++) {
                    mDataApp[i] = (i == Tab.recentTabID) ? recent : groups[i];
                }
            }
        } catch (Exception e) {
            Worker.log(e.getMessage());
        }
    }

    // Copies of the lists without pkg; the recent entry is replaced by p, or dropped when p is null.
    private static void removeFromGroups(String pkg, PInfo replacementInRecent, boolean touchRecent) {
        // With touchRecent false the recent list is skipped, so moving an app to another group
        // leaves its place in recents.
        for (int i = 0; i < TAB_COUNT; i++) {
            if (i == Tab.recentTabID && !touchRecent) {
                continue;
            }
            ArrayList<PInfo> list = new ArrayList<>();
            boolean found = false;
            for (PInfo q : mDataApp[i]) {
                if (q.mPkgName.equals(pkg)) {
                    found = true;
                    // In the recent list the entry is replaced at the same place: recent [A, B, C]
                    // with B refreshed gives [A, B', C]. Elsewhere, and when no replacement is
                    // given, it is dropped.
                    if (i == Tab.recentTabID && replacementInRecent != null) {
                        list.add(replacementInRecent);
                    }
                } else {
                    list.add(q);
                }
            }
            // Only lists that contained pkg are swapped; the others keep their identity.
            if (found) {
                mDataApp[i] = list;
            }
        }
    }

    private static void addSorted(int tabID, PInfo p) {
        // Copy, add, sort, then swap, so the list readers hold is never changed; duplicates are
        // not checked, which is why callers remove the package first.
        ArrayList<PInfo> list = new ArrayList<>(mDataApp[tabID]);
        list.add(p);
        Collections.sort(list, BY_NAME);
        mDataApp[tabID] = list;
    }

    // Adds, updates or drops one package, then refreshes the app grids that are showing.
    public static void refreshPackage(Context ctx, String pkg) {
        try {
            remember(ctx);
            PackageManager pm = sCtx.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // The query is limited to pkg; an empty result, as after uninstall or when the package
            // has no launcher activity, leads to removal below.
            intent.setPackage(pkg);
            List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
            PInfo p = null;
            if (infos != null && !infos.isEmpty()) {
                try {
                    // The first launcher activity gives the label, as in init.
                    p = newPInfo(pm, infos.get(0));
                } catch (Exception e) {
                    Worker.log(e.getMessage());
                }
            }
            synchronized (LOCK) {
                Map<String, PInfo> map = new HashMap<>(allPInfo);
                // The package is first removed from every list, with its recent entry replaced by
                // the new entry or dropped, and then added once to its saved group.
                removeFromGroups(pkg, p, true);
                if (p != null) {
                    map.put(pkg, p);
                    addSorted(savedGroup(prefs(ctx), pkg), p);
                } else {
                    map.remove(pkg);
                }
                allPInfo = map;
            }
        } catch (Exception e) {
            Worker.log(e.getMessage());
        }
        // Called after the lock is released, and also when the update failed, so the other screens
        // are told to refresh either way.
        AppManagerActivity.refreshCurGvFromoutside();
        TabStartService.assignAppCellAdaptersFromoutside();
    }

    // Saves the app's group; apply = true also moves it in mDataApp right away.
    public static void assignGroup(Context ctx, String pkg, int tabID, boolean apply) {
        // Rejects a null package and the non-app tabs 5 to 8 as well as IDs outside 0..15, saving
        // nothing.
        if (pkg == null || !isAppGroup(tabID)) {
            Worker.log("assignGroup: invalid group " + tabID + " for " + pkg);
            return;
        }
        // Saved even when apply is false, so the next init or refreshPackage places the app in
        // this group.
        putInt(ctx, "AppGroup_" + pkg, tabID);
        if (apply) {
            synchronized (LOCK) {
                // A package missing from the catalogue only gets the saved preference.
                PInfo p = allPInfo.get(pkg);
                if (p != null) {
                    // The recent list is skipped, so reassigning a group does not change recents.
                    removeFromGroups(pkg, null, false);
                    addSorted(tabID, p);
                }
            }
        }
    }

    // Forgets a group's label, icon and app assignments; apply = true also moves its apps back
    // to the default group in mDataApp.
    public static void deleteGroupFromDisk(Context ctx, int tabID, boolean apply) {
        try {
            SharedPreferences sp = prefs(ctx);
            SharedPreferences.Editor editor = sp.edit();
            editor.remove("GroupDesc_" + tabID);
            editor.remove("GroupIcon_" + tabID);
            for (Map.Entry<String, ?> entry : sp.getAll().entrySet()) {
                // Values written by putInt come back from getAll as Integer, so only int entries
                // equal to this tab ID match: with tab 9, "AppGroup_x" = 9 is removed.
                if (entry.getKey().startsWith("AppGroup_") && Integer.valueOf(tabID).equals(entry.getValue())) {
                    editor.remove(entry.getKey());
                }
            }
            // Label, icon and assignments are removed in one apply.
            editor.apply();
        } catch (Exception e) {
            Worker.log(e.getMessage());
        }
        // The default group is excluded because merging it into itself would list each of its apps
        // twice; non-app tabs are never merged.
        if (apply && isAppGroup(tabID) && tabID != DEFAULT_GROUP) {
            synchronized (LOCK) {
                ArrayList<PInfo> list = new ArrayList<>(mDataApp[DEFAULT_GROUP]);
                list.addAll(mDataApp[tabID]);
                Collections.sort(list, BY_NAME);
                mDataApp[DEFAULT_GROUP] = list;
                // Matches what savedGroup now returns for those apps, since their assignment keys
                // were removed above.
                mDataApp[tabID] = new ArrayList<>();
            }
        }
    }

    // Puts the app at the head of the recent list (no duplicates, at most RECENT_MAX). Apps not
    // in the catalogue and this app itself are skipped.
    public static void updateRecentApp(String pkg) {
        // The app's own package is skipped only when a context has been remembered; before that
        // the check cannot run.
        if (pkg == null || (sCtx != null && pkg.equals(sCtx.getPackageName()))) {
            return;
        }
        // Read from the volatile map without the lock; a package missing from the catalogue is
        // ignored.
        PInfo p = allPInfo.get(pkg);
        if (p == null) {
            return;
        }
        synchronized (LOCK) {
            ArrayList<PInfo> old = mDataApp[Tab.recentTabID];
            // An identity check is enough because recent entries are the allPInfo instances; it
            // skips rebuilding when the app is already first.
            if (!old.isEmpty() && old.get(0) == p) {
                return;
            }
            ArrayList<PInfo> list = new ArrayList<>();
            list.add(p);
            // The app moves to the head and its old place is removed: recent [A, B, C] with C
            // opened gives [C, A, B], and entries beyond twelve are dropped.
            for (PInfo q : old) {
                if (list.size() >= RECENT_MAX) {
                    break;
                }
                if (!q.mPkgName.equals(pkg)) {
                    list.add(q);
                }
            }
            mDataApp[Tab.recentTabID] = list;
        }
    }

    // App label, or the package name itself when it is not in the catalogue.
    public static String getAppNameFromAllPInfo(String pkg) {
        PInfo p = pkg == null ? null : allPInfo.get(pkg);
        // A null package returns null, as does any unknown package passed as null.
        return p != null ? p.mAppName : pkg;
    }

    // First max characters of s (plain cut, no ellipsis).
    public static String getMax(String s, int max) {
        if (s == null) {
            return "";
        }
        // getMax("Calculator", 7) gives "Calcula"; a negative max gives "".
        return s.length() <= max ? s : s.substring(0, Math.max(0, max));
    }

    // ---------------------------------------------------------------------------------------
    // Links and file shortcuts: one properties file per title
    // ---------------------------------------------------------------------------------------

    // <external files>/<app_name>/<sub>, created if missing; null when storage is unavailable.
    private static File storeDir(Context ctx, String sub) {
        Context c = remember(ctx);
        // getExternalFilesDir returns null when shared storage is not available, and callers then
        // get null instead of a folder.
        File base = c.getExternalFilesDir(null);
        if (base == null) {
            return null;
        }
        // The folder name comes from the app_name string resource, so a different resolved value
        // of that string points to a different folder.
        File dir = new File(base, c.getString(R.string.app_name) + File.separator + sub);
        // A failed mkdirs is only logged; the folder is still returned, and later file operations
        // fail and are logged by their callers.
        if (!dir.exists() && !dir.mkdirs()) {
            Worker.log("Cannot create " + dir.getPath());
        }
        return dir;
    }

    // Titles are file names; "/" (only possible from contact import) is replaced.
    private static File storeFile(Context ctx, String sub, String title) {
        File dir = storeDir(ctx, sub);
        // "A/B" is stored as "A_B", so two titles that differ only by "/" and "_" share one file.
        return dir == null ? null : new File(dir, title.replace("/", "_"));
    }

    private static void writeProps(File file, Properties props) throws Exception {
        // Written as UTF-8 through a Writer, and readAllProps reads back with UTF-8, so both sides
        // must keep the same encoding.
        OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            props.store(writer, null);
        } finally {
            writer.close();
        }
    }

    // Properties of every file in the folder, sorted by title.
    private static ArrayList<Properties> readAllProps(Context ctx, String sub) {
        ArrayList<Properties> result = new ArrayList<>();
        File dir = storeDir(ctx, sub);
        // listFiles returns null when the path is not a folder or cannot be read, which gives an
        // empty result.
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return result;
        }
        for (File file : files) {
            // Subfolders are skipped; every other file in the folder is read as a properties file.
            if (!file.isFile()) {
                continue;
            }
            try {
                Properties props = new Properties();
                InputStreamReader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
                try {
                    props.load(reader);
                } finally {
                    reader.close();
                }
                // A file without a title key takes its file name as title, which for a title that
                // contained "/" shows "_" instead.
                if (props.getProperty("title") == null) {
                    props.setProperty("title", file.getName());
                }
                result.add(props);
            } catch (Exception e) {
                Worker.log(e.getMessage());
            }
        }
        // Same order rule as BY_NAME: case-insensitive, then exact for titles differing only in
        // case.
        Collections.sort(result, new Comparator<Properties>() {
            @Override
            public int compare(Properties a, Properties b) {
                String ta = a.getProperty("title"), tb = b.getProperty("title");
                int c = ta.compareToIgnoreCase(tb);
                return c != 0 ? c : ta.compareTo(tb);
            }
        });
        return result;
    }

    private static void deleteStoreFile(Context ctx, String sub, String title) {
        try {
            File file = storeFile(ctx, sub, title);
            // A missing file is not an error; only a failed delete of an existing one is logged.
            if (file != null && file.exists() && !file.delete()) {
                Worker.log("Cannot delete " + file.getPath());
            }
        } catch (Exception e) {
            Worker.log(e.getMessage());
        }
    }

    public static ArrayList<link> loadAllLink(Context ctx, boolean activeOnly) {
        ArrayList<link> links = new ArrayList<>();
        try {
            for (Properties p : readAllProps(ctx, "Links")) {
                // Missing keys read as an empty url and app and as active; ctx is null so loading
                // does not touch the remembered context.
                link l = new link(p.getProperty("title"), p.getProperty("url", ""), p.getProperty("preferedApp", ""),
                        Boolean.parseBoolean(p.getProperty("active", "true")), null);
                if (!activeOnly || l.mIsActive) {
                    links.add(l);
                }
            }
        } catch (Exception e) {
            Worker.log(e.getMessage());
        }
        return links;
    }

    // Creates or overwrites the link stored under its title.
    public static void saveLink(Context ctx, link l) {
        try {
            Properties props = new Properties();
            props.setProperty("title", l.mTitle);
            props.setProperty("url", l.mUrl == null ? "" : l.mUrl);
            props.setProperty("preferedApp", l.mPreferedApp == null ? "" : l.mPreferedApp);
            props.setProperty("active", String.valueOf(l.mIsActive));
            // The file is named after the title, so saving under a new title leaves the old file
            // in place; renaming takes a delete plus a save. With no storage, storeFile gives null
            // and the write fails and is logged.
            writeProps(storeFile(ctx, "Links", l.mTitle), props);
        } catch (Exception e) {
            Worker.log(e.getMessage());
        }
    }

    public static void deleteLink(Context ctx, String title) {
        if (title != null) {
            deleteStoreFile(ctx, "Links", title);
        }
    }

    // A few example links of each accepted kind; the phone/mail ones are inactive templates.
    public static void generateSampleLinks(Context ctx) {
        // Titles are file names, so running this again overwrites these five files instead of
        // adding copies.
        saveLink(ctx, new link("Google", "https://www.google.com", "", true, ctx));
        saveLink(ctx, new link("Wikipedia", "https://www.wikipedia.org", "", true, ctx));
        saveLink(ctx, new link("Call sample", "tel:5551234", "", false, ctx));
        saveLink(ctx, new link("SMS sample", "sms:5551234", "", false, ctx));
        saveLink(ctx, new link("Mail sample", "mailto:someone@example.com", "", false, ctx));
    }

    public static ArrayList<fileshortcut> loadAllfileshortcut(Context ctx, boolean activeOnly) {
        ArrayList<fileshortcut> shortcuts = new ArrayList<>();
        try {
            for (Properties p : readAllProps(ctx, "Files")) {
                // The path is stored under the key "path", which savefileshortcut also writes.
                fileshortcut f = new fileshortcut(p.getProperty("title"), p.getProperty("path", ""), p.getProperty("preferedApp", ""),
                        Boolean.parseBoolean(p.getProperty("active", "true")));
                if (!activeOnly || f.mIsActive) {
                    shortcuts.add(f);
                }
            }
        } catch (Exception e) {
            Worker.log(e.getMessage());
        }
        return shortcuts;
    }

    // Creates or overwrites the shortcut stored under its title.
    public static void savefileshortcut(Context ctx, fileshortcut f) {
        try {
            Properties props = new Properties();
            props.setProperty("title", f.mTitle);
            props.setProperty("path", f.mFileFullPath == null ? "" : f.mFileFullPath);
            props.setProperty("preferedApp", f.mPreferedApp == null ? "" : f.mPreferedApp);
            props.setProperty("active", String.valueOf(f.mIsActive));
            writeProps(storeFile(ctx, "Files", f.mTitle), props);
        } catch (Exception e) {
            Worker.log(e.getMessage());
        }
    }

    public static void deletefileshortcut(Context ctx, String title) {
        if (title != null) {
            deleteStoreFile(ctx, "Files", title);
        }
    }

    public static boolean isExist(String path) {
        // Null or empty paths count as missing without touching the file system.
        return path != null && !path.isEmpty() && new File(path).exists();
    }

    public static boolean isExistFile(fileshortcut f) {
        // Separates a shortcut to a file from one to a folder; a path that exists as neither gives
        // false in both checks.
        return f != null && isExist(f.mFileFullPath) && new File(f.mFileFullPath).isFile();
    }

    public static boolean isExistFolder(fileshortcut f) {
        return f != null && isExist(f.mFileFullPath) && new File(f.mFileFullPath).isDirectory();
    }

    // Fallback MIME types for extensions MimeTypeMap may not know.
    private static final Map<String, String[]> MIME_TABLE = new HashMap<>();

    static {
        // One array is shared by all these text extensions; getMimeTypeModed copies entries into a
        // new list, so callers cannot change the table.
        String[] text = {"text/plain"};
        for (String ext : new String[]{"log", "ini", "cfg", "conf", "md", "java", "c", "cpp", "h", "py", "sh", "js", "yml", "yaml"}) {
            MIME_TABLE.put(ext, text);
        }
        MIME_TABLE.put("csv", new String[]{"text/csv", "text/comma-separated-values", "text/plain"});
        MIME_TABLE.put("json", new String[]{"application/json", "text/plain"});
        MIME_TABLE.put("xml", new String[]{"text/xml", "application/xml"});
        MIME_TABLE.put("mkv", new String[]{"video/x-matroska"});
        MIME_TABLE.put("webm", new String[]{"video/webm"});
        MIME_TABLE.put("flv", new String[]{"video/x-flv"});
        MIME_TABLE.put("m4v", new String[]{"video/mp4"});
        MIME_TABLE.put("ts", new String[]{"video/mp2t"});
        MIME_TABLE.put("flac", new String[]{"audio/flac"});
        MIME_TABLE.put("opus", new String[]{"audio/ogg"});
        MIME_TABLE.put("m4a", new String[]{"audio/mp4"});
        MIME_TABLE.put("aac", new String[]{"audio/aac"});
        MIME_TABLE.put("amr", new String[]{"audio/amr"});
        MIME_TABLE.put("webp", new String[]{"image/webp"});
        MIME_TABLE.put("heic", new String[]{"image/heic"});
        MIME_TABLE.put("svg", new String[]{"image/svg+xml"});
        MIME_TABLE.put("epub", new String[]{"application/epub+zip"});
        MIME_TABLE.put("apk", new String[]{"application/vnd.android.package-archive"});
        MIME_TABLE.put("7z", new String[]{"application/x-7z-compressed"});
        MIME_TABLE.put("rar", new String[]{"application/x-rar-compressed"});
        MIME_TABLE.put("gz", new String[]{"application/gzip"});
        MIME_TABLE.put("tar", new String[]{"application/x-tar"});
    }

    // Candidate MIME types for an extension (lowercase, no dot), best first; null when unknown.
    public static ArrayList<String> getMimeTypeModed(String ext) {
        if (ext == null) {
            return null;
        }
        // The extension is lowercased here, so "CSV" works, but a dot is not stripped: ".csv"
        // gives null.
        String[] types = MIME_TABLE.get(ext.toLowerCase());
        if (types == null) {
            return null;
        }
        ArrayList<String> result = new ArrayList<>();
        // Table order is kept: "csv" gives text/csv, then text/comma-separated-values, then
        // text/plain.
        Collections.addAll(result, types);
        return result;
    }

    // ---------------------------------------------------------------------------------------
    // Icons and thumbnails
    // ---------------------------------------------------------------------------------------

    private static Resources res() {
        // Uses the remembered context only; the system resources still supply display metrics to
        // the drawables built below.
        Context c = sCtx;
        return c != null ? c.getResources() : Resources.getSystem();
    }

    // App icon, null on failure.
    public static Drawable getIcon(PackageInfo pi) {
        try {
            // Fails, logs and returns null when no context has been remembered or the package has
            // no application info.
            return pi.applicationInfo.loadIcon(sCtx.getPackageManager());
        } catch (Exception e) {
            Worker.log(e.getMessage());
            return null;
        }
    }

    // The image scaled so its longer side is sizePx; throws when the file can't be decoded.
    public static Drawable getImageThumbnails(String path, int sizePx) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // This first pass only reads the image size, without allocating pixels.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            throw new IllegalArgumentException("Cannot decode " + path);
        }
        int size = Math.max(1, sizePx);
        int longer = Math.max(opts.outWidth, opts.outHeight);
        int sample = 1;
        // The power-of-two sample keeps the decoded longer side at or above size: 4000 px for 300
        // gives sample 8 (4000 / 16 = 250 stops the loop), a 500 px decode, then scaling to 300.
        while (longer / (sample * 2) >= size) {
            sample *= 2;
        }
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap bmp = BitmapFactory.decodeFile(path, opts);
        if (bmp == null) {
            throw new IllegalArgumentException("Cannot decode " + path);
        }
        // Scales so the longer side is exactly size, which also enlarges images smaller than size,
        // such as 100 px to 300.
        float scale = size / (float) Math.max(bmp.getWidth(), bmp.getHeight());
        int w = Math.max(1, Math.round(bmp.getWidth() * scale));
        int h = Math.max(1, Math.round(bmp.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(bmp, w, h, true);
        // createScaledBitmap can return the same bitmap when the size is unchanged, so only a
        // separate source is recycled.
        if (scaled != bmp) {
            bmp.recycle();
        }
        return new BitmapDrawable(res(), scaled);
    }

    // Contact photo for a phone number; the bitmap is null when there is no contact or photo.
    public static Drawable getContactThumbnail(Context ctx, String phoneNumber) {
        Context c = remember(ctx);
        Bitmap bmp = null;
        if (phoneNumber != null && !phoneNumber.trim().isEmpty()) {
            Uri lookup = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber.trim()));
            // Reading contacts needs the contacts permission; without it the query throws to the
            // caller, since nothing here catches it.
            Cursor cursor = c.getContentResolver().query(lookup, new String[]{ContactsContract.PhoneLookup._ID}, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    // Only the first matching contact is used.
                    Uri contact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, cursor.getLong(0));
                    InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(c.getContentResolver(), contact);
                    if (in != null) {
                        try {
                            bmp = BitmapFactory.decodeStream(in);
                        } finally {
                            // A failure closing the stream is logged rather than thrown, so an
                            // already decoded photo is kept.
                            try {
                                in.close();
                            } catch (Exception e) {
                                Worker.log(e.getMessage());
                            }
                        }
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return new BitmapDrawable(c.getResources(), bmp);
    }

    // Full path of the custom panel background in <external files>/<app_name>/.
    public static String getCustomBgFullPathFileName(Context ctx) {
        Context c = remember(ctx);
        // The same app folder that holds the Links and Files subfolders, so the background sits
        // beside them.
        File dir = new File(c.getExternalFilesDir(null), c.getString(R.string.app_name));
        if (!dir.exists() && !dir.mkdirs()) {
            Worker.log("Cannot create " + dir.getPath());
        }
        return new File(dir, CUSTOM_BG_FILE_NAME).getPath();
    }

    // ---------------------------------------------------------------------------------------
    // Volume: ring = STREAM_RING, otherwise STREAM_MUSIC
    // ---------------------------------------------------------------------------------------

    private static int stream(boolean ring) {
        return ring ? AudioManager.STREAM_RING : AudioManager.STREAM_MUSIC;
    }

    private static AudioManager audio(Context ctx) {
        return (AudioManager) remember(ctx).getSystemService(Context.AUDIO_SERVICE);
    }

    public static int getVolume(Context ctx, boolean ring) {
        // Unlike setVolume, these two do not catch exceptions, so failures reach the caller.
        return audio(ctx).getStreamVolume(stream(ring));
    }

    public static int getMaxVolume(Context ctx, boolean ring) {
        return audio(ctx).getStreamMaxVolume(stream(ring));
    }

    // Sets the level clamped to 0..max; showUi shows the system volume panel.
    public static void setVolume(Context ctx, boolean ring, int level, boolean showUi) {
        try {
            AudioManager am = audio(ctx);
            int max = am.getStreamMaxVolume(stream(ring));
            // Clamped before setting: with max 15, a level of 20 gives 15 and -3 gives 0.
            am.setStreamVolume(stream(ring), Math.max(0, Math.min(max, level)), showUi ? AudioManager.FLAG_SHOW_UI : 0);
        } catch (Exception e) {
            Worker.log(e.getMessage());
        }
    }

    // Moves the level by steps (positive = louder), clamped.
    public static void adjustVolume(Context ctx, boolean ring, int steps) {
        if (steps == 0) {
            return;
        }
        try {
            // The sum is done in long so very large steps cannot overflow int before clamping: 5 +
            // Integer.MAX_VALUE still clamps to max.
            long target = (long) getVolume(ctx, ring) + steps;
            int max = getMaxVolume(ctx, ring);
            setVolume(ctx, ring, (int) Math.max(0, Math.min(max, target)), false);
        } catch (Exception e) {
            Worker.log(e.getMessage());
        }
    }

    public static void showAdjustVolume(Context ctx, boolean ring) {
        try {
            // ADJUST_SAME leaves the level as it is, so this call only brings up the system panel.
            audio(ctx).adjustStreamVolume(stream(ring), AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
        } catch (Exception e) {
            Worker.log(e.getMessage());
        }
    }

    // System volume panel for media while music plays, otherwise for the ringer.
    public static void showAdjustVolumes(Context ctx) {
        // The ringer panel is the fallback when the music check fails.
        boolean ring = true;
        try {
            ring = !audio(ctx).isMusicActive();
        } catch (Exception e) {
            Worker.log(e.getMessage());
        }
        showAdjustVolume(ctx, ring);
    }

    // ---------------------------------------------------------------------------------------
    // Logging
    // ---------------------------------------------------------------------------------------

    public static void log(String msg) {
        // Null messages, common from getMessage, are written as the text null.
        Log.d(TAG, msg == null ? "null" : msg);
    }

    // Appends a line to the log file in the app's files dir.
    public static void logToFile(Context ctx, String msg) {
        Context c = remember(ctx);
        // With no context at all the line goes to logcat instead of the file.
        if (c == null) {
            log(msg);
            return;
        }
        synchronized (LOG_LOCK) {
            try {
                File file = new File(c.getFilesDir(), LOG_FILE_NAME);
                // Opened in append mode, creating the file on first use.
                FileWriter writer = new FileWriter(file, true);
                try {
                    writer.write((msg == null ? "null" : msg) + "\n");
                } finally {
                    writer.close();
                }
            } catch (Exception e) {
                Worker.log(e.getMessage());
            }
        }
    }
}
