/*
 * Static helpers that read and change device radios and modes, grouped by feature: flight mode,
 * Wi-Fi, hotspot, Bluetooth, mobile data and location. Each toggle method reads the current state
 * and passes its inverse to the matching set method. Where the running Android version allows no
 * direct change, the set methods open the matching system settings screen instead. On older
 * versions, hidden framework methods are reached by reflection. Most set and open methods catch
 * exceptions and pass the message to Worker.log instead of throwing. The addFlagNewTask arguments
 * add FLAG_ACTIVITY_NEW_TASK, which Android needs when an activity is started from a non-activity
 * context.
 */
package com.dalrodor.tabstart;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class Helper {
    public static class FlightMode {
        @SuppressWarnings("deprecation")
        public static boolean isFlightModeOn(Context context) {
            // Reads the global airplane-mode flag with a default of 0 when it is missing, so only
            // a stored 1 counts as on.
            return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1;
        }

        public static void toggleFlightMode(Context context, boolean addFlagNewTask) {
            setFlightMode(context, !isFlightModeOn(context), addFlagNewTask);
        }

        @SuppressWarnings("deprecation")
        public static void setFlightMode(Context context, boolean enable, boolean addFlagNewTask) {
            // Below Android 4.2 the setting is written directly; from 4.2 on the code only opens a
            // settings screen and the enable argument has no effect.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Returns without changing anything when TabStartService.isWriteSettingPermitted
                // reports false.
                if (!TabStartService.isWriteSettingPermitted(context)) {
                    return;
                }

                try {
                    Settings.System.putInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, enable ? 1 : 0);

                    // After the flag is written, ACTION_AIRPLANE_MODE_CHANGED is broadcast with
                    // the new value in a boolean "state" extra.
                    Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
                    intent.putExtra("state", enable);
                    if (addFlagNewTask) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }

                    context.sendBroadcast(intent);
                } catch (Exception e) {
                    Worker.log(e.getMessage());
                }
            } else {
                try {
                    Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
                    if (addFlagNewTask) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    context.startActivity(intent);
                } catch (Exception e1) {
                    Worker.log(e1.getMessage());

                    // If the airplane-mode screen cannot be started, the general wireless settings
                    // screen is tried next; a second failure is only logged.
                    try {
                        Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                        if (addFlagNewTask) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        context.startActivity(intent);
                    } catch (Exception e2) {
                        Worker.log(e2.getMessage());
                    }
                }
            }
        }
    }

    public static class Wifi {
        public static boolean isWifiEnabled(Context context) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return wifiManager.isWifiEnabled();
        }

        public static void toggleWifi(Context context) {
            setWifiEnabled(context, !isWifiEnabled(context));
        }

        public static void setWifiEnabled(Context context, boolean enable) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            wifiManager.setWifiEnabled(enable);
        }

        public static void openWifiSetting(Context context, boolean addFlagNewTask) {
            try {
                Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                if (addFlagNewTask) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            } catch (Exception e) {
                Worker.log(e.getMessage());
            }
        }
    }

    public static class WifiHotSpot {
        /**
         * These codes are compared with the value from the hidden getWifiApState. 4 is also what
         * getWifiApState returns when reflection fails, so a failed read counts as neither enabled
         * nor disabled.
         */
        static final int WIFI_AP_STATE_FAILED = 4;
        static final int WIFI_AP_STATE_ENABLED = 13;
        static final int WIFI_AP_STATE_DISABLED = 11;

        public static void changeWifiHotspotState(Context context, boolean enable) {
            // Before Android 8.0 the hotspot is switched directly through hidden WifiManager
            // methods.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                try {

                    WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    // When disabling, the configuration stays null and null is passed to
                    // setWifiApEnabled; only enabling fetches the saved hotspot configuration.
                    WifiConfiguration wifiConfiguration = null;
                    // This lookup runs even when disabling, so if getWifiApConfiguration does not
                    // exist the call ends in the catch before any switch happens.
                    Method getWifiApConfigurationMethod = wifiManager.getClass().getMethod("getWifiApConfiguration");
                    if (enable) {
                        wifiConfiguration = (WifiConfiguration) getWifiApConfigurationMethod.invoke(wifiManager);
                    }

                    // Hidden API, reachable only through reflection
                    Method setWifiApEnabledMethod = wifiManager.getClass().getDeclaredMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
                    // setAccessible lets the declared method be invoked even when it is not
                    // public.
                    setWifiApEnabledMethod.setAccessible(true);
                    setWifiApEnabledMethod.invoke(wifiManager, wifiConfiguration, enable);
                } catch (Exception e) {
                    Worker.log(e.getMessage());
                }
            } else {
                // From Android 8.0, enabling never switches the hotspot itself: it turns client
                // Wi-Fi off and opens the tethering screen. Disabling goes through
                // MyOreoWifiManager.stopTethering.
                try {
                    MyOreoWifiManager manager = new MyOreoWifiManager(context);
                    if (enable && Wifi.isWifiEnabled(context)) {
                        Wifi.setWifiEnabled(context, false);
                    }

                    // Each branch needs the state to read exactly disabled or enabled. Example:
                    // enable=true, Wi-Fi on, getWifiApState returns 4 → Wi-Fi is turned off and no
                    // screen opens.
                    if (isWifiAPDisabled(context) && enable) {
                        openWifiAPSetting(context, true);
                    } else if (isWifiAPEnabled(context) && !enable) {
                        manager.stopTethering();
                    }
                } catch (Exception e) {
                    Worker.log(e.getMessage());
                }
            }
        }

        public static void toggleWifiHotspotState(Context context) {
            // A failed state read is not ENABLED, so toggling with an unreadable state always asks
            // to enable.
            changeWifiHotspotState(context, !isWifiAPEnabled(context));
        }

        private static int getWifiApState(Context context) {
            int state;

            WifiManager m = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            try {
                Method getWifiApStateMethod = m.getClass().getMethod("getWifiApState");
                // Unboxes the Integer result; a null result throws and also falls into the catch,
                // which yields the failure code.
                state = (Integer) getWifiApStateMethod.invoke(m);
            } catch (Exception e) {
                state = WIFI_AP_STATE_FAILED;
            }
            return state;
        }

        public static boolean isWifiAPEnabled(Context context) {
            return getWifiApState(context) == WIFI_AP_STATE_ENABLED;
        }

        public static boolean isWifiAPDisabled(Context context) {
            return getWifiApState(context) == WIFI_AP_STATE_DISABLED;
        }

        public static void openWifiAPSetting(Context context, boolean addFlagNewTask) {
            try {
                // Targets the tethering screen of the system Settings app by explicit component
                // name; if that component cannot be started, the exception is logged.
                Intent intent = new Intent(Intent.ACTION_MAIN, null);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.TetherSettings");
                intent.setComponent(cn);

                if (addFlagNewTask) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }

                context.startActivity(intent);
            } catch (Exception e) {
                Worker.log(e.getMessage());
            }
        }
    }

    public static class Bluetooth {
        public static boolean isBluetoothOn() {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // With no default adapter, Bluetooth reads as off.
            if (bluetoothAdapter != null) {
                return bluetoothAdapter.isEnabled();
            }

            return false;
        }

        public static boolean setBluetooth(boolean enable) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {
                boolean isEnabled = bluetoothAdapter.isEnabled();

                // enable or disable is only called when the state differs. The method returns true
                // when the adapter is already in the requested state, false when there is no
                // adapter, and otherwise whatever enable or disable returns.
                if (enable && !isEnabled) {
                    return bluetoothAdapter.enable();
                } else if (!enable && isEnabled) {
                    return bluetoothAdapter.disable();
                }
                return true;
            }

            return false;
        }

        public static void toggleBluetooth() {
            Helper.Bluetooth.setBluetooth(!isBluetoothOn());
        }

        public static void openBluetoothSetting(Context context, boolean addFlagNewTask) {
            try {
                Intent intent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                if (addFlagNewTask) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            } catch (Exception e) {
                Worker.log(e.getMessage());
            }
        }
    }

    public static class MobileData {
        @SuppressWarnings("deprecation")
        public static boolean isMobileDataOn(Context context) {
            // In flight mode the result is false without asking the connectivity service.
            if (Helper.FlightMode.isFlightModeOn(context)) {
                return false;
            }

            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            // Reports true only while some mobile network is connected, so data that is enabled
            // but not connected reads as off.
            for (NetworkInfo networkInfo : connectivityManager.getAllNetworkInfo()) {
                if ((networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
                        && networkInfo.isConnected()) {
                    return true;
                }
            }

            return false;
        }

        public static void toggleMobileData(Context context, boolean addFlagNewTask) {
            Helper.MobileData.setMobileData(context, !Helper.MobileData.isMobileDataOn(context), addFlagNewTask);
        }

        @SuppressWarnings("deprecation")
        public static void setMobileData(Context context, boolean enable, boolean addFlagNewTask) {
            // Up to Android 4.4 mobile data is switched through reflection; later versions only
            // open the data usage screen, and enable has no effect there.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                Helper.MobileData.setMobileDataEnabled(context, enable);
            } else {
                try {
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName(
                            "com.android.settings",
                            "com.android.settings.Settings$DataUsageSummaryActivity"));

                    if (addFlagNewTask) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }

                    context.startActivity(intent);

                } catch (Exception e) {
                    Worker.log(e.getMessage());
                }
            }
        }

        // Calls the hidden setMobileDataEnabled of the internal connectivity service via reflection
        private static void setMobileDataEnabled(Context context, boolean enabled) {
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // Class.forName on the runtime class name yields that same runtime class, whose
                // private mService field holds the internal service object.
                Class connectivityManagerClass = Class.forName(connectivityManager.getClass().getName());
                Field connectivityManagerField = connectivityManagerClass.getDeclaredField("mService");
                connectivityManagerField.setAccessible(true);
                Object connectivityManagerObject = connectivityManagerField.get(connectivityManager);
                Class connectivityManagerClassTwo = Class.forName(connectivityManagerObject.getClass().getName());
                // The method is looked up on the service object's own class with a single
                // primitive boolean parameter; a missing field or method ends in the catch.
                Method setMobileDataEnabledMethod = connectivityManagerClassTwo.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
                setMobileDataEnabledMethod.setAccessible(true);
                setMobileDataEnabledMethod.invoke(connectivityManagerObject, enabled);
            } catch (Exception e) {
                Worker.log(e.getMessage());
            }
        }
    }

    public static class Location {
        public static boolean isGpsOn(Context context) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }

        public static boolean isLocationOn(Context context) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // The non-short-circuit | queries both providers; either one enabled counts as
            // location on.
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) | locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }

        public static void openLocationSetting(Context context, boolean addFlagNewTask) {
            try {
                Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                if (addFlagNewTask) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            } catch (Exception e) {
                Worker.log(e.getMessage());
            }
        }
    }
}
