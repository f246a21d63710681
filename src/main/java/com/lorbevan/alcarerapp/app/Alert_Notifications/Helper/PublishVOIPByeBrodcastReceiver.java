/*
 * Reads the topic and msg extras of a broadcast and, when a topic is present, sends them through
 * FirebaseController.acknowledgeAlert as a notification-type message. The outcome is only logged.
 * A new controller is built on the application context for each broadcast.
 */
package com.lorbevan.alcarerapp.app.Alert_Notifications.Helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorbevan.alcarerapp.app.Alert_Notifications.Controller.FirebaseController;
import com.lorbevan.alcarerapp.app.Core.Helper.ALApplicationContext;
import com.lorbevan.alcarerapp.app.Core.ViewModel.ServiceResponse;
import com.lorbevan.alcarerapp.sdk.common.Helpers.IActionCallback;
import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;

/**
 * Receives "ALAPPLICATION.VOIP.FILTER" from VOIPBaseAcctivity.broadcastMsg and publishes the
 * message on its topic through the server, so the "bye" still goes out while the call activity
 * is going away.
 */
public class PublishVOIPByeBrodcastReceiver extends BroadcastReceiver {

    String TAG = PublishVOIPByeBrodcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String topic = intent.getStringExtra("topic");
            String msg = intent.getStringExtra("msg");
            ALLogger.info(TAG, "topic " + topic + " msg " + msg);
            // A missing or empty topic sends nothing; the extras are still logged.
            if (topic != null && !topic.isEmpty()) {
                FirebaseController firebaseController = new FirebaseController(ALApplicationContext.getContext());
                // This unqualified Constants is the class in this package, not the
                // Core.Helper.Constants named in full below.
                firebaseController.acknowledgeAlert(topic, msg, Constants.NOTIFICATION_TYPE, new IActionCallback() {
                    @Override
                    public void onSuccess(Object obj) {
                        ServiceResponse response = (ServiceResponse) obj;
                        // A reply typed ERROR, compared without regard to case, is logged as an
                        // error; the closing info line is logged in either case.
                        if (response != null && response.getType() != null && response.getType().equalsIgnoreCase(com.lorbevan.alcarerapp.app.Core.Helper.Constants.ERROR)) {
                            ALLogger.error(TAG, response.getMessage());
                        }
                        ALLogger.info(TAG, " on destroy firebase response received");
                    }

                    @Override
                    public void onFailure(String message) {
                        ALLogger.error(TAG, message);
                    }
                });
            }
        } catch (Exception ex) {
            // Any exception while reading the extras or starting the request is logged and kept
            // from leaving onReceive.
            ALLogger.error(TAG, ex.getMessage());
        }
    }
}
