/*
 * Keeps the launcher's tab layout in two static comma-separated ID strings: one for the enabled
 * tabs and one for the visible tabs in display order. Both are saved through Worker and read back
 * by load. load rebuilds every static list from those strings, using a fixed table of sixteen tabs
 * whose array index equals the tab ID. setEnable and setVisible edit the strings, save them and
 * then call load again. Tab objects are rebuilt on every load, so a reference taken before a
 * reload is not the object held in the new lists.
 */
package com.dalrodor.tabstart;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;

public class Tab {
    public enum TabType {
        app, recentapp, link, shortcut, notifis
    }

    public int tabID;
    public String tabDescription;
    public Drawable tabIcon;

    public String tabCustomizedDescription;
    public Drawable tabCustomizedIcon;

    public TabType type;

    /**
     * These IDs match the positions of the link, shortcut, notification and recent tabs in the
     * fixed table built by load.
     */
    public static final int linkTabID = 5;
    public static final int shortcutTabID = 6;
    public static final int notifisTabID = 7;
    public static final int recentTabID = 8;

    /**
     * Used by load whenever the saved visible string is empty.
     */
    private static final String factoryVisibleTabString = "0,1,2,3,4,7,6,5";
    /**
     * Holds tab IDs 0 to 8 until load finds a non-empty saved value; an empty saved value keeps
     * whatever is already here.
     */
    private static String enabledTabString = "0,1,2,3,4,5,6,7,8";
    private static String visibleTabString = factoryVisibleTabString;

    public static ArrayList<Tab> visibleTabs;
    public static ArrayList<Tab> enabledTabs;
    public static ArrayList<Tab> hiddenTabs; // tabs enabled but not visible
    public static ArrayList<Tab> allTabs;

    /**
     * Holds app-type tabs only, each at most once; load decides their order.
     */
    public static ArrayList<Tab> enabledAppTabs;

    private Tab(int tabID, String tabDescription, Drawable tabIcon, TabType type) {
        this.tabID = tabID;
        this.tabDescription = tabDescription;
        this.tabIcon = tabIcon;
        this.type = type;
    }

    /**
     * Joins the strings with commas and no trailing separator, for example {"2","1","0"} gives
     * "2,1,0"; a null array gives an empty string.
     */
    public static String toPrefString(String[] strings) {
        if (strings == null) {
            return "";
        }
        String prefString = "";
        for (int i = 0; i < strings.length; i++) {
            prefString += (i > 0 ? ",": "") + strings[i];
        }
        return prefString;
    }

    /**
     * Compares whole tokens, so tab 1 does not match the "10" in "0,10".
     */
    public boolean isVisible() {
        String[] s = visibleTabString.split(",");
        for (int i = 0; i < s.length; i++) {
            if (s[i].equals(this.tabID + "")) {
                return true;
            }
        }
        return false;
    }

