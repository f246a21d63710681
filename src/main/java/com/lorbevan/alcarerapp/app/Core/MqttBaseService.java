/*
 * Base for Android services that talk MQTT. Subclasses ask for publish, subscribe and unsubscribe
 * through a connection fetched asynchronously from the application context, and get results
 * through four abstract callbacks. onCreate registers one local broadcast receiver per action
 * string. Each receiver unpacks its intent's extras and forwards them to the matching callback,
 * and onDestroy unregisters them all. When no connection is obtained, the request methods call the
 * status callback themselves with a failure status, so subclasses see local and broadcast outcomes
 * in one place. Binding is not offered: onBind returns null.
 */
package com.lorbevan.alcarerapp.app.Core;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorbevan.alcarerapp.app.Core.Helper.ALApplicationContext;
import com.lorbevan.alcarerapp.sdk.common.Helpers.IActionCallback;
import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;
import com.lorbevan.alcarerapp.sdk.connection.Mqtt.MQTTService;

/**
 * Subclasses that override onCreate or onDestroy must call these versions, or the receivers are
 * never registered or never removed and no callbacks arrive.
 */
public abstract class MqttBaseService extends Service {

    public abstract void onMqttMessageReceived(String topic,
                                               String messageBody);

    /**
     * errorMsg is filled from the STATUS_MSG extra whatever the status, and status is null when
     * the STATUS extra is absent.
     */
    public abstract void onMqttConnectionStatusReceived(
            MQTTService.MQTTConnectionStatus status, String errorMsg,
            String brokerAddress);

    /**
     * Also called directly by subscribeMqttMessage and unSubscribeMqttMessage with
     * SUBSCRIPTION_FAIL or UNSUBSCRIPTION_FAIL; the status value is what tells the two kinds of
     * request apart here.
     */
    public abstract void onMqttSubscriptionStatusReceived(
            String[] topic, MQTTService.SubscribeStatus status,
            String message);

    /**
     * Also called directly with PublishStatus.FAIL by publishMqttMessage when no connection is
     * obtained.
     */
    public abstract void onMqttPublishedMessageStatusReceived(String topic,
                                                              MQTTService.PublishStatus status, String message);

    /**
     * These references are kept so onDestroy can unregister exactly the instances registered in
     * onCreate.
     */
    private StatusUpdateReceiver statusUpdateIntentReceiver;
    private MQTTMessageReceiver messageIntentReceiver;
    private PublishedMessageStatusUpdateReceiver publishedMessageStatusUpdateReceiver;
    private SubscribedMessageStatusUpdateReceiver subscribedMessageStatusUpdateReceiver;

    @Override
    public void onCreate() {
        super.onCreate();

        // Each receiver matches one action string, and the sender must use that action and the
        // extra keys read in the receiver, or the broadcast is ignored.
        statusUpdateIntentReceiver = new StatusUpdateReceiver();
        IntentFilter intentSFilter = new IntentFilter(
                "com.lorbevan.mqtt.STATUS");
        // LocalBroadcastManager delivers only within this process, so status and message
        // broadcasts must be sent through it as well, not through Context.sendBroadcast.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                statusUpdateIntentReceiver, intentSFilter);

        messageIntentReceiver = new MQTTMessageReceiver();
        IntentFilter intentFilter = new IntentFilter(
                "com.lorbevan.mqtt.MSGRECVD");
        LocalBroadcastManager.getInstance(this).registerReceiver(
                messageIntentReceiver, intentFilter);

        publishedMessageStatusUpdateReceiver = new PublishedMessageStatusUpdateReceiver();
        IntentFilter intentPFilter = new IntentFilter(
                "com.lorbevan.mqtt.MSGPBLSHD");
        LocalBroadcastManager.getInstance(this).registerReceiver(
                publishedMessageStatusUpdateReceiver, intentPFilter);

        subscribedMessageStatusUpdateReceiver = new SubscribedMessageStatusUpdateReceiver();
        IntentFilter intentSubFilter = new IntentFilter(
                "com.lorbevan.mqtt.MSGSUBSCRIBED");
        LocalBroadcastManager.getInstance(this).registerReceiver(
                subscribedMessageStatusUpdateReceiver, intentSubFilter);
    }

    @Override
    public void onDestroy() {
        // The null checks skip any receiver that was never created, and clearing each field stops
        // a second unregister of the same instance.
        if (statusUpdateIntentReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(
                    statusUpdateIntentReceiver);
            statusUpdateIntentReceiver = null;
        }

        if (messageIntentReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(
                    messageIntentReceiver);
            messageIntentReceiver = null;
        }

        if (publishedMessageStatusUpdateReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(
                    publishedMessageStatusUpdateReceiver);
            publishedMessageStatusUpdateReceiver = null;
        }

        if (subscribedMessageStatusUpdateReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(
                    subscribedMessageStatusUpdateReceiver);
            subscribedMessageStatusUpdateReceiver = null;
        }

        // All receivers are removed before the superclass teardown runs.
        super.onDestroy();
    }

