/*
 * Launches SplashActivity after a backend reset and a saved session. It then collects the services
 * it starts until ManageGeofenceService appears, runs that service from the same intent, and waits
 * for it to stop itself.
 */
package com.lorbevan.alcarerapp.app.QualityCareAssured.Services.Geofence;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.lorbevan.alcarerapp.BackendTestRunner;
import com.lorbevan.alcarerapp.app.Core.View.SplashActivity;
import com.lorbevan.alcarerapp.sdk.common.Helpers.TokenHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Registering the houses' geofences: started once the launcher has the houses; Play services is not here. */
@RunWith(BackendTestRunner.class)
public class ManageGeofenceServiceTest {

    @Test
    public void theLauncherStartsItAndWithoutPlayServicesItStopsItself() {
        Application app = RuntimeEnvironment.getApplication();
        BackendTestRunner.backend("reset");
        // Every permission the launcher may ask for is granted beforehand, so no permission prompt
        // stops it before it starts the service.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE);
        new TokenHelper().saveSessionToken("alice.carer@example.com", "tok-alice-0001", "carer", 1, "Alice", "Carer");
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent[] start = {null};
        BackendTestRunner.await(() -> {
            // Each poll drains the queue of started services. start[0] takes the latest
            // ManageGeofenceService start and stays unchanged for every other service.
            for (Intent next = shadowOf(app).getNextStartedService(); next != null; next = shadowOf(app).getNextStartedService()) {
                start[0] = next.getComponent().getClassName().equals(ManageGeofenceService.class.getName()) ? next : start[0];
            }
            return start[0] != null;
        });
        // Building the service from the captured intent gives it whatever extras the launcher put
        // in.
        ServiceController<ManageGeofenceService> service = Robolectric.buildService(ManageGeofenceService.class, start[0])
                .create().startCommand(0, 1);
        BackendTestRunner.await(() -> shadowOf(service.get()).isStoppedBySelf());
    }
}
