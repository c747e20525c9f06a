/*
 * Shows a full-screen black view that closes on a tap, when it loses the foreground, or when
 * finishFromoutisde is called. The static instance points to the live activity until then, so
 * other code can close it.
 */
package com.dalrodor.tabstart;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class BlackScreenActivity extends Activity {
    public static BlackScreenActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_black_screen);

        // Detect clicking the blackscreen area
        findViewById(R.id.view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                instance = null;
            }
        });
        instance = this;


    }

    /**
     * Does nothing when no instance is live.
     */
    public static void finishFromoutisde() {
        if (instance != null) {
            instance.finish();
            instance = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        finish();
        instance = null;
    }
}
