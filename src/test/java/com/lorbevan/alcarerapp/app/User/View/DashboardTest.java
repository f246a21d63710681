package com.lorbevan.alcarerapp.app.User.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.lorbevan.alcarerapp.BackendTestRunner;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Alert_Notifications.Fragments.Alerts;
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

/** The Dashboard hosts the tabs, opens what a tapped notification names, and signs out from More. */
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
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Dashboard.class)
                .putExtra("type", 2).putExtra("alertId", 501).putExtra("notification_receive_time", 5L);
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class, intent).setup().get();
        ViewPager pager = dashboard.findViewById(R.id.dashboard_view_pager);
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertTrue(dashboard.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof Alerts));
        Intent alert = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Alert_workflow.class.getName(), alert.getComponent().getClassName());
        assertEquals(501, alert.getIntExtra("alertId", 0));
    }

    @Test
    public void signingOutFromMoreClearsTheSessionAndDataAndOpensLogin() {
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
        shadowOf(Looper.getMainLooper()).idle();
        Fragment more = dashboard.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MoreFragment).findFirst().get();
        more.getView().findViewById(R.id.tv_signout).performClick();
        BackendTestRunner.await(() -> new TokenHelper().retrieveSessionToken().isEmpty());
        assertTrue(new InstallationManager().GetInstallationList().isEmpty());
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        while (next != null && !next.getComponent().getClassName().equals(LoginActivity.class.getName())) {
            next = shadowOf(dashboard).getNextStartedActivity();
        }
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