    /**
     * Returns at once; the connection arrives in a callback. On a connection, retained and Qos are
     * passed unchanged to publishMessage. Otherwise the failure is reported through
     * onMqttPublishedMessageStatusReceived.
     */
    public void publishMqttMessage(final String topic,
                                   final String message, final boolean retained, final int Qos) {
        // Only the topic is logged, never the message body.
        ALLogger.info("publishMqttMessage", topic);
        ALApplicationContext.getInstance().getMQTTConnection(
                new IActionCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        // A null result is handled exactly like onFailure, with the same FAIL
                        // status and text, so subclasses cannot tell the two apart.
                        MQTTService mqttConnection = (MQTTService) result;
                        if (mqttConnection != null)
                            mqttConnection.publishMessage(topic, message, retained, Qos);
                        else
                            onMqttPublishedMessageStatusReceived(topic, MQTTService.PublishStatus.FAIL, "Can not connect mqtt service");
                    }

                    @Override
                    public void onFailure(String error) {
                        onMqttPublishedMessageStatusReceived(topic, MQTTService.PublishStatus.FAIL, "Can not connect mqtt service");
                    }
                }, 0);
    }

    /**
     * The whole topic array goes to one subscribe call, and on failure the same array is echoed
     * back, so a multi-topic request fails as a single unit.
     */
    public void subscribeMqttMessage(final String[] topic) {
        ALApplicationContext.getInstance().getMQTTConnection(
                new IActionCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        MQTTService mqttConnection = (MQTTService) result;
                        if (mqttConnection != null)
                            mqttConnection.subscribe(topic);
                        else
                            onMqttSubscriptionStatusReceived(topic, MQTTService.SubscribeStatus.SUBSCRIPTION_FAIL, "Can not subscribe");
                    }

                    @Override
                    public void onFailure(String error) {
                        onMqttSubscriptionStatusReceived(topic, MQTTService.SubscribeStatus.SUBSCRIPTION_FAIL, "Can not subscribe");
                    }
                }, 0);
    }

    /**
     * Mirrors subscribeMqttMessage, but reports UNSUBSCRIPTION_FAIL so the shared callback can
     * tell an unsubscribe failure from a subscribe failure.
     */
    public void unSubscribeMqttMessage(final String[] topic) {
        ALApplicationContext.getInstance().getMQTTConnection(
                new IActionCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        MQTTService mqttConnection = (MQTTService) result;
                        if (mqttConnection != null)
                            mqttConnection.unSubscribe(topic);
                        else
                            onMqttSubscriptionStatusReceived(topic, MQTTService.SubscribeStatus.UNSUBSCRIPTION_FAIL, "Can not unsubscribe");
                    }

                    @Override
                    public void onFailure(String error) {
                        onMqttSubscriptionStatusReceived(topic, MQTTService.SubscribeStatus.UNSUBSCRIPTION_FAIL, "Can not unsubscribe");
                    }
                }, 0);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The string com.lorbevan.mqtt.STATUS serves both as this receiver's action and as the key of
     * the status enum extra.
     */
    public class StatusUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle notificationData = intent.getExtras();
            String newStatus = notificationData
                    .getString("com.lorbevan.mqtt.STATUS_MSG");
            // Bundle.get returns an untyped value that is cast here, so the sender must store an
            // MQTTConnectionStatus under this key; any other type throws ClassCastException inside
            // onReceive.
            MQTTService.MQTTConnectionStatus mNewState =
                    (MQTTService.MQTTConnectionStatus)
                            notificationData
                                    .get("com.lorbevan.mqtt.STATUS");
            String brokerAddress = notificationData
                    .getString("com.lorbevan.mqtt.BROKER_ADD");
            onMqttConnectionStatusReceived(mNewState, newStatus, brokerAddress);
        }
    }

    /**
     * A missing topic or body extra comes through as null and is passed on unchanged.
     */
    public class MQTTMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle notificationData = intent.getExtras();
            String topic = notificationData
                    .getString("com.lorbevan.mqtt.MSGRECVD_TOPIC");
            String msgBody = notificationData
                    .getString("com.lorbevan.mqtt.MSGRECVD_MSGBODY");
            onMqttMessageReceived(topic, msgBody);
        }
    }

    public class PublishedMessageStatusUpdateReceiver extends
            BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle notificationData = intent.getExtras();
            String topic = notificationData
                    .getString("com.lorbevan.mqtt.MSGPBLSHD_TOPIC");
            // Same untyped read and cast as the connection status: the PUBLISH_STATUS extra must
            // hold a PublishStatus value.
            MQTTService.PublishStatus mNewState =
                    (MQTTService.PublishStatus)
                            notificationData
                                    .get("com.lorbevan.mqtt.PUBLISH_STATUS");
            String message_status = notificationData
                    .getString("com.lorbevan.mqtt.PUBLISH_STATUS_MSG");
            onMqttPublishedMessageStatusReceived(topic, mNewState, message_status);
        }
    }

    public class SubscribedMessageStatusUpdateReceiver extends
            BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle notificationData = intent.getExtras();
            // Topics are read as a String array to match the array shape that subscribeMqttMessage
            // and unSubscribeMqttMessage pass and echo back.
            String[] topic = notificationData
                    .getStringArray("com.lorbevan.mqtt.MSGSUBSCRIBED_TOPIC");
            // The SUBSCRIBE_STATUS extra must hold a SubscribeStatus, or the cast throws
            // ClassCastException.
            MQTTService.SubscribeStatus mNewState =
                    (MQTTService.SubscribeStatus)
                            notificationData
                                    .get("com.lorbevan.mqtt.SUBSCRIBE_STATUS");
            String message_status = notificationData
                    .getString("com.lorbevan.mqtt.SUBSCRIBE_STATUS_MSG");
            onMqttSubscriptionStatusReceived(topic, mNewState, message_status);
        }
    }
}
