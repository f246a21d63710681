/*
 * Bridges local MQTT broadcasts to abstract callbacks that concrete services implement, and lets
 * those services send publish, subscribe and unsubscribe requests. onCreate registers four local
 * broadcast receivers, one per action string, and onDestroy unregisters them. Each receiver
 * unpacks the intent extras under fixed keys and forwards them to the matching abstract handler.
 * Outgoing requests go the other way: each one asks the application context for the MQTT
 * connection and calls the service once it arrives. If no service comes back or the lookup fails,
 * the failure goes straight to the same handler that broadcast results reach, so subclasses see
 * success and failure in one place.
 */
package com.lorbevan.alcarerapp.app.Core.ViewModel;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorbevan.alcarerapp.app.Core.Helper.ALApplicationContext;
import com.lorbevan.alcarerapp.sdk.common.Helpers.IActionCallback;
import com.lorbevan.alcarerapp.sdk.connection.Mqtt.MQTTService;

/**
 * Class for extending an intent service to receive mqtt events such as CONNECT/DISCONNECT/PUBLISH/RECEIVE messages.
 * <p/>
 * The subclasses need to override the respective callback handlers to receive the corresponding MQTT events.
 */
public abstract class MqttBaseIntentService extends IntentService {

    /**
     * Receivers are kept in fields so onDestroy can unregister the exact instances that onCreate
     * registered; null means not registered.
     */
    private StatusUpdateReceiver statusUpdateIntentReceiver;
    private MQTTMessageReceiver messageIntentReceiver;
    private PublishedMessageStatusUpdateReceiver publishedMessageStatusUpdateReceiver;
    private SubscribedMessageStatusUpdateReceiver subscribedMessageStatusUpdateReceiver;

    public MqttBaseIntentService(String name) {
        super(name);
    }

    /**
     * Intents handed to this service are ignored; events reach it only through the receivers
     * registered in onCreate.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {

    }

    /**
     * Broadcast receiver for responding to connection status change
     */
    public class StatusUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final Bundle notificationData = intent.getExtras();
            final String newStatusDescription = notificationData.
                    getString("com.lorbevan.mqtt.STATUS_MSG");
            // Bundle.get returns Object, so the cast only succeeds if the sender stored an
            // MQTTConnectionStatus value under this key.
            final MQTTService.MQTTConnectionStatus status =
                    (MQTTService.MQTTConnectionStatus) notificationData.get("com.lorbevan.mqtt.STATUS");
            final String brokerAddress = notificationData.getString("com.lorbevan.mqtt.BROKER_ADD");

