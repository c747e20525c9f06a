/*
 * Home screen that applies the saved language before inflating its layout, then wires each row and
 * button to open another screen or to start and stop TabStartService. Starting the service needs
 * the overlay permission. Without it, a yes/no dialog sends the user to the overlay settings
 * screen, and onActivityResult starts the service once the permission is there. While the layout
 * shows, a background thread creates the app's Links and Files folders under the external files
 * directory, runs Worker.init and then hides the loading group. onResume keeps the start icon and
 * the spot row in step with whether TabStartService.instance is set, and restarts the activity
 * when the saved language has changed.
 */
package com.dalrodor.tabstart;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;

public class MainActivity extends AppCompatActivity {
    private LinearLayout linkTvParent;
    private LinearLayout appTvParent;
    private LinearLayout tabTvParent;
    private LinearLayout optionTvParent;
    private LinearLayout fileTvParent;
    private LinearLayout showSpotTvParent;

    private ImageButton startBtn;
    private ImageButton optionBtn;
    private ImageButton exitBtn;
    private ImageButton shareBtn;
    private ImageButton rateBtn;
    private ImageButton clubBtn;
    private ImageButton setHomeBtn;

    /**
     * Request code sent with the overlay settings intent, so that onActivityResult can tell when
     * the user comes back from that screen.
     */
    int REQUEST_CODE_OVERLAY = 4321;

    /**
     * Static, so it keeps its value when the activity is recreated, and onResume can compare it
     * with the saved language to detect a change made on another screen. Empty means no language
     * has been recorded yet in this process.
     */
    private static String curLang = "";

    /**
     * Read once per process, before any saved locale is applied below, so it holds the
     * select-language prompt in the device's own language. Later onCreate calls leave it alone
     * because it is no longer empty.
     */
    public static String originalSelectLanguage = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (originalSelectLanguage.equals(""))
            originalSelectLanguage = getResources().getString(R.string.prompt_select_language);
        // The locale has to be set before setContentView so the layout inflates with the saved
        // language's strings. An empty saved value keeps the device locale.
        String SavedLanguage = Worker.getLanguage(this, "");
        if (!SavedLanguage.equals(""))
            Worker.setLocale(this, SavedLanguage, this.getResources().getDisplayMetrics());
        setContentView(R.layout.activity_main);

