/*
 * Robolectric tests of FileShortcutManagerActivity and of Worker's shortcut store. Tests save
 * shortcuts through Worker, open the activity, act on list rows and the edit pad, then reload with
 * loadAllfileshortcut and compare a compact string of title, file name and preferred app. Some
 * tests also start the panel service and check which shortcut titles it shows. tearDown stops that
 * service after every test, so it does not carry over to the next one.
 */
package com.dalrodor.tabstart;

import static com.dalrodor.tabstart.TestSupport.click;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileShortcutManagerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() { TabStartService.doStop(); }

    /**
     * The list adapter may be attached after setup returns, so this polls until it is present
     * before any row is read.
     */
    private FileShortcutManagerActivity open(Intent i) throws InterruptedException {
        FileShortcutManagerActivity a = Robolectric.buildActivity(FileShortcutManagerActivity.class, i).setup().get();
        GridView gv = a.findViewById(R.id.gvs);
        TestSupport.waitFor(() -> gv.getAdapter() != null, 300, 10);
        return a;
    }

    /**
     * Builds a fresh row view from the adapter instead of looking for a laid-out child, so clicks
     * reach the listeners the adapter sets.
     */
    private static View row(Activity a, int pos) {
        GridView gv = a.findViewById(R.id.gvs);
        return gv.getAdapter().getView(pos, null, gv);
    }

    private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /**
     * Creates missing parent folders first; the assert fails the test if the file or folder
     * already exists or cannot be made.
     */
    private File file(String name, boolean dir) throws Exception {
        File f = new File(app.getExternalFilesDir(null), name);
        f.getParentFile().mkdirs();
        assertTrue(dir ? f.mkdirs() : f.createNewFile());
        return f;
    }

    /**
     * Saves with an empty preferred app, so titles() shows no "@" part for these shortcuts.
     */
    private void save(String title, File f, boolean active) { Worker.savefileshortcut(app, new Worker.fileshortcut(title, f.getPath(), "", active)); }

    private static String titles(ArrayList<Worker.fileshortcut> fs) {
        ArrayList<String> t = new ArrayList<>();
        for (Worker.fileshortcut f : fs) t.add(f.mTitle + "=" + new File(f.mFileFullPath).getName() + (f.mPreferedApp.isEmpty() ? "" : "@" + f.mPreferedApp));
        return t.toString();
    }

    // create/edit file or folder shortcut (browse, open with)
    @Test
    public void createAndEditShortcut() throws Exception {
        File a1 = file("docs/a.txt", false);
        file("docs/b.txt", false);
        save("Doc", a1, true);
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.Main");
        // Registers an activity that handles VIEW for text/plain, so the open-with chooser has an
        // app to offer for .txt files.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataType("text/plain");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, f);
        TestSupport.startPanelService();
        FileShortcutManagerActivity a = open(new Intent(app, FileShortcutManagerActivity.class));
        row(a, 0).findViewById(R.id.imgEdit).performClick();
        click(a, R.id.browseBtn);
        GridView files = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.contentGv);
        // The final assertion expects this entry to be b.txt, replacing a.txt in the edited
        // shortcut.
        files.getAdapter().getView(2, null, files).performClick();
        ((EditText) a.findViewById(R.id.fileTitleEt)).setText("Doc B");
        click(a, R.id.openWithBtn);
        // The final assertion expects item 1 of the chooser to set com.example.viewer as the
        // preferred app.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        click(a, R.id.saveBtn);
        // Adds a second shortcut that points at the docs folder, as set in the location field
        // below.
        click(a, R.id.addNewBtn);
        ((EditText) a.findViewById(R.id.fileTitleEt)).setText("Folder");
        ((EditText) a.findViewById(R.id.fileLocationEt)).setText(a1.getParent());
        click(a, R.id.saveBtn);
        // Row 1 is the Folder shortcut; renaming it to the existing title "Doc B" must be refused
        // with a toast, and the store stays unchanged.
        row(a, 1).findViewById(R.id.imgEdit).performClick();
        ((EditText) a.findViewById(R.id.fileTitleEt)).setText("Doc B");
        click(a, R.id.saveBtn);
        assertEquals("Doc B" + a.getString(R.string.already_exist), ShadowToast.getTextOfLatestToast());
        assertEquals("[Doc B=b.txt@com.example.viewer, Folder=docs]", titles(Worker.loadAllfileshortcut(app, false)));
        // The panel is expected to list only Doc B, not the folder shortcut.
        assertEquals("[Doc B]", TestSupport.panelTitles(Tab.TabType.shortcut));
    }

    // toggle active / delete
    @Test
    public void toggleAndDeleteShortcuts() throws Exception {
        File d = file("d", true);
        save("A", d, true);
        save("B", d, true);
        save("C", d, true);
        TestSupport.startPanelService();
        FileShortcutManagerActivity a = open(new Intent(app, FileShortcutManagerActivity.class));
        // Unchecks A, then deletes B through the confirm dialog; C moves up to row 1 and is
        // deleted by a long press without a dialog.
        row(a, 0).findViewById(R.id.activeCB).performClick();
        row(a, 1).findViewById(R.id.imgDel).performClick();
        TestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        row(a, 1).findViewById(R.id.imgDel).performLongClick();
        ShadowLooper.idleMainLooper();
        assertEquals("[A=d]", titles(Worker.loadAllfileshortcut(app, false)));
        assertFalse(Worker.loadAllfileshortcut(app, false).get(0).mIsActive);
        // A is now inactive and the others are gone, so the panel shows no shortcuts.
        assertEquals("[]", TestSupport.panelTitles(Tab.TabType.shortcut));
    }

    // edit by intent
    @Test
    public void editByIntent() throws Exception {
        save("One", file("1.txt", false), true);
        save("Two", file("2.txt", false), false);
        // fileNo 1 selects the second saved shortcut, "Two", even though it is inactive.
        FileShortcutManagerActivity a = open(new Intent(app, FileShortcutManagerActivity.class).putExtra("action", "edit").putExtra("fileNo", 1));
        assertEquals(View.VISIBLE, a.findViewById(R.id.editPad).getVisibility());
        assertEquals("Two|" + new File(app.getExternalFilesDir(null), "2.txt").getPath(), text(a, R.id.fileTitleEt) + "|" + text(a, R.id.fileLocationEt));
    }

    // rules: Worker shortcut store round trip (fields, overwrite/delete by title, activeOnly, order), isExistFile/isExistFolder
    @Test
    public void shortcutStoreRules() throws Exception {
        File f = file("x.pdf", false), d = file("dir", true);
        Worker.savefileshortcut(app, new Worker.fileshortcut("b", f.getPath(), "com.x", true));
        save("A", d, false);
        // Saving under the existing title "b" replaces the earlier entry, dropping its com.x
        // preferred app and its file.
        save("b", d, true);
        save("c/d", f, true);
        ArrayList<Worker.fileshortcut> all = Worker.loadAllfileshortcut(app, false);
        // The title "c/d" is kept as given, slash included, and the order is A, b, c/d.
        assertEquals("[A=dir, b=dir, c/d=x.pdf]", titles(all));
        Worker.deletefileshortcut(app, "c/d");
        // With c/d deleted by title, and A inactive, the active-only load leaves just b.
        assertEquals("[b=dir]", titles(Worker.loadAllfileshortcut(app, true)));
        Worker.fileshortcut missing = new Worker.fileshortcut("m", f.getPath() + "x", "", true);
        // x.pdf is a file, not a folder; dir is a folder, not a file; the missing path is neither.
        assertEquals("true false false true false false", Worker.isExistFile(all.get(2)) + " " + Worker.isExistFolder(all.get(2)) + " "
                + Worker.isExistFile(all.get(0)) + " " + Worker.isExistFolder(all.get(0)) + " " + Worker.isExistFile(missing) + " " + Worker.isExistFolder(missing));
    }
}
