/*
 * Uses request code 9999 to tie the permission prompt opened in onCreate to its result. It reaches
 * the flashlight only through the static TabStartService instance, so a grant does nothing while
 * the service is not running.
 */
package com.dalrodor.tabstart;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

/**
 * Asks for CAMERA and, once granted, toggles the flashlight through TabStartService. The
 * activity finishes after the result either way.
 */
public class RegisterCameraActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityCompat.requestPermissions(RegisterCameraActivity.this,
                new String[]{Manifest.permission.CAMERA}, 9999);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The result arrays are empty when the request was cancelled.
        if (requestCode == 9999 && grantResults.length > 0) {

            int permissionCheck = grantResults[0];
            if (permissionCheck == PackageManager.PERMISSION_GRANTED){

                // The static isFlashOn flag picks the direction: on turns the flash off, otherwise
                // it is turned on. Both branches need a live instance.
                if (TabStartService.instance != null && TabStartService.isFlashOn){
                    TabStartService.instance.turnFlashOff();
                }else {
                    if (TabStartService.instance != null) {
                        TabStartService.instance.turnFlashOn();
                    }
                }

            }else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The toast appears only when the denial is final, because the system will no
                    // longer show the prompt; an ordinary denial just closes the activity.
                    if (!shouldShowRequestPermissionRationale(permissions[0])) {
                        Toast.makeText(this, getString(R.string.please_grant_camera_permission_on_setting),
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        finish();
    }


}
