/*
 * Reacts to the screen turning off and on. On off, with the service running, it shows the power
 * icon if that setting is on, logs the time, releases the landscape lock and stops the orientation
 * listener. On on, it hides the power icon and has the service register orientation again after
 * unlock.
 */
package com.dalrodor.tabstart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Receiver_ScreenOnOff extends BroadcastReceiver {
	public void onReceive(Context context, Intent intent) {

		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			if (TabStartService.instance != null){
			    if (Worker.getShowPowerIcon(TabStartService.instance)){
			        TabStartService.showPowerIcon();
                }
                Worker.logToFile(context, "Screen off at:" + TabStartService.getTimeString());
                TabStartService.instance.releaseLandscapeLock();
                TabStartService.instance.unregisterOrientationListener();
            }
		}

		if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
			// hidePowerIcon is static and is called even when no service instance exists.
			TabStartService.hidePowerIcon();
			if (TabStartService.instance != null){
                Worker.logToFile(context, "Screen on at:" + TabStartService.getTimeString());
                TabStartService.instance.waitForUnlockAndRegisterOrientation();
			}
		}

		// Runs for every action this receiver gets, not only screen off and on, and hides the
		// cover while it is shown.
		if (TabStartService.instance != null && TabStartService.coverOn){
            TabStartService.instance.hideCover();
        }
	}
}
