/*
 * Controls the Wi-Fi hotspot through the Wi-Fi and connectivity system services, calling hidden
 * methods by name with reflection. configureHotspot sets a WPA-PSK name and password, while
 * startTethering and stopTethering turn tethering on and off. Any reflection failure is logged and
 * swallowed, so callers get no exception.
 */
package com.dalrodor.tabstart;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import java.lang.reflect.Method;

public class MyOreoWifiManager {
    private Context mContext;

    private WifiManager mWifiManager;
    private ConnectivityManager mConnectivityManager;

    private final static String TAG = MyOreoWifiManager.class.getSimpleName();

    public MyOreoWifiManager(Context context) {

        this.mContext = context;
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        // Both services are looked up once here and reused by every method.
        mConnectivityManager = mContext.getSystemService(ConnectivityManager.class);

    }

    /**
     * Configure WiFi hotspot with specified hotspotName and password
     *
     * @param hotspotName
     * @param hotspotPassword
     */

    public void configureHotspot(String hotspotName, String hotspotPassword) {
        WifiConfiguration wifiConfiguration = new WifiConfiguration();
        wifiConfiguration.SSID = hotspotName;
        wifiConfiguration.preSharedKey = hotspotPassword;
        wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

        try {
            // getMethod finds only public methods. If setWifiApConfiguration cannot be found or
            // invoked, the exception is logged and the configuration is not applied.
            Method setWifiApConfigurationMethod = mWifiManager.getClass().getMethod("setWifiApConfiguration", WifiConfiguration.class);
            setWifiApConfigurationMethod.invoke(mWifiManager, wifiConfiguration);
        } catch (Exception e) {
            Worker.log(e.getMessage());
        }
    }

    /**
     * Starts Tethering
     *
     * @param onStartTetheringCallback not used
     */
    public boolean startTethering(final MyOnStartTetheringCallback onStartTetheringCallback) {
        mContext.getCodeCacheDir();
        try {

            // Start tethering with the following parameters
            Method startTetheringMethod = mConnectivityManager.getClass().getDeclaredMethod("startTethering", int.class,
                    boolean.class, OnStartTetheringCallbackClass(), Handler.class);
            // getDeclaredMethod throws rather than returning null when the method is absent, so
            // that case reaches the catch and the result is false. A true result means only that
            // the call returned without throwing. The callback and handler are passed as null.
            if (startTetheringMethod != null) {
                startTetheringMethod.invoke(mConnectivityManager, ConnectivityManager.TYPE_MOBILE, false,
                        null, null);// TYPE_MOBILE =0
                return true;
            }
        } catch (Exception e) {
            Worker.log(e.getMessage());
        }
        return false;
    }

    /**
     * Stops Tethering
     */
    public void stopTethering() {
        try {
            // Same lookup pattern as startTethering. The TAG messages go to logcat, while
            // exceptions go to Worker.log.
            Method stopTetheringMethod = mConnectivityManager.getClass().getDeclaredMethod("stopTethering", int.class);
            if (stopTetheringMethod == null) {
                Log.e(TAG, "stopTetheringMethod is null");
            } else {
                stopTetheringMethod.invoke(mConnectivityManager, ConnectivityManager.TYPE_MOBILE);
                Log.d(TAG, "stopTethering invoked");
            }
        } catch (Exception e) {
            Worker.log(e.getMessage());
        }
    }

    /**
     * Returns the internal class OnStartTetheringCallback, or null if not found
     */
    private Class OnStartTetheringCallbackClass() {
        // Returns null after logging when the nested class is not found.
        Class myClass = null;
        try {
            myClass = Class.forName("android.net.ConnectivityManager$OnStartTetheringCallback");
        } catch (ClassNotFoundException e) {
            Worker.log(e.getMessage());
        }
        return myClass;
    }

    /**
     * Both methods are empty, and startTethering hands null to the system call rather than an
     * instance of this class.
     */
    public static class MyOnStartTetheringCallback {
        public void onTetheringStarted() {
        }

        public void onTetheringFailed() {
        }
    }
}
