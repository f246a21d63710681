/*
 * Tests the Messages tab. openWithAMissedCall clears the phone's stored call records and saves one
 * call made a minute ago. It then opens the tab and waits for three rows: that call and the
 * backend's two notifications. The tests check order, taps and the settings menu, then swipe rows
 * with made-up touch events to cover undo, archiving on the server and deleting the phone's call
 * record. The messages field is set only by openWithAMissedCall, so each test calls it first.
 */
package com.lorbevan.alcarerapp.app.Alert_Notifications.Fragments;

import static com.lorbevan.alcarerapp.app.Alert_Notifications.AlertTestSupport.rows;
import static com.lorbevan.alcarerapp.app.Alert_Notifications.AlertTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.lorbevan.alcarerapp.BackendTestRunner;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Alert_Notifications.AlertTestSupport;
import com.lorbevan.alcarerapp.app.Alert_Notifications.Model.VOIPDBManager;
import com.lorbevan.alcarerapp.app.Alert_Notifications.Model.VOIPDBObject;
import com.lorbevan.alcarerapp.app.Alert_Notifications.View.Alert_workflow;
import com.lorbevan.alcarerapp.app.Alert_Notifications.View.notification_subscribtion;
import com.lorbevan.alcarerapp.app.Core.Database.Realm.RealmUtil;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.Duration;
import java.util.Arrays;

import io.realm.Realm;

/** The Messages tab of the Dashboard: notifications and missed calls, archived by a swipe. */
@RunWith(BackendTestRunner.class)
public class NotificationsTest {

    private Notifications messages;

    /** Alice, with a call from Edith missed a minute ago, opens the Messages tab. */
    private void openWithAMissedCall() throws Exception {
        Intent dashboard = AlertTestSupport.signIn(false);
        // Every stored call record is deleted inside one transaction, so records left in Realm by
        // another test cannot add rows.
        Realm realm = RealmUtil.realm();
        realm.beginTransaction();
        realm.delete(VOIPDBObject.class);
        realm.commitTransaction();
        RealmUtil.close(realm);
        VOIPDBObject call = new VOIPDBObject();
        call.realmSet$messageId("call-1");
        call.realmSet$caller_name("Edith Brown");
        // Status 1 is the status value that getCallList is queried with in these tests; the start
        // time is in epoch seconds, 60 s ago.
        call.realmSet$status(1);
        call.realmSet$call_start_time(System.currentTimeMillis() / 1000 - 60);
        new VOIPDBManager().SaveCallDetail(call);
        messages = AlertTestSupport.tab(AlertTestSupport.dashboard(dashboard), 2, Notifications.class);
        // Three rows: the saved call plus the two notifications on the backend.
        BackendTestRunner.await(() -> rows(messages).size() == 3);
    }

    private RecyclerView list() {
        return messages.getView().findViewById(R.id.rvAlerts);
    }

    @Test
    public void missedCallsComeFirstAmongTheHomesNotifications() throws Exception {
        openWithAMissedCall();
        assertEquals(Arrays.asList("Missed call", "Window open", "Low battery"), rows(messages));
        assertEquals("Messages", ((Toolbar) messages.getActivity().findViewById(R.id.action_bar)).getTitle().toString());
        assertTrue(texts(list().getChildAt(0)).contains("Edith Brown missed call"));

        list().getChildAt(0).performClick();
        // A missed-call row starts no activity when tapped.
        assertNull(shadowOf(messages.getActivity()).getNextStartedActivity());
        list().getChildAt(1).performClick();
        Intent open = shadowOf(messages.getActivity()).getNextStartedActivity();
        assertEquals(Alert_workflow.class.getName(), open.getComponent().getClassName());
        assertEquals(505, open.getIntExtra("alertId", 0));
        assertTrue(open.getBooleanExtra("isFromEvents", false));

        shadowOf(messages.getActivity()).clickMenuItem(R.id.action_settings);
        Intent settings = shadowOf(messages.getActivity()).getNextStartedActivity();
        assertEquals(notification_subscribtion.class.getName(), settings.getComponent().getClassName());
        // The Messages tab passes SettingFor 1, where Alerts passes 2.
        assertEquals(1, settings.getIntExtra("SettingFor", 0));
    }

    /** Drags a row to the left across the list, as the user's finger does. */
    private void swipe(int row) {
        View item = list().getChildAt(row);
        // The touch runs through the row's vertical centre, so the gesture lands on that row.
        float y = item.getTop() + item.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        list().dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 300, y, 0));
        // Fifteen moves go from x 280 down to 0 in steps of 20, at event times time+20 up to
        // time+300 ms, and then the finger lifts at time+400.
        for (int x = 280; x >= 0; x -= 20) {
            list().dispatchTouchEvent(MotionEvent.obtain(time, time + 300 - x, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list().dispatchTouchEvent(MotionEvent.obtain(time, time + 400, MotionEvent.ACTION_UP, 0, y, 0));
        // Idling one second lets the swipe animation and the row removal run before the caller
        // reads the rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void aSwipeArchivesTheSwipedRowUnlessUndone() throws Exception {
        openWithAMissedCall();
        View window = messages.getActivity().getWindow().getDecorView();
        swipe(1);
        assertEquals(Arrays.asList("Missed call", "Low battery"), rows(messages));
        // The swipe only hides the row for now; the snackbar offers UNDO, and the row comes back
        // when it is clicked.
        assertTrue(texts(window).contains(" notification archived!"));
        AlertTestSupport.withText(window, "UNDO").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("Missed call", "Window open", "Low battery"), rows(messages));

        // left alone, the snackbar goes and the message is archived on the server
        swipe(1);
        // Four seconds of idling let the snackbar go away without UNDO, which is what lets the
        // archive go ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        AlertTestSupport.pullToRefresh(messages);
        BackendTestRunner.await(() -> rows(messages).equals(Arrays.asList("Missed call", "Low battery")));
        // A failed archive call would show a dialog, and the test expects none.
        assertNull(AlertTestSupport.dialogMessage());

        // a missed call has no server row: its record on the phone goes
        swipe(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // A range from 0 to Long.MAX_VALUE covers every start time, so an empty result means the
        // call record is gone.
        assertTrue(new VOIPDBManager().getCallList(0, Long.MAX_VALUE, 1).isEmpty());
        AlertTestSupport.pullToRefresh(messages);
        BackendTestRunner.await(() -> rows(messages).equals(Arrays.asList("Low battery")));
    }
}
