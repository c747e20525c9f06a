/*
 * Home-screen activity: a long press on the home layout shows a popup menu whose two entries open
 * the wallpaper chooser and the default-home settings, and a tap on the popup itself hides it.
 * Each resume checks whether TabStartService.instance is null and, if so, either asks for the
 * overlay permission or starts the service. The answer from the permission screen comes back
 * through onActivityResult. It then either starts the service or sets overlayDeclined, so the next
 * resume skips one prompt. HOME and BACK key presses are consumed.
 */
package com.dalrodor.tabstart;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

public class LauncherActivity extends Activity {
    RelativeLayout homeLayout;
    LinearLayout popupMenu;
    LinearLayout wallpaper, launcher;
    /**
     * Request code that ties the overlay permission screen started in onResume to its result in
     * onActivityResult.
     */
    int REQUEST_CODE_OVERLAY = 4321;
    /**
     * Set when the user comes back from the overlay permission screen without granting it.
     */
    private boolean overlayDeclined;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        homeLayout = findViewById(R.id.homeLayout);
        popupMenu = findViewById(R.id.popupMenu);
        wallpaper = findViewById(R.id.chooseWallpaper);
        launcher = findViewById(R.id.selectHomeLauncher);

        homeLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                popupMenu.setVisibility(View.VISIBLE);
                return true;
            }
        });

        popupMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupMenu.setVisibility(View.GONE);
            }
        });

        wallpaper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupMenu.setVisibility(View.GONE);
                showSelectWallpaper();
            }
        });

        launcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupMenu.setVisibility(View.GONE);
                showSelectHome(LauncherActivity.this);
            }
        });
    }

    private void showSelectWallpaper() {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SET_WALLPAPER);
            // A chooser with no title lists the apps that can set a wallpaper; any failure to
            // start it is ignored.
            startActivity(Intent.createChooser(intent, null));
        } catch (Exception e) {
            // ok
        }
    }

    public static void showSelectHome(Context context) {
        // From Android 5.0 the home-app settings screen opens, earlier the main settings screen;
        // there is no catch here, so startActivity exceptions reach the caller.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            context.startActivity(new Intent(Settings.ACTION_HOME_SETTINGS));
        } else {
            context.startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (TabStartService.instance == null) {
            if (!TabStartService.isOverlayPermissionGranted(this)) {
                // Right after the user declined, this resume does not send them back to the
                // permission screen; a later one asks again.
                if (overlayDeclined) {
                    overlayDeclined = false;
                } else {
                    Toast.makeText(this, getString(R.string.screen_overlay_permission_note), Toast.LENGTH_SHORT).show();

                    Intent intent = new Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getApplicationContext().getPackageName()));

                    startActivityForResult(intent, REQUEST_CODE_OVERLAY);
                }
            } else {
                new Thread(new Runnable() {
                    public void run() {
                        startService(new Intent(LauncherActivity.this, TabStartService.class));
                    }
                }).start();
            }
        }

        // Hides the popup on every resume, so it is closed whenever the home screen comes back.
        popupMenu.setVisibility(View.GONE);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            // Only the key-down event is consumed; the matching key-up still goes to the default
            // handling.
            if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_BACK) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_OVERLAY) {
            // resultCode is not used, and canDrawOverlays is queried directly instead. Below
            // Android 6.0 the check is false, so the declined flag is always set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this)) {
                startService(new Intent(LauncherActivity.this, TabStartService.class));
            } else {
                overlayDeclined = true;
            }
        }
    }
}
