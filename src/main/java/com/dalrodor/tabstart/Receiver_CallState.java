/*
 * On any broadcast it receives, registers a phone state listener for call state changes and passes
 * each new state code to TabStartService.callStateChanged. Registration errors are logged rather
 * than thrown.
 */
package com.dalrodor.tabstart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class Receiver_CallState extends BroadcastReceiver {
    TelephonyManager tmgr;

    public void onReceive(Context context, Intent intent) {
        try {
            // The TelephonyManager is fetched once per receiver object and reused on later
            // broadcasts to that object.
            if (tmgr == null) tmgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			tmgr.listen(myPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (Exception e){
            Worker.log("Receiver_CallState error:" + e.getMessage());
        }
    }

    PhoneStateListener myPhoneStateListener = new PhoneStateListener() {
        // Only the state code is forwarded; the incoming number is not used.
        public void onCallStateChanged(int state, String incomingNumber) {
			TabStartService.callStateChanged(state);
        }
    };
}