            //Notify the derived class of the change in connection status and the message
            onMqttConnectionStatusReceived(status, newStatusDescription, brokerAddress);
        }
    }

    /**
     * Broadcast receiver for receiving a inbound message
     */
    public class MQTTMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final Bundle notificationData = intent.getExtras();
            // Topic and body are read as plain strings; a missing key yields null, which is passed
            // to the handler unchanged.
            final String newTopic = notificationData
                    .getString("com.lorbevan.mqtt.MSGRECVD_TOPIC");
            final String newData = notificationData
                    .getString("com.lorbevan.mqtt.MSGRECVD_MSGBODY");
            onMqttMessageReceived(newTopic, newData);
        }
    }

    /**
     * Broadcast receiver for receiving a publish message status
     */
    public class PublishedMessageStatusUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final Bundle notificationData = intent.getExtras();
            final String topic = notificationData
                    .getString("com.lorbevan.mqtt.MSGPBLSHD_TOPIC");
            // As with the connection status, the publish result is a PublishStatus stored in the
            // bundle and recovered by a cast.
            final MQTTService.PublishStatus publishStatus =
                    (MQTTService.PublishStatus) notificationData.get("com.lorbevan.mqtt.PUBLISH_STATUS");
            final String publishStatusMsg =
                    notificationData.getString("com.lorbevan.mqtt.PUBLISH_STATUS_MSG");
            onMqttPublishedMessageStatusReceived(topic, publishStatus, publishStatusMsg);
        }
    }

    /**
     * Broadcast receiver for receiving a subscribed message status
     */
    public class SubscribedMessageStatusUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final Bundle notificationData = intent.getExtras();
            // Subscription events carry an array of topics rather than one, matching the array
            // taken by subscribeMqttMessage and unSubscribeMqttMessage.
            final String[] topic = notificationData
                    .getStringArray("com.lorbevan.mqtt.MSGSUBSCRIBED_TOPIC");
            final MQTTService.SubscribeStatus subscribeStatus =
                    (MQTTService.SubscribeStatus) notificationData.get("com.lorbevan.mqtt.SUBSCRIBE_STATUS");
            final String subscribeStatusMsg =
                    notificationData.getString("com.lorbevan.mqtt.SUBSCRIBE_STATUS_MSG");

            // Both subscribe and unsubscribe results arrive here; the SubscribeStatus value tells
            // them apart.
            onMqttSubscriptionStatusReceived(topic, subscribeStatus, subscribeStatusMsg);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Each receiver is registered with LocalBroadcastManager under its own action, so only
        // broadcasts sent inside this app process reach it, and the action strings must match the
        // ones senders use.
        statusUpdateIntentReceiver = new StatusUpdateReceiver();
        IntentFilter intentSFilter = new IntentFilter("com.lorbevan.mqtt.STATUS");
        LocalBroadcastManager.getInstance(this).registerReceiver(statusUpdateIntentReceiver, intentSFilter);

        messageIntentReceiver = new MQTTMessageReceiver();
        IntentFilter messageData = new IntentFilter("com.lorbevan.mqtt.MSGRECVD");
        LocalBroadcastManager.getInstance(this).registerReceiver(messageIntentReceiver, messageData);

        publishedMessageStatusUpdateReceiver = new PublishedMessageStatusUpdateReceiver();
        IntentFilter publishedMsgStatusfilter = new IntentFilter("com.lorbevan.mqtt.MSGPBLSHD");
        LocalBroadcastManager.getInstance(this).registerReceiver(publishedMessageStatusUpdateReceiver, publishedMsgStatusfilter);

        subscribedMessageStatusUpdateReceiver = new SubscribedMessageStatusUpdateReceiver();
        IntentFilter subscribedMsgStatusfilter = new IntentFilter("com.lorbevan.mqtt.MSGSUBSCRIBED");
        LocalBroadcastManager.getInstance(this).registerReceiver(subscribedMessageStatusUpdateReceiver, subscribedMsgStatusfilter);


    }

    @Override
    public void onDestroy() {

        // Each receiver is unregistered only if it was created, then cleared so a repeated
        // onDestroy does not unregister it twice; super.onDestroy runs last, after all receivers
        // are gone.
        if (statusUpdateIntentReceiver != null) {

            LocalBroadcastManager.getInstance(this).unregisterReceiver(statusUpdateIntentReceiver);
            statusUpdateIntentReceiver = null;
        }

        if (messageIntentReceiver != null) {

            LocalBroadcastManager.getInstance(this).unregisterReceiver(messageIntentReceiver);
            messageIntentReceiver = null;
        }

        if (publishedMessageStatusUpdateReceiver != null) {

            LocalBroadcastManager.getInstance(this).unregisterReceiver(publishedMessageStatusUpdateReceiver);
            publishedMessageStatusUpdateReceiver = null;
        }

        if (subscribedMessageStatusUpdateReceiver != null) {

            LocalBroadcastManager.getInstance(this).unregisterReceiver(subscribedMessageStatusUpdateReceiver);
            subscribedMessageStatusUpdateReceiver = null;
        }

        super.onDestroy();
    }

    /**
     * Called on connection status changes with the status, its description and the broker address
     * taken from the broadcast.
     */
    public abstract void onMqttConnectionStatusReceived(MQTTService.MQTTConnectionStatus status, String statusMsg, String brokerAddress);

    /**
     * Called for each inbound message with its topic and body.
     */
    public abstract void onMqttMessageReceived(String topic, String message);

    /**
     * Called with publish results, both from broadcasts and when publishMqttMessage cannot obtain
     * the service.
     */
    public abstract void onMqttPublishedMessageStatusReceived(String topic, MQTTService.PublishStatus publishStatus, String message);

    /**
     * Called with subscribe and unsubscribe results, both from broadcasts and when the request
     * methods cannot obtain the service.
     */
    public abstract void onMqttSubscriptionStatusReceived(String[] topics, MQTTService.SubscribeStatus subscribeStatus, String subscribeStatusMsg);

    /**
     * Publishes asynchronously: the message is sent only after the application context hands back
     * the MQTT service through the callback, so this method may return before anything is sent.
     */
    public void publishMqttMessage(final String topic, final String message, final boolean retained, final int qos) {
        ALApplicationContext.getInstance().getMQTTConnection(new IActionCallback() {
            @Override
            public void onSuccess(Object response) {
                // A null service is handled like a failed lookup, and the callback's own error
                // text is not forwarded; the subclass gets the fixed message instead.
                MQTTService mqttService = (MQTTService) response;
                if (mqttService != null) {
                    mqttService.publishMessage(topic, message, retained, qos);
                } else {
                    onMqttPublishedMessageStatusReceived(topic, MQTTService.PublishStatus.FAIL, "Can not connect mqtt service");
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                onMqttPublishedMessageStatusReceived(topic, MQTTService.PublishStatus.FAIL, "Can not connect mqtt service");
            }
        }, 0);
    }

    /**
     * Uses the same lookup pattern as publishMqttMessage; failures are reported as
     * SUBSCRIPTION_FAIL together with the original topic array.
     */
    public void subscribeMqttMessage(final String[] topic) {
        ALApplicationContext.getInstance().getMQTTConnection(new IActionCallback() {
            @Override
            public void onSuccess(Object response) {
                MQTTService mqttService = (MQTTService) response;
                if (mqttService != null) {
                    mqttService.subscribe(topic);
                } else {
                    onMqttSubscriptionStatusReceived(topic, MQTTService.SubscribeStatus.SUBSCRIPTION_FAIL, "Can not subscribe");
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                onMqttSubscriptionStatusReceived(topic, MQTTService.SubscribeStatus.SUBSCRIPTION_FAIL, "Can not subscribe");
            }
        }, 0);
    }

    /**
     * Mirrors subscribeMqttMessage but reports UNSUBSCRIPTION_FAIL, so the subclass handler can
     * tell which request failed.
     */
    public void unSubscribeMqttMessage(final String[] topic) {
        ALApplicationContext.getInstance().getMQTTConnection(new IActionCallback() {
            @Override
            public void onSuccess(Object response) {
                MQTTService mqttService = (MQTTService) response;
                if (mqttService != null) {
                    mqttService.unSubscribe(topic);
                } else {
                    onMqttSubscriptionStatusReceived(topic, MQTTService.SubscribeStatus.UNSUBSCRIPTION_FAIL, "Can not unsubscribe");
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                onMqttSubscriptionStatusReceived(topic, MQTTService.SubscribeStatus.UNSUBSCRIPTION_FAIL, "Can not unsubscribe");
            }
        }, 0);
    }
}
