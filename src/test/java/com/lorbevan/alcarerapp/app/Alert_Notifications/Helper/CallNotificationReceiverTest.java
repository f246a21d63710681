/*
 * Signs in through CallTestSupport before each test and closes its broker connections afterwards.
 * The test rings an incoming call and fires the first action of the call notification. It then
 * checks the busy message the observer catches on the call topic, the application's call flags,
 * the ringing service being stopped and the notifications cleared.
 */
package com.lorbevan.alcarerapp.app.Alert_Notifications.Helper;

import static com.lorbevan.alcarerapp.app.Alert_Notifications.CallTestSupport.CALL_TOPIC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import com.lorbevan.alcarerapp.BackendTestRunner;
import com.lorbevan.alcarerapp.app.Alert_Notifications.CallTestSupport;
import com.lorbevan.alcarerapp.app.Alert_Notifications.Services.Firebase.IncomingCallService;
import com.lorbevan.alcarerapp.app.Core.Helper.ALApplicationContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** "Reject" on the incoming-call notification. */
@RunWith(BackendTestRunner.class)
public class CallNotificationReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CallTestSupport broker;

    @Before
    public void signIn() {
        broker = CallTestSupport.signIn("alice.carer@example.com", "tok-alice-0001", "carer", 1, "Alice", "Carer");
    }

    @After
    public void signOut() throws Exception {
        broker.close();
    }

    @Test
    public void rejectTellsTheCallerBusyThroughTheServerAndStopsTheRinging() throws Exception {
        // ring returns only after IncomingCallService was started and created, so its notification
        // (looked up as id 1 below) is already posted.
        CallTestSupport.ring("call-4", System.currentTimeMillis() / 1000);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        shadowOf(notifications).getNotification(1).actions[0].actionIntent.send();
        // next blocks until a busy message sent from this device shows up on the call topic, and
        // takes it out of the observer's list.
        JSONObject busy = broker.next(CALL_TOPIC, "busy");
        assertEquals("call-4", busy.getString("messageId"));
        assertEquals(CallTestSupport.DEVICE, busy.getString("sourcedeviceId"));
        ALApplicationContext state = (ALApplicationContext) app;
        assertFalse(state.isVOIPEngage());
        // The test expects the answered flag to be true after a reject, and the engaged flag to be
        // false.
        assertTrue(state.getVOIPCallAnswered());
        assertEquals(IncomingCallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
