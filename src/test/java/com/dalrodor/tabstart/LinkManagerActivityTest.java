/*
 * Exercises the link manager screen and the Worker link store behind it. It covers creating,
 * editing, toggling and deleting links, picking an open-with app, importing numbers from contacts,
 * sample and clipboard links, and the call-permission flow. Tests seed links through
 * Worker.saveLink, drive the screen through its views, then check the store with
 * Worker.loadAllLink and the running panel with TestSupport.panelTitles. A fake provider
 * registered under the contacts authority supplies contact rows, and a helper answers runtime
 * permission requests the way the system would.
 */
package com.dalrodor.tabstart;

import static com.dalrodor.tabstart.TestSupport.click;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LinkManagerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    // Contacts data under ContactsContract.AUTHORITY: rows {display name, number, starred}.
    public static class ContactsProvider extends ContentProvider {
        /**
         * Static and reassigned by each contact test before the provider is registered; the
         * starred flag is used only for filtering and is never returned.
         */
        static String[][] rows = {};
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String sel, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{Phone.DISPLAY_NAME, Phone.NUMBER});
            // The starred filter applies only when the selection is exactly "starred=1". Any other
            // selection, including null, returns every row, and the URI is never looked at.
            for (String[] r : rows) if (!"starred=1".equals(sel) || "1".equals(r[2])) c.addRow(new Object[]{r[0], r[1]});
            return c;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @After
    public void tearDown() { TabStartService.doStop(); }

    private LinkManagerActivity open(Intent i) throws InterruptedException {
        // Remembered so the wait below can tell a newly shown dialog from one left over from an
        // earlier step.
        Dialog before = ShadowDialog.getLatestDialog();
        LinkManagerActivity a = Robolectric.buildActivity(LinkManagerActivity.class, i).setup().get();
        GridView gv = a.findViewById(R.id.gvs);
        // The grid may be filled after setup returns. The wait ends either when an adapter is set
        // or when a new dialog appears instead, as the sample-links offer does on an empty store.
        TestSupport.waitFor(() -> gv.getAdapter() != null || ShadowDialog.getLatestDialog() != before, 300, 10);
        return a;
    }

    private LinkManagerActivity open() throws InterruptedException { return open(new Intent(app, LinkManagerActivity.class)); }

    private static View row(Activity a, int pos) {
        GridView gv = a.findViewById(R.id.gvs);
        // Builds a fresh row view with no recycled view, so clicks on it act on the adapter item
        // at that position.
        return gv.getAdapter().getView(pos, null, gv);
    }

    private static void type(Activity a, int id, String s) { ((EditText) a.findViewById(id)).setText(s); }

    private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /**
     * Writes straight to the store and skips the screen's label cleanup, so a title like "x/y"
     * keeps its slash.
     */
    private void save(String title, String url, String pkg, boolean active) { Worker.saveLink(app, new Worker.link(title, url, pkg, active, app)); }

    private ArrayList<Worker.link> links() { return Worker.loadAllLink(app, false); }

    private static String titles(ArrayList<Worker.link> ls) {
        ArrayList<String> t = new ArrayList<>();
        for (Worker.link l : ls) t.add(l.mTitle + "=" + l.mUrl);
        return t.toString();
    }

    // Answers the runtime permission request as the system's dialog does.
    private static void answer(Activity a, int result) {
        // Assumes the next activity started for result is the permission request; its names extra
        // lists the permissions asked for.
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        String[] names = r.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] res = new int[names.length];
        // Every requested permission gets the same grant or denial.
        java.util.Arrays.fill(res, result);
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", res));
        // Runs whatever the activity posted while handling the result, before the test checks it.
        ShadowLooper.idleMainLooper();
    }

    // create/edit link
    @Test
    public void createAndEditLink() throws Exception {
        // One existing link, Old, plus a running panel whose link tab is checked at the end.
        save("Old", "http://old.com", "", true);
        TestSupport.startPanelService();
        LinkManagerActivity a = open();
        click(a, R.id.addNewBtn);
        type(a, R.id.linkLabelEt, "News/Site");
        type(a, R.id.linkURLEt, "News.COM");
        click(a, R.id.webBtn);
        a.findViewById(R.id.editPad).findViewById(R.id.activeCB).performClick();
        click(a, R.id.saveBtn);
        // Rows are in title order, so row 1 is Old, not the new link, and it becomes Renamed.
        row(a, 1).findViewById(R.id.imgEdit).performClick();
        type(a, R.id.linkLabelEt, "Renamed");
        click(a, R.id.saveBtn);
        // Row 0 is NewsSite. Renaming it to Renamed, which is now taken, must be refused with the
        // already-exist toast and leave both links unchanged.
        row(a, 0).findViewById(R.id.imgEdit).performClick();
        type(a, R.id.linkLabelEt, "Renamed");
        click(a, R.id.saveBtn);
        assertEquals("Renamed" + a.getString(R.string.already_exist), ShadowToast.getTextOfLatestToast());
        assertEquals("[NewsSite=http://News.COM, Renamed=http://old.com]", titles(links()));
        assertEquals("[NewsSite, Renamed]", TestSupport.panelTitles(Tab.TabType.link));
    }

    // preferred "open with" app
    @Test
    public void openWithAppStoredWithLink() throws Exception {
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        // Registers a fake browser that handles http VIEW intents, so the open-with list has an
        // app to offer.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataScheme("http");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, f);
        LinkManagerActivity a = open();
        click(a, R.id.addNewBtn);
        type(a, R.id.linkLabelEt, "Site");
        type(a, R.id.linkURLEt, "http://site.com");
        click(a, R.id.openWithBtn);
        // Picks the second list entry; the assertion below shows that this entry is the registered
        // browser's package.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("com.example.browser", text(a, R.id.openWithPackageTv));
        click(a, R.id.saveBtn);
        assertEquals("com.example.browser", links().get(0).mPreferedApp);
    }

    // toggle active, delete link
    @Test
    public void toggleAndDeleteLinks() throws Exception {
        save("A", "http://a.com", "", true);
        save("B", "http://b.com", "", true);
        save("C", "http://c.com", "", true);
        TestSupport.startPanelService();
        // Links A, B and C show in that order. Row 0, A, is switched inactive first.
        LinkManagerActivity a = open();
        ((CheckBox) row(a, 0).findViewById(R.id.activeCB)).performClick();
        // Row 1 is B, which is removed after the confirm dialog's positive button.
        row(a, 1).findViewById(R.id.imgDel).performClick();
        TestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // With B gone, row 1 is C. A long press deletes it with no dialog answered, leaving only
        // the inactive A, so the panel's link tab is empty.
        row(a, 1).findViewById(R.id.imgDel).performLongClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, links().size());
        assertFalse(links().get(0).mIsActive);
        assertEquals("[]", TestSupport.panelTitles(Tab.TabType.link));
    }

    // add number from a contact
    @Test
    public void addNumberFromContact() throws Exception {
        // One unstarred contact. The pick below returns it whatever id the URI carries.
        ContactsProvider.rows = new String[][]{{"Ann", "5551234", "0"}};
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        LinkManagerActivity a = open();
        click(a, R.id.addNewBtn);
        click(a, R.id.telBtn);
        click(a, R.id.addContactBtn);
        ShadowActivity.PermissionsRequest p = shadowOf(a).getLastRequestedPermission();
        // Tapping add-contact first asks for READ_CONTACTS rather than opening the picker.
        assertEquals(Manifest.permission.READ_CONTACTS, p.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        answer(a, PackageManager.PERMISSION_GRANTED);
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        // After the grant, the picker is launched for phone numbers only.
        assertEquals(Phone.CONTENT_TYPE, pick.intent.getType());
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(Phone.CONTENT_URI, 1)));
        // The picked number fills the URL field with the tel: scheme.
        assertEquals("tel:5551234", text(a, R.id.linkURLEt));
    }

    // links for starred contacts
    @Test
    public void linksForStarredContacts() throws Exception {
        // Ann and Bob are starred and Cy is not. Ann's number is already saved as an inactive link
        // titled Ann home.
        ContactsProvider.rows = new String[][]{{"Ann", "5551234", "1"}, {"Bob", "5559876", "1"}, {"Cy", "5550000", "0"}};
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        save("Ann home", "tel:5551234", "", false);
        LinkManagerActivity a = open();
        click(a, R.id.addNewFromFavContactBtn);
        click(a, R.id.confirmYes);
        // Only Bob is added, titled name-number. Ann's number already has a link and gets no
        // second one, and Cy is filtered out as unstarred. The toast count of 1 is that single
        // addition.
        assertEquals("[Ann home=tel:5551234, Bob-5559876=tel:5559876]", titles(links()));
        assertEquals("1 " + a.getString(R.string.link_added_prompt), ShadowToast.getTextOfLatestToast());
        ContactsProvider.rows = new String[][]{{"Dee", "5554321", "1"}};
        ((CheckBox) a.findViewById(R.id.confimEachCB)).setChecked(true);
        // With confirm-each on, no summary toast may appear before each contact is confirmed. The
        // dialog's positive button then adds Dee, giving three rows.
        ShadowToast.reset();
        click(a, R.id.addNewFromFavContactBtn);
        click(a, R.id.confirmYes);
        assertEquals(0, ShadowToast.shownToastCount());
        TestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, ((GridView) a.findViewById(R.id.gvs)).getAdapter().getCount());
    }

    // sample links / new from clipboard / edit by intent
    @Test
    public void samplesClipboardAndEditIntent() throws Exception {
        open();
        // On an empty store the opening dialog offers sample links, and accepting it stores five.
        TestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(5, links().size());
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "https://Example.com/Page"));
        LinkManagerActivity a = open(new Intent(app, LinkManagerActivity.class).putExtra("action", "newfromclipboard"));
        assertEquals("0|https:example.compage|https://Example.com/Page",
                a.findViewById(R.id.editPad).getVisibility() + "|" + text(a, R.id.linkLabelEt) + "|" + text(a, R.id.linkURLEt));
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newIntent("", new Intent()));
        // The clipboard now holds an intent with no text, so adding from it must only show the
        // not-fit toast.
        click(a, R.id.addNewFromClipboardBtn);
        assertEquals(a.getString(R.string.clipboard_text_not_fit_for_link), ShadowToast.getTextOfLatestToast());
        // The edit action with linkNo 1 loads the link at index 1 of the title-ordered store into
        // the form.
        a = open(new Intent(app, LinkManagerActivity.class).putExtra("action", "edit").putExtra("linkNo", 1));
        assertEquals(links().get(1).mTitle, text(a, R.id.linkLabelEt));
    }

    // call-permission check
    @Test
    public void callPermissionOnLoadAndExit() throws Exception {
        // A saved tel: link makes the screen check the call permission as soon as it loads.
        save("Mum", "tel:5551234", "", true);
        LinkManagerActivity a = open();
        ShadowActivity.PermissionsRequest p = shadowOf(a).getLastRequestedPermission();
        // Name and request code are checked in one string: "android.permission.CALL_PHONE557" is
        // expected, meaning the load-time request uses code 557.
        assertEquals(Manifest.permission.CALL_PHONE + 557, p.requestedPermissions[0] + p.requestCode);
        answer(a, PackageManager.PERMISSION_DENIED);
        // After a denial, the dialog's positive button opens this app's details settings.
        TestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        click(a, R.id.exitBtn);
        // Exiting asks again under code 558, and granting it lets the activity finish.
        assertEquals(558, shadowOf(a).getLastRequestedPermission().requestCode);
        answer(a, PackageManager.PERMISSION_GRANTED);
        assertTrue(a.isFinishing());
    }

    // rules: Worker link store round trip (fields, overwrite/delete by title, activeOnly, order)
    @Test
    public void linkStoreRules() {
        // Links are saved out of title order, with b saved twice; the second save of b replaces
        // the first instead of adding a row.
        save("b", "http://b.com", "com.x", true);
        save("A", "tel:1", "", false);
        save("x/y", "sms:2", "", true);
        save("b", "mailto:b@c.d", "com.y", false);
        ArrayList<Worker.link> all = links();
        // They load in title order, A, b, x/y, as three entries, not four.
        assertEquals("[A=tel:1, b=mailto:b@c.d, x/y=sms:2]", titles(all));
        // String concatenation checks both fields at once: "com.yfalse" means b kept the second
        // save's app and inactive flag.
        assertEquals("com.y" + false, all.get(1).mPreferedApp + all.get(1).mIsActive);
        Worker.deleteLink(app, "x/y");
        Worker.deleteLink(app, "A");
        save("C", "http://c.com", "", true);
        // After x/y and A are deleted, the store holds the inactive b and the active C, so loading
        // with activeOnly true returns only C.
        assertEquals("[C=http://c.com]", titles(Worker.loadAllLink(app, true)));
    }
}
