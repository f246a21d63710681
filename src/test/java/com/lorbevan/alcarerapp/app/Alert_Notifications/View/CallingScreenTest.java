/*
 * Covers the incoming-call activity as the call notification's full-screen intent opens it: the
 * ringtone, answering, rejecting, and a caller who hangs up. Before each test the session is
 * signed in and the media player shadows are set up, and every player created is collected in
 * ringtones. After each test any screen not yet destroyed is torn down and the broker closed. The
 * broker reads what the app publishes on the call topic, and CallTestSupport injects the peer's
 * signals and pushes.
 */
package com.lorbevan.alcarerapp.app.Alert_Notifications.View;

import static com.lorbevan.alcarerapp.app.Alert_Notifications.CallTestSupport.CALL_TOPIC;
import static com.lorbevan.alcarerapp.app.Alert_Notifications.CallTestSupport.DEVICE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.TextView;

import com.lorbevan.alcarerapp.BackendTestRunner;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Alert_Notifications.CallTestSupport;
import com.lorbevan.alcarerapp.app.Alert_Notifications.Model.VOIPDBManager;
import com.lorbevan.alcarerapp.app.Core.Helper.ALApplicationContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The incoming-call screen: ringing, answer, reject, and a caller who hangs up first. */
@RunWith(BackendTestRunner.class)
public class CallingScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the create listener in creation order, so entry 0 is the first player made in a
     * test, the ringtone.
     */
    private final List<MediaPlayer> ringtones = new ArrayList<>();
    /**
     * Every screen built is tracked so signOut can destroy those the test left running.
     */
    private final List<ActivityController<CallingScreen>> screens = new ArrayList<>();
    private CallTestSupport broker;

    @Before
    public void signIn() {
        broker = CallTestSupport.signIn("alice.carer@example.com", "tok-alice-0001", "carer", 1, "Alice", "Carer");
        // Every media source reports a 3000 ms duration with no preparation delay, so the ringtone
        // can be prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> ringtones.add(player));
    }

    @After
    public void signOut() throws Exception {
        for (ActivityController<CallingScreen> screen : screens) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        broker.close();
    }

    /** The screen as the incoming-call notification opens it (its full-screen intent). */
    private ActivityController<CallingScreen> open(String messageId) {
        CallTestSupport.ring(messageId, System.currentTimeMillis() / 1000);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = shadowOf(shadowOf(notifications).getNotification(1).fullScreenIntent).getSavedIntent();
        ActivityController<CallingScreen> controller = Robolectric.buildActivity(CallingScreen.class, intent).setup();
        screens.add(controller);
        CallingScreen screen = controller.get();
        assertEquals("Edith Brown", ((TextView) screen.findViewById(R.id.tv_VOIP_caller_name)).getText().toString());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(ringtones.get(0)).getState());
        assertTrue(ringtones.get(0).isLooping());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        return controller;
    }

    @Test
    public void answerStopsTheRingingAndOpensTheCallForThisRequest() throws Exception {
        CallingScreen screen = open("call-5").get();
        // The Ringing reply names this device as its source.
        assertEquals(DEVICE, broker.next(CALL_TOPIC, "Ringing").getString("sourcedeviceId"));

        screen.findViewById(R.id.answer).performClick();
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(ringtones.get(0)).getState());
        assertTrue(screen.isFinishing());
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(VOIPCall.class.getName(), call.getComponent().getClassName());
        assertTrue(call.getBooleanExtra("isCallAnswered", false));
        assertEquals("100101", call.getStringExtra("VOIPClientId"));
        assertEquals("call-5", call.getStringExtra("VOIPMsgId"));
        // Answering sets the application-wide answered flag as well as opening the call.
        assertTrue(((ALApplicationContext) app).getVOIPCallAnswered());
    }

    @Test
    public void rejectTellsTheCallerBusyAndClosesWithoutAnotherBye() throws Exception {
        ActivityController<CallingScreen> controller = open("call-6");
        CallingScreen screen = controller.get();

        screen.findViewById(R.id.reject).performClick();
        // Reject replies Busy with the rejected call's message id and stops the ringtone before
        // the screen finishes.
        assertEquals("call-6", broker.next(CALL_TOPIC, "Busy").getString("messageId"));
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(ringtones.get(0)).getState());
        assertTrue(screen.isFinishing());
        assertFalse(((ALApplicationContext) app).isVOIPEngage());
        // Destroying after a reject sends no bye, and the player ends up in END.
        controller.pause().stop().destroy();
        assertFalse(broker.got(CALL_TOPIC, "bye"));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ringtones.get(0)).getState());
    }

    @Test
    public void aCallerWhoHangsUpWhileItRingsLeavesAMissedCallAndOneWhoHungUpBeforeItShowedClosesItAtOnce() throws Exception {
        long ts = System.currentTimeMillis() / 1000;
        CallingScreen screen = open("call-7").get();
        broker.next(CALL_TOPIC, "Ringing");
        // A bye from the peer while ringing finishes the screen, shows a toast and stores the call
        // in the call list.
        CallTestSupport.peerSays("bye", "", "call-7");
        BackendTestRunner.await(screen::isFinishing);
        assertEquals("Call missed", ShadowToast.getTextOfLatestToast());
        assertEquals("Edith Brown", new VOIPDBManager().getCallList(ts, ts + 60, 1).get(0).caller_name);

        // With the app on screen the push opens the screen itself; the bye comes before it shows.
        CallTestSupport.onScreen(true);
        CallTestSupport.push("VOIPSignal", CallTestSupport.callRequest(3, "call-8", ts));
        Intent[] opened = new Intent[1];
        BackendTestRunner.await(() -> (opened[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(CallingScreen.class.getName(), opened[0].getComponent().getClassName());
        // The bye, stamped two seconds later, arrives before the screen is built, so the screen
        // finishes during setup and the call is no longer engaged.
        CallTestSupport.push("VOIPSignal", CallTestSupport.signal("bye", "", "call-8", ts + 2));
        screens.add(Robolectric.buildActivity(CallingScreen.class, opened[0]).setup());
        assertTrue(screens.get(1).get().isFinishing());
        assertFalse(((ALApplicationContext) app).isVOIPEngage());
    }
}
