/*
 * Opens SkinCustomizerActivity under Robolectric and edits a theme through swatches, copy and
 * paste, transparency bars, template arrows and a cropped custom background image. Each edit must
 * change the preview at once. Preview changes are detected by text colour or by the top row's
 * background becoming a new drawable object. Apply stores the theme and updates the running panel,
 * while Back followed by discard keeps the stored theme. The background test writes a real PNG,
 * then walks through the permission request, the file dialog and the crop box. It waits for the
 * JPEG to be saved away from the main thread.
 */
package com.dalrodor.tabstart;

import static com.dalrodor.tabstart.TestSupport.click;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SkinCustomizerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        TabStartService.doStop();
    }

    private SkinCustomizerActivity open() {
        return Robolectric.buildActivity(SkinCustomizerActivity.class).setup().get();
    }

    private static int textColor(SkinCustomizerActivity a, int id) {
        return ((TextView) a.findViewById(id)).getCurrentTextColor();
    }

    /**
     * Tests compare this drawable by identity with assertNotSame to see that the preview was
     * rebuilt.
     */
    private static Drawable topRowBg(SkinCustomizerActivity a) {
        return a.findViewById(R.id.sctopRow).getBackground();
    }

    // edit theme colours with swatches and copy/paste, live preview
    @Test
    public void colourPickerUpdatesPreview() {
        SkinCustomizerActivity a = open();
        // Tapping a colour label opens the picker; swatch color3 gives red here.
        click(a, R.id.textColorTv);
        assertEquals(View.VISIBLE, a.findViewById(R.id.colorPicker).getVisibility());
        click(a, R.id.color3);
        assertEquals(Color.RED, textColor(a, R.id.sctxtLabel));
        // Copy holds the current colour. Pasting on the tab text label applies it to the tab
        // preview and also paints that label's own background.
        click(a, R.id.copyBtn);
        click(a, R.id.tabTextColorTv);
        click(a, R.id.pasteBtn);
        assertEquals(Color.RED, textColor(a, R.id.tab1));
        assertEquals(Color.RED, ((ColorDrawable) a.findViewById(R.id.tabTextColorTv).getBackground()).getColor());
    }

    // panel transparency bars
    @Test
    public void transparencyBarsUpdatePreview() {
        SkinCustomizerActivity a = open();
        click(a, R.id.panelTransparencyTv);
        SeekBar top = a.findViewById(R.id.seekBarStartOpa);
        // The bar starts at Theme.t1's topPanelAlpha, the theme loaded when the activity opens.
        assertEquals(Theme.t1.topPanelAlpha, top.getProgress());
        Drawable before = topRowBg(a);
        // One DPAD_LEFT step moves the bar and replaces the preview background; apply then stores
        // the bar's progress as topPanelAlpha.
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertNotSame(before, topRowBg(a));
        click(a, R.id.applyBtn);
        assertEquals(top.getProgress(), Worker.getTheme(a, 0).topPanelAlpha);
    }

    // background/trim/frame/cut template arrows
    @Test
    public void templateArrowsUpdatePreview() {
        SkinCustomizerActivity a = open();
        // The more label opens the bitmap picker. One right step on background moves its bar to
        // t1's index plus one, and the cut left arrow is expected to be disabled.
        click(a, R.id.moreTv);
        assertEquals(View.VISIBLE, a.findViewById(R.id.bmpPicker).getVisibility());
        Drawable before = topRowBg(a);
        click(a, R.id.bgRightBtn);
        click(a, R.id.frameLeftBtn);
        assertEquals(Theme.t1.panelBgTemplateIDIndex + 1, ((SeekBar) a.findViewById(R.id.seekBarBackgroundImg)).getProgress());
        assertNotSame(before, topRowBg(a));
        assertFalse(a.findViewById(R.id.cutLeftBtn).isEnabled());
    }

    // The cell of the latest file dialog that shows the file name.
    private static View dialogCell(String name) {
        // Advances the main looper 100 ms so the dialog grid has laid out its cells; returns null
        // when no cell's label matches the name.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        GridView gv = ShadowDialog.getLatestDialog().findViewById(R.id.contentGv);
        for (int i = 0; i < gv.getChildCount(); i++) {
            if (((TextView) gv.getChildAt(i).findViewById(R.id.label)).getText().toString().equals(name)) return gv.getChildAt(i);
        }
        return null;
    }

    // Drags the crop box by (dx, dy) and lays it out again.
    private static void dragBox(View box, float dx, float dy) {
        // A down at (10,10) and a move to (10+dx, 10+dy), followed by 100 ms of looper time, so
        // the new edge margins can be read.
        box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10 + dx, 10 + dy, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    // custom background image picked, cropped and saved as JPEG
    @Test
    public void customBackgroundSavedAsJpeg() throws Exception {
        File img = new File(Environment.getExternalStorageDirectory(), "bg.png");
        // A 500×250 RGB PNG in external storage, which the file dialog should list as bg.png.
        ImageIO.write(new BufferedImage(500, 250, BufferedImage.TYPE_INT_RGB), "png", img);
        ActivityController<SkinCustomizerActivity> c = Robolectric.buildActivity(SkinCustomizerActivity.class).setup();
        SkinCustomizerActivity a = c.get();
        click(a, R.id.moreTv);
        click(a, R.id.customBgPickTv);
        // Picking a custom background asks for storage with code 2345.
        assertEquals(2345, shadowOf(a).getLastRequestedPermission().requestCode);
        // Pausing and resuming while the permission prompt is up must not finish the activity.
        c.pause();
        assertFalse(a.isFinishing());
        c.resume();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(2345, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        View cell = dialogCell("bg.png");
        ImageView thumbnail = cell.findViewById(R.id.imgIcon);
        // Thumbnails load asynchronously, so waitFor polls before the assertion.
        TestSupport.waitFor(() -> thumbnail.getDrawable() != null, 100, 20);
        assertNotNull(thumbnail.getDrawable());
        cell.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View box = a.findViewById(R.id.centerView);
        RelativeLayout.LayoutParams right = (RelativeLayout.LayoutParams) a.findViewById(R.id.rightLine).getLayoutParams();
        RelativeLayout.LayoutParams bottom = (RelativeLayout.LayoutParams) a.findViewById(R.id.bottomLine).getLayoutParams();
        int right0 = right.leftMargin, bottom0 = bottom.topMargin;
        dragBox(box, 20, 30);
        // A drag of (20,30) moves the right edge's leftMargin by 20 and the bottom edge's
        // topMargin by 30.
        assertEquals((right0 + 20) + "," + (bottom0 + 30), right.leftMargin + "," + bottom.topMargin);
        // After a 5000 px drag right, OK leaves the button shown, so the activity stays on the
        // crop step. Dragging 5000 px back lets the second OK go through.
        dragBox(box, 5000, 0);
        click(a, R.id.okBtn);
        assertEquals(View.VISIBLE, a.findViewById(R.id.okBtn).getVisibility());
        dragBox(box, -5000, 0);
        click(a, R.id.okBtn);
        File out = new File(Worker.getCustomBgFullPathFileName(a));
        // Saving runs away from the main thread, so the test polls up to 200 times, 50 ms apart
        // (about ten seconds), draining the looper until the picker content shows again.
        for (int i = 0; i < 200 && a.findViewById(R.id.bmpPickerContent).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(out.length() > 0);
        // The saved file must be non-empty, and the background bar is reset to 0.
        assertEquals(0, ((SeekBar) a.findViewById(R.id.seekBarBackgroundImg)).getProgress());
    }

    // apply saves and redraws the panel; Back with changes asks, discard keeps the old theme
    @Test
    public void applySavesAndDiscardKeeps() {
        // A running service lets apply redraw the live panel; swatch color5 gives blue.
        TestSupport.startPanelService();
        SkinCustomizerActivity a = open();
        click(a, R.id.panelBackColorTv);
        click(a, R.id.color5);
        click(a, R.id.applyBtn);
        assertEquals(Color.BLUE, Worker.getTheme(a, 0).panelBackColor);
        assertEquals(Color.BLUE, TabStartService.instance.curTheme.panelBackColor);
        SkinCustomizerActivity b = open();
        click(b, R.id.panelBackColorTv);
        click(b, R.id.color3);
        // A second instance changes the colour to red, and Back asks about the change. The
        // negative button finishes it and leaves blue stored.
        b.onBackPressed();
        TestSupport.clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(b.isFinishing() && Worker.getTheme(b, 0).panelBackColor == Color.BLUE);
    }
}
