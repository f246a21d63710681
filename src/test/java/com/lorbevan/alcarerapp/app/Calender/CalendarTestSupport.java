package com.lorbevan.alcarerapp.app.Calender;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorbevan.alcarerapp.BackendTestRunner;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Calender.Model.CarerSchedule;
import com.lorbevan.alcarerapp.app.Calender.View.WeekView;
import com.lorbevan.alcarerapp.app.Calender.View.WeekViewEvent;
import com.lorbevan.alcarerapp.app.Comfort.View.CreateEventActivity;
import com.lorbevan.alcarerapp.app.Core.View.SplashActivity;
import com.lorbevan.alcarerapp.app.User.View.Dashboard;
import com.lorbevan.alcarerapp.sdk.common.Helpers.TokenHelper;
import com.lorbevan.alcarerapp.sdk.connection.Mqtt.MQTTService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.function.Consumer;

/** Signs a user in as the app does, with the MQTT service bound to the backend's broker, and reads the screens. */
public class CalendarTestSupport {

    /** Topic filters the MQTT service holds on the broker (once per subscription made). */
    public static final List<String> subscribed = new ArrayList<>();

    private static int clients;

    /** Fresh server data and no stored schedules (as after a sign-out). */
    public static void reset() {
        BackendTestRunner.backend("reset");
        subscribed.clear();
        new CarerSchedule().deleteAllSchedule();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
    }

    /** Signs in and opens the Dashboard the launcher leads to. */
    public static Dashboard signIn(String email, String token, String role, int userId) {
        return Robolectric.buildActivity(Dashboard.class, launch(email, token, role, userId)).setup().get();
    }

