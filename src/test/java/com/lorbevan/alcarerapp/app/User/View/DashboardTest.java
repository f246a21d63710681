/*
 * Checks the Dashboard's tab pager and how it reacts to a notification intent, to pushes and to
 * sign-out. The @Before method resets the backend, stores a carer session token, builds the
 * MQTTService, registers it with BackendTestRunner.bindable, and only then calls create. The tests
 * build the Dashboard with Robolectric, move the ViewPager by index, and idle the main looper so
 * page changes and fragment attachment finish before the toolbar or fragments are read. Two tests
 * use the AlertTestSupport helpers instead, which sign in and open the Dashboard themselves.
 */
package com.lorbevan.alcarerapp.app.User.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.lorbevan.alcarerapp.app.Alert_Notifications.AlertTestSupport.rows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.lorbevan.alcarerapp.BackendTestRunner;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Alert_Notifications.AlertTestSupport;
import com.lorbevan.alcarerapp.app.Alert_Notifications.CallTestSupport;
import com.lorbevan.alcarerapp.app.Alert_Notifications.Fragments.Alerts;
import com.lorbevan.alcarerapp.app.Alert_Notifications.Fragments.Notifications;
import com.lorbevan.alcarerapp.app.Alert_Notifications.View.Alert_workflow;
import com.lorbevan.alcarerapp.app.Installation.Model.InstallationManager;
import com.lorbevan.alcarerapp.app.Installation.ViewModel.Installation;
import com.lorbevan.alcarerapp.app.User.Fragments.MoreFragment;
import com.lorbevan.alcarerapp.sdk.common.Helpers.IActionCallback;
import com.lorbevan.alcarerapp.sdk.common.Helpers.TokenHelper;
import com.lorbevan.alcarerapp.sdk.connection.Mqtt.MQTTService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The Dashboard hosts the tabs, titles the selected one, reloads the one a push names, opens what a tapped notification names, and signs out from More. */
@RunWith(BackendTestRunner.class)
public class DashboardTest {

    private MQTTService mqtt;

    @Before
    public void signedInCarer() {
        BackendTestRunner.backend("reset");
        new TokenHelper().saveSessionToken("alice.carer@example.com", "tok-alice-0001", "carer", 1, "Alice", "Carer");
        ServiceController<MQTTService> service = Robolectric.buildService(MQTTService.class);
        mqtt = service.get();
        BackendTestRunner.bindable(mqtt);
        service.create();
    }

    @Test
    public void aTappedAlarmNotificationOpensTheAlertsTabAndTheAlert() {
        // The extras describe a tapped alarm notification: type 2 with alert 501; the receive time
        // extra is a long, hence 5L.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Dashboard.class)
                .putExtra("type", 2).putExtra("alertId", 501).putExtra("notification_receive_time", 5L);
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class, intent).setup().get();
        ViewPager pager = dashboard.findViewById(R.id.dashboard_view_pager);
        // Five pages, with the intent's alarm selecting index 1, which holds the Alerts fragment.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertTrue(dashboard.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof Alerts));
        // The Dashboard itself starts Alert_workflow for the named alert, so it is the next
        // started activity.
        Intent alert = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Alert_workflow.class.getName(), alert.getComponent().getClassName());
        assertEquals(501, alert.getIntExtra("alertId", 0));
    }

    @Test
    public void signingOutFromMoreClearsTheSessionAndDataAndOpensLogin() {
        // One stored installation gives sign-out something to clear; the save callbacks ignore the
        // outcome.
        Installation home = new Installation();
        home.id = 101;
        new InstallationManager().SaveInstallationList(new Installation[]{home}, new IActionCallback() {
            @Override
            public void onSuccess(Object data) {
            }

            @Override
            public void onFailure(String message) {
            }
        });
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        ((ViewPager) dashboard.findViewById(R.id.dashboard_view_pager)).setCurrentItem(4);
        // Index 4 is the More tab; idling lets the pager attach its fragment before the fragment
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment more = dashboard.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MoreFragment).findFirst().get();
        more.getView().findViewById(R.id.tv_signout).performClick();
        // Waits until the session token is empty before checking that the installation list was
        // cleared too.
        BackendTestRunner.await(() -> new TokenHelper().retrieveSessionToken().isEmpty());
        assertTrue(new InstallationManager().GetInstallationList().isEmpty());
        // Other activities may be started before LoginActivity, so started intents are drained
        // until the login one is found; next is null if none was started.
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        while (next != null && !next.getComponent().getClassName().equals(LoginActivity.class.getName())) {
            next = shadowOf(dashboard).getNextStartedActivity();
        }
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aPushReloadsTheOpenTabItNames() {
        // Tab 2 holds the Notifications fragment, and the wait ensures its first rows have loaded.
        Dashboard dashboard = AlertTestSupport.dashboard(AlertTestSupport.signIn(false));
        Notifications messages = AlertTestSupport.tab(dashboard, 2, Notifications.class);
        BackendTestRunner.await(() -> !rows(messages).isEmpty());
        // The count before the call lets the check expect exactly one new row.
        int before = rows(messages).size();
        // Edith calls and hangs up before an answer
        long ts = System.currentTimeMillis() / 1000;
        CallTestSupport.ring("call-9", ts);
        // A bye signal five seconds after the ring, with no answer, must add a Missed call row at
        // the top of the list.
        CallTestSupport.push("VOIPSignal", CallTestSupport.signal("bye", "", "call-9", ts + 5));
        BackendTestRunner.await(() -> rows(messages).size() == before + 1);
        assertEquals("Missed call", rows(messages).get(0));

        // an alarm pushed with no MQTT message beside it
        Alerts alerts = AlertTestSupport.tab(dashboard, 1, Alerts.class);
        // Three alerts are expected before the new alarm is raised, so the next check sees an
        // added row.
        BackendTestRunner.await(() -> rows(alerts).size() == 3);
        int id = (Integer) BackendTestRunner.backend("raiseAlarm", 101, 14, 2, "Smoke alarm", "Smoke in the kitchen");
        CallTestSupport.push("Alarm", "{\"I\":" + id + ",\"II\":101,\"PI\":14,\"PN\":\"Smoke alarm\",\"AS\":1,\"PT\":2,\"D\":{\"AS\":1}}",
                "Message", "Smoke in the kitchen");
        BackendTestRunner.await(() -> rows(alerts).contains("Smoke alarm"));
    }

    @Test
    public void theToolbarNamesTheSelectedTab() {
        Dashboard dashboard = AlertTestSupport.dashboard(AlertTestSupport.signIn(false));
        ViewPager pager = dashboard.findViewById(R.id.dashboard_view_pager);
        Toolbar toolbar = dashboard.findViewById(R.id.action_bar);
        assertEquals("Brown residence", toolbar.getTitle().toString());
        // Parallel arrays: selecting each index in tabs must show the title at the same position;
        // index 0 takes the installation's name.
        int[] tabs = {1, 0, 4};
        String[] titles = {"Alerts", "Brown residence", "More"};
        for (int i = 0; i < tabs.length; i++) {
            pager.setCurrentItem(tabs[i]);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(titles[i], toolbar.getTitle().toString());
        }
    }
}
