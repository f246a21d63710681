/*
 * Tests punching in and out by geofence from start to finish. Before each test, a sign-in runs, an
 * MQTTService connects to the test broker, and every message it receives is recorded through local
 * broadcasts. transition builds a geofencing event, sends it through the receiver's PendingIntent
 * and returns the service start this causes; run turns that start into a running
 * GeofenceTrasitionService. Fixes from at then go straight to the service's location listener.
 * Outcomes are read from the non-foreground notifications and from pipo messages on MQTT.
 */
package com.lorbevan.alcarerapp.app.QualityCareAssured.Services.Geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.Geofence;
import com.lorbevan.alcarerapp.BackendTestRunner;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Core.Database.Realm.RealmUtil;
import com.lorbevan.alcarerapp.app.QualityCareAssured.Model.GeofenceManager;
import com.lorbevan.alcarerapp.app.QualityCareAssured.QcaTestSupport;
import com.lorbevan.alcarerapp.app.QualityCareAssured.ViewModel.GPSAccuracy;
import com.lorbevan.alcarerapp.sdk.connection.Mqtt.MQTTService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.realm.Realm;

/**
 * Punching in and out by geofence. Google Play services is not here, so its part is played as it
 * plays it: the registered PendingIntent is sent with the geofencing event filled in, and fixes are
 * handed to the transition service's location listener.
 */
