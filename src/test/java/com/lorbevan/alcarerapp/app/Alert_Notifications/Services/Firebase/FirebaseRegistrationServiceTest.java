package com.lorbevan.alcarerapp.app.Alert_Notifications.Services.Firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lorbevan.alcarerapp.BackendTestRunner;
import com.lorbevan.alcarerapp.app.Alert_Notifications.CallTestSupport;
import com.lorbevan.alcarerapp.sdk.common.Helpers.TokenHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Push token: kept when the push service hands it over, uploaded to /api/mobile on start. */
@RunWith(BackendTestRunner.class)
public class FirebaseRegistrationServiceTest {

    @Before
    public void signIn() {
        BackendTestRunner.backend("reset");
        new TokenHelper().saveSessionToken("alice.carer@example.com", "tok-alice-0001", "carer", 1, "Alice", "Carer");
    }

    /** Runs the registration service as SplashActivity starts it. */
    private static void register() {
        Robolectric.buildService(FirebaseRegistrationService.class,
                new Intent(RuntimeEnvironment.getApplication(), FirebaseRegistrationService.class)
                        .putExtra("isforceSync", false)).create().startCommand(0, 1);
    }

    @Test
    public void theTokenIsMarkedSyncedOnlyOnceTheServerAcceptedItSoAFailedUploadIsTriedAgain() {
        TokenHelper tokens = new TokenHelper();
        Robolectric.buildService(FirebseMessageService.class).create().get().onNewToken("fcm-token-1");
        assertEquals("fcm-token-1", tokens.retrieveFirebaseToken());
        assertFalse(tokens.isFirebaseTokenSynced());

        // The session ran out: the server refuses the upload (HTTP 401), and the token stays unsynced.
        BackendTestRunner.backend("expireToken", "tok-alice-0001");
        register();
        CallTestSupport.settle();
        assertFalse(tokens.isFirebaseTokenSynced());

        // Signed in again, the next start uploads it and the server's answer marks it synced.
        BackendTestRunner.backend("reset");
        register();
        BackendTestRunner.await(tokens::isFirebaseTokenSynced);
        assertTrue(tokens.isFirebaseTokenSynced());
    }
}
