/*
 * Shows no screen of its own. It asks for CALL_PHONE and, if granted, places the call given by the
 * phoneNumberToCallOnSucess extra. If the permission is denied for good, a toast points to the
 * settings. It finishes after the permission result in every case.
 */
package com.dalrodor.tabstart;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

public class RegisterCallActivity extends AppCompatActivity {

    /**
     * The value read from the start intent in onCreate replaces this default.
     */
    String phoneNumberToCallOnSucess = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        phoneNumberToCallOnSucess = getIntent().getStringExtra("phoneNumberToCallOnSucess");

        // 9997 is the request code that onRequestPermissionsResult checks for.
        ActivityCompat.requestPermissions(RegisterCallActivity.this,
                new String[]{Manifest.permission.CALL_PHONE}, 9997);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The result arrays are empty when the request was cancelled.
        if (requestCode == 9997 && grantResults.length > 0) {

            int permissionCheck = grantResults[0];
            if (permissionCheck == PackageManager.PERMISSION_GRANTED){

                if (!phoneNumberToCallOnSucess.equals("")){

                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    // The extra is parsed as a complete URI, so it must carry its scheme, such as
                    // a tel: URI, rather than a bare number.
                    callIntent.setData(Uri.parse(phoneNumberToCallOnSucess));
                    try {
                        // A SecurityException here is ignored, and the activity still finishes.
                        startActivity(callIntent);
                    } catch (SecurityException e) {
                    }
                }

            }else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // After a denial, false here means the system will not show the prompt again,
                    // so only then does the toast send the user to settings. A first plain denial
                    // shows nothing.
                    if (!shouldShowRequestPermissionRationale(permissions[0])) {
                        Toast.makeText(this, getString(R.string.please_grant_call_permission_on_setting_phonecall),
                                Toast.LENGTH_LONG).show();
                    }
                }
            }

        }


        // Reached for any request code and also when the result arrays are empty, so the activity
        // never stays open.
        finish();
    }


}
