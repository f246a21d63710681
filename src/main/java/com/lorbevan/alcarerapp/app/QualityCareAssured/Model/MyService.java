/*
 * Activity that watches Wi-Fi supplicant state and reacts when the device joins a particular
 * network. The main receiver, registered in onCreate and removed in onDestroy, waits for a
 * completed association: if an IP address is already assigned it compares the access point's BSSID
 * with a fixed value and shows a clock-in toast; if not, it registers a second receiver on
 * connectivity changes to wait for the address. Any other supplicant state cancels that wait. The
 * awaitIPAddress field is the state shared by the two receivers and is null whenever no wait is
 * active.
 */
package com.lorbevan.alcarerapp.app.QualityCareAssured.Model;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.widget.Toast;

public class MyService extends Activity {
    /**
     * Null means no connectivity listener is registered; every unregister sets it back to null so
     * it is never unregistered twice.
     */
    BroadcastReceiver awaitIPAddress = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        // The receiver field is initialised at construction, so it already exists when registered
        // here.
        registerReceiver(receiver, filter);
    }
    @Override
    protected void onDestroy() {
        // Removes the main receiver, then any pending connectivity listener, before the activity
        // is torn down.
        unregisterReceiver(receiver);
        if(awaitIPAddress != null) {
            unregisterReceiver(awaitIPAddress);
            awaitIPAddress = null;
        }
        super.onDestroy();
    }
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
                SupplicantState state = (SupplicantState) intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                // Only a completed association goes on to the IP and BSSID checks; every other
                // state takes the else branch.
                if (state == SupplicantState.COMPLETED) { // authentication is done
                    WifiManager manager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                    WifiInfo info = manager.getConnectionInfo();
                    if(info != null) {
                        // An IP address of 0 means none has been assigned yet.
                        if(info.getIpAddress() != 0) {
                            // Exact, case-sensitive string comparison against one fixed BSSID.
                            if(info.getBSSID().equals("02:00:00:00:00:01")) { // known home Wi-fi
                                //
                                // Trigger Clock-In here
                                //
                                Toast.makeText(getApplicationContext(), "Clock-in Example house.", Toast.LENGTH_LONG).show();
                            }
                        } else if(awaitIPAddress == null) { // this happens if we have authenticated but not received an IP address yet
                            // Register broadcast receiver which will listen for IP address changes
                            awaitIPAddress = new BroadcastReceiver() {
                                @Override
                                public void onReceive(Context context, Intent intent) {
                                    WifiManager manager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                                    WifiInfo info = manager.getConnectionInfo();
                                    if(info != null) {
                                        if(info.getIpAddress() != 0) { // we have an IP address now
                                            if(info.getBSSID().equals("c0:ff:ee:c0:ff:ee")) { // sample Wi-fi, no action yet
                                            }
                                        }
                                    } else {
                                        // We must have switched to somewhere with no WiFi connection so stop listening for one
                                        context.unregisterReceiver(this);
                                        // Clearing the field lets a later completed association
                                        // register a new listener.
                                        awaitIPAddress = null;
                                    }
                                }
                            };

                            // Guarded by the null check above, so repeated completed-state
                            // broadcasts register only one connectivity listener.
                            context.registerReceiver(awaitIPAddress, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                        }
                    }
                } else { // This happens if we went off the Wi-Fi network
                    // Any state other than completed ends the wait for an address.
                    if(awaitIPAddress != null) {
                        context.unregisterReceiver(awaitIPAddress); // stop listening for IP address change
                        awaitIPAddress = null;
                    }
                }
            }
        }
    };
}
