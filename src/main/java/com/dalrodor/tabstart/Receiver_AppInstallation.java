/*
 * Hands package broadcasts to Worker.refreshPackage with the package named in the intent's data.
 * It skips broadcasts that belong to a package replacement, and logs any exception instead of
 * throwing it.
 */
package com.dalrodor.tabstart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Receiver_AppInstallation extends BroadcastReceiver {
    public static boolean Registered = false;

    public void onReceive(Context context, Intent intent){
        try{

            // Broadcasts for a package being replaced are skipped.
            if (intent.getExtras() != null && intent.getExtras().containsKey(Intent.EXTRA_REPLACING) && intent.getExtras().getBoolean(Intent.EXTRA_REPLACING, false)){
                return;
            }

            if (intent.getData() != null) {
                // For package broadcasts the data URI has the form package:name, so the
                // scheme-specific part is the package name.
                String schemeSpecificPart = intent.getData().getEncodedSchemeSpecificPart();
                if (schemeSpecificPart != null) {
                    Worker.refreshPackage(context, schemeSpecificPart);
                }
            }
        } catch (Exception e){
            Worker.log(e.getMessage());
        }

    }
}
