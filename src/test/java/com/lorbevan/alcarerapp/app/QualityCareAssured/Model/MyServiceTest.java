/*
 * Drives the MyService activity through Robolectric's Wi-Fi shadows. The connection info is set
 * before the screen starts, and a supplicant-state broadcast then announces a finished connection.
 * The first test reads the toast that results. The second test destroys the activity and checks
 * that no receiver is left for supplicant-state or connectivity changes.
 */
package com.lorbevan.alcarerapp.app.QualityCareAssured.Model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

/** The Wi-Fi clock-in example screen. */
@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {

    @Test
    public void joiningTheExampleHousesWifiShowsItsClockIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Resolving the intent proves the activity is declared in the manifest, which building the
        // class alone would not show.
        assertNotNull(app.getPackageManager().resolveActivity(new Intent(app, MyService.class), 0));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.20"));
        // The BSSID and address are set before the broadcast is sent, so whatever the screen reads
        // on receiving it sees these values.
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);

        Robolectric.buildActivity(MyService.class).setup();
        app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) SupplicantState.COMPLETED));
        // Broadcasts are delivered on the main looper, so it is drained before the toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Clock-in Example house.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closingTheScreenStopsItsListening() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(ShadowWifiInfo.newInstance()); // no IP address yet
        ActivityController<MyService> screen = Robolectric.buildActivity(MyService.class).setup();
        app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) SupplicantState.COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        screen.destroy();
        // With no receiver left for either action, later Wi-Fi changes cannot reach the destroyed
        // screen.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)).isEmpty());
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
    }
}
