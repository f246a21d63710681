/*
 * Base for activities that talk to the MQTT service. It keeps the service started while the
 * activity is in front, forwards the service's local broadcasts to four abstract callbacks, and
 * sends publish, subscribe and unsubscribe requests through the application-wide connection.
 * Receivers are registered in onStart and removed in onStop, so broadcast callbacks fire only
 * between those two; onResume, which follows onStart, then starts the service. Failures to reach
 * the service are reported through the same publish and subscription callbacks the broadcasts use,
 * so a subclass handles both outcomes in one place.
 */
package com.lorbevan.alcarerapp.app.Core.View;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Core.Helper.ALApplicationContext;
import com.lorbevan.alcarerapp.sdk.common.Helpers.IActionCallback;
import com.lorbevan.alcarerapp.sdk.common.Helpers.TokenHelper;
import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;
import com.lorbevan.alcarerapp.sdk.connection.Mqtt.MQTTService;

abstract public class MqttReceiverBaseActivity extends BaseActivity {

    /**
     * Each field holds a live registration or null. onStop nulls them after unregistering, so a
     * repeated stop does nothing.
     */
    private StatusUpdateReceiver statusUpdateIntentReceiver;
    private MQTTMessageReceiver messageIntentReceiver;
    private PublishedMessageStatusUpdateReceiver publishedMessageStatusUpdateReceiver;
    private SubscribedMessageStatusUpdateReceiver subscribedMessageStatusUpdateReceiver;

