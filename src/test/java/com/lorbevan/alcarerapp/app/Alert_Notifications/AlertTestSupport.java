package com.lorbevan.alcarerapp.app.Alert_Notifications;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.lorbevan.alcarerapp.BackendTestRunner;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Core.View.SplashActivity;
import com.lorbevan.alcarerapp.app.User.View.Dashboard;
import com.lorbevan.alcarerapp.sdk.common.Helpers.TokenHelper;
import com.lorbevan.alcarerapp.sdk.connection.Mqtt.MQTTService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Signs a user in through the launcher and gives the screens an MQTT service to bind to. */
public final class AlertTestSupport {

    /** What the app published, as {topic, payload}, while its service had no broker. */
    public static final List<String[]> published = new ArrayList<>();
    /** The service the screens bind to. */
    public static MQTTService mqtt;

    private AlertTestSupport() {
    }

    /**
     * Resets the backend, signs alice (carer, user 1) in and runs the launcher's data sync; returns
     * the intent the launcher opens the Dashboard with. MQTT goes to a service without a broker (its
     * publishes are collected in {@link #published}), or to the backend's broker when connect is set.
     */
    public static Intent signIn(boolean connect) {
        BackendTestRunner.backend("reset");
        published.clear();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE);
        new TokenHelper().saveSessionToken("alice.carer@example.com", "tok-alice-0001", "carer", 1, "Alice", "Carer");
        Intent intent = new Intent(app, MQTTService.class);
        if (connect) {
            intent.putExtra("brokerHostName", app.getString(R.string.mqtt_broker_ip))
                    .putExtra("brokerPortNumber", Integer.parseInt(app.getString(R.string.mqtt_broker_port)))
                    .putExtra("username", "alerts-test").putExtra("password", "tok-alice-0001");
        }
        ServiceController<MQTTService> service = Robolectric.buildService(MQTTService.class, intent);
        mqtt = service.get();
        // bindable before anything that runs while it is created binds to it
        BackendTestRunner.bindable(mqtt);
        service.create().startCommand(0, 1);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent sent) {
                published.add(new String[]{sent.getStringExtra("com.lorbevan.mqtt.MSGPBLSHD_TOPIC"),
                        sent.getStringExtra("com.lorbevan.mqtt.PUBLISH_STATUS_MSG")});
            }
        }, new IntentFilter("com.lorbevan.mqtt.MSGPBLSHD"));

        ShadowActivity splash = shadowOf(Robolectric.buildActivity(SplashActivity.class).setup().get());
        BackendTestRunner.await(() -> splash.peekNextStartedActivity() != null
                && !splash.peekNextStartedActivity().getComponent().getClassName().equals(MQTTService.class.getName()));
        return splash.getNextStartedActivity();
    }

    /** Plays a message arriving from the broker, as MQTTService hands it on. */
    public static void deliver(String topic, String body) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(
                new Intent("com.lorbevan.mqtt.MSGRECVD").putExtra("com.lorbevan.mqtt.MSGRECVD_TOPIC", topic)
                        .putExtra("com.lorbevan.mqtt.MSGRECVD_MSGBODY", body));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the Dashboard as the launcher does. */
    public static Dashboard dashboard(Intent dashboardIntent) {
        return Robolectric.buildActivity(Dashboard.class, dashboardIntent).setup().get();
    }

    /** Turns the Dashboard to one of its tabs. */
    public static <T extends Fragment> T tab(Dashboard dashboard, int position, Class<T> type) {
        ((ViewPager) dashboard.findViewById(R.id.dashboard_view_pager)).setCurrentItem(position);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : dashboard.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("No tab " + type.getSimpleName());
    }

    /** The titles of the rows a tab's list shows. */
    public static List<String> rows(Fragment tab) {
        RecyclerView list = tab.getView().findViewById(R.id.rvAlerts);
        List<String> titles = new ArrayList<>();
        if (list.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < list.getChildCount(); i++) {
                titles.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_alert_title)).getText().toString());
            }
        }
        return titles;
    }

    /** Refreshes a tab's list as pulling it down does (the gesture ends in the layout's refresh listener). */
    public static void pullToRefresh(Fragment tab) {
        ((SwipeRefreshLayout.OnRefreshListener) field(tab.getView().findViewById(R.id.AlertRefresh), "mListener")).onRefresh();
    }

    /** The texts of the visible TextViews (buttons included) under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                out.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    out.addAll(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return out;
    }

    /** The first TextView (or Button) under a view showing a text, or null. */
    public static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A list in the backend's current data (e.g. "alarms", "rejection_codes"), to change for one test. */
    @SuppressWarnings("unchecked")
    public static List<Object> backendData(String name) {
        return (List<Object>) field(field(field(BackendTestRunner.Holder.server, "store"), "d"), name);
    }

    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Object field(Object object, String name) {
        try {
            Class<?> type = object.getClass();
            while (type.getSuperclass() != null && java.util.Arrays.stream(type.getDeclaredFields()).noneMatch(f -> f.getName().equals(name))) {
                type = type.getSuperclass();
            }
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The message of the dialog shown last, or null. */
    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