    /** Starts the session, the MQTT service on the broker and the launcher (which syncs the user's data); returns where it leads. */
    public static Intent launch(String email, String token, String role, int userId) {
        new TokenHelper().saveSessionToken(email, token, role, userId, "", "");
        Application app = RuntimeEnvironment.getApplication();
        // The MQTT client id is made from the device id: one per test, so no test's client takes over another's.
        android.provider.Settings.System.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "test" + ++clients);
        Intent intent = new Intent(app, MQTTService.class).putExtra("brokerHostName", app.getString(R.string.mqtt_broker_ip))
                .putExtra("brokerPortNumber", Integer.parseInt(app.getString(R.string.mqtt_broker_port)))
                .putExtra("username", "test-device").putExtra("password", token);
        ServiceController<MQTTService> mqtt = Robolectric.buildService(MQTTService.class, intent);
        BackendTestRunner.bindable(mqtt.get());
        mqtt.create().startCommand(0, 1);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                Object status = i.getSerializableExtra("com.lorbevan.mqtt.SUBSCRIBE_STATUS");
                for (String topic : i.getStringArrayExtra("com.lorbevan.mqtt.MSGSUBSCRIBED_TOPIC"))
                    if (status == MQTTService.SubscribeStatus.SUBSCRIPTION_SUCCESS) subscribed.add(topic);
                    else if (status == MQTTService.SubscribeStatus.UNSUBSCRIPTION_SUCCESS) subscribed.remove(topic);
            }
        }, new IntentFilter("com.lorbevan.mqtt.MSGSUBSCRIBED"));

        ShadowActivity splash = shadowOf(Robolectric.buildActivity(SplashActivity.class).setup().get());
        BackendTestRunner.await(() -> splash.peekNextStartedActivity() != null
                && !splash.peekNextStartedActivity().getComponent().getClassName().equals(MQTTService.class.getName()));
        return splash.getNextStartedActivity();
    }

    /** The carer manager opens the heating schedule from the More tab; returns it once it shows Brown residence's periods. */
    public static HeatScheduleActivity openHeatSchedule() {
        Dashboard dashboard = signIn("mark.manager@example.com", "tok-mark-0002", "carermanager", 2);
        tab(dashboard, 4, com.lorbevan.alcarerapp.app.User.Fragments.MoreFragment.class).getView().findViewById(R.id.ll_heat_schedule).performClick();
        HeatScheduleActivity heat = Robolectric.buildActivity(HeatScheduleActivity.class, shadowOf(dashboard).getNextStartedActivity()).setup().get();
        BackendTestRunner.await(() -> heatDay(heat.getWeekView(), first(Calendar.MONDAY)).size() == 3);
        return heat;
    }

    /** The editor of a new heating period, opened with the heating schedule's add button. */
    public static CreateEventActivity newHeatingPeriod() {
        HeatScheduleActivity heat = openHeatSchedule();
        heat.findViewById(R.id.fab).performClick();
        return Robolectric.buildActivity(CreateEventActivity.class, shadowOf(heat).getNextStartedActivityForResult().intent).setup().get();
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T tab(Dashboard dashboard, int position, Class<T> type) {
        ((ViewPager) dashboard.findViewById(R.id.dashboard_view_pager)).setCurrentItem(position);
        idle();
        for (Fragment fragment : dashboard.getSupportFragmentManager().getFragments())
            if (type.isInstance(fragment)) return (T) fragment;
        throw new AssertionError("no " + type.getSimpleName());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The events the week view loads for a day (through its month loader, as it does when drawing). */
    public static List<WeekViewEvent> events(WeekView weekView, Calendar date) {
        List<WeekViewEvent> out = new ArrayList<>();
        for (com.alamkanak.weekview.WeekViewEvent e : weekView.getMonthChangeListener()
                .onMonthChange(date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1))
            if (e.getStartTime().get(Calendar.DAY_OF_MONTH) == date.get(Calendar.DAY_OF_MONTH)) out.add((WeekViewEvent) e);
        return out;
    }

    /** What the week view shows on a day: "name HH:mm-HH:mm" per event, by start time. */
    public static List<String> day(WeekView weekView, Calendar date) {
        List<String> out = new ArrayList<>();
        for (WeekViewEvent e : sorted(weekView, date)) out.add(e.getName() + " " + time(e));
        return out;
    }

    /** The heating periods a day shows: "HH:mm-HH:mm mode", the mode told by the colour the backend gives it. */
    public static List<String> heatDay(WeekView weekView, Calendar date) {
        List<String> out = new ArrayList<>();
        for (WeekViewEvent e : sorted(weekView, date))
            out.add(time(e) + " " + (e.getColor() == 0xFFF6952D ? "day" : e.getColor() == 0xFF3F51B5 ? "night" : "?"));
        return out;
    }

    private static List<WeekViewEvent> sorted(WeekView weekView, Calendar date) {
        List<WeekViewEvent> events = events(weekView, date);
        events.sort((a, b) -> a.getStartTime().compareTo(b.getStartTime()));
        return events;
    }

    private static String time(WeekViewEvent e) {
        Calendar s = e.getStartTime(), end = e.getEndTime();
        return String.format(Locale.US, "%02d:%02d-%02d:%02d", s.get(Calendar.HOUR_OF_DAY), s.get(Calendar.MINUTE),
                end.get(Calendar.HOUR_OF_DAY), end.get(Calendar.MINUTE));
    }

    /** The first day of this month (UTC) that falls on the given Calendar weekday. */
    public static Calendar first(int dayOfWeek) {
        Calendar c = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        c.set(Calendar.DAY_OF_MONTH, 1);
        while (c.get(Calendar.DAY_OF_WEEK) != dayOfWeek) c.add(Calendar.DATE, 1);
        return c;
    }

    /** The options menu shown in the screen's action bar. */
    public static Menu menu(Activity activity) {
        idle();
        return ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
    }

    /** Taps the options menu item with this title. */
    public static void tapMenu(Activity activity, String title) {
        Menu menu = menu(activity);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Opens a time row's 5-minute picker, sets the time and confirms it. */
    public static void pickTime(Activity screen, int row, int hour, int minute) {
        screen.findViewById(row).performClick();
        android.app.TimePickerDialog dialog = (android.app.TimePickerDialog) dialog();
        android.widget.TimePicker picker = dialog.findViewById(android.content.res.Resources.getSystem().getIdentifier("timePicker", "id", "android"));
        picker.setHour(hour);
        picker.setMinute(minute / 5);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    public static String dialogMessage() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Calls the backend's REST API as the carer manager (a GET without a body, else a POST of it). */
    public static JsonElement rest(String path, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8089" + path).openConnection();
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("mark.manager@example.com:tok-mark-0002".getBytes(StandardCharsets.UTF_8)));
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getInputStream()) {
                return new Gson().fromJson(new Scanner(in, "UTF-8").useDelimiter("\\A").next(), JsonElement.class);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The installation's schedules of a type as the server holds them. */
    public static JsonArray schedules(int installationId, int type) {
        return rest("/api/schedule/" + installationId + "?requestmode=installation&type=" + type, null).getAsJsonObject().getAsJsonArray("schedules");
    }

    /** The carer manager changes one schedule on the server, which announces it over MQTT. */
    public static void changeSchedule(int installationId, int type, int id, Consumer<JsonObject> change) {
        JsonObject bo = new JsonObject();
        bo.addProperty("installation_id", installationId);
        JsonArray update = new JsonArray();
        for (JsonElement e : schedules(installationId, type))
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                change.accept(e.getAsJsonObject());
                update.add(e);
            }
        bo.add("update_schedule", update);
        rest("/api/schedule/modify", bo.toString());
    }
}
