/*
 * Robolectric tests of MQTTService against the backend reached through BackendTestRunner. The
 * start helper builds the service from an Intent carrying broker host, port, username and
 * password, makes it bindable, then creates it and delivers that Intent. Status and incoming
 * messages are observed through LocalBroadcastManager receivers on the application, and the
 * AlarmManager shadow is used to find or fire the keep-alive alarm. Each test writes its own
 * ANDROID_ID first, and the tests that reach CONNECTED call disconnect at the end.
 */
package com.lorbevan.alcarerapp.sdk.connection.Mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorbevan.alcarerapp.BackendTestRunner;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.sdk.common.Helpers.TokenHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The MQTT connection: TLS to the broker with the session token, messages handed on, keep-alive, boot. */
@RunWith(BackendTestRunner.class)
public class MQTTServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the service as Android does, bindable from its creation on. */
    private MQTTService start(Intent intent) {
        ServiceController<MQTTService> controller = Robolectric.buildService(MQTTService.class, intent);
        BackendTestRunner.bindable(controller.get());
        // create runs before startCommand, as on a device; onStartCommand gets flags 0, start id 1
        // and the Intent given to buildService.
        return controller.create().startCommand(0, 1).get();
    }

    @Test
    public void connectsWithTheSessionTokenPassesMessagesOnAndPingsOnItsAlarm() throws Exception {
        // a client id of its own on the broker (MQTTService builds it from the device id)
        Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "mqtt-service-test");
        List<String> topics = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records the topic extra of each MSGRECVD broadcast; the await conditions below
                // search this list.
                topics.add(intent.getStringExtra("com.lorbevan.mqtt.MSGRECVD_TOPIC"));
            }
        }, new IntentFilter("com.lorbevan.mqtt.MSGRECVD"));

        // The password carries the session token. The port resource goes through Integer.parseInt,
        // so a non-numeric value throws here before the service starts.
        Intent start = new Intent(app, MQTTService.class)
                .putExtra("brokerHostName", app.getString(R.string.mqtt_broker_ip))
                .putExtra("brokerPortNumber", Integer.parseInt(app.getString(R.string.mqtt_broker_port)))
                .putExtra("username", "device-1")
                .putExtra("password", "tok-alice-0001");
        MQTTService service = start(start);
        BackendTestRunner.await(() -> service.getConnectionStatus() == MQTTService.MQTTConnectionStatus.CONNECTED);

        // keepAlivePing is subscribed too, because the ping check further down looks for that
        // topic among the received messages.
        service.subscribe(new String[]{"100101/cmd/schedule/updated", "keepAlivePing"});
        BackendTestRunner.await(() -> {
            // Publishing inside the condition repeats it on every check, so a copy sent before the
            // subscription reached the broker does not leave the test waiting.
            BackendTestRunner.backend("publish", "100101/cmd/schedule/updated", "{}");
            return topics.contains("100101/cmd/schedule/updated");
        });

        // the keep-alive alarm set on connecting reaches the service's ping receiver
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // Fires the PendingIntent of the next scheduled alarm at once, without advancing the
        // clock.
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        BackendTestRunner.await(() -> topics.contains("keepAlivePing"));
        service.disconnect();
    }

    @Test
    public void aRefusedConnectionWaitsForTheKeepAliveTickInsteadOfRetryingAtOnce() {
        Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "mqtt-refused-test");
        List<String> statuses = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getStringExtra(MQTTService.MQTT_STATUS_MSG));
            }
        }, new IntentFilter(MQTTService.MQTT_STATUS_INTENT));
        // The password is not a live session token, so the broker refuses the connection.
        start(new Intent(app, MQTTService.class)
                .putExtra("brokerHostName", app.getString(R.string.mqtt_broker_ip))
                .putExtra("brokerPortNumber", Integer.parseInt(app.getString(R.string.mqtt_broker_port)))
                .putExtra("username", "device-1")
                .putExtra("password", "tok-not-a-session"));
        BackendTestRunner.await(() -> statuses.contains("Unable to connect"));
        // Exactly one "Connecting..." status shows that the refusal did not trigger an immediate
        // retry; the scheduled alarm checked next stands for the later attempt.
        assertEquals(1, Collections.frequency(statuses, "Connecting..."));
        assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
    }

    @Test
    public void bootStartsTheServiceWithTheBrokerSettingsAndSession() {
        new TokenHelper().saveSessionToken("alice.carer@example.com", "tok-alice-0001", "carer", 1, "", "");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the boot broadcast to its receiver, which starts the
        // service.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MQTTService.class.getName(), started.getComponent().getClassName());
        assertEquals("localhost", started.getStringExtra("brokerHostName"));
        assertEquals(8883, started.getIntExtra("brokerPortNumber", 0));
        assertTrue(started.getStringExtra("password").equals("tok-alice-0001"));
        // started from the background, it must go to the foreground
        MQTTService service = start(started);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // no connect left pending for the next test
        BackendTestRunner.await(() -> service.getConnectionStatus() == MQTTService.MQTTConnectionStatus.CONNECTED);
        service.disconnect();
    }
}
