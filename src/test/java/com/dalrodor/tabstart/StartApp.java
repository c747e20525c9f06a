package com.dalrodor.tabstart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Starts the app in its host, Robolectric, as a user would: the launcher opens MainActivity, the
 * overlay permission is switched on in Settings, the start button starts TabStartService, and a
 * touch on the handle opens the panel. Saves PNG screenshots of each under target/. Not a test:
 * run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ShadowSettings.setCanDrawOverlays(true);
        // MainActivity's first-open setup runs Worker.init on a thread of its own
        for (int i = 0; i < 50 && main.findViewById(R.id.loadingGroup).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        save(main.getWindow().getDecorView(), "main");
        // the start button asks for the service from a thread of its own, then closes the screen
        main.findViewById(R.id.startBtn).performClick();
        Intent service = null;
        for (int i = 0; i < 50 && service == null; i++) {
            Thread.sleep(100);
            service = shadowOf(app).getNextStartedService();
        }
        Robolectric.buildService(TabStartService.class, service).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();

        View overlay = overlay(app);
        save(overlay, "handle");
        View handle = overlay.findViewById(R.id.startHandle);
        int[] at = new int[2];
        handle.getLocationOnScreen(at);
        long now = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                at[0] + handle.getWidth() / 2f, at[1] + handle.getHeight() / 2f, 0));
        // the panel opens after the quick-tap threshold
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        save(overlay, "panel");
    }

    // the panel's window, the last view TabStartService added to the WindowManager
    private static View overlay(Context ctx) {
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        return views.get(views.size() - 1);
    }

    private static void save(View v, String name) throws Exception {
        View root = v.getRootView();
        Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.DKGRAY);
        root.draw(new Canvas(b));
        File f = new File("target/start-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + f.getAbsolutePath());
    }
}
