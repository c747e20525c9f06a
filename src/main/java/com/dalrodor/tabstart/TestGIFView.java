/*
 * Activity that only shows the activity_test_gifview layout and keeps a reference to its GIFView.
 */
package com.dalrodor.tabstart;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class TestGIFView extends AppCompatActivity {
    GIFView gifView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_gifview);
        gifView = findViewById(R.id.gifView);
    }
}
