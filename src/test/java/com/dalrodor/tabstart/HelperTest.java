/*
 * Checks Helper's toggles and state readers against Robolectric's simulated Wi-Fi, Bluetooth,
 * settings and location services. It also checks that the flight-mode and mobile-data toggles only
 * launch settings screens. Each test sets the device state it depends on, calls Helper, then reads
 * the result back from the same system service.
 */
package com.dalrodor.tabstart;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class HelperTest {
    private Application app;
    /**
     * Wi-Fi manager fetched in setUp and used both to set the starting state and to read what a
     * toggle did.
     */
    private WifiManager wifi;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    // Wi-Fi and Bluetooth toggles flip the device state
    @Test
    public void wifiAndBluetoothToggle() {
        // Wi-Fi starts on, so a single toggle must leave it off. Bluetooth gets no starting state,
        // so its assertions rely on the adapter starting disabled and one toggle enabling it.
        wifi.setWifiEnabled(true);
        Helper.Wifi.toggleWifi(app);
        assertFalse(wifi.isWifiEnabled());
        Helper.Bluetooth.toggleBluetooth();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertTrue(Helper.Bluetooth.isBluetoothOn());
    }

    // turning the hotspot on first turns Wi-Fi client mode off
    @Test
    public void hotspotToggleTurnsWifiOff() {
        wifi.setWifiEnabled(true);
        // The hotspot must start off, so the toggle turns it on, and that path is expected to
        // switch client Wi-Fi off.
        assertFalse(Helper.WifiHotSpot.isWifiAPEnabled(app));
        Helper.WifiHotSpot.toggleWifiHotspotState(app);
        assertFalse(wifi.isWifiEnabled());
    }

    // flight mode, mobile data and location states read from the device
    @Test
    public void flightModeMobileDataAndLocationState() {
        ShadowSettings.setAirplaneMode(false);
        // With airplane mode off, mobile data reads as on; turning airplane mode on must flip both
        // readers.
        assertTrue(Helper.MobileData.isMobileDataOn(app));
        ShadowSettings.setAirplaneMode(true);
        assertTrue(Helper.FlightMode.isFlightModeOn(app));
        assertFalse(Helper.MobileData.isMobileDataOn(app));
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Only the network provider is on, so location counts as on while GPS on its own reads
        // off.
        assertTrue(Helper.Location.isLocationOn(app));
        assertFalse(Helper.Location.isGpsOn(app));
    }

    // flight-mode and mobile-data toggles open their settings pages (apps can't switch them from API 17/20)
    @Test
    public void flightModeAndMobileDataTogglesOpenSettings() {
        Helper.FlightMode.toggleFlightMode(app, true);
        Intent flight = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, flight.getAction());
        // The toggle was started from the application context rather than an activity, and Android
        // requires FLAG_ACTIVITY_NEW_TASK for that.
        assertTrue((flight.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Helper.MobileData.toggleMobileData(app, true);
        assertEquals("com.android.settings.Settings$DataUsageSummaryActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
