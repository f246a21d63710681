package com.lorbevan.alcarerapp.app.Alert_Notifications.Services.Firebase;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.lorbevan.alcarerapp.sdk.common.Helpers.TokenHelper;
import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;

/**
 * Firebase Token Service for managing firebase registration with backend
 */
public class FirebaseTokenService extends FirebaseInstanceIdService {
    public static final String TAG = FirebaseTokenService.class.getSimpleName();

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        ALLogger.info(TAG, "Refreshed Firebase token: " );
        //SAVE REFRESHED TOKEN
        new TokenHelper().saveFirebaseToken(refreshedToken);

    }
}
