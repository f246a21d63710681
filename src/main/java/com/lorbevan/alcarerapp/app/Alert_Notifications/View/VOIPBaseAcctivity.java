/*
 * Base activity for WebRTC call signalling over MQTT. Subclasses pass in session descriptions,
 * plain signal strings or ICE candidate lists. Each one is wrapped by Gson in a JSON envelope
 * carrying the device's Android ID and a seconds timestamp, then published at QoS 2 to the
 * VOIPCall topic under clientId. Subclasses implement the abstract callbacks that handle offers,
 * answers, candidates and call-state signals. Failed publishes and subscriptions are retried up to
 * three times, using counters that are reset at each new publish, connect or start. clientId and
 * msgId must be set before any publish or subscribe, because every topic and default message id is
 * built from them.
 */
package com.lorbevan.alcarerapp.app.Alert_Notifications.View;

import android.content.Intent;
import android.provider.Settings;

import com.google.gson.Gson;
import com.lorbevan.alcarerapp.app.Alert_Notifications.Helper.PublishVOIPByeBrodcastReceiver;
import com.lorbevan.alcarerapp.app.Alert_Notifications.Model.VOIPMessage;
import com.lorbevan.alcarerapp.app.Alert_Notifications.Model.VOIPMessageExtended;
import com.lorbevan.alcarerapp.app.Core.View.MqttReceiverBaseActivity;
import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;
import com.lorbevan.alcarerapp.sdk.connection.Mqtt.MQTTService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public abstract class VOIPBaseAcctivity extends MqttReceiverBaseActivity {
    String TAG = VOIPBaseAcctivity.class.getSimpleName();
    String clientId;
    String msgId;
    /**
     * Counts retries of the latest publish. Every emit method resets it to 0, so each new message
     * gets three fresh retries, but all messages share this one counter.
     */
    private int publisherCounter = 0;
    private int subscriberCounter = 0;
    /**
     * Set true on CONNECTED and never cleared in this class. Subscription failures are retried
     * only once it is true.
     */
    private boolean isMqttConnected = false;

    public void emitMessage(SessionDescription message) {
        try {
            ALLogger.info(TAG, "emitMessage() called with: message = [" + message.type.canonicalForm() + "]");
            String msgJson = getMsg(message.type.canonicalForm(), message.description, msgId);
            publisherCounter = 0;
            publishMqttMessage(clientId + "/cmd/push/VOIPCall", msgJson, false, 2);
        } catch (Exception ex) {
            ALLogger.error(TAG, ex.getMessage());
        }
    }

    public void emitMessage(String message, String sdp, String msgId) {
        try {
            ALLogger.info(TAG, "emitMessage() called with: message = [" + message + "]");
            // A null msgId falls back to the activity's msgId field. The third emitMessage
            // overload does the same.
            String msg = getMsg(message, sdp, msgId == null ? this.msgId : msgId);
            publisherCounter = 0;
            publishMqttMessage(clientId + "/cmd/push/VOIPCall", msg, false, 2);
        } catch (Exception ex) {
            ALLogger.error(TAG, ex.getMessage());
        }
    }

    public void emitMessage(String message, String sdp, String Topic, String msgId, int destinationuserId) {
        try {
            ALLogger.info(TAG, "emitMessage() called with: message = [" + message + "]");
            String msg = getMsg(message, sdp, msgId == null ? this.msgId : msgId, destinationuserId);
            publisherCounter = 0;
            // Topic is appended directly to clientId. For example, clientId "abc" with Topic
            // "/cmd/push/VOIPCall" publishes to "abc/cmd/push/VOIPCall".
            publishMqttMessage(clientId + Topic, msg, false, 2);
        } catch (Exception ex) {
            ALLogger.error(TAG, ex.getMessage());
        }
    }


    public void emitIceCandidate(ArrayList<IceCandidate> iceCandidateArrayList) {
        // All candidates go out in one publish. They are collected into a JSON array of {label,
        // id, candidate} objects, and the array text is sent as the sdp field of a single
        // "candidate" message. An empty list sends "[]".
        JSONArray arrayIce = new JSONArray();
        try {
            for (IceCandidate iceCandidate : iceCandidateArrayList) {
                JSONObject object = new JSONObject();
                object.put("label", iceCandidate.sdpMLineIndex);
                object.put("id", iceCandidate.sdpMid);
                object.put("candidate", iceCandidate.sdp);
                ALLogger.info("emitIceCandidate :", object.toString());
                arrayIce.put(object);
            }
            ALLogger.info(TAG, "emitMessage() called with: message = [" + "candidate" + "]");
            String msgJson = getMsg("candidate", arrayIce.toString(), msgId);
            publisherCounter = 0;
            publishMqttMessage(clientId + "/cmd/push/VOIPCall", msgJson, false, 2);
        } catch (Exception ex) {
            ALLogger.error(TAG, ex.getMessage());
        }
    }

    protected String getMsg(String message, String sdp, String msgId) {
        VOIPMessage voipMessage = new VOIPMessage();
        voipMessage.type = message;
        voipMessage.sdp = sdp;
        // sourcedeviceId carries the Android ID string, so the receiver can tell which device sent
        // the signal.
        voipMessage.sourcedeviceId = Settings.System.getString(VOIPBaseAcctivity.this.getContentResolver(), Settings.Secure.ANDROID_ID);
        voipMessage.messageId = msgId;
        // Integer division turns milliseconds into whole epoch seconds. For example, 12345678 ms
        // becomes 12345.
        voipMessage.TS = System.currentTimeMillis() / 1000;
        return new Gson().toJson(voipMessage, VOIPMessage.class);
    }

    /**
     * Same envelope as the three-argument getMsg, plus destinationuserId, serialised as
     * VOIPMessageExtended so the extra field is included.
     */
    protected String getMsg(String message, String sdp, String msgId, int destinationuserId) {
        VOIPMessageExtended voipMessage = new VOIPMessageExtended();
        voipMessage.type = message;
        voipMessage.sdp = sdp;
        voipMessage.sourcedeviceId = Settings.System.getString(VOIPBaseAcctivity.this.getContentResolver(), Settings.Secure.ANDROID_ID);
        voipMessage.messageId = msgId;
        voipMessage.TS = System.currentTimeMillis() / 1000;
        voipMessage.destinationuserId = destinationuserId;
        return new Gson().toJson(voipMessage, VOIPMessageExtended.class);
    }

    public abstract void onOfferReceived(JSONObject data);

    public abstract void onAnswerReceived(JSONObject data);

    public abstract void onIceCandidateReceived(JSONArray data);

    public abstract void onRinging();

    public abstract void onRemoteHangUp(String data);

    public abstract void onBusy();

    public abstract void onTryToStart();

    public abstract void onNoAnswer();

    public abstract void onVideoChange(String data);

    public abstract void onSoundChange(String data);

    public abstract void onOtherCall();


    @Override
    public void onMqttConnectionStatusReceived(MQTTService.MQTTConnectionStatus connectionStatus, String statusMessage, String MqttRequestID) {
        // Every CONNECTED status restarts the subscription retry budget and subscribes to the
        // VOIPCall topic again. Other statuses are ignored.
        if (connectionStatus == MQTTService.MQTTConnectionStatus.CONNECTED) {
            isMqttConnected = true;
            subscriberCounter = 0;
            subscribeMqttMessage(new String[]{clientId + "/cmd/push/VOIPCall"});
        }
    }

    @Override
    public void onMqttPublishedMessageStatusReceived(String topic, MQTTService.PublishStatus status, String msg) {
        // A failed publish is resent with the same topic and payload. After three retries the
        // counter is 3, so a fourth failure is dropped. Success statuses are ignored.
        if (status == MQTTService.PublishStatus.FAIL) {
            if (publisherCounter < 3) {
                publisherCounter = publisherCounter + 1;
                publishMqttMessage(topic, msg, false, 2);
            }
        }
    }

    @Override
    public void onMqttSubscriptionStatusReceived(String[] topic, MQTTService.SubscribeStatus status, String MqttRequestID) {
        // Any failed subscription, whichever topic it was for, triggers a resubscribe to the
        // VOIPCall topic. This happens at most three times until a connect or onStart resets the
        // counter.
        if (isMqttConnected) {
            if (subscriberCounter < 3) {
                if (status == MQTTService.SubscribeStatus.SUBSCRIPTION_FAIL) {
                    subscriberCounter = subscriberCounter + 1;
                    subscribeMqttMessage(new String[]{clientId + "/cmd/push/VOIPCall"});
                }
            }
        }
    }

    @Override
    protected void onStart() {
        // The retry budget is reset and the subscription requested before super.onStart() runs, on
        // every start of the activity.
        subscriberCounter = 0;
        subscribeMqttMessage(new String[]{clientId + "/cmd/push/VOIPCall"});
        super.onStart();
    }

    /***********************************
     * VOIPCall Broadcaster
     **********************************/
    protected void broadcastMsg(String topic, String msg) {
        // The intent names PublishVOIPByeBrodcastReceiver explicitly, so only that receiver gets
        // the topic and msg extras under the given action.
        Intent intent = new Intent(this, PublishVOIPByeBrodcastReceiver.class);
        intent.setAction("ALAPPLICATION.VOIP.FILTER");
        intent.putExtra("topic", topic);
        intent.putExtra("msg", msg);
        sendBroadcast(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
