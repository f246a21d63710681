/*
 * Pushes the device's Firebase token to the backend from an intent-driven service. When an intent
 * arrives, TokenHelper supplies the stored token, its synced flag and the login id.
 * FirebaseController.saveFirebaseToken is called only when a token exists, a login id is present,
 * and either the token is unsynced or the intent carries isforceSync=true. The callback marks the
 * token synced only on a non-error response, so failures leave it to be retried by a later intent.
 */
package com.lorbevan.alcarerapp.app.Alert_Notifications.Services.Firebase;

import android.content.Intent;

import com.lorbevan.alcarerapp.app.Alert_Notifications.Controller.FirebaseController;
import com.lorbevan.alcarerapp.app.Alert_Notifications.ViewModel.FirebaseResponse;
import com.lorbevan.alcarerapp.app.Core.Helper.Constants;
import com.lorbevan.alcarerapp.app.Core.ViewModel.MqttBaseIntentService;
import com.lorbevan.alcarerapp.sdk.common.Helpers.IActionCallback;
import com.lorbevan.alcarerapp.sdk.common.Helpers.TokenHelper;
import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;
import com.lorbevan.alcarerapp.sdk.connection.Mqtt.MQTTService;

/**
 * Firebase Registration Service for registering firebase token ID into backend server
 */
public class FirebaseRegistrationService extends MqttBaseIntentService {

    static final String TAG = FirebaseRegistrationService.class.getSimpleName();
    private static final String FIREBASE_UPDATE = "/cmd/firebase/update";

    public FirebaseRegistrationService() {
        super(FirebaseRegistrationService.class.getSimpleName());
    }

    /**
     * The four MQTT callbacks inherited from MqttBaseIntentService are all left empty; this
     * service acts only on intents.
     */
    @Override
    public void onMqttConnectionStatusReceived(MQTTService.MQTTConnectionStatus status, String
            serverURI, String message) {

    }

    @Override
    public void onMqttMessageReceived(String topic, String message) {
    }

    @Override
    public void onMqttPublishedMessageStatusReceived(String topic, MQTTService
            .PublishStatus publishStatus, String text) {

    }

    @Override
    public void onMqttSubscriptionStatusReceived(String[] topics, MQTTService
            .SubscribeStatus subscribeStatus, String error) {

    }

    @Override
    protected void onHandleIntent(Intent intent) {


        // A null intent does nothing.
        if (intent != null) {

            TokenHelper tokenHelper = new TokenHelper();

            String refreshedToken = tokenHelper.retrieveFirebaseToken();

            // Sync the token when it is not yet synced or a forced sync is requested, and a user is logged in
            ALLogger.info(TAG, "isforceSync " + intent.getBooleanExtra("isforceSync", false));
            ALLogger.info(TAG, "firebase token synced " + tokenHelper.isFirebaseTokenSynced());
            // Example: token already synced, isforceSync true, login id "u1" → sync runs; the same
            // case without the extra → skipped; empty login id → skipped whatever the flags.
            if (refreshedToken != null && (!tokenHelper.isFirebaseTokenSynced() ||
                    intent.getBooleanExtra("isforceSync", false)) && tokenHelper.retrieveLoginID() != null && !tokenHelper.retrieveLoginID().isEmpty())
            {

                FirebaseController controller = new FirebaseController(this);
                controller.saveFirebaseToken(refreshedToken, new IActionCallback() {
                    @Override
                    public void onSuccess(Object response) {
                        // A response of another type throws ClassCastException here; the null
                        // checks then short-circuit before getType is called.
                        FirebaseResponse firebaseResponse = (FirebaseResponse) response;
                        if (firebaseResponse == null || firebaseResponse.serviceResponse == null
                                || firebaseResponse.serviceResponse.getType().equalsIgnoreCase(Constants
                                .ERROR)) {
                            ALLogger.error(TAG, "Can't register firebase token");
                        } else {
                            // Setting the flag makes later non-forced intents skip the upload.
                            tokenHelper.setFirebaseTokenSyncStatus(true);
                        }
                    }

                    @Override
                    public void onFailure(String reason) {
                        // The synced flag is left as it was, so an unsynced token is tried again
                        // by a later intent.
                        ALLogger.error(TAG, reason);

                    }
                });
            }
        }
    }
}
