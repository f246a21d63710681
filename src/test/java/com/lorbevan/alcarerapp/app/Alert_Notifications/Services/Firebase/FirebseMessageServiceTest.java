/*
 * Hands data pushes straight to FirebseMessageService through CallTestSupport.push and checks what
 * follows. That covers posted notifications and their channels, the receipt published on the
 * broker, and the launch intent through SplashActivity to the Dashboard. It also covers mute
 * settings, and call signals that start or stop IncomingCallService and store missed calls through
 * VOIPDBManager. Stored notification settings are deleted before and after each test, so a mute
 * saved in one test cannot carry into the next.
 */
package com.lorbevan.alcarerapp.app.Alert_Notifications.Services.Firebase;

import static com.lorbevan.alcarerapp.app.Alert_Notifications.CallTestSupport.CALL_TOPIC;
import static com.lorbevan.alcarerapp.app.Alert_Notifications.CallTestSupport.callRequest;
import static com.lorbevan.alcarerapp.app.Alert_Notifications.CallTestSupport.onScreen;
import static com.lorbevan.alcarerapp.app.Alert_Notifications.CallTestSupport.push;
import static com.lorbevan.alcarerapp.app.Alert_Notifications.CallTestSupport.signal;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.lorbevan.alcarerapp.BackendTestRunner;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Alert_Notifications.CallTestSupport;
import com.lorbevan.alcarerapp.app.Alert_Notifications.Model.VOIPDBManager;
import com.lorbevan.alcarerapp.app.Alert_Notifications.Model.VOIPDBObject;
import com.lorbevan.alcarerapp.app.Alert_Notifications.ViewModel.Notification_subscription;
import com.lorbevan.alcarerapp.app.Alert_Notifications.ViewModel.Notification_subscriptionDTO;
import com.lorbevan.alcarerapp.app.Core.Helper.ALApplicationContext;
import com.lorbevan.alcarerapp.app.Core.View.SplashActivity;
import com.lorbevan.alcarerapp.app.User.View.Dashboard;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPendingIntent;

import java.util.List;