    public boolean isEnabled() {
        String[] s = enabledTabString.split(",");
        for (int i = 0; i < s.length; i++) {
            if (s[i].equals(this.tabID + "")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only tabs with IDs above 8 can be switched; the fixed tabs 0 to 8 are left unchanged.
     */
    public void setEnable(Context context, boolean value) {
        if (this.tabID <=8) {
            return;
        }

        boolean doSave = false;

        boolean isEnabled = isEnabled();
        if (value && !isEnabled) {
            enabledTabString += (enabledTabString.length() == 0 ? "" : ",") + this.tabID;
            doSave = true;
        } else if (!value && isEnabled) {
            // Disabling first hides the tab so it never stays visible while disabled; that call
            // may save and reload on its own before the enabled string is changed.
            this.setVisible(context, false, -1);
            // Rebuilds the list without the matching token, keeping the order of the others.
            String[] strings = enabledTabString.split(",");
            for (int i = 0; i < strings.length; i++) {
                if (strings[i].equals(this.tabID + "")) {
                    String s = "";
                    for (int j = 0; j < i; j++) {
                        s += (s.length() == 0 ? "" : ",") + strings[j];
                    }
                    for (int j = i + 1; j < strings.length; j++) {
                        s += (s.length() == 0 ? "" : ",") + strings[j];
                    }
                    enabledTabString = s;
                    break;
                }
            }
            doSave = true;
        }

        if (doSave) {
            Worker.setEnableTab(context, enabledTabString);
            load(context);
        }
    }

    public void setVisible(Context context, boolean value, int position) {
        boolean doSave = false;
        // A newly shown tab is appended at the end of the display order.
        if (value && !isVisible()) {
            visibleTabString += (visibleTabString.length() == 0 ? "" : ",") + this.tabID;
            doSave = true;
        } else if (!value && isVisible()) {
            String[] strings = visibleTabString.split(",");
            for (int i = 0; i < strings.length; i++) {
                if (strings[i].equals(this.tabID + "")) {
                    String s = "";
                    for (int j = 0; j < i; j++) {
                        s += (s.length() == 0 ? "" : ",") + strings[j];
                    }
                    for (int j = i + 1; j < strings.length; j++) {
                        s += (s.length() == 0 ? "" : ",") + strings[j];
                    }
                    visibleTabString = s;
                    break;
                }
            }
            doSave = true;
        }

        // After any show or hide, a valid position swaps this tab with the tab at that index. For
        // example, tab 2 moved to position 0 turns "0,1,2" into "2,1,0". A value of -1, or an
        // out-of-range position, leaves the order as it is.
        if (isVisible() && position != -1) {
            String[] strings = visibleTabString.split(",");
            if (position >= 0 && position < strings.length) {
                int prev = -1;
                for (int i = 0; i < strings.length; i++) {
                    if (strings[i].equals(this.tabID + "")) {
                        prev = i;
                        break;
                    }
                }
                String a = strings[position];
                strings[position] = this.tabID + "";
                strings[prev] = a;
                visibleTabString = Tab.toPrefString(strings);
                doSave = true;
            }
        }

        if (doSave) {
            Worker.setVisibleTab(context, visibleTabString);
            load(context);
        }
    }

    /**
     * Returns the index within visibleTabString, or -1 if the tab is hidden.
     */
    public int getVisOrder() {
        String[] strings = visibleTabString.split(",");
        for (int i = 0; i < strings.length; i++) {
            if (strings[i].equals(this.tabID + "")) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True unless the tab is hidden or already first in visibleTabString.
     */
    public boolean canMoveUp() {
        if (isVisible()) {
            String[] strings = visibleTabString.split(",");
            for (int i = 0; i < strings.length; i++) {
                if (strings[i].equals(this.tabID + "")) {
                    return i > 0;
                }
            }
        }
        return false;
    }

    /**
     * True unless the tab is hidden or already last in visibleTabString.
     */
    public boolean canMoveDown() {
        if (isVisible()) {
            String[] strings = visibleTabString.split(",");
            for (int i = 0; i < strings.length; i++) {
                if (strings[i].equals(this.tabID + "")) {
                    return i < strings.length - 1;
                }
            }
        }
        return false;
    }

    /**
     * Scans from index 8 onward because allTabs indexes equal tab IDs. It returns the first tab
     * there that is not enabled, or null when every such tab is on. load must have run first so
     * that allTabs exists.
     */
    public static Tab getNewTab() {
        for (int i = recentTabID; i < allTabs.size(); i++) {
            if (!allTabs.get(i).isEnabled()) {
                return allTabs.get(i);
            }
        }
        return null;
    }

    public static Tab getTab(int tabID) {
        for (int i = 0; i < allTabs.size(); i++) {
            if (allTabs.get(i).tabID == tabID) {
                return allTabs.get(i);
            }
        }
        return null;
    }

    /**
     * The description comes from Worker, which is given the default description. The icon is
     * looked up by resource name among this package's drawables. An empty name, or any exception
     * (for example a name that does not resolve), falls back to the built-in icon.
     */
    private static void loadCustomization(Context context, Tab tab) {
        tab.tabCustomizedDescription = Worker.getAppGroupCustomizedDescription(context, tab.tabID, tab.tabDescription);

        String customizedIconFileName = Worker.getAppGroupCustomizedIconFileName(context, tab.tabID);
        if (!customizedIconFileName.equals("")) {
            try {
                tab.tabCustomizedIcon = context.getResources().getDrawable(context.getResources().getIdentifier(customizedIconFileName, "drawable", context.getPackageName()));
            } catch (Exception e) {
                tab.tabCustomizedIcon = tab.tabIcon;
            }
        } else {
            tab.tabCustomizedIcon = tab.tabIcon;
        }
    }

    public static void load(Context context) {
        Worker.log("Tab: start load");

        String savedEnabledTabString = Worker.getEnableTab(context);
        if (!savedEnabledTabString.isEmpty()) {
            enabledTabString = savedEnabledTabString;
        }

        String savedVisibleTabString = Worker.getVisibleTab(context);
        // An empty saved value restores the factory order instead of leaving no visible tabs.
        if (savedVisibleTabString.isEmpty()) {
            visibleTabString = factoryVisibleTabString;
        } else {
            visibleTabString = savedVisibleTabString;
        }

        // The array index of each entry equals its tab ID. The string parsing below relies on
        // this, so a stored ID outside 0 to 15 cannot be resolved.
        Tab[] fixedtabs = new Tab[]{
                new Tab(0, context.getString(R.string.group_contact), context.getResources().getDrawable(R.drawable.connecticon), TabType.app),
                new Tab(1, context.getString(R.string.group_office), context.getResources().getDrawable(R.drawable.glasses2), TabType.app),
                new Tab(2, context.getString(R.string.group_media), context.getResources().getDrawable(R.drawable.mediaicon), TabType.app),
                new Tab(3, context.getString(R.string.group_game), context.getResources().getDrawable(R.drawable.gameicon_2), TabType.app),
                new Tab(4, context.getString(R.string.group_other), context.getResources().getDrawable(R.drawable.different), TabType.app),
                new Tab(5, context.getString(R.string.group_link), context.getResources().getDrawable(R.drawable.lightning), TabType.link),
                new Tab(6, context.getString(R.string.group_file), context.getResources().getDrawable(R.drawable.shortcut), TabType.shortcut),
                new Tab(7, context.getString(R.string.notification), context.getResources().getDrawable(R.drawable.bell), TabType.notifis),
                new Tab(8, context.getString(R.string.recent), context.getResources().getDrawable(R.drawable.clock), TabType.recentapp),
                new Tab(9, context.getString(R.string.group_noname1), context.getResources().getDrawable(R.drawable.python), TabType.app),
                new Tab(10, context.getString(R.string.group_noname2), context.getResources().getDrawable(R.drawable.python), TabType.app),
                new Tab(11, context.getString(R.string.group_noname3), context.getResources().getDrawable(R.drawable.python), TabType.app),
                new Tab(12, context.getString(R.string.group_noname4), context.getResources().getDrawable(R.drawable.python), TabType.app),
                new Tab(13, context.getString(R.string.group_noname5), context.getResources().getDrawable(R.drawable.python), TabType.app),
                new Tab(14, context.getString(R.string.group_noname6), context.getResources().getDrawable(R.drawable.python), TabType.app),
                new Tab(15, context.getString(R.string.group_noname7), context.getResources().getDrawable(R.drawable.python), TabType.app)
        };

        allTabs = new ArrayList<>();
        enabledTabs = new ArrayList<>();
        enabledAppTabs = new ArrayList<>();
        hiddenTabs = new ArrayList<>();

        // Records which app tabs are already placed, so that no tab is added to enabledAppTabs
        // twice.
        Stack<Tab> addedAppTabs = new Stack<>();

        visibleTabs = new ArrayList<>();

        String[] s = visibleTabString.split(",");
        // The length check skips parsing, since splitting an empty string yields one empty token
        // that is not a number.
        if (visibleTabString.length() > 0) {
            // Walks the string backwards, so visibleTabs holds the reverse of visibleTabString.
            // The factory string "0,1,2,3,4,7,6,5" gives visibleTabs 5,6,7,4,3,2,1,0.
            for (int i = s.length - 1; i >= 0; i--) {
                Tab tab = fixedtabs[Integer.parseInt(s[i])];
                visibleTabs.add(tab);
                if (tab.type == TabType.app && !addedAppTabs.contains(tab)) {
                    addedAppTabs.add(tab);
                }
            }
        }

        // A Stack iterates in insertion order, so visible app tabs enter enabledAppTabs in the
        // same reversed order as visibleTabs.
        Iterator<Tab> iterator = addedAppTabs.iterator();
        while (iterator.hasNext()) {
            enabledAppTabs.add(iterator.next());
        }

        // Customization is applied here to the same objects that visibleTabs already holds, so
        // both lists see it.
        for (int i = 0; i < fixedtabs.length; i++) {
            loadCustomization(context, fixedtabs[i]);
            allTabs.add(fixedtabs[i]);
            if (fixedtabs[i].isEnabled()) {
                if (fixedtabs[i].type == TabType.app && !addedAppTabs.contains(fixedtabs[i])) {
                    // Enabled app tabs that are not visible go to the front, so later IDs end up
                    // ahead of earlier ones.
                    enabledAppTabs.add(0, fixedtabs[i]);
                    addedAppTabs.add(fixedtabs[i]);
                }
                // hiddenTabs receives every enabled tab that is not in the visible string,
                // whatever its type.
                if (!fixedtabs[i].isVisible()) {
                    hiddenTabs.add(fixedtabs[i]);
                }
            }
        }

        Worker.log("Tab: end load");
    }

    /**
     * Matches by object identity, which works because visibleTabs and allTabs hold the same
     * objects from one load. The returned index equals the tab ID, and an out-of-range
     * visibleTabIndex throws from get.
     */
    public static int lookupFixedTabIndexFromVisibleTabIndex(int visibleTabIndex) {
        for (int i = 0; i < allTabs.size(); i++) {
            if (visibleTabs.get(visibleTabIndex) == allTabs.get(i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Recent-app tabs count as app tabs here, alongside ordinary app groups.
     */
    public static boolean isAppTab(Tab tab) {
        if (tab == null) {
            return false;
        }
        return tab.type == Tab.TabType.app || tab.type == Tab.TabType.recentapp;
    }

    /**
     * Same test as above, applied to the tab at a visibleTabs index; that index must be in range.
     */
    public static boolean isAppTab(int visibleIndex) {
        Tab tab = visibleTabs.get(visibleIndex);
        if (tab == null) {
            return false;
        }
        return tab.type == Tab.TabType.app || tab.type == Tab.TabType.recentapp;
    }
}
