/*
 * Checks HomeWiFi against Robolectric's shadow WifiManager and ConnectivityManager. Credentials
 * are saved and read back, and a second save replaces the first. IsConnectedToHomeWiFi compares
 * the current network's SSID with the stored name and returns false while Wi-Fi is off.
 * ConnectToWiFi adds a network only when its SSID is in the scan results.
 */
package com.lorbevan.alcarerapp.app.Installation.Model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.lorbevan.alcarerapp.app.Installation.ViewModel.WiFiSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.List;

/** The home Wi-Fi: credentials kept in the database, the current network checked and joined through WifiManager. */
@RunWith(RobolectricTestRunner.class)
public class HomeWiFiTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = app.getSystemService(WifiManager.class);

    /**
     * Fakes a connection on two sides: the WifiInfo gives the SSID, and the connectivity manager
     * reports Wi-Fi as connected.
     */
    private void connectedTo(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
    }

    @Test
    public void theHomeNetworkIsKeptRecognisedAndJoined() {
        HomeWiFi home = new HomeWiFi();
        assertTrue(home.SaveHomeWiFiCredentials("OldNet", "old-pass"));
        assertTrue(home.SaveHomeWiFiCredentials("HomeNet", "secret123"));
        WiFiSettings stored = home.GetHomeWiFiCredentials();
        assertEquals("HomeNet", stored.getName());
        assertEquals("secret123", stored.getPassword());

        connectedTo("OldNet"); // the earlier network was replaced
        assertFalse(home.IsConnectedToHomeWiFi());
        connectedTo("HomeNet");
        assertTrue(home.IsConnectedToHomeWiFi());
        // With Wi-Fi switched off the check fails, even though the connection info still names the
        // home network.
        wifi.setWifiEnabled(false);
        assertFalse(home.IsConnectedToHomeWiFi());
        // Turned back on for the join steps below.
        wifi.setWifiEnabled(true);

        ScanResult inRange = new ScanResult();
        inRange.SSID = "HomeNet";
        // The scan entry advertises WPA2-PSK, and the network added below uses WPA_PSK key
        // management.
        inRange.capabilities = "[WPA2-PSK-CCMP][ESS]";
        shadowOf(wifi).setScanResults(List.of(inRange));
        assertFalse(home.ConnectToWiFi("Elsewhere", "x", app)); // not in range: nothing tried
        // Nothing was configured for the network that is out of range.
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
        assertTrue(home.ConnectToWiFi("HomeNet", "secret123", app));
        WifiConfiguration added = wifi.getConfiguredNetworks().get(0);
        // SSID and key are stored wrapped in double quotes, the form WifiConfiguration uses for
        // text values as opposed to hex.
        assertEquals("\"HomeNet\"", added.SSID);
        assertEquals("\"secret123\"", added.preSharedKey);
        assertTrue(added.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertTrue(shadowOf(wifi).wasConfigurationSaved());
        // The saved configuration is then enabled by its own network id.
        assertEquals(added.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
    }
}