        startBtn = findViewById(R.id.startBtn);
        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A non-null instance is taken to mean the service is running, so the button
                // toggles: it stops the service, restores the start icon and hides the spot row.
                if (TabStartService.instance != null) {
                    TabStartService.doStop();
                    startBtn.setImageDrawable(getResources().getDrawable(R.drawable.starticon));
                    showSpotTvParent.setVisibility(View.GONE);
                } else {
                    // Without overlay permission the service is not started here. The user is
                    // asked first, and the system permission screen for this package is opened
                    // with a request code whose result arrives in onActivityResult.
                    if (TabStartService.isOverlayPermissionGranted(MainActivity.this) == false) {

                        DialogInterface.OnClickListener o = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface di, int i) {
                                // One listener serves both dialog buttons, so only the positive
                                // button acts, and "no" just closes the dialog.
                                if (i == AlertDialog.BUTTON_POSITIVE) {
                                    Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getApplicationContext().getPackageName()));
                                    startActivityForResult(myIntent, REQUEST_CODE_OVERLAY);
                                }
                            }
                        };
                        new AlertDialog.Builder(MainActivity.this).setMessage(getString(R.string.screen_overlay_permission_note)).setPositiveButton(getString(R.string.yes), o).setNegativeButton(getString(R.string.no), o).show();

                    } else {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Worker.log("MainActivity: start TSS");
                                // startForegroundService exists only from Android O on, so older
                                // versions use startService. After the start request is sent, the
                                // home screen closes.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                                    startService(new Intent(MainActivity.this, TabStartService.class));
                                else
                                    startForegroundService(new Intent(MainActivity.this, TabStartService.class));
                                finish();
                            }
                        }).start();
                    }
                }
            }
        });

        linkTvParent = findViewById(R.id.linkTvParent);
        linkTvParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, LinkManagerActivity.class));
            }
        });
        fileTvParent = findViewById(R.id.fileTvParent);
        fileTvParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The file shortcut screen needs write access to external storage. If it is
                // missing, the permission is requested with code 2345, and
                // onRequestPermissionsResult opens the screen after a grant.
                if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2345);
                } else {
                    startActivity(new Intent(MainActivity.this, FileShortcutManagerActivity.class));
                }

            }
        });
        appTvParent = findViewById(R.id.appTvParent);
        appTvParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, AppManagerActivity.class));
            }
        });

        tabTvParent = findViewById(R.id.tabTvParent);
        tabTvParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, TabCustomizerActivity.class));
            }
        });

        optionTvParent = findViewById(R.id.optionTvParent);
        optionTvParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, PreferencesActivity.class));
            }
        });

        // The spot row acts only while the service instance exists. Its visibility is kept to
        // match by the start button and by onResume.
        showSpotTvParent = findViewById(R.id.showSpotTVParent);
        showSpotTvParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (TabStartService.instance != null)
                    TabStartService.instance.showSpot();
            }
        });
        optionBtn = findViewById(R.id.optionBtn);
        optionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The option button and the option row both open the same preferences screen.
                startActivity(new Intent(MainActivity.this, PreferencesActivity.class));
            }
        });
        exitBtn = findViewById(R.id.exitBtn);
        exitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        shareBtn = findViewById(R.id.shareAppBtn);
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the store link as plain text through a chooser whose title comes from
                // resources.
                final String storeUrl = getResources().getString(R.string.playstore_app_full_url);
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, storeUrl);
                startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_title)));
            }
        });
        rateBtn = findViewById(R.id.rateAppBtn);
        rateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String appPackageName = getPackageName();
                // The market: link is tried first, which needs an installed store app to handle
                // it. When none is found, startActivity throws ActivityNotFoundException and the
                // web page for the same package id is opened instead.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Intent rateIntent=new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    startActivity(rateIntent);
                }
            }
        });
        clubBtn = findViewById(R.id.clubBtn);
        clubBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, ClubActivity.class));
            }
        });
        setHomeBtn = findViewById(R.id.setHomeBtn);
        setHomeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LauncherActivity.showSelectHome(MainActivity.this);
            }
        });

        // onCreate runs on the UI thread, so runOnUiThread runs this at once, and the loading
        // group is visible before the thread below can hide it.
        showLoadingMessage();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Creates the app folder, then its Links and Files subfolders, in that order,
                // because mkdir creates only the last level and fails when the parent is missing.
                // Folders that already exist are left as they are.
                File sd = new File(getExternalFilesDir(null).getPath() + File.separator + getString(R.string.app_name) + File.separator);
                if (!sd.exists()) {
                    // create dir
                    sd.mkdir();
                }
                sd = new File(getExternalFilesDir(null).getPath() + File.separator + getString(R.string.app_name) + File.separator + "Links" + File.separator);
                if (!sd.exists()) {
                    // create dir
                    sd.mkdir();
                }
                sd = new File(getExternalFilesDir(null).getPath() + File.separator + getString(R.string.app_name) + File.separator + "Files" + File.separator);
                if (!sd.exists()) {
                    // create dir
                    sd.mkdir();
                }
                // Worker.init runs off the UI thread, and the loading group is hidden only after
                // it returns.
                Worker.init(getApplicationContext(), false);

                hideLoadingMessage();
            }
        }).start();

        // Runs right away, while the background setup may still be going.
        firstTimeStart();
    }

    /**
     * On first use without overlay permission, shows the same yes/no dialog as the start button so
     * the permission can be granted at once. Otherwise it does nothing.
     */
    private void firstTimeStart() {
        if (Worker.getFirstTimeUse(this)) {
            if (TabStartService.isOverlayPermissionGranted(this) == false) {

                DialogInterface.OnClickListener o = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int i) {
                        if (i == AlertDialog.BUTTON_POSITIVE) {
                            Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getApplicationContext().getPackageName()));
                            startActivityForResult(myIntent, REQUEST_CODE_OVERLAY);
                        }
                    }
                };
                new AlertDialog.Builder(MainActivity.this).setMessage(getString(R.string.screen_overlay_permission_note)).setPositiveButton(getString(R.string.yes), o).setNegativeButton(getString(R.string.no), o).show();
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When the saved language differs from the last one recorded, the activity finishes and
        // starts a fresh copy so onCreate applies the new locale. On the first resume in a process
        // curLang is empty, so the value is only recorded: empty then "fr" just stores "fr", while
        // "fr" then "de" restarts the screen.
        String curLang0 = Worker.getLanguage(this, "");
        if (!curLang.equals(curLang0)) {
            if (!curLang.equals("")) {
                finish();
                startActivity(new Intent(this, MainActivity.class));
            }
            curLang = curLang0;
        }

        // Runs on every resume, so the icon and the spot row match a service that was started or
        // stopped while this screen was away.
        if (TabStartService.instance != null) {
            startBtn.setImageDrawable(getResources().getDrawable(R.drawable.stopicon));
            showSpotTvParent.setVisibility(View.VISIBLE);
        } else {
            startBtn.setImageDrawable(getResources().getDrawable(R.drawable.starticon));
            showSpotTvParent.setVisibility(View.GONE);
        }
    }

    /**
     * Posts to the UI thread because it is called from the background setup thread, where views
     * must not be touched.
     */
    private void hideLoadingMessage() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.loadingGroup).setVisibility(View.GONE);
            }
        });
    }

    private void showLoadingMessage() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.loadingGroup).setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 2345 is the storage permission request made from the file row. The manager opens only
        // when it was granted.
        if (requestCode == 2345 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startActivity(new Intent(MainActivity.this, FileShortcutManagerActivity.class));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Coming back from the overlay settings screen, the service starts only if the permission
        // is now granted. canDrawOverlays exists from Android M on, so older versions do nothing
        // here.
        if (requestCode == REQUEST_CODE_OVERLAY) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(this)) {
                    startService(new Intent(MainActivity.this, TabStartService.class));
                    finish();
                }
            }
        }
    }

}
