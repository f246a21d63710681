/*
 * Tests the Dashboard's Alerts tab against the test backend that BackendTestRunner serves. Each
 * test signs in through AlertTestSupport, opens the tab, and waits for the list to load before it
 * asserts anything, because the rows arrive asynchronously. The first test changes one backend
 * alarm record by reflection and checks row order, texts, acknowledgement lines and the date
 * label. It then follows a row tap and the settings menu to the activities they start, and empties
 * the backend to reach the empty state. The second test sends broker messages through deliver and
 * a backend publish, and checks which topics make the Alerts and Messages lists reload.
 */
package com.lorbevan.alcarerapp.app.Alert_Notifications.Fragments;

import static com.lorbevan.alcarerapp.app.Alert_Notifications.AlertTestSupport.deliver;
import static com.lorbevan.alcarerapp.app.Alert_Notifications.AlertTestSupport.rows;
import static com.lorbevan.alcarerapp.app.Alert_Notifications.AlertTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.lorbevan.alcarerapp.BackendTestRunner;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Alert_Notifications.AlertTestSupport;
import com.lorbevan.alcarerapp.app.Alert_Notifications.View.Alert_workflow;
import com.lorbevan.alcarerapp.app.Alert_Notifications.View.notification_subscribtion;
import com.lorbevan.alcarerapp.app.User.View.Dashboard;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/** The Alerts tab of the Dashboard. */
@RunWith(BackendTestRunner.class)
public class AlertsTest {

    @Test
    public void listsTheActiveAlertsOfTheUsersHomes() throws Exception {
        Intent signedIn = AlertTestSupport.signIn(false);
        // Harold's panic alert, raised yesterday, was closed just now
        Object panic = AlertTestSupport.backendData("alarms").get(2);
        // The backend record is held as a plain Object, so its field is reached by reflection. The
        // value is in epoch seconds (milliseconds / 1000), which makes the third row's
        // acknowledgement line start with "Alert closed at " further down.
        Field closed = panic.getClass().getDeclaredField("restoration_time");
        closed.setAccessible(true);
        closed.setLong(panic, System.currentTimeMillis() / 1000);
        // The fragment is found by tab position and class through AlertTestSupport; the Messages
        // test uses position 2 for Notifications.
        Alerts alerts = AlertTestSupport.tab(AlertTestSupport.dashboard(signedIn), 1, Alerts.class);
        // Without this wait the assertions would read a list that the backend reply has not filled
        // yet.
        BackendTestRunner.await(() -> rows(alerts).size() == 3);
        assertEquals(Arrays.asList("Fall detected", "Front door open", "Panic button pressed"), rows(alerts));
        assertEquals("Alerts", ((Toolbar) alerts.getActivity().findViewById(R.id.action_bar)).getTitle().toString());
        RecyclerView list = alerts.getView().findViewById(R.id.rvAlerts);
        assertTrue(texts(list.getChildAt(0)).contains("A fall was detected in the living room"));
        // The first row has no acknowledgement, so its acknowledgement view is GONE rather than
        // empty text.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.tv_Alert_AckUser).getVisibility());
        assertEquals("Thank you. Please add comments any time.", ackLine(list, 1));
        assertTrue(ackLine(list, 2), ackLine(list, 2).startsWith("Alert closed at "));
        // The third row's label is the "MMM dd" form of the moment 86400000 ms (24 hours) before
        // now, in the default locale on both sides.
        assertEquals(new SimpleDateFormat("MMM dd").format(new Date(System.currentTimeMillis() - 86400000L)),
                ((TextView) list.getChildAt(2).findViewById(R.id.tv_alert_time)).getText().toString());

        list.getChildAt(0).performClick();
        // getNextStartedActivity consumes the intent, so the menu check below sees only the
        // settings activity.
        Intent open = shadowOf(alerts.getActivity()).getNextStartedActivity();
        assertEquals(Alert_workflow.class.getName(), open.getComponent().getClassName());
        assertEquals(501, open.getIntExtra("alertId", 0));

        shadowOf(alerts.getActivity()).clickMenuItem(R.id.action_settings);
        Intent settings = shadowOf(alerts.getActivity()).getNextStartedActivity();
        assertEquals(notification_subscribtion.class.getName(), settings.getComponent().getClassName());
        // Alerts opens the subscription screen with SettingFor 2; the Messages tab passes 1.
        assertEquals(2, settings.getIntExtra("SettingFor", 0));

        // nothing left on the server: a pull shows the empty state
        AlertTestSupport.backendData("alarms").clear();
        // The empty view shows only after a fresh pull; clearing the backend list alone does not
        // change what is on screen.
        AlertTestSupport.pullToRefresh(alerts);
        TextView empty = alerts.getView().findViewById(R.id.empty_view);
        BackendTestRunner.await(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("No alerts", empty.getText().toString());
        assertEquals(View.GONE, list.getVisibility());
    }

    /**
     * Reads the acknowledgement text of a laid-out child, so the row index matches list position
     * only while every row is attached.
     */
    private static String ackLine(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.tv_Alert_AckUser)).getText().toString();
    }

    @Test
    public void alarmAndAcknowledgementMessagesRefreshTheLists() {
        Dashboard dashboard = AlertTestSupport.dashboard(AlertTestSupport.signIn(false));
        Alerts alerts = AlertTestSupport.tab(dashboard, 1, Alerts.class);
        Notifications messages = AlertTestSupport.tab(dashboard, 1, Notifications.class);
        BackendTestRunner.await(() -> rows(alerts).size() == 3);
        // The backend returns the new alarm's id as an Integer, and the announcement below carries
        // that id.
        int smoke = (Integer) BackendTestRunner.backend("raiseAlarm", 101, 14, 2, "Smoke alarm", "Smoke in the kitchen");
        String announcement = "{\"I\":" + smoke + ",\"II\":101,\"PI\":14,\"PN\":\"Smoke alarm\",\"AS\":1,\"PT\":2}";

        // a topic the tab did not subscribe to changes nothing
        deliver("100101/cmd/alarm_receive/14", announcement);
        // A negative check cannot await a change, so the test sleeps and then drains the main
        // looper, letting any reload finish before it asserts that the count is still 3.
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, rows(alerts).size());

        deliver("100101/cmd/alarm", announcement);
        // On the subscribed topic the list reloads to four rows, with the new alarm at the top.
        // That pushes the fall alert down to row 1, which the acknowledgement check below reads.
        BackendTestRunner.await(() -> rows(alerts).size() == 4);
        assertEquals("Smoke alarm", rows(alerts).get(0));

        // another carer accepts the fall alert; only the acknowledgement reaches this device
        String ack = "{\"I\":501,\"II\":101,\"PI\":11,\"AS\":2,\"D\":{\"AT\":2,\"R\":\"\",\"DUI\":2}}";
        // The server-side state is updated by the publish, while the device receives only the
        // alarm_ack message through deliver.
        BackendTestRunner.backend("publish", "100101/cmd/alarm/11", ack);
        deliver("100101/cmd/alarm_ack/11", ack);
        RecyclerView list = alerts.getView().findViewById(R.id.rvAlerts);
        BackendTestRunner.await(() -> "Mark Manager has responded".equals(ackLine(list, 1)));

        // the Messages tab listens for its own alarms as well
        BackendTestRunner.backend("raiseAlarm", 102, 23, 1, "Fridge door open", "The fridge door is open");
        // The body is an empty object, so this reload depends on the topic alone, and the new row
        // comes from the server.
        deliver("100102/cmd/alarm", "{}");
        BackendTestRunner.await(() -> rows(messages).contains("Fridge door open"));
    }
}
