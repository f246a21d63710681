/*
 * Decides whether the device is on the saved home Wi-Fi network, stores and reads that network's
 * name and password in Realm, and joins a named network through WifiManager. Each Realm method
 * opens a Realm, runs one transaction and closes it. On any exception it logs, closes the thread's
 * Realm through RealmUtil and returns its default. The connect path finds the SSID in the latest
 * scan results and builds a WifiConfiguration from the advertised security. It then adds and
 * enables that configuration and polls for up to WIFI_CONNECTION_TIMEOUT to confirm the link. Both
 * polling loops spin without sleeping, so they block the calling thread.
 */
package com.lorbevan.alcarerapp.app.Installation.Model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.lorbevan.alcarerapp.app.Core.Database.Realm.RealmUtil;
import com.lorbevan.alcarerapp.app.Core.Helper.ALApplicationContext;
import com.lorbevan.alcarerapp.app.Installation.ViewModel.WiFiSettings;
import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;

import io.realm.Realm;

import java.util.Calendar;
import java.util.List;

public class HomeWiFi {
    private static final String TAG = "HomeWiFi";
    /**
     * Upper bound in milliseconds (30 s) for every polling loop below, both while Wi-Fi is
     * enabling and while waiting for a connection to a named SSID.
     */
    private static final long WIFI_CONNECTION_TIMEOUT = 30000;

    /**
     * Returns true only when a current SSID could be read and a stored WiFiSettings row has
     * exactly that name; a Realm failure yields false.
     */
    public boolean IsConnectedToHomeWiFi() {
        boolean isHomeWiFiConntected = false;
        String currentWiFiName = GetConnectedWiFiName(ALApplicationContext.getInstance());
        // An empty name means the manager was missing, Wi-Fi was not enabled, or it did not finish
        // enabling within the timeout, so no lookup is done.
        if (currentWiFiName.isEmpty())
            return false;
        try {
            Realm db = RealmUtil.realm();
            db.beginTransaction();
            // The match is case sensitive on the stored name, and SaveHomeWiFiCredentials keeps
            // only a single row to compare against.
            WiFiSettings settings = db.where(WiFiSettings.class)
                    .equalTo("name", currentWiFiName)
                    .findFirst();
            if (settings != null)
                isHomeWiFiConntected = true;
            db.commitTransaction();
            RealmUtil.close(db);
        } catch (Exception e) {
            e.printStackTrace();
            ALLogger.error(TAG, e.getMessage(), e);
            // The close above is skipped when the transaction throws, so the thread's Realm is
            // closed here instead; the method then returns false.
            RealmUtil.closeRealm(RealmUtil.getThreadId());
        }
        return isHomeWiFiConntected;
    }

    /**
     * Replaces the stored home network with this name and password; returns true once the commit
     * and close succeed, false after any exception.
     */
    public boolean SaveHomeWiFiCredentials(String name, String password) {
        boolean isHomeWiFiConnectionSaved = false;
        try {
            Realm db = RealmUtil.realm();
            db.beginTransaction();
            WiFiSettings settings = new WiFiSettings();
            settings.setName(name);
            settings.setPassword(password);
            // Clearing the table in the same transaction before inserting keeps at most one
            // WiFiSettings row, so findFirst in GetHomeWiFiCredentials returns the latest pair.
            db.delete(WiFiSettings.class);
            db.copyToRealmOrUpdate(settings);
            db.commitTransaction();
            RealmUtil.close(db);
            isHomeWiFiConnectionSaved = true;
        } catch (Exception e) {
            e.printStackTrace();
            ALLogger.error(TAG, e.getMessage(), e);
            RealmUtil.closeRealm(RealmUtil.getThreadId());
        }
        return isHomeWiFiConnectionSaved;
    }

    /**
     * Returns a detached copy of the stored credentials row, or null when none is saved or Realm
     * throws.
     */
    public WiFiSettings GetHomeWiFiCredentials() {
        WiFiSettings settings = null;
        try {
            Realm db = RealmUtil.realm();
            db.beginTransaction();
            WiFiSettings storedSettings = db.where(WiFiSettings.class).findFirst();
            if (storedSettings != null)
                settings = db.copyFromRealm(storedSettings);
            db.commitTransaction();
            RealmUtil.close(db);
        } catch (Exception e) {
            e.printStackTrace();
            ALLogger.error(TAG, e.getMessage(), e);
            RealmUtil.closeRealm(RealmUtil.getThreadId());
        }
        return settings;
    }

