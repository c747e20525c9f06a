/*
 * Robolectric test of fileDialogEx's listing. It builds a small tree of folders and files, applies
 * a name filter, enters a folder and dismisses the dialog, checking the adapter items at each
 * step. At the end it checks that the dialog's background thread has stopped.
 */
package com.dalrodor.tabstart;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.Adapter;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FileDialogExTest {
    /**
     * Reads the current grid adapter item by item and joins the items with List.toString, giving a
     * string such as "[.., in.txt]".
     */
    private static String items(fileDialogEx fd) {
        ArrayList<Object> t = new ArrayList<>();
        Adapter ad = fd.contentGv.getAdapter();
        for (int i = 0; i < ad.getCount(); i++) t.add(ad.getItem(i));
        return t.toString();
    }

    // Live thumbnail loader threads of any fileDialogEx.
    private static long loaders() {
        // Counts threads, not frames: a thread counts once if any frame on its stack belongs to a
        // nested class of fileDialogEx.
        return Thread.getAllStackTraces().values().stream()
                .filter(st -> Arrays.stream(st).anyMatch(f -> f.getClassName().startsWith(fileDialogEx.class.getName() + "$"))).count();
    }

    // rules: name filter ignores case and applies to folders and files; folders first, each sorted; entering a folder clears it; dismissing ends the thumbnail loader
    @Test
    public void nameFilter() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        File root = new File(a.getExternalFilesDir(null), "root");
        for (String d : new String[]{"zphoto", "Photos", "music"}) assertTrue(new File(root, d).mkdirs());
        for (String f : new String[]{"photo2.png", "Photo1.JPG", "notes.txt", "Photos/in.txt"}) assertTrue(new File(root, f).createNewFile());
        fileDialogEx fd = new fileDialogEx(a, root, null, null);
        // Taken before show(), so threads already running are excluded when the count is compared
        // at the end.
        long loadersBefore = loaders();
        fd.show();
        fd.filterET.setText("PHO");
        ShadowLooper.idleMainLooper();
        // "PHO" matches Photos, zphoto, Photo1.JPG and photo2.png regardless of case; music and
        // notes.txt drop out, ".." stays first, and folders come before files.
        assertEquals("[.., Photos, zphoto, Photo1.JPG, photo2.png]", items(fd));
        // Position 1 is Photos; entering it clears the filter, so in.txt is listed although it
        // does not contain "pho".
        fd.contentGv.getAdapter().getView(1, null, fd.contentGv).performClick();
        assertEquals("[.., in.txt]", items(fd));
        fd.me.dismiss();
        // The thread may end a little after dismiss returns, so the count is polled back down to
        // the baseline before the final check.
        TestSupport.waitFor(() -> loaders() <= loadersBefore, 100, 10);
        assertTrue(loaders() <= loadersBefore);
    }
}
