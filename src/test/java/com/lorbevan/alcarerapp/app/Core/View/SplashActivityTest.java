/*
 * Launches SplashActivity under Robolectric against the test backend and checks where it goes
 * next: the offline screen, login, or the dashboard after syncing the user and installations.
 * launch() polls the started components because the launcher works asynchronously, and it waits
 * until the next one is not the MQTT service. Permissions are granted before each test so the
 * launcher does not stop to ask. Other tests cover a refused notification permission, an expired
 * session, the database key and how a UTC timestamp is shown.
 */
package com.lorbevan.alcarerapp.app.Core.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lorbevan.alcarerapp.BackendTestRunner;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Core.Database.Realm.RealmCrypto;
import com.lorbevan.alcarerapp.app.Installation.Model.InstallationManager;
import com.lorbevan.alcarerapp.app.User.View.Dashboard;
import com.lorbevan.alcarerapp.app.User.View.LoginActivity;
import com.lorbevan.alcarerapp.sdk.common.Helpers.TokenHelper;
import com.lorbevan.alcarerapp.sdk.connection.Mqtt.MQTTService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.charset.StandardCharsets;
import java.util.TimeZone;

/** The launcher: permissions, session check, data sync, then where the app lands. */
@RunWith(BackendTestRunner.class)
public class SplashActivityTest {

    @Before
    public void grantPermissions() {
        // Resets the backend before each test so sessions and data from another test do not leak
        // in.
        BackendTestRunner.backend("reset");
        // POST_NOTIFICATIONS is not among these, so the launcher still requests it, which the
        // refusal test depends on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
    }

    static Intent launch() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowActivity splash = shadowOf(controller.get());
        // Polls until a component other than the MQTT service is queued; peek leaves it in place,
        // so the next line takes that same intent.
        BackendTestRunner.await(() -> splash.peekNextStartedActivity() != null
                && !splash.peekNextStartedActivity().getComponent().getClassName().equals(MQTTService.class.getName()));
        Intent next = splash.getNextStartedActivity();
        System.out.println("Landed on: " + next.getComponent().getClassName());
        return next;
    }

    @Test
    public void withoutNetworkTheLauncherOpensTheOfflineScreenWhichRetries() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Every network type the manager knows is marked disconnected, so no connection of any
        // kind remains.
        for (NetworkInfo info : connectivity.getAllNetworkInfo()) {
            shadowOf(connectivity).setNetworkInfo(info.getType(), ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    info.getType(), 0, true, NetworkInfo.State.DISCONNECTED));
        }
        Intent offline = launch();
        assertEquals(OfflineActivity.class.getName(), offline.getComponent().getClassName());
        OfflineActivity screen = Robolectric.buildActivity(OfflineActivity.class, offline).setup().get();
        screen.findViewById(R.id.btnRefresh).performClick();
        // Retry starts the launcher again, which repeats the whole check.
        assertEquals(SplashActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutSessionTheLauncherOpensLogin() {
        new TokenHelper().saveSessionToken("", "", "", 0, "", "");
        // With blank session fields the launcher goes to login.
        assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void aRefusedNotificationPermissionStillLeadsOn() {
        new TokenHelper().saveSessionToken("", "", "", 0, "", "");
        // With the rationale flag set, the launcher still requests the permission, using request
        // code 99.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(99, shadowOf(splash).getLastRequestedPermission().requestCode);
        // The denial is delivered by calling the callback directly with the same code.
        splash.onRequestPermissionsResult(99, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_DENIED});
        // Even after a denial the launcher moves on to login.
        assertEquals(new ComponentName(splash, LoginActivity.class), shadowOf(splash).getNextStartedActivity().getComponent());
    }

    @Test
    public void theDatabaseKeyMadeAtFirstLaunchKeepsItsRandomBytes() {
        // The first call creates the key; 64 bytes is the key length Realm encryption takes.
        byte[] key = RealmCrypto.ENCRYPTED_SHARED_PREFS.getRealmKey(RuntimeEnvironment.getApplication());
        assertEquals(64, key.length);
        // random bytes read as text would turn mostly into the one replacement character
        assertFalse(new String(key, StandardCharsets.UTF_8).contains("\uFFFD"));
    }

    @Test
    public void aServerTimestampShowsAsTheDevicesLocalTime() {
        TimeZone zone = TimeZone.getDefault();
        // The JVM-wide default zone is changed here, so finally restores it for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            OfflineActivity screen = Robolectric.buildActivity(OfflineActivity.class).setup().get();
            // Timestamp 0 is midnight UTC, and Kolkata is UTC+5:30, so it shows as 05:30 AM on 1
            // January 1970.
            assertEquals("01-01-1970 - 05:30 AM", screen.getDateFromUTCTimestamp(0, "dd-MM-yyyy - hh:mm a"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void anExpiredSessionIsClearedAndOpensOneLoginScreen() {
        new TokenHelper().saveSessionToken("alice.carer@example.com", "tok-expired-0009", "carer", 1, "", "");
        // the running MQTT service, which signing out disconnects
        ServiceController<MQTTService> service = Robolectric.buildService(MQTTService.class);
        MQTTService mqtt = service.get();
        BackendTestRunner.bindable(mqtt);
        // create() runs the service's onCreate before the splash starts.
        service.create();
        ShadowActivity splash = shadowOf(Robolectric.buildActivity(SplashActivity.class).setup().get());
        // The launcher finds the session expired and clears it; await polls until the stored token
        // is empty.
        BackendTestRunner.await(() -> new TokenHelper().retrieveSessionToken().isEmpty());
        // Drains the main looper so every activity start queued by the sign-out has happened
        // before counting.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        int logins = 0;
        // Counts each started login screen; more than one would mean the expiry path opened login
        // twice.
        for (Intent next = splash.getNextStartedActivity(); next != null; next = splash.getNextStartedActivity()) {
            logins += next.getComponent().getClassName().equals(LoginActivity.class.getName()) ? 1 : 0;
        }
        assertEquals(1, logins);
    }

    @Test
    public void withSessionTheLauncherSyncsTheUserAndOpensTheDashboard() {
        new TokenHelper().saveSessionToken("alice.carer@example.com", "tok-alice-0001", "carer", 1, "", "");
        Intent next = launch();
        assertEquals(Dashboard.class.getName(), next.getComponent().getClassName());
        // The sync stores the user's first name and both installations before the dashboard opens.
        assertEquals("Alice", new TokenHelper().retrieveLoginUserFirstName());
        assertEquals(2, new InstallationManager().GetInstallationList().size());
        Intent mqtt = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(mqtt);
        // The MQTT service receives the session token as its password extra.
        assertEquals("tok-alice-0001", mqtt.getStringExtra("password"));
    }
}
