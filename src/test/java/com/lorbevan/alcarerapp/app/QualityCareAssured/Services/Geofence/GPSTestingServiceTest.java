/*
 * Starts GPSTestingService with one stored house, gives it a location fix through its listener and
 * checks that no notification is posted. A second test destroys the service right after starting
 * it, to show that teardown completes when no location client has connected.
 */
package com.lorbevan.alcarerapp.app.QualityCareAssured.Services.Geofence;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;

import com.lorbevan.alcarerapp.app.Installation.Model.InstallationManager;
import com.lorbevan.alcarerapp.app.Installation.ViewModel.Installation;
import com.lorbevan.alcarerapp.sdk.common.Helpers.IActionCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The GPS test: per fix, distance and accuracy for each house, whose notification is switched off. */
@RunWith(RobolectricTestRunner.class)
public class GPSTestingServiceTest {

    @Test
    public void startedByItsIntentItTakesFixesForEveryHouseAndShowsNothing() {
        Application app = RuntimeEnvironment.getApplication();
        Installation house = new Installation();
        house.id = 101;
        house.setClientId("100101");
        house.setLatitude(53.8008f);
        house.setLongitude(-1.5491f);
        house.setRadius(150);
        boolean[] stored = {false};
        // The stored flag is asserted without any wait, so the callback must run before
        // SaveInstallationList returns.
        new InstallationManager().SaveInstallationList(new Installation[]{house}, new IActionCallback() {
            @Override
            public void onSuccess(Object data) {
                stored[0] = true;
            }

            @Override
            public void onFailure(String message) {
                throw new AssertionError(message);
            }
        });
        assertTrue(stored[0]);

        // Calling create and then startCommand follows the system's order, so the service has
        // handled its start before the fix arrives.
        GPSTestingService service = Robolectric.buildService(GPSTestingService.class, new Intent(app, GPSTestingService.class))
                .create().startCommand(0, 1).get();
        Location fix = new Location("fused");
        // 53.801 is 0.0002 degrees north of the stored latitude, about 22 m, well inside the 150 m
        // radius. The accuracy is 12 m.
        fix.setLatitude(53.801);
        fix.setLongitude(-1.5491);
        fix.setAccuracy(12);
        service.onLocationChanged(fix);
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void stoppedBeforeItsClientConnectsItEndsCleanly() {
        Robolectric.buildService(GPSTestingService.class).create().startCommand(0, 1).destroy(); // Play services is not here
    }
}