    /**
     * Reads the current SSID with its quotes removed; returns an empty string when the manager is
     * missing or Wi-Fi is neither enabled nor enabling.
     */
    private String GetConnectedWiFiName(Context context) {
        String currentWiFiName = "";
        WifiManager wifiMgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiMgr != null && wifiMgr.getWifiState() == WifiManager.WIFI_STATE_ENABLED
                && wifiMgr.getConnectionInfo() != null) {
            // Android reports UTF-8 SSIDs wrapped in double quotes, so a reported "Home" becomes
            // Home before it is compared with stored names.
            currentWiFiName = wifiMgr.getConnectionInfo().getSSID().replace("\"", "");
        } else {
            if (wifiMgr != null && (wifiMgr.getWifiState() == WifiManager.WIFI_STATE_ENABLING)) {
                // wait until WiFi is enabled or the timeout expires
                Long fetchWiFiTime = Calendar.getInstance().getTimeInMillis();
                do {
                    // Example: with the start taken as 0, a check at 29999 ms keeps polling and
                    // one at 30000 ms leaves the loop with the empty name.
                    if ((Calendar.getInstance().getTimeInMillis() - fetchWiFiTime) < WIFI_CONNECTION_TIMEOUT) {
                        if (wifiMgr.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                            if (wifiMgr.getConnectionInfo() != null) {
                                currentWiFiName = wifiMgr.getConnectionInfo().getSSID().replace("\"", "");
                                break;
                            }
                        }
                    } else {
                        break;
                    }
                } while (true);
            }
        }
        return currentWiFiName;
    }

    /**
     * Returns true only if a scan result with this SSID exists, addNetwork gave a netId other than
     * -1, the configuration was saved, and a connected Wi-Fi link to the SSID was seen within the
     * timeout.
     */
    public boolean ConnectToWiFi(String SSID, String Password, Context context) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Uses the results of the most recent scan; no new scan is started here, so a network not
        // yet scanned is not matched.
        List<ScanResult> scanResults = wifi.getScanResults();

        // Several access points can share one SSID, so a failed attempt moves on to the next
        // matching result.
        for (ScanResult scanResult : scanResults) {
            //compare ssid
            if (SSID.equals(scanResult.SSID.replace("\"", ""))) {
                String Security = getScanResultSecurity(scanResult);
                WifiConfiguration configuration =
                        createAPConfiguration(SSID, Password, Security);
                wifi.setWifiEnabled(true);
                // When the device is on another network, this check itself polls for the full
                // timeout before the disconnect runs.
                if (!isWifiAlreadyConnectedToSSID(context, SSID))
                    wifi.disconnect();
                int netId = wifi.addNetwork(configuration);

                boolean saveSuccess = wifi.saveConfiguration();
                // Passing true disables the other configured networks so the device attaches to
                // this one.
                wifi.enableNetwork(netId, true);
                wifi.reconnect();
                // This second check waits up to another 30 s for the new association.
                if ((netId != -1) && (saveSuccess) && (isWifiAlreadyConnectedToSSID(context, SSID)))
                    return true;
            }
        }
        return false;
    }

    /**
     * Maps the capabilities string to EAP, PSK or WEP, or to OPEN when none of them appears.
     */
    private String getScanResultSecurity(ScanResult scanResult) {
        final String cap = scanResult.capabilities;
        final String[] securityModes = {"WEP", "PSK", "EAP"};
        // Scanning from the end makes EAP win over PSK and PSK over WEP. For example,
        // [WPA2-PSK-CCMP][ESS] yields PSK and [ESS] yields OPEN.
        for (int i = securityModes.length - 1; i >= 0; i--) {
            if (cap.contains(securityModes[i])) {
                return securityModes[i];
            }
        }
        return "OPEN";
    }

    /**
     * Builds a configuration for OPEN, WEP or PSK networks; the mode match ignores case.
     */
    private WifiConfiguration createAPConfiguration(String SSID, String password, String Security) {
        WifiConfiguration configuration = new WifiConfiguration();
        // WifiConfiguration expects ASCII names and passphrases wrapped in double quotes.
        configuration.SSID = "\"" + SSID + "\"";
        if (Security.equalsIgnoreCase("OPEN")) {
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if (Security.equalsIgnoreCase("WEP")) {
            // WEP uses key slot 0 together with the WEP40 group cipher.
            configuration.wepKeys[0] = "\"" + password + "\"";
            configuration.wepTxKeyIndex = 0;
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        } else if (Security.equalsIgnoreCase("PSK")) {
            configuration.preSharedKey = "\"" + password + "\"";
            // PSK allows both TKIP and CCMP ciphers under WPA and RSN, and marks the SSID as
            // hidden so the device probes for it directly.
            configuration.hiddenSSID = true;
            configuration.status = WifiConfiguration.Status.ENABLED;
            configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            configuration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            configuration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        } else {
            // Any other mode, such as EAP from getScanResultSecurity, gets no configuration.
            return null;
        }
        return configuration;
    }

    /**
     * Polls until the connection info names this SSID and the TYPE_WIFI NetworkInfo is connected
     * (true), or until the timeout elapses (false). The WifiManager comes from the application
     * context, while the ConnectivityManager comes from c.
     */
    private boolean isWifiAlreadyConnectedToSSID(Context c, String ssid) {
        WifiManager wifiMgr = (WifiManager) ALApplicationContext.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager conectivityManager = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        Long fetchWiFiTime = Calendar.getInstance().getTimeInMillis();
        do {
            if ((fetchWiFiTime + WIFI_CONNECTION_TIMEOUT) >
                    Calendar.getInstance().getTimeInMillis()) {
                if (wifiMgr != null && (wifiMgr.getWifiState() == WifiManager.WIFI_STATE_ENABLED)) {
                    if (wifiMgr.getConnectionInfo() != null
                            && ssid.equals(wifiMgr.getConnectionInfo().getSSID().replace("\"", ""))) {
                        NetworkInfo networkInfo = null;
                        if (conectivityManager != null) {
                            networkInfo = conectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                        }
                        // A matching SSID whose network is not yet connected falls through to the
                        // loop end and is polled again.
                        if (networkInfo != null && networkInfo.isConnected()) {
                            return true;
                        }
                    } else {
                        continue; // not yet on this network
                    }
                } else if (wifiMgr != null && (wifiMgr.getWifiState() == WifiManager.WIFI_STATE_ENABLING)) {
                    // While Wi-Fi is still enabling the loop keeps polling; any other state, such
                    // as disabled, ends the wait at once with false.
                    continue;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } while (true);
    }
}
