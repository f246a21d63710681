package com.lorbevan.alcarerapp.app.Alert_Notifications;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.lorbevan.alcarerapp.BackendTestRunner;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Alert_Notifications.Model.VOIPCallRequest;
import com.lorbevan.alcarerapp.app.Alert_Notifications.Model.VOIPMessage;
import com.lorbevan.alcarerapp.app.Alert_Notifications.Services.Firebase.FirebseMessageService;
import com.lorbevan.alcarerapp.app.Alert_Notifications.Services.Firebase.IncomingCallService;
import com.lorbevan.alcarerapp.app.Installation.Model.InstallationManager;
import com.lorbevan.alcarerapp.app.Installation.ViewModel.Installation;
import com.lorbevan.alcarerapp.app.User.Model.UserDetail;
import com.lorbevan.alcarerapp.sdk.common.Helpers.IActionCallback;
import com.lorbevan.alcarerapp.sdk.common.Helpers.TokenHelper;
import com.lorbevan.alcarerapp.sdk.connection.Mqtt.MQTTService;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Set-up shared by the push and call tests: a backend session, this device's id, the two stored
 * houses, the app's MQTT service connected to the backend's broker (bound where the app binds it),
 * and an observer on the broker that records every message published there.
 */
public final class CallTestSupport {
    public static final String DEVICE = "device-under-test";
    public static final String PEER = "peer-device";
    public static final String CALL_TOPIC = "100101/cmd/push/VOIPCall";

    public final List<String[]> received = new CopyOnWriteArrayList<>();
    public final MQTTService mqtt;
    private final MqttClient observer;
    private final ServiceController<MQTTService> controller;

    private CallTestSupport(String token) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, MQTTService.class)
                .putExtra("brokerHostName", app.getString(R.string.mqtt_broker_ip))
                .putExtra("brokerPortNumber", Integer.parseInt(app.getString(R.string.mqtt_broker_port)))
                .putExtra("username", DEVICE).putExtra("password", token);
        controller = Robolectric.buildService(MQTTService.class, intent);
        mqtt = controller.get();
        BackendTestRunner.bindable(mqtt);
        controller.create().startCommand(0, 1);
        BackendTestRunner.await(() -> mqtt.getConnectionStatus() == MQTTService.MQTTConnectionStatus.CONNECTED);
        try {
            observer = new MqttClient("ssl://" + app.getString(R.string.mqtt_broker_ip) + ":" + app.getString(R.string.mqtt_broker_port),
                    "observer" + System.nanoTime() % 100000, new MemoryPersistence());
            MqttConnectOptions options = new MqttConnectOptions();
            options.setUserName("observer");
            options.setPassword(token.toCharArray());
            options.setSocketFactory(mqtt.getSSLSocketFactory(app.getResources().openRawResource(R.raw.beanbag_dev),
                    app.getString(R.string.cert_pass)));
            observer.connect(options);
            observer.subscribe("#", (topic, message) -> received.add(new String[]{topic, new String(message.getPayload(), StandardCharsets.UTF_8)}));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Signs in (backend reset, session saved, houses 101/102 stored) and connects to the broker. */
    public static CallTestSupport signIn(String email, String token, String role, int userId, String first,
                                         String last) {
        BackendTestRunner.backend("reset");
        // The app reads the id through Settings.System too, which Android forwards to Settings.Secure.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        new TokenHelper().saveSessionToken(email, token, role, userId, first, last);
        new InstallationManager().SaveInstallationList(new Installation[]{house(101, "100101"), house(102, "100102")}, DONE);
        new UserDetail().SaveUseronInstallation(new ArrayList<>(), DONE);
        BackendTestRunner.await(() -> new InstallationManager().GetInstallationList().size() == 2);
        return new CallTestSupport(token);
    }

    /** For the app's store calls whose outcome the test does not wait on. */
    public static final IActionCallback DONE = new IActionCallback() {
        @Override
        public void onSuccess(Object data) {
        }

        @Override
        public void onFailure(String message) {
            throw new AssertionError(message);
        }
    };

    private static Installation house(int id, String clientId) {
        Installation installation = new Installation();
        installation.id = id;
        installation.setClientId(clientId);
        return installation;
    }

    /** Waits for a message on the topic whose body contains all the texts; takes it and returns its body. */
    public String nextOn(String topic, String... contains) {
        String[][] found = new String[1][];
        BackendTestRunner.await(() -> {
            for (String[] m : received) {
                if (m[0].equals(topic) && Arrays.stream(contains).allMatch(m[1]::contains)) {
                    received.remove(m);
                    found[0] = m;
                    return true;
                }
            }
            return false;
        });
        return found[0][1];
    }

    /** Waits for a signalling message of that type that this device sent on the topic; takes it and returns it. */
    public JSONObject next(String topic, String type) throws JSONException {
        return new JSONObject(nextOn(topic, "\"type\":\"" + type + "\"", "\"sourcedeviceId\":\"" + DEVICE + "\""));
    }

    /** Whether this device sent a message of that type on the topic, after letting the app run a second. */
    public boolean got(String topic, String type) {
        settle();
        for (String[] m : received) {
            if (m[0].equals(topic) && m[1].contains("\"type\":\"" + type + "\"") && m[1].contains(DEVICE)) {
                return true;
            }
        }
        return false;
    }

    /** Lets the app and the backend run for a second. */
    public static void settle() {
        long end = System.currentTimeMillis() + 1000;
        BackendTestRunner.await(() -> System.currentTimeMillis() > end);
    }

    /** Hands a data push to the app's messaging service, in the form the push service delivers it. */
    public static void push(String... keysAndValues) {
        Bundle data = new Bundle();
        data.putString("from", "184512039947");
        data.putString("google.message_id", "0:" + System.nanoTime());
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        Robolectric.buildService(FirebseMessageService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    /** The VOIPSignal the server pushes for a call request from a user of house 101 (client 100101). */
    public static String callRequest(int callerId, String messageId, long ts) {
        VOIPCallRequest request = new VOIPCallRequest();
        request.sourceuserId = callerId;
        request.clientId = "100101";
        request.callType = 1;
        request.audioCall = true;
        return signal("callRequest", new Gson().toJson(request), messageId, ts);
    }

    public static String signal(String type, String sdp, String messageId, long ts) {
        VOIPMessage message = new VOIPMessage();
        message.type = type;
        message.sdp = sdp;
        message.sourcedeviceId = PEER;
        message.messageId = messageId;
        message.TS = ts;
        return new Gson().toJson(message);
    }

    /** Whether the app is on screen; from Android 10 a call to an app in the background rings through IncomingCallService. */
    public static void onScreen(boolean foreground) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = RuntimeEnvironment.getApplication().getPackageName();
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    /** Edith Brown (user 3) calls from house 101 while the app is in the background; returns the ringing service. */
    public static IncomingCallService ring(String messageId, long ts) {
        onScreen(false);
        push("VOIPSignal", callRequest(3, messageId, ts));
        Intent[] started = new Intent[1];
        BackendTestRunner.await(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
                && started[0].getComponent().getClassName().equals(IncomingCallService.class.getName()));
        return Robolectric.buildService(IncomingCallService.class, started[0]).create().startCommand(0, 1).get();
    }

    /** A signalling message from the other party's device, published on the call topic by the server. */
    public static void peerSays(String type, String sdp, String messageId) {
        BackendTestRunner.backend("publish", CALL_TOPIC, signal(type, sdp, messageId, System.currentTimeMillis() / 1000));
    }

    public void close() throws Exception {
        observer.disconnect();
        observer.close();
        controller.destroy();
    }
}
