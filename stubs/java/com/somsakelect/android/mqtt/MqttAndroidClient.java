/*
 * Stand-in for com.somsakelect.android.mqtt.MqttAndroidClient (a fork of the Paho Android
 * service client), written for this project: only the members MQTTService calls. It hands every
 * operation straight on to Paho's own MqttAsyncClient (with MemoryPersistence) instead of going
 * through a bound Android service, and, like the Android client, delivers the MqttCallback and
 * IMqttActionListener callbacks on the main thread.
 */
package com.somsakelect.android.mqtt;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttAndroidClient {
    private static final String TAG = "MqttAndroidClient";

    /** How received messages are acknowledged to the app; only AUTO_ACK is used here. */
    public enum Ack {
        AUTO_ACK,
        MANUAL_ACK
    }

    private final MqttAsyncClient client;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public MqttAndroidClient(Context context, String serverURI, String clientId, Ack ackType) {
        // Context and ack mode are not needed: Paho acknowledges each message once the callback has it.
        try {
            this.client = new MqttAsyncClient(serverURI, clientId, new MemoryPersistence());
        } catch (MqttException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public boolean isConnected() {
        return client.isConnected();
    }

    public String getClientId() {
        return client.getClientId();
    }

    public void setCallback(final MqttCallback callback) {
        client.setCallback(callback == null ? null : new MainThreadCallback(callback));
    }

    public IMqttToken connect(MqttConnectOptions options, Object userContext, IMqttActionListener callback)
            throws MqttException, MqttSecurityException {
        return client.connect(options, userContext, onMainThread(callback));
    }

    public IMqttToken disconnect() throws MqttException {
        return client.disconnect();
    }

    /** Releases the client; a client that is still connected is left as it is (and logged). */
    public void close() {
        try {
            client.close();
        } catch (MqttException e) {
            Log.w(TAG, "close failed: " + e.getMessage());
        }
    }

    public IMqttDeliveryToken publish(String topic, MqttMessage message)
            throws MqttException, MqttPersistenceException {
        return client.publish(topic, message);
    }

    public IMqttDeliveryToken publish(String topic, MqttMessage message, Object userContext,
                                      IMqttActionListener callback) throws MqttException, MqttPersistenceException {
        return client.publish(topic, message, userContext, onMainThread(callback));
    }

    public IMqttToken subscribe(String[] topic, int[] qos, Object userContext, IMqttActionListener callback)
            throws MqttException {
        return client.subscribe(topic, qos, userContext, onMainThread(callback));
    }

    public IMqttToken unsubscribe(String[] topic, Object userContext, IMqttActionListener callback)
            throws MqttException {
        return client.unsubscribe(topic, userContext, onMainThread(callback));
    }

    public void setBufferOpts(DisconnectedBufferOptions bufferOpts) {
        client.setBufferOpts(bufferOpts);
    }

    private IMqttActionListener onMainThread(final IMqttActionListener listener) {
        if (listener == null) {
            return null;
        }
        return new IMqttActionListener() {
            @Override
            public void onSuccess(final IMqttToken token) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(token);
                    }
                });
            }

            @Override
            public void onFailure(final IMqttToken token, final Throwable exception) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(token, exception);
                    }
                });
            }
        };
    }

    /** Passes Paho's callbacks on to the app's callback on the main thread. */
    private class MainThreadCallback implements MqttCallbackExtended {
        private final MqttCallback target;

        MainThreadCallback(MqttCallback target) {
            this.target = target;
        }

        @Override
        public void connectComplete(final boolean reconnect, final String serverURI) {
            if (target instanceof MqttCallbackExtended) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((MqttCallbackExtended) target).connectComplete(reconnect, serverURI);
                    }
                });
            }
        }

        @Override
        public void connectionLost(final Throwable cause) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    target.connectionLost(cause);
                }
            });
        }

        @Override
        public void messageArrived(final String topic, final MqttMessage message) {
            // AUTO_ACK: Paho acknowledges once this returns; the app sees the message on the main thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        target.messageArrived(topic, message);
                    } catch (Exception e) {
                        Log.e(TAG, "messageArrived failed on " + topic, e);
                    }
                }
            });
        }

        @Override
        public void deliveryComplete(final IMqttDeliveryToken token) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    target.deliveryComplete(token);
                }
            });
        }
    }
}
