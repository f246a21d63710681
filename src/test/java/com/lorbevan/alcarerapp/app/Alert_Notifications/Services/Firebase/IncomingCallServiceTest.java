/*
 * Checks the notification that the ringing service posts for an incoming call, and the service's
 * 60-second no-answer timeout, run under the backend test runner. Each test signs in through
 * CallTestSupport, which returns the broker handle used to read what the app publishes on the call
 * topic, and closes it afterwards. CallTestSupport.ring starts the service for a message id and a
 * start time in epoch seconds. The first test inspects the channel, the notification posted under
 * id 1 and, through target, each of its pending intents. The other tests advance the main looper's
 * clock so the delayed timeout fires without real waiting.
 */
package com.lorbevan.alcarerapp.app.Alert_Notifications.Services.Firebase;

import static com.lorbevan.alcarerapp.app.Alert_Notifications.CallTestSupport.CALL_TOPIC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.os.Looper;

import com.lorbevan.alcarerapp.BackendTestRunner;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Alert_Notifications.CallTestSupport;
import com.lorbevan.alcarerapp.app.Alert_Notifications.Helper.CallNotificationReceiver;
import com.lorbevan.alcarerapp.app.Alert_Notifications.Model.VOIPDBManager;
import com.lorbevan.alcarerapp.app.Alert_Notifications.View.CallingScreen;
import com.lorbevan.alcarerapp.app.Alert_Notifications.View.VOIPCall;
import com.lorbevan.alcarerapp.app.Core.Helper.ALApplicationContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPendingIntent;

import java.time.Duration;

/** The incoming-call notification, shown while the app is in the background. */
@RunWith(BackendTestRunner.class)
public class IncomingCallServiceTest {
    /**
     * The shadow's flags are masked with FLAGS before comparing, so other flags may also be set,
     * but dropping either update-current or immutable fails the check.
     */
    private static final int FLAGS = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    /**
     * Assigned by signIn before each test and closed by signOut after it, so each test starts with
     * a fresh session.
     */
    private CallTestSupport broker;

    @Before
    public void signIn() {
        broker = CallTestSupport.signIn("alice.carer@example.com", "tok-alice-0001", "carer", 1, "Alice", "Carer");
    }

    @After
    public void signOut() throws Exception {
        broker.close();
    }

    /**
     * Checks one pending intent of the call notification: both required flags, whether it starts
     * an activity (true) or sends a broadcast (false), and that it names the ringing call by
     * client id and message id. It returns the saved intent so the caller can check its component
     * and action.
     */
    private static Intent target(PendingIntent pending, boolean activity) {
        ShadowPendingIntent shadow = shadowOf(pending);
        assertEquals(FLAGS, shadow.getFlags() & FLAGS);
        assertEquals(activity, shadow.isActivityIntent());
        assertEquals("100101", shadow.getSavedIntent().getStringExtra("VOIPClientId"));
        assertEquals("call-2", shadow.getSavedIntent().getStringExtra("VOIPMsgId"));
        return shadow.getSavedIntent();
    }

    @Test
    public void theCallRingsOnTheCallChannelWithAnswerAndRejectAndTheFullScreenCallScreen() {
        // Start time is in seconds, as the service receives it, not milliseconds.
        CallTestSupport.ring("call-2", System.currentTimeMillis() / 1000);

        NotificationChannel channel = ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("Beanbag_channel_id1");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertEquals(2131755012, R.raw.ringing);
        // The channel sound URI is built from the package name and the raw resource id, so the
        // expected string follows that id.
        assertEquals("android.resource://" + app.getPackageName() + "/" + R.raw.ringing, channel.getSound().toString());
        assertEquals(AudioAttributes.USAGE_NOTIFICATION_RINGTONE, channel.getAudioAttributes().getUsage());

        Notification call = notifications.getNotification(1);
        assertEquals("Beanbag_channel_id1", call.getChannelId());
        assertEquals("Incoming call", call.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Edith Brown", call.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Notification.CATEGORY_CALL, call.category);
        // The full-screen intent must be an activity intent that opens the calling screen
        // directly.
        assertEquals(CallingScreen.class.getName(), target(call.fullScreenIntent, true).getComponent().getClassName());
        assertEquals("Reject", call.actions[0].title.toString());
        // Reject is a broadcast to the receiver, which has no screen, while Answer below is an
        // activity intent that opens the call with isCallAnswered set.
        Intent reject = target(call.actions[0].actionIntent, false);
        assertEquals(CallNotificationReceiver.class.getName(), reject.getComponent().getClassName());
        assertEquals("ALApplication.CarerApp.REJECT_CALL", reject.getAction());
        assertEquals("Answer", call.actions[1].title.toString());
        Intent answer = target(call.actions[1].actionIntent, true);
        assertEquals(VOIPCall.class.getName(), answer.getComponent().getClassName());
        assertTrue(answer.getBooleanExtra("isCallAnswered", false));
    }

    @Test
    public void aCallNobodyAnswersIn60SecondsIsReportedNoAnswerAndRecordedAsMissed() throws Exception {
        long ts = System.currentTimeMillis() / 1000;
        IncomingCallService service = CallTestSupport.ring("call-3", ts);
        // The service announces Ringing as it starts; that message is read first, so the NoAnswer
        // read later comes after it.
        broker.next(CALL_TOPIC, "Ringing");

        // Sixty seconds of looper time run the timeout posted when ringing began.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("call-3", broker.next(CALL_TOPIC, "NoAnswer").getString("messageId"));
        // The service stops itself after the timeout, so the test polls instead of asserting at
        // once.
        BackendTestRunner.await(() -> shadowOf(service).isStoppedBySelf());
        assertFalse(((ALApplicationContext) app).isVOIPEngage());
        // The missed call is stored under the ring's start time, so a query from ts to ts finds
        // it.
        assertEquals("Edith Brown", new VOIPDBManager().getCallList(ts, ts, 1).get(0).caller_name);
        // Found by its title among all notifications, since no notification id is asserted for it.
        Notification missed = notifications.getAllNotifications().stream()
                .filter(n -> "Missed call".equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().get();
        assertTrue(missed.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Edith Brown call missed at "));
    }

    @Test
    public void aSecondInvitationToTheRingingServiceIsReportedNoAnswer60SecondsAfterItself() throws Exception {
        long ts = System.currentTimeMillis() / 1000;
        IncomingCallService service = CallTestSupport.ring("call-3", ts);
        // Timeline: the first ring starts at 0 s and the second invitation arrives at 30 s with a
        // start time of ts + 30.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Called directly with start id 2, as the system would deliver a second start to the
        // running service.
        service.onStartCommand(new Intent(app, IncomingCallService.class).putExtra("callerName", "Edith Brown")
                .putExtra("clientId", "100101").putExtra("msgId", "call-4").putExtra("call_start_time", String.valueOf(ts + 30)), 0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // At 60 s the first call's timeout would have fired, but nothing is reported, so the
        // second invitation restarted the timer.
        assertFalse(broker.got(CALL_TOPIC, "NoAnswer"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // At 90 s, 60 seconds after the second invitation, NoAnswer names the newer message id.
        assertEquals("call-4", broker.next(CALL_TOPIC, "NoAnswer").getString("messageId"));
    }
}
