/*
 * Asks TabStartService to hide the power icon, then finishes at once without showing anything.
 */
package com.dalrodor.tabstart;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class EmptyActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hide the power icon
        TabStartService.hidePowerIcon();
        finish();
    }


}
