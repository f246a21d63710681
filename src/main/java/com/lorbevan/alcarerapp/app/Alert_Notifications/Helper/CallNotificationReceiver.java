/*
 * Handles the broadcast for an incoming VoIP call by replying "busy" to the caller. It reads the
 * client id and message id from the intent, builds the reply topic and a JSON VOIPMessage, and
 * marks the call as answered in the application context. It then publishes the reply through
 * FirebaseController, whose callback only logs the outcome. Whatever happens, including an
 * exception, it then stops the incoming-call service and clears the engaged flag.
 */
package com.lorbevan.alcarerapp.app.Alert_Notifications.Helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.google.gson.Gson;
import com.lorbevan.alcarerapp.app.Alert_Notifications.Controller.FirebaseController;
import com.lorbevan.alcarerapp.app.Alert_Notifications.Model.VOIPMessage;
import com.lorbevan.alcarerapp.app.Core.Helper.ALApplicationContext;
import com.lorbevan.alcarerapp.app.Core.ViewModel.ServiceResponse;
import com.lorbevan.alcarerapp.sdk.common.Helpers.IActionCallback;
import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;

public class CallNotificationReceiver extends BroadcastReceiver {

    String TAG = CallNotificationReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {


        try {
                ALLogger.info(TAG, "CallNotificationReceived");
                // The client id only selects the reply topic, while the message id is echoed back
                // so the reply can be matched to the original call.
                String clientId = intent.getStringExtra("VOIPClientId");
                String messageId = intent.getStringExtra("VOIPMsgId");
                // The client id is prefixed to the VoIP suffix, so a client id of "abc" gives
                // "abc/cmd/push/VOIPCall".
                String topic = clientId + Constants.VOIP_TOPIC;

                // A "busy" reply carries no session description, so sdp is left empty.
                String msg = getMsg("busy", "", messageId);

                ALLogger.info(TAG, "topic " + topic + " msg " + msg);
                ((ALApplicationContext) ALApplicationContext.getInstance()).setVOIPCallAnswered(true);
                if (topic != null && !topic.isEmpty()) {
                    // The callback has no effect beyond logging, so a failed publish does not
                    // change the call state set here.
                    IActionCallback callback = new IActionCallback() {
                        @Override
                        public void onSuccess(Object obj) {
                            try {
                                ServiceResponse response = (ServiceResponse) obj;
                                // An error is a null response or one whose type equals the core
                                // ERROR constant, ignoring case; only a non-null response has a
                                // message to log.
                                if ((response == null || response.getType().equalsIgnoreCase(com.lorbevan.alcarerapp.app.Core.Helper.Constants.ERROR))) {
                                    if (response != null) {
                                        ALLogger.error(TAG, response.getMessage());
                                    }
                                }
                            } catch (Exception e) {
                                ALLogger.error(TAG, e.getMessage());
                            }
                            ALLogger.info(TAG, " on destroy firebase response received");
                        }

                        @Override
                        public void onFailure(String message) {
                            ALLogger.info(TAG, " on destroy firebase response received");
                            ALLogger.error(TAG, message);
                        }
                    };
                    // Built from the application context, not from the receiver's Context
                    // argument.
                    FirebaseController firebaseController = new FirebaseController(ALApplicationContext.getContext());
                    firebaseController.acknowledgeAlert(topic, msg, Constants.NOTIFICATION_TYPE, callback);
                }
        }catch (Exception ex)
        {
            // Errors are only logged, so control always reaches the cleanup calls that follow.
            ALLogger.error(TAG, ex.getMessage());
        }
            ((ALApplicationContext) ALApplicationContext.getInstance()).stopIncomingCallService();
            ((ALApplicationContext) ALApplicationContext.getInstance()).setVOIPEngagedStatus(false);
        }

        /**
         * Builds the JSON payload for a VoIP message; the sender is identified by the device's
         * ANDROID_ID setting.
         */
        protected String getMsg(String type, String sdp, String messageId) {
            VOIPMessage textMsg = new VOIPMessage();
            textMsg.type = type;
            textMsg.sdp = sdp;
            textMsg.sourcedeviceId = Settings.System.getString(ALApplicationContext.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
            textMsg.messageId = messageId;
            // Time stamp in whole epoch seconds: 1,700,000,123,456 ms becomes 1,700,000,123.
            textMsg.TS = System.currentTimeMillis() / 1000;
            Gson gson = new Gson();
            return gson.toJson(textMsg, VOIPMessage.class);
        }
}