/** Pushes from the server: alarms and the call signals that arrive while no call screen is open. */
@RunWith(BackendTestRunner.class)
public class FirebseMessageServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private CallTestSupport broker;

    @Before
    public void signIn() {
        broker = CallTestSupport.signIn("alice.carer@example.com", "tok-alice-0001", "carer", 1, "Alice", "Carer");
        new Notification_subscription().deleteNotificationSetting();
    }

    @After
    public void signOut() throws Exception {
        new Notification_subscription().deleteNotificationSetting();
        broker.close();
    }

    /**
     * Its fixed values match the first test's raiseAlarm call (101, 7, "Front door"), and the 7
     * matches the suffix of the receipt topic.
     */
    private static String alarm(int id) {
        return "{\"I\":" + id + ",\"II\":101,\"PI\":7,\"PN\":\"Front door\",\"AS\":1,\"PT\":2,\"D\":{\"AS\":1}}";
    }

    private List<Notification> shown() {
        return shadowOf(notifications).getAllNotifications();
    }

    @Test
    public void anAlarmPushIsShownWithSoundOpensTheAppOnTheAlertAndIsReportedDelivered() throws Exception {
        // The alarm is raised on the backend first, so the pushed id names a record the server
        // knows.
        int id = (Integer) BackendTestRunner.backend("raiseAlarm", 101, 7, 2, "Front door", "Front door open");
        push("Alarm", alarm(id), "Message", "The front door has been open for 10 minutes");

        // There is no wait: onMessageReceived runs on this thread, so the notification is expected
        // to be posted by the time push returns.
        Notification notification = shown().get(0);
        assertEquals(app.getString(R.string.al_notification_channel_id_high), notification.getChannelId());
        assertNotNull(notifications.getNotificationChannel(notification.getChannelId()).getSound());
        assertEquals("Front door", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The front door has been open for 10 minutes", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        ShadowPendingIntent tap = shadowOf(notification.contentIntent);
        assertTrue(tap.isActivityIntent() && tap.isImmutable());
        Intent open = tap.getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        // The id and type travel to SplashActivity as extras; the type equals the third raiseAlarm
        // argument.
        assertEquals(id, open.getIntExtra("alarmId", 0));
        assertEquals(2, open.getIntExtra("type", 0));

        // The receipt is matched by its id text; its D.AS reads 4, where the pushed payload
        // carried 1.
        JSONObject receipt = new JSONObject(broker.nextOn("100101/cmd/alarm_receive/7", "\"I\":" + id));
        assertEquals(4, receipt.getJSONObject("D").getInt("AS"));

        // Tapped, the launcher opens the Dashboard on this alert.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        // setup runs the activity through create, start and resume. Each getNextStartedActivity
        // call consumes an intent, so the await skips other started activities until the
        // Dashboard's appears.
        ShadowActivity splash = shadowOf(Robolectric.buildActivity(SplashActivity.class, open).setup().get());
        Intent[] next = new Intent[1];
        BackendTestRunner.await(() -> (next[0] = splash.getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().equals(Dashboard.class.getName()));
        // The alarm id handed in as alarmId reaches the Dashboard as alertId.
        assertEquals(id, next[0].getIntExtra("alertId", 0));
    }

    @Test
    public void anAlarmTypeMutedNowArrivesSilentlyAndIsHiddenUnlessShownAnyway() throws Exception {
        Notification_subscriptionDTO mute = new Notification_subscriptionDTO();
        mute.type = 2;
        mute.mute_notification = true;
        mute.selected_option = 4;
        // The mute window runs from an hour before now to an hour after, in milliseconds, so the
        // pushes below fall inside it.
        mute.start_date_time = System.currentTimeMillis() - 3600000;
        mute.end_date_time = System.currentTimeMillis() + 3600000;
        new Notification_subscription().saveNotificationSubscriptionStatus(mute, CallTestSupport.DONE);
        // Saving is asynchronous; pushing before the setting is readable would test an unmuted
        // state.
        BackendTestRunner.await(() -> new Notification_subscription().GetNotificationStatus(2) != null);

        push("Alarm", alarm(501), "Message", "Hidden");
        assertTrue(shown().isEmpty());
        // Even a hidden alarm still publishes its receipt, and nextOn waits for it.
        broker.nextOn("100101/cmd/alarm_receive/7", "\"I\":501");

        mute.show_notification = true;
        new Notification_subscription().saveNotificationSubscriptionStatus(mute, CallTestSupport.DONE);
        BackendTestRunner.await(() -> new Notification_subscription().GetNotificationStatus(2).show_notification);
        push("Alarm", alarm(502), "Message", "Shown without sound");
        // With show_notification set, the alarm goes to the low channel, whose channel has no
        // sound.
        assertEquals(app.getString(R.string.al_notification_channel_id_low), shown().get(0).getChannelId());
        assertNull(notifications.getNotificationChannel(shown().get(0).getChannelId()).getSound());
    }

    @Test
    public void aCallRequestRingsForTheCallerLookedUpOnTheServerAndAByeBeforeAnswerRecordsAMissedCall() throws Exception {
        // In the background, the call is expected to ring through IncomingCallService instead of
        // an activity.
        onScreen(false);
        long ts = System.currentTimeMillis() / 1000;
        push("VOIPSignal", callRequest(3, "call-1", ts));

        Intent[] ring = new Intent[1];
        BackendTestRunner.await(() -> (ring[0] = shadowOf(app).getNextStartedService()) != null);
        assertEquals(IncomingCallService.class.getName(), ring[0].getComponent().getClassName());
        // The request carries only caller id 3, so the name here must come from the lookup on the
        // server.
        assertEquals("Edith Brown", ring[0].getStringExtra("callerName"));
        assertEquals("100101", ring[0].getStringExtra("clientId"));
        assertEquals("call-1", ring[0].getStringExtra("msgId"));
        // The start time reaches the service as the decimal string of the request's seconds
        // timestamp.
        assertEquals(String.valueOf(ts), ring[0].getStringExtra("call_start_time"));
        assertEquals("call-1", broker.next(CALL_TOPIC, "Ringing").getString("messageId"));

        // The bye uses the same messageId, 5 seconds later, before any answer.
        push("VOIPSignal", signal("bye", "", "call-1", ts + 5));
        ALApplicationContext state = (ALApplicationContext) app;
        assertFalse(state.isVOIPEngage());
        assertEquals(IncomingCallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The query covers ts to ts+5 with status 1 and expects exactly one stored missed call.
        List<VOIPDBObject> missed = new VOIPDBManager().getCallList(ts, ts + 5, 1);
        assertEquals(1, missed.size());
        assertEquals("Edith Brown", missed.get(0).caller_name);
        Notification notification = shown().get(0);
        assertEquals("Missed call", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Edith Brown call missed at "));
    }

    @Test
    public void aCallRequestThatHasExpiredDoesNotRingAndIsRecordedAsMissed() {
        onScreen(false);
        // The request is dated 70 seconds ago, which the test expects to count as expired.
        long stale = System.currentTimeMillis() / 1000 - 70;
        push("VOIPSignal", callRequest(3, "late-call", stale));
        // The query range is exactly the request's timestamp, so the missed record keeps that
        // start time.
        BackendTestRunner.await(() -> new VOIPDBManager().getCallList(stale, stale, 1).size() == 1);
        // No service was started, so nothing rang.
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(((ALApplicationContext) app).isVOIPEngage());
    }
}
