/*
 * Checks that ALBeaconService is declared in the manifest, because resolveService finds it, and
 * that a created instance throws UnsupportedOperationException when asked to bind.
 */
package com.lorbevan.alcarerapp.app.QualityCareAssured.Services.Beacon;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The beacon service: declared, not yet able to be bound. */
@RunWith(RobolectricTestRunner.class)
public class ALBeaconServiceTest {

    @Test
    public void itIsDeclaredButCannotBeBoundYet() {
        Application app = RuntimeEnvironment.getApplication();
        assertNotNull(app.getPackageManager().resolveService(new Intent(app, ALBeaconService.class), 0));
        // Building through Robolectric runs onCreate first, so the failure comes from onBind
        // itself and not from a skipped lifecycle step.
        ALBeaconService service = Robolectric.buildService(ALBeaconService.class).create().get();
        assertThrows(UnsupportedOperationException.class, () -> service.onBind(new Intent(app, ALBeaconService.class)));
    }
}