@RunWith(BackendTestRunner.class)
public class GeofenceTrasitionServiceTest {
    /**
     * A request id holding house id 101, the house name and client id 100101, separated by $.
     * These match a stored house, unlike the AL_999 fence used further down.
     */
    private static final String BROWN = "AL_101$Brown residence$100101";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A copy-on-write list lets the await conditions iterate over it while the recorder may be
     * appending.
     */
    private final List<String> mqttMessages = new CopyOnWriteArrayList<>();
    private final List<ServiceController<GeofenceTrasitionService>> started = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each message is kept as its topic, a space, then its payload, which is the form the
            // assertions search for.
            mqttMessages.add(intent.getStringExtra(MQTTService.MQTT_MSG_RECEIVED_TOPIC) + " " + intent.getStringExtra(MQTTService.MQTT_MSG_RECEIVED_MSG));
        }
    };
    private MQTTService mqtt;

    @Before
    public void signInWithTheMqttConnection() throws Exception {
        QcaTestSupport.signInAlice();
        // Location permissions are granted before any service starts. Every stored GPSAccuracy row
        // is then deleted, so an accuracy kept by an earlier test cannot apply here.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Realm db = RealmUtil.realm();
        db.beginTransaction();
        db.delete(GPSAccuracy.class);
        db.commitTransaction();
        RealmUtil.close(db);

        // The broker host and port come from the app's own resources, and the session token saved
        // by the sign-in serves as the password.
        Intent start = new Intent(app, MQTTService.class)
                .putExtra("brokerHostName", app.getString(R.string.mqtt_broker_ip))
                .putExtra("brokerPortNumber", Integer.parseInt(app.getString(R.string.mqtt_broker_port)))
                .putExtra("username", "device-geofence").putExtra("password", "tok-alice-0001");
        mqtt = Robolectric.buildService(MQTTService.class, start).create().startCommand(0, 1).get();
        BackendTestRunner.bindable(mqtt);
        BackendTestRunner.await(() -> mqtt.getConnectionStatus() == MQTTService.MQTTConnectionStatus.CONNECTED);
        // These are the topics the tests wait on: punches on pipo, and the value sent on
        // GPS/UPDATE.
        mqtt.subscribe(new String[]{"100101/set/obj/house/hemma/pipo", "100101/set/obj/GPS/UPDATE"});
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, new IntentFilter(MQTTService.MQTT_MSG_RECEIVED_INTENT));
    }

    /** The local broadcasts outlive the test's application: nothing of this test may stay registered. */
    @After
    public void stop() {
        started.forEach(ServiceController::destroy);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    /** The transition service as the system runs it for the receiver's start. */
    private ServiceController<GeofenceTrasitionService> run(Intent start) {
        // The service is created and started with start id 1, as the system would do after the
        // receiver's start. Later events reuse this controller with start ids 2 and 3.
        ServiceController<GeofenceTrasitionService> controller = Robolectric.buildService(GeofenceTrasitionService.class, start)
                .create().startCommand(0, 1);
        started.add(controller);
        return controller;
    }

    /** Play services' hand-over: the registered PendingIntent sent with the event; returns the service start it causes. */
    private Intent transition(int transition, String requestId, int errorCode) throws PendingIntent.CanceledException {
        // The fence is centred on the house with a 150 m radius. It reports dwell and exit after a
        // 300000 ms loitering delay and never expires.
        Geofence fence = new Geofence.Builder().setRequestId(requestId).setCircularRegion(53.8008, -1.5491, 150)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_DWELL | Geofence.GEOFENCE_TRANSITION_EXIT)
                .setLoiteringDelay(300000).setExpirationDuration(Geofence.NEVER_EXPIRE).build();
        // The event carries each fence as marshalled parcel bytes. The bytes are copied out before
        // the parcel is recycled.
        Parcel parcel = Parcel.obtain();
        ((Parcelable) fence).writeToParcel(parcel, 0);
        ArrayList<byte[]> fences = new ArrayList<>(List.of(parcel.marshall()));
        parcel.recycle();
        // Any code other than -1 makes an event holding only that error code, with no transition
        // or fences; -1 marks a normal event.
        Intent event = errorCode != -1 ? new Intent().putExtra("gms_error_code", errorCode) : new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", at(0));
        // The same action, component and request code 0 identify the receiver's PendingIntent.
        // send then fills in the event extras, which needs FLAG_MUTABLE.
        PendingIntent.getBroadcast(app, 0, new Intent("geofence.ACTION_RECEIVE_GEOFENCE", null, app, GeoFenceBroadcastReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).send(app, 0, event);
        // Idling delivers the broadcast, so the receiver has already asked for its service start.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        // Started services queue in order. Skipping the starts of other classes leaves the first
        // transition-service start.
        while (!started.getComponent().getClassName().equals(GeofenceTrasitionService.class.getName())) {
            started = shadowOf(app).getNextStartedService(); // the MQTT connection's own starts
        }
        return started;
    }

    private Intent transition(int transition, String requestId) throws PendingIntent.CanceledException {
        return transition(transition, requestId, -1);
    }

    /** A fix the given number of metres north of the Brown residence. */
    private static Location at(double metresNorth) {
        Location location = new Location("fused");
        // One degree of latitude is taken as 111195 m. So at(25) adds 25 / 111195 ≈ 0.000225
        // degrees, giving 53.801025.
        location.setLatitude(53.8008 + metresNorth / 111195);
        location.setLongitude(-1.5491);
        location.setAccuracy(5);
        return location;
    }

    /** The house's tablet publishing its GPS accuracy, until the app has it. */
    private void tabletAccuracy(String metres) {
        // The value is published again on every poll until the recorder sees it, so a publish made
        // before the app was listening does not stall the test.
        BackendTestRunner.await(() -> {
            BackendTestRunner.backend("publish", "100101/evt/action/GPS/accuracy", metres);
            return mqttMessages.contains("100101/evt/action/GPS/accuracy " + metres);
        });
    }

    private List<String> notified() {
        List<String> texts = new ArrayList<>();
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if ((n.flags & Notification.FLAG_FOREGROUND_SERVICE) == 0) { // the running service's own aside
                texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
            }
        }
        return texts;
    }

    private static void settle() {
        // Waits one second of wall time, so that background work has had a chance to run before an
        // assertion that nothing happened.
        long end = System.currentTimeMillis() + 1000;
        BackendTestRunner.await(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void stayingAtTheHousePunchesInAndLeavingItPunchesOut() throws Exception {
        ServiceController<GeofenceTrasitionService> controller = run(transition(Geofence.GEOFENCE_TRANSITION_DWELL, BROWN));
        // The dwell event posts one notification with the request id and ENTER.
        assertEquals(List.of("GR, FId" + BROWN + " ENTER"), notified());
        GeofenceTrasitionService service = controller.get();
        assertNotNull(shadowOf(service).getLastForegroundNotification()); // as Android 8+ lets a receiver start it
        tabletAccuracy("20");

        service.onLocationChanged(at(25)); // 25 m off, within the tablet's 20 m accuracy and 10 m
        // The punch in shows both as a Welcome notification in place of the ENTER one and as a
        // pipo message with value 1.
        BackendTestRunner.await(() -> notified().equals(List.of("Welcome to 100101")));
        BackendTestRunner.await(() -> mqttMessages.stream().anyMatch(m -> m.startsWith("100101/set/obj/house/hemma/pipo") && m.contains("\"value\":1")));

        // 500 m north lies far outside the 150 m fence, so the punch out follows: Bye bye, and a
        // pipo value of 0.
        service.onLocationChanged(at(500));
        BackendTestRunner.await(() -> notified().equals(List.of("Bye bye")));
        BackendTestRunner.await(() -> mqttMessages.stream().anyMatch(m -> m.startsWith("100101/set/obj/house/hemma/pipo") && m.contains("\"value\":0")));

        // The exit reaches the running service as start id 2, after which it stops itself.
        controller.withIntent(transition(Geofence.GEOFENCE_TRANSITION_EXIT, BROWN)).startCommand(0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aTabletAccuracyCoarserThanTheFenceHoldsThePunchAndTheLastOneIsKeptForTheNextVisit() throws Exception {
        ServiceController<GeofenceTrasitionService> first = run(transition(Geofence.GEOFENCE_TRANSITION_DWELL, BROWN));
        // A 200 m tablet accuracy is coarser than the 150 m fence. Even a fix at the centre is not
        // punched, so only ENTER remains after the settle.
        tabletAccuracy("200");
        first.get().onLocationChanged(at(0));
        settle();
        assertEquals(List.of("GR, FId" + BROWN + " ENTER"), notified());

        tabletAccuracy("20");
        // It is removed from started so the @After method does not destroy it a second time.
        started.remove(first);
        first.destroy(); // stopped while still at the house
        // After the stop, the last reported 20 m stays stored for client 100101, and 0 goes out on
        // GPS/UPDATE.
        assertEquals(20f, new GeofenceManager().GetInstallationAccuracy("100101"), 0f);
        BackendTestRunner.await(() -> mqttMessages.contains("100101/set/obj/GPS/UPDATE 0"));

        // no report from the tablet this time: the kept 20 m apply
        GeofenceTrasitionService second = run(transition(Geofence.GEOFENCE_TRANSITION_DWELL, BROWN)).get();
        second.onLocationChanged(at(25));
        BackendTestRunner.await(() -> notified().equals(List.of("Welcome to 100101")));
    }

    @Test
    public void aFenceOfNoStoredHouseAnExitWithoutEntryAndAnErrorPunchNothing() throws Exception {
        // No stored house has id 999, so the service stops itself straight after the dwell event.
        ServiceController<GeofenceTrasitionService> controller = run(transition(Geofence.GEOFENCE_TRANSITION_DWELL, "AL_999$Gone$100999"));
        GeofenceTrasitionService service = controller.get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        service.onLocationChanged(at(0));

        controller.withIntent(transition(Geofence.GEOFENCE_TRANSITION_EXIT, BROWN)).startCommand(0, 2);
        controller.withIntent(transition(0, BROWN, 1000)).startCommand(0, 3); // GEOFENCE_NOT_AVAILABLE
        service.onLocationChanged(at(0));
        settle();
        // The exit still posts its EXIT notification. Neither the exit, which had no entry, nor
        // the error event leads to a pipo message.
        assertEquals(List.of("GR, FId" + BROWN + " EXIT"), notified());
        assertTrue(mqttMessages.stream().noneMatch(m -> m.contains("pipo")));
    }

    @Test
    public void aRefusedPunchAsksTheCarerToMarkItOnTheTablet() throws Exception {
        // Punching in from the tablet side first makes the app's own punch in at the house be
        // refused, which produces the prompt awaited below.
        QcaTestSupport.punch(true);
        GeofenceTrasitionService service = run(transition(Geofence.GEOFENCE_TRANSITION_DWELL, BROWN)).get();
        service.onLocationChanged(at(0));
        BackendTestRunner.await(() -> notified().equals(List.of("GPS IN : Please mark pipo on tablet")));

        // The same holds when leaving: an earlier punch out makes the app's punch out be refused.
        QcaTestSupport.punch(false);
        service.onLocationChanged(at(500));
        BackendTestRunner.await(() -> notified().equals(List.of("GPS OUT : Please mark pipo on tablet")));
    }
}