    /**
     * Called with the connection status the service broadcasts, its status message and the broker
     * host.
     */
    public abstract void onMqttConnectionStatusReceived(MQTTService.MQTTConnectionStatus status, String statusMsg, String brokerHostName);
    public abstract void onMqttMessageReceived(String msgTopic, String msgBody);
    /**
     * Receives both broadcast publish results and the FAIL raised locally when the service can't
     * be reached.
     */
    public abstract void onMqttPublishedMessageStatusReceived(String msgTopic, MQTTService.PublishStatus status, String msgBody);
    /**
     * Shared by subscribe and unsubscribe; the status tells which of the two it was and whether it
     * failed.
     */
    public abstract void onMqttSubscriptionStatusReceived(String [] msgTopic, MQTTService.SubscribeStatus status, String msgBody);

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume. Calling startService on an already running service delivers the
        // extras again to its onStartCommand rather than creating a second instance.
        Intent serviceIntent = new Intent(getBaseContext(), MQTTService.class);
        serviceIntent.putExtra("brokerHostName", getString(R.string.mqtt_broker_ip))
                .putExtra("brokerPortNumber", Integer.parseInt(getString(R.string.mqtt_broker_port)))
                .putExtra("username", ALApplicationContext.getInstance().getDeviceId_2())
                .putExtra("password", (new TokenHelper()).retrieveSessionToken());
        // Uses a plain startService, unlike the boot receiver, because the activity is in the
        // foreground here.
        startService(serviceIntent);
    }

    @Override
    protected void onStart() {

        super.onStart();

        // Fresh receivers are made on each start because onStop discards the previous ones.
        statusUpdateIntentReceiver = new StatusUpdateReceiver();
        // Each action string must match what the service broadcasts. LocalBroadcastManager
        // delivers only in-process broadcasts sent through it.
        IntentFilter statusIntentFilter = new IntentFilter("com.lorbevan.mqtt.STATUS");
        LocalBroadcastManager.getInstance(this).registerReceiver(statusUpdateIntentReceiver, statusIntentFilter);

        messageIntentReceiver = new MQTTMessageReceiver();
        IntentFilter messageIntentFilter = new IntentFilter("com.lorbevan.mqtt.MSGRECVD");
        LocalBroadcastManager.getInstance(this).registerReceiver(messageIntentReceiver, messageIntentFilter);

        publishedMessageStatusUpdateReceiver = new PublishedMessageStatusUpdateReceiver();
        IntentFilter publishedMessageIntentFilter = new IntentFilter("com.lorbevan.mqtt.MSGPBLSHD");
        LocalBroadcastManager.getInstance(this).registerReceiver(publishedMessageStatusUpdateReceiver, publishedMessageIntentFilter);

        subscribedMessageStatusUpdateReceiver = new SubscribedMessageStatusUpdateReceiver();
        IntentFilter subscribedMessageIntentFilter = new IntentFilter("com.lorbevan.mqtt.MSGSUBSCRIBED");
        LocalBroadcastManager.getInstance(this).registerReceiver(subscribedMessageStatusUpdateReceiver, subscribedMessageIntentFilter);
    }

    @Override
    protected void onStop() {

        // Unregistering mirrors the registration in onStart, so a stopped activity gets no
        // broadcast callbacks and keeps no receiver registered.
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
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (statusUpdateIntentReceiver != null) {
            unregisterReceiver(statusUpdateIntentReceiver);
            statusUpdateIntentReceiver = null;
        }
        if (messageIntentReceiver != null) {
            unregisterReceiver(messageIntentReceiver);
            messageIntentReceiver = null;
        }
        if (publishedMessageStatusUpdateReceiver != null) {
            unregisterReceiver(publishedMessageStatusUpdateReceiver);
            publishedMessageStatusUpdateReceiver = null;
        }
        if (subscribedMessageStatusUpdateReceiver != null) {
            unregisterReceiver(subscribedMessageStatusUpdateReceiver);
            subscribedMessageStatusUpdateReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Asks the application context for the connected service and publishes on success. If that
     * yields no service or fails, onMqttPublishedMessageStatusReceived gets FAIL with a fixed
     * message instead.
     */
    public void publishMqttMessage(final String topic, final String message, final boolean retained, final int qos) {

        ALLogger.info("publishMqttMessage", topic);

        // The anonymous callback captures the arguments, hence they are declared final.
        ALApplicationContext.getInstance().getMQTTConnection(new IActionCallback() {
            @Override
            public void onSuccess(Object data) {

                MQTTService mqttService = (MQTTService)data;
                // A success that still hands back null is treated like a failure.
                if (mqttService != null) {
                    mqttService.publishMessage(topic, message, retained, qos);
                }
                else {
                    // The status text is fixed; the errorMessage from onFailure is not passed on.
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
     * Subscribes to all given topics at once. A missing service yields SUBSCRIPTION_FAIL for the
     * whole array.
     */
    public void subscribeMqttMessage(final String [] topic) {

        ALApplicationContext.getInstance().getMQTTConnection(new IActionCallback() {
            @Override
            public void onSuccess(Object data) {

                MQTTService mqttService = (MQTTService)data;
                if (mqttService != null) {
                    mqttService.subscribe(topic);
                }
                else {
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
     * Same flow as subscribeMqttMessage, but failures report UNSUBSCRIPTION_FAIL.
     */
    public void unSubscribeMqttMessage(final String [] topic) {

        ALApplicationContext.getInstance().getMQTTConnection(new IActionCallback() {
            @Override
            public void onSuccess(Object data) {

                MQTTService mqttService = (MQTTService)data;
                if (mqttService != null) {
                    mqttService.unSubscribe(topic);
                }
                else {
                    onMqttSubscriptionStatusReceived(topic, MQTTService.SubscribeStatus.UNSUBSCRIPTION_FAIL, "Can not unsubscribe");
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                onMqttSubscriptionStatusReceived(topic, MQTTService.SubscribeStatus.UNSUBSCRIPTION_FAIL, "Can not unsubscribe");
            }
        }, 0);
    }

    /**
     * Inner, non-static class so it can call the activity's abstract callback. It lives only while
     * registered.
     */
    public class StatusUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Expects the intent to carry extras; a broadcast without them would throw a
            // NullPointerException on the next line.
            Bundle notificationData = intent.getExtras();
            String statusMsg = notificationData.getString("com.lorbevan.mqtt.STATUS_MSG");
            // The status enum comes back through Bundle.get and is cast, so any other type in that
            // extra throws ClassCastException.
            MQTTService.MQTTConnectionStatus status = (MQTTService.MQTTConnectionStatus)notificationData.get("com.lorbevan.mqtt.STATUS");
            String brokerHostName = notificationData.getString("com.lorbevan.mqtt.BROKER_ADD");

            onMqttConnectionStatusReceived(status, statusMsg, brokerHostName);

        }
    }

    public class MQTTMessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle notificationData = intent.getExtras();
            // Topic and body are read as strings. A missing key gives null, which is passed on as
            // is.
            String topic = notificationData.getString("com.lorbevan.mqtt.MSGRECVD_TOPIC");
            String msgBody = notificationData.getString("com.lorbevan.mqtt.MSGRECVD_MSGBODY");

            onMqttMessageReceived(topic, msgBody);
        }
    }

    public class PublishedMessageStatusUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle notificationData = intent.getExtras();
            String topic = notificationData.getString("com.lorbevan.mqtt.MSGPBLSHD_TOPIC");
            // Same cast rule as the connection status: the extra must hold a PublishStatus.
            MQTTService.PublishStatus status = (MQTTService.PublishStatus)notificationData.get("com.lorbevan.mqtt.PUBLISH_STATUS");
            String statusMsg = notificationData.getString("com.lorbevan.mqtt.PUBLISH_STATUS_MSG");

            onMqttPublishedMessageStatusReceived(topic, status, statusMsg);
        }
    }

    public class SubscribedMessageStatusUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle notificationData = intent.getExtras();
            // Topics come as a string array, matching the array passed to subscribe and
            // unsubscribe.
            String [] topic = notificationData.getStringArray("com.lorbevan.mqtt.MSGSUBSCRIBED_TOPIC");
            MQTTService.SubscribeStatus status = (MQTTService.SubscribeStatus)notificationData.get("com.lorbevan.mqtt.SUBSCRIBE_STATUS");
            String statusMsg = notificationData.getString("com.lorbevan.mqtt.SUBSCRIBE_STATUS_MSG");

            onMqttSubscriptionStatusReceived(topic, status, statusMsg);
        }
    }
}
