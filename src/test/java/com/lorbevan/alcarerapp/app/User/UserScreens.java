package com.lorbevan.alcarerapp.app.User;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.android.volley.RequestQueue;

import com.lorbevan.alcarerapp.BackendTestRunner;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Core.View.SplashActivity;
import com.lorbevan.alcarerapp.app.User.View.Dashboard;
import com.lorbevan.alcarerapp.sdk.common.Helpers.TokenHelper;
import com.lorbevan.alcarerapp.sdk.connection.Mqtt.MQTTService;
import com.lorbevan.alcarerapp.sdk.connection.RestClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** Signs a backend user in the way the app does (launcher sync, then the Dashboard it opens). */
public final class UserScreens {
    public static final String[] RITA = {"rita.brown@example.com", "tok-rita-0005", "primaryResponder", "5"};
    public static final String[] MARK = {"mark.manager@example.com", "tok-mark-0002", "carermanager", "2"};
    public static final String[] ALICE = {"alice.carer@example.com", "tok-alice-0001", "carer", "1"};

    /** The live MQTT connection of the last signIn (the app's screens bind to it). */
    public static MQTTService mqtt;

    /** REST requests sent since the last signIn (URLs), and those not yet answered and handled. */
    private static final List<String> sent = new CopyOnWriteArrayList<>();
    private static final AtomicInteger pending = new AtomicInteger();
    private static RequestQueue tracked;

    /** Saves the session, connects MQTT with it and lets the launcher sync the user's installations and services. */
    public static Intent signIn(String[] user) {
        BackendTestRunner.backend("reset");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        new TokenHelper().saveSessionToken(user[0], user[1], user[2], Integer.parseInt(user[3]), "", "");
        disconnect();
        connect();
        sent.clear();
        // requests of earlier tests may never have been handled: count from here
        pending.set(0);
        RequestQueue queue = RestClient.getInstance(app).getRequestQueue();
        if (queue != tracked) {
            tracked = queue;
            queue.addRequestEventListener((request, event) -> {
                if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                    sent.add(request.getUrl());
                    pending.incrementAndGet();
                } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                    pending.decrementAndGet();
                }
            });
        }
        ShadowActivity splash = shadowOf(Robolectric.buildActivity(SplashActivity.class).setup().get());
        Intent[] dashboard = new Intent[1];
        BackendTestRunner.await(() -> {
            for (Intent next = splash.getNextStartedActivity(); next != null; next = splash.getNextStartedActivity()) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(Dashboard.class.getName())) {
                    dashboard[0] = next;
                }
            }
            return dashboard[0] != null;
        });
        return dashboard[0];
    }

    /** How many REST requests to the path the app has sent since the last signIn. */
    public static long sent(String path) {
        return sent.stream().filter(url -> url.contains(path)).count();
    }

    /** Runs the main looper until every REST request the app has sent is answered and handled. */
    public static void settle() {
        BackendTestRunner.await(() -> pending.get() <= 0);
    }

    /** The Dashboard the launcher opens for the user. */
    public static Dashboard dashboard(String[] user) {
        Intent next = signIn(user);
        return Robolectric.buildActivity(Dashboard.class, next).setup().get();
    }

    /** Connects the MQTT service with the session (as the app starts it) and lets activities bind to it. */
    private static void connect() {
        Application app = RuntimeEnvironment.getApplication();
        // a device of its own, so that no session of an earlier test shares the broker client id
        Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-" + System.nanoTime());
        Intent start = new Intent(app, MQTTService.class)
                .putExtra("brokerHostName", app.getString(R.string.mqtt_broker_ip))
                .putExtra("brokerPortNumber", Integer.parseInt(app.getString(R.string.mqtt_broker_port)))
                .putExtra("username", "device-1")
                .putExtra("password", new TokenHelper().retrieveSessionToken());
        ServiceController<MQTTService> controller = Robolectric.buildService(MQTTService.class, start).create();
        MQTTService service = controller.get();
        BackendTestRunner.bindable(service);
        controller.startCommand(0, 1);
        BackendTestRunner.await(() -> service.getConnectionStatus() == MQTTService.MQTTConnectionStatus.CONNECTED);
        mqtt = service;
    }

    /** Ends the live MQTT connection, if any (the runner ends the last one after the test). */
    public static void disconnect() {
        if (mqtt != null) {
            mqtt.disconnect();
            mqtt = null;
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T tab(Dashboard dashboard, Class<T> type) {
        for (Fragment fragment : dashboard.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return (T) fragment;
            }
        }
        throw new AssertionError("no tab " + type.getSimpleName());
    }

    /** The message of the latest alert on screen, or null. */
    public static String alert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            TextView message = shown.get(i).isShowing() ? shown.get(i).findViewById(android.R.id.message) : null;
            if (message != null && message.getText().length() > 0) {
                return message.getText().toString();
            }
        }
        return null;
    }

    /** Taps a button (DialogInterface.BUTTON_POSITIVE/NEGATIVE) of the latest alert on screen. */
    public static void answer(int which) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            if (dialog.isShowing() && dialog instanceof AlertDialog) {
                ((AlertDialog) dialog).getButton(which).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no alert on screen");
    }

    /** The next activity the screen started, as the class it names. */
    public static String next(Activity screen) {
        Intent next = shadowOf(screen).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }
}
