/*
 * Runs an Android service that keeps one MQTT client connected over TLS to a broker. The broker
 * host, port, user name and password come from a start intent, from a bound caller's connect call,
 * or from shared preferences, and each of the first two also writes them there.
 * defineConnectionToBroker tears down any stale client, builds a new one and calls handleStart,
 * which calls connectToBroker when the device is online. The Paho callbacks implemented here
 * (connectComplete, connectionLost, messageArrived) update connectionStatus and report through
 * in-process local broadcasts. After the first successful connect, an alarm-driven PingSender and
 * a connectivity receiver either publish a keep-alive or rebuild the connection, and publishes
 * made while disconnected are queued and flushed on connectComplete.
 */
package com.lorbevan.alcarerapp.sdk.connection.Mqtt;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Pair;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorbevan.alcarerapp.sdk.common.ApplicationContext;
import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;
import com.lorbevan.alcarerapp.R;
import com.somsakelect.android.mqtt.MqttAndroidClient;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Queue;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;

/**
 * Acts as its own Paho callback: connectToBroker passes this to setCallback before connecting, so
 * connection, loss and arrival events land in the overrides below.
 */
public class MQTTService extends Service implements MqttCallbackExtended {
    private static final String LOG_TAG = "MQTTService";
    /**
     * generateClientId cuts the built id to this many characters.
     */
    public static final int MAX_MQTT_CLIENTID_LENGTH = 22;
    /**
     * Used as the private SharedPreferences file name that stores username, password,
     * brokerHostName and brokerPortNumber between service restarts.
     */
    public static final String APP_ID = "com.lorbevan.altabletapp";
    private static String serviceName = "";
    public static final int MQTT_NOTIFICATION_UPDATE = 2;
    /**
     * Action of the alarm broadcast armed by scheduleNextPing; PingSender is registered for
     * exactly this action once a connect succeeds.
     */
    public static final String MQTT_PING_ACTION = "com.lorbevan.mqtt.PING";
    /**
     * Holds the same string as MQTT_STATUS; this one is used as the intent action and MQTT_STATUS
     * as the extra key holding the enum, so the two uses don't clash.
     */
    public static final String MQTT_STATUS_INTENT = "com.lorbevan.mqtt.STATUS";

    public static final String MQTT_STATUS = "com.lorbevan.mqtt.STATUS";
    public static final String MQTT_STATUS_MSG = "com.lorbevan.mqtt.STATUS_MSG";
    public static final String MQTT_BROKER_ADD = "com.lorbevan.mqtt.BROKER_ADD";

    /**
     * Actions of the local broadcasts; listeners filter on these and read the extras keyed by the
     * constants that follow.
     */
    public static final String MQTT_MSG_RECEIVED_INTENT = "com.lorbevan.mqtt.MSGRECVD";
    public static final String MQTT_MSG_SUBSCRIBE_INTENT = "com.lorbevan.mqtt.MSGSUBSCRIBED";
    public static final String MQTT_MSG_PUBLISHED_INTENT = "com.lorbevan.mqtt.MSGPBLSHD";

    public static final String MQTT_MSG_RECEIVED_TOPIC = "com.lorbevan.mqtt.MSGRECVD_TOPIC";
    public static final String MQTT_MSG_RECEIVED_MSG = "com.lorbevan.mqtt.MSGRECVD_MSGBODY";
    public static final String MQTT_MSG_SUBSCRIBE_TOPIC = "com.lorbevan.mqtt.MSGSUBSCRIBED_TOPIC";
    public static final String MQTT_MSG_PUBLISHED_TOPIC = "com.lorbevan.mqtt.MSGPBLSHD_TOPIC";
    public static final String MQTT_PUBLISH_STATUS = "com.lorbevan.mqtt.PUBLISH_STATUS";
    public static final String MQTT_SUBSCRIBE_STATUS = "com.lorbevan.mqtt.SUBSCRIBE_STATUS";
    public static final String MQTT_PUBLISH_STATUS_MSG = "com.lorbevan.mqtt.PUBLISH_STATUS_MSG";
    public static final String MQTT_SUBSCRIBE_STATUS_MSG = "com.lorbevan.mqtt.SUBSCRIBE_STATUS_MSG";
    public static final int MQTT_NOTIFICATION_ONGOING = 1;
    private String mqttUrl = "";
    /**
     * Shared by every path: CONNECTING makes defineConnectionToBroker keep the current client
     * instead of building another while a connect is in flight.
     */
    private MQTTConnectionStatus connectionStatus = MQTTConnectionStatus.INITIAL;
    /**
     * Holds the outcome of the latest publish attempt; broadcastPublishStatus reads it when
     * building its intent, so it must be set just before each such broadcast.
     */
    private PublishStatus publishStatus = PublishStatus.PENDING;
    private String brokerHostName = "";
    /**
     * Default and preference fallback is 8883, while onStartCommand falls back to 1883 when the
     * start intent carries no port.
     */
    private int brokerPortNumber = 8883;
    private MqttClientPersistence usePersistence = null;
    private boolean cleanStart = false;
    /**
     * Starts as a single QoS 1 entry but is replaced by subscribeToTopic with an all-zero array
     * sized to the topic list.
     */
    private int[] qualitiesOfService = {1};
    private String usertName = "";
    private String password = "";
    /**
     * Delay in seconds (300) between alarm pings, separate from the 30-second MQTT keep-alive that
     * connectToBroker sets on the connection itself.
     */
    private short keepAliveSeconds = 60 * 5;

    /**
     * Computed once per service instance by generateClientId and reused for every client rebuild.
     */
    private String mqttClientId = null;
    private MqttAndroidClient mqttClient = null;
    /**
     * FIFO of topic/message pairs that publishMessage holds while disconnected;
     * publishPendingMessage drains it after each connectComplete.
     */
    private Queue<Pair<String, MqttMessage>> messageQueue;

    // private data
    private NetworkConnectionIntentReceiver netConnReceiver;
    /**
     * Created and registered only once, in the first successful connect, and unregistered in
     * onDestroy.
     */
    private PingSender pingSender;

    /**
     * Topic to last payload map kept by addReceivedMessageToStore and replayed by
     * rebroadcastReceivedMessages; Hashtable methods are synchronized.
     */
    private Hashtable<String, String> dataCache = new Hashtable<String, String>();
    // the handler in place before the first service set its own, for every service to pass on to
    private static Thread.UncaughtExceptionHandler defaultHandler;

    @Override
    public void onCreate() {
        super.onCreate();

        // Created first so onBind can hand out the binder as soon as the service exists.
        mBinder = new LocalBinder<MQTTService>(this);

        // Allocated only when absent, so queued publishes are not discarded by a second creation
        // of the same instance.
        if (messageQueue == null) {
            messageQueue = new LinkedList<Pair<String, MqttMessage>>();
        }

        ALLogger.debug(LOG_TAG, "Mqtt service created");
        // The earlier handler is captured only on the first creation; if it were captured again, a
        // recreated service would save its own wrapper and the wrapper would end up calling
        // itself.
        if (defaultHandler == null) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
        // Installs a process-wide handler that reports the crash to ApplicationContext and then
        // passes it to the earlier handler, so the default crash handling still runs.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                ApplicationContext.getInstance().handleUncaughtException(thread, throwable);
                if (defaultHandler != null) {
                    defaultHandler.uncaughtException(thread, throwable);
                }
            }
        });
        // Tries to connect right away from stored settings; if no host was ever stored, the host
        // stays empty and defineConnectionToBroker does nothing.
        defineConnectionToBroker();
    }

    /**
     * Sent as the MQTT_STATUS extra; rebroadcastStatus maps some values to text, and
     * SUBSCRIPTION_FAIL and NOTCONNECTED_GATEWAYNOTFOUND have no case there, so they go out with
     * empty text.
     */
    public enum MQTTConnectionStatus {
        INITIAL,
        CONNECTING,
        CONNECTED,
        NOTCONNECTED_WAITINGFORINTERNET,
        NOTCONNECTED_USERDISCONNECT,
        NOTCONNECTED_DATADISABLED,
        NOTCONNECTED_UNKNOWNREASON,
        SUBSCRIPTION_FAIL,
        NOTCONNECTED_GATEWAYNOTFOUND
    }

    /**
     * Single shared result that publishMessage and its listeners overwrite; PENDING is only the
     * starting value.
     */
    public enum PublishStatus {
        PENDING,
        SUCCESS,
        FAIL
    }

    /**
     * Sent as the MQTT_SUBSCRIBE_STATUS extra with the topic array; subscribe and unsubscribe use
     * only the success and fail values.
     */
    public enum SubscribeStatus {
        SUBSCRIPTION_PENDING,
        SUBSCRIPTION_SUCCESS,
        SUBSCRIPTION_FAIL,
        UNSUBSCRIPTION_PENDING,
        UNSUBSCRIPTION_SUCCESS,
        UNSUBSCRIPTION_FAIL
    }

    /**
     * Checks the current connectivity
     * and potentially reconnects
     */
    private class NetworkConnectionIntentReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A partial wake lock keeps the CPU up while connectivity is checked; it is released
            // at the end of onReceive, before the delayed rebuild runs.
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOG_TAG);
            wl.acquire();

            if (isOnline()) {
                ALLogger.info(LOG_TAG, "Wifi connected " + brokerHostName);
                // The handler binds to the receiver's thread looper, so defineConnectionToBroker
                // runs there 2000 ms later; if a client is then connected or connecting, that call
                // keeps it.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        defineConnectionToBroker();
                    }
                }, 2000);
            } else {
                ALLogger.info(LOG_TAG, "Wifi disconnected " + brokerHostName);
            }
            wl.release();
        }
    }

    /**
     * Called in response to a ping from the keepalive manager
     */
    public class PingSender extends BroadcastReceiver {

        /**
         * Publishes a keep-alive ping, or reconnects when the client is not connected
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // When connected, publishes an empty payload to the keepAlivePing topic so the
                // broker sees traffic; otherwise it rebuilds the client, but only while the device
                // is online.
                if (mqttClient != null && mqttClient.isConnected()) {
                    mqttClient.publish("keepAlivePing", new MqttMessage("".getBytes(Charset.defaultCharset())));
                } else {
                    if (isOnline()) {
                        defineConnectionToBroker();
                    }
                }
            } catch (Exception e) {
                ALLogger.error("mqtt", "ping failed - MQTT exception", e);

                // assume the client connection is broken - trash it
                try {
                    // Any failure of the ping is treated as a broken link: the client is
                    // disconnected here, and the reconnect below builds a fresh one.
                    mqttClient.disconnect();
                } catch (MqttPersistenceException e1) {
                    ALLogger.error("mqtt", "disconnect failed - persistence exception", e1);
                } catch (Exception e2) {
                    ALLogger.error("mqtt", "disconnect failed - mqtt exception", e2);
                }
                ALLogger.info(LOG_TAG, "Ping occured " + brokerHostName);
                // reconnect
                if (isOnline()) {
                    defineConnectionToBroker();
                }
            }
            // AlarmManager.set is one-shot, so each tick arms the next one; without this call the
            // ping chain would stop after a single run.
            scheduleNextPing();
        }
    }

    /** Puts a service started by startForegroundService in the foreground, on the low channel. */
    public static void startInForeground(Service service, int id) {
        // Creating a channel with an existing id does not add a duplicate, so repeated starts
        // reuse the same low-importance channel.
        String channel = service.getString(R.string.al_notification_channel_id_low);
        service.getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(channel, service.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        // startForeground must follow startForegroundService promptly; the notification carries
        // only the app name and icon.
        service.startForeground(id, new NotificationCompat.Builder(service, channel).setSmallIcon(R.drawable.beanbag_logo)
                .setContentTitle(service.getString(R.string.app_name)).build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences sharedPreferences = getSharedPreferences(APP_ID, MODE_PRIVATE);
        // The foreground extra marks a start through startForegroundService, which requires the
        // service to promote itself.
        if (intent != null && intent.getBooleanExtra("foreground", false)) {
            // started after boot by startForegroundService
            startInForeground(this, MQTT_NOTIFICATION_ONGOING);
        }
        if (intent != null) {
            // This local shadows the field; only a non-empty host replaces the stored settings, so
            // a plain start keeps whatever was saved before.
            String brokerHostName = intent.getStringExtra("brokerHostName");
            if (brokerHostName != null && !brokerHostName.isEmpty()) {
                brokerPortNumber = intent.getIntExtra("brokerPortNumber", 1883);
                usertName = intent.getStringExtra("username");
                password = intent.getStringExtra("password");
                this.brokerHostName = brokerHostName;
                // Persisting the settings lets a START_STICKY restart, which delivers a null
                // intent, reconnect through onCreate's preference lookup.
                sharedPreferences.edit().putString("username", usertName).putString("password", password).
                        putString("brokerHostName", this.brokerHostName).putInt("brokerPortNumber", brokerPortNumber).apply();
                defineConnectionToBroker();
            }
        }

        ALLogger.debug(LOG_TAG, "Mqtt service started");

        // START_STICKY asks the system to recreate the service after it is killed; the recreated
        // instance rebuilds its connection from preferences.
        return START_STICKY;
    }

    /**
     * Shares its monitor with defineConnectionToBroker, which calls it while holding the lock;
     * Java monitors are reentrant, so the nested call does not block.
     */
    synchronized void handleStart() {
        // With no client there is nothing to start, so the service stops itself.
        if (mqttClient == null) {
            stopSelf();
            return;
        }
        ALLogger.debug(LOG_TAG, "Mqtt handle start begin");
        // Reports the CONNECTING state the caller has just set before the attempt begins.
        rebroadcastStatus();
        if (!isAlreadyConnected()) {
            // quick sanity check - don't try and connect if we
            // don't have a network connection

            ALLogger.debug(LOG_TAG, "Mqtt handle service not connected going to connect");
            this.connectionStatus = MQTTConnectionStatus.CONNECTING;

            if (isOnline()) {
                // region - Make a connection to the mqttClient
                ALLogger.debug(LOG_TAG, "Mqtt handle service is online true");
                connectToBroker();
            } else {
                // Offline: no attempt is made now; recovery comes later from the connectivity
                // receiver or the ping alarm, if either was registered earlier.
                this.connectionStatus = MQTTConnectionStatus.NOTCONNECTED_WAITINGFORINTERNET;
                ALLogger.debug(LOG_TAG, "Mqtt handle service waiting for internet");
                broadcastServiceStatus("Waiting for network connection");
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ALLogger.debug(LOG_TAG, "Destroying MQTT service");
        // Disconnects before unregistering the receivers, so a ping or connectivity event arriving
        // during teardown finds no client to reuse.
        disconnectFromBroker();
        try {
            if (netConnReceiver != null) {
                unregisterReceiver(netConnReceiver);
                netConnReceiver = null;
            }
            if (pingSender != null) {
                unregisterReceiver(pingSender);
                pingSender = null;
            }
        } catch (Exception ex) {
            ALLogger.error("mqtt", "unregister failed", ex);
        }
        // Broadcast last so listeners see the final disconnected state after the client and
        // receivers are gone.
        connectionStatus = MQTTConnectionStatus.NOTCONNECTED_USERDISCONNECT;
        broadcastServiceStatus("Disconnected");
        if (mBinder != null) {
            // Drops the binder's reference to this service, so clients still holding the binder no
            // longer reach the destroyed instance.
            mBinder.close();
            mBinder = null;
        }
    }

    /**
     * Sends the status text together with the current connectionStatus enum and host;
     * LocalBroadcastManager delivers only inside this process.
     */
    private void broadcastServiceStatus(String statusDescription) {

        ALLogger.debug(LOG_TAG, "Mqtt brodcasting service status " + statusDescription);
        // inform the app (for times when the Activity UI is running / active) of the current status
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(MQTT_STATUS_INTENT);
        broadcastIntent.putExtra(MQTT_STATUS_MSG, statusDescription);
        broadcastIntent.putExtra(MQTT_STATUS, this.connectionStatus);
        broadcastIntent.putExtra(MQTT_BROKER_ADD, this.brokerHostName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * The status sent is whatever publishStatus holds at call time, and the text is the message
     * payload or, on an exception, an empty string.
     */
    private void broadcastPublishStatus(String topic, String statusDescription) {

        ALLogger.debug(LOG_TAG, "Mqtt publish status " + topic);
        // inform the app (for times when the Activity UI is running / active) of the current status
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(MQTT_MSG_PUBLISHED_INTENT);
        broadcastIntent.putExtra(MQTT_PUBLISH_STATUS, this.publishStatus);
        broadcastIntent.putExtra(MQTT_MSG_PUBLISHED_TOPIC, topic);
        broadcastIntent.putExtra(MQTT_PUBLISH_STATUS_MSG, statusDescription);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * The whole topic array goes out as one extra, so listeners receive one result per subscribe
     * or unsubscribe call rather than one per topic.
     */
    private void broadcastSubscriptionStatus(String topic[], String statusDescription, SubscribeStatus status) {
        ALLogger.debug(LOG_TAG, "Mqtt subscription status " + Arrays.toString(topic));

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(MQTT_MSG_SUBSCRIBE_INTENT);
        broadcastIntent.putExtra(MQTT_SUBSCRIBE_STATUS, status);
        broadcastIntent.putExtra(MQTT_MSG_SUBSCRIBE_TOPIC, topic);
        broadcastIntent.putExtra(MQTT_SUBSCRIBE_STATUS_MSG, statusDescription);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    private void broadcastReceivedMessage(String topic, String message) {
        ALLogger.debug(LOG_TAG, "Mqtt received message" + topic);

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(MQTT_MSG_RECEIVED_INTENT);
        broadcastIntent.putExtra(MQTT_MSG_RECEIVED_TOPIC, topic);
        broadcastIntent.putExtra(MQTT_MSG_RECEIVED_MSG, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    private LocalBinder<MQTTService> mBinder;

    @Override
    public IBinder onBind(Intent intent) {
        return this.mBinder;
    }

    /**
     * Holds the service through a WeakReference, so a binder kept by a client does not keep the
     * service object alive.
     */
    public static class LocalBinder<S> extends Binder {
        private WeakReference<S> mService;

        public LocalBinder(S service) {
            mService = new WeakReference<S>(service);
        }

        public S getService() {
            return mService.get();
        }

        public void close() {
            mService = null;
        }
    }

    public MQTTConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    /**
     * Maps connectionStatus to a display text and broadcasts it; states without a case leave the
     * text empty.
     */
    public void rebroadcastStatus() {
        String status = "";
        switch (this.connectionStatus) {
            case INITIAL:
                status = "Please wait";
                break;
            case CONNECTING:
                status = "Connecting...";
                break;
            case CONNECTED:
                status = "Connected";
                break;
            case NOTCONNECTED_UNKNOWNREASON:
                status = "Not connected - waiting for network connection";
                break;
            case NOTCONNECTED_USERDISCONNECT:
                status = "Disconnected";
                break;
            case NOTCONNECTED_DATADISABLED:
                status = "Not connected - background data disabled";
                break;
            case NOTCONNECTED_WAITINGFORINTERNET:
                status = "Unable to connect";
                break;
        }

        broadcastServiceStatus(status);
    }

    /**
     * Clears the settings in memory and in preferences, so later rebuilds from pings or
     * connectivity find an empty host and do nothing until connect is called again.
     */
    public void disconnect() {
        ALLogger.debug(LOG_TAG, "Mqtt disconnecting");
        SharedPreferences sharedPreferences = getSharedPreferences(APP_ID, MODE_PRIVATE);
        brokerHostName = "";
        brokerPortNumber = 8883;
        usertName = "";
        password = "";
        sharedPreferences.edit().putString("username", usertName).putString("password", password).
                putString("brokerHostName", brokerHostName).putInt("brokerPortNumber", brokerPortNumber).apply();
        disconnectFromBroker();
    }

    /**
     * Stores and persists the new settings, then rebuilds; if a client is already connected or
     * connecting, defineConnectionToBroker keeps it, so the new settings apply only once that
     * client is gone.
     */
    public void connect(String usertName, String password, String brokerHostName, int brokerPortNumber) {
        ALLogger.debug(LOG_TAG, "mqtt connect method Starting service " + serviceName);
        SharedPreferences sharedPreferences = getSharedPreferences(APP_ID, MODE_PRIVATE);
        this.brokerHostName = brokerHostName;
        this.brokerPortNumber = brokerPortNumber;
        this.usertName = usertName;
        this.password = password;
        sharedPreferences.edit().putString("username", this.usertName).putString("password", this.password).
                putString("brokerHostName", this.brokerHostName).putInt("brokerPortNumber", brokerPortNumber).apply();
        defineConnectionToBroker();
    }

    /**
     * Thin public entry points for bound callers; see subscribeToTopic and unSubscribeToTopic.
     */
    public void subscribe(String topic[]) {
        subscribeToTopic(topic);
    }

    public void unSubscribe(String topic[]) {
        unSubscribeToTopic(topic);
    }

    /**
     * Order matters: status is set to CONNECTED first so queued messages published by
     * publishPendingMessage find the client connected, then the alarm chain is armed.
     */
    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        ALLogger.debug(LOG_TAG, "Mqtt connected " + serverURI);
        connectionStatus = MQTTConnectionStatus.CONNECTED;
        broadcastServiceStatus("Connected");
        publishPendingMessage();
        scheduleNextPing();
    }

    @Override
        public void connectionLost(Throwable cause) {
        ALLogger.debug(LOG_TAG, "Mqtt connection lost " + mqttUrl);

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = null;
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOG_TAG);
            // The wake lock has a 10-minute timeout, so it is released even if the code below
            // throws before reaching the release.
            wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
        }
        ALLogger.debug(LOG_TAG, "Mqtt connection lost is cause null " + (cause == null));
        ALLogger.error(LOG_TAG, "Mqtt connection lost", cause);
        // Writes the stack trace of the cause into the log as text; try-with-resources closes the
        // StringWriter.
        try (StringWriter errors = new StringWriter()) {
            if (cause != null) {
                cause.printStackTrace(new PrintWriter(errors));
                ALLogger.error(LOG_TAG, cause.getMessage() + "\n" + errors.toString());

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (!isOnline()) {
            ALLogger.debug(LOG_TAG, "Mqtt connection lost is offline " + mqttUrl);

            connectionStatus = MQTTConnectionStatus.NOTCONNECTED_WAITINGFORINTERNET;
            broadcastServiceStatus("Connection lost - no network connection");
        } else {
            ALLogger.debug(LOG_TAG, "Mqtt connection lost still online " + mqttUrl);

            // we got a random disconnect from the message broker
            if (cause != null) {
                connectionStatus = MQTTConnectionStatus.NOTCONNECTED_UNKNOWNREASON;
            }
            broadcastServiceStatus("Connection lost - reconnecting...");
            // The old client is not connected and the status is not CONNECTING, so
            // defineConnectionToBroker disconnects and closes it and builds a new client with the
            // same id.
            defineConnectionToBroker();
        }
        if (wakeLock != null) {
            wakeLock.release();
        }
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        ALLogger.debug(LOG_TAG, "Mqtt message received "+topic);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOG_TAG);
        wl.acquire();
        // The payload is decoded with the platform default charset and delivered as a string
        // broadcast; nothing here stores it in dataCache.
        broadcastReceivedMessage(topic, new String(message.getPayload(), Charset.defaultCharset()));
        // Re-arming replaces the pending alarm, so incoming traffic pushes the next ping 300
        // seconds past this message.
        scheduleNextPing();
        wl.release();
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        ALLogger.debug(LOG_TAG, "Mqtt message delivery complete");
    }

    private synchronized void defineConnectionToBroker() {

        ALLogger.debug(LOG_TAG, "Mqtt broker definition service name " + serviceName);
        //this is needed by broadcastServiceStatus
        if (brokerHostName.isEmpty()) {
            SharedPreferences sharedPreferences = getSharedPreferences(APP_ID, MODE_PRIVATE);
            brokerHostName = sharedPreferences.getString("brokerHostName", "");
            brokerPortNumber = sharedPreferences.getInt("brokerPortNumber", 8883);
            password = sharedPreferences.getString("password", "");
            usertName = sharedPreferences.getString("username", "");
        }
        mqttUrl = "ssl://" + brokerHostName + ":" + brokerPortNumber;
        try {
            // Reads as (client exists and is connected or connecting) or host empty; either case
            // keeps the current state and builds no new client.
            if (mqttClient != null && (mqttClient.isConnected() || connectionStatus == MQTTConnectionStatus.CONNECTING) || brokerHostName.isEmpty()) {
                // Only an actually connected client is reported; a client still connecting is left
                // alone without a broadcast.
                if (isAlreadyConnected()) {
                    connectionStatus = MQTTConnectionStatus.CONNECTED;
                    ALLogger.info(LOG_TAG, "Already connected to" + mqttUrl);
                    broadcastServiceStatus("Already connected");
                }

            } else {
                ALLogger.debug(LOG_TAG, "Mqtt broker creating new client. client status" + Boolean.toString(mqttClient == null));
                // The previous client is disconnected and closed before it is replaced; a failure
                // there is only logged and the field is overwritten below anyway.
                if (mqttClient != null) {
                    try {
                        ALLogger.debug(LOG_TAG, "Mqtt broker creating new client. client connection status " + Boolean.toString(mqttClient.isConnected()));
                        mqttClient.disconnect();
                        mqttClient.close();
                        mqttClient = null;
                    } catch (Exception mqttException) {
                        ALLogger.info(LOG_TAG, mqttException.getMessage());
                    }
                }

                // AUTO_ACK lets the client acknowledge arrivals itself; the cached client id keeps
                // the same identity across rebuilds.
                mqttClient = new MqttAndroidClient(this, mqttUrl, generateClientId(), MqttAndroidClient.Ack.AUTO_ACK);
                connectionStatus = MQTTConnectionStatus.CONNECTING;
                handleStart();
            }

        } catch (Exception mqttException) {

            // Any exception while building the client leaves no client and reports invalid
            // parameters; the next ping or connectivity event will try again.
            mqttClient = null;
            connectionStatus = MQTTConnectionStatus.NOTCONNECTED_UNKNOWNREASON;
            ALLogger.debug(LOG_TAG, "Mqtt broker creating new client error " + mqttException.getMessage());
            broadcastServiceStatus("Invalid connection parameters");
        }
    }

    private void connectToBroker() {
        InputStream stream = null;
        try {
            ALLogger.debug(LOG_TAG, "Mqtt connectToBroker  started ");
            MqttConnectOptions options = new MqttConnectOptions();
            // Automatic reconnect is off because this service rebuilds the client itself in
            // connectionLost, PingSender and the connectivity receiver.
            options.setAutomaticReconnect(false);
            // A clean session makes the broker drop subscriptions on disconnect, so callers must
            // subscribe again after each reconnect.
            options.setCleanSession(true);
            options.setKeepAliveInterval(30);
            options.setUserName(usertName);
            options.setPassword(password.toCharArray());
            // The raw resource is loaded as a BKS keystore and serves as both the trust store and
            // the client key store.
            stream = getResources().openRawResource(R.raw.beanbag_dev);
            SSLSocketFactory sslSocketFactory = getSSLSocketFactory(stream, getString(R.string.cert_pass));
            options.setSocketFactory(sslSocketFactory);
            // Also replaces the process-wide default for HttpsURLConnection, so later HTTPS
            // connections made through it in this app use the same keystore.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
            // The callback is set before connect so connectComplete and the other overrides
            // receive events from this client.
            mqttClient.setCallback(this);
            ALLogger.debug(LOG_TAG, "Going to connect client id " + mqttClient.getClientId());
            mqttClient.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    ALLogger.info("Mqtt service", "Mqtt connected" + brokerHostName);
                    // buffer messages published while disconnected
                    DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
                    disconnectedBufferOptions.setBufferEnabled(true);
                    disconnectedBufferOptions.setBufferSize(1024);
                    disconnectedBufferOptions.setPersistBuffer(false);
                    disconnectedBufferOptions.setDeleteOldestMessages(false);
                    mqttClient.setBufferOpts(disconnectedBufferOptions);

                    // Null checks register each receiver only once, so reconnects don't add
                    // duplicate registrations.
                    if (netConnReceiver == null) {
                        netConnReceiver = new NetworkConnectionIntentReceiver();
                        registerReceiver(netConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                    }

                    if (pingSender == null) {
                        pingSender = new PingSender();
                        // RECEIVER_NOT_EXPORTED limits the ping receiver to broadcasts from this
                        // app, which matches the package-targeted alarm intent.
                        registerReceiver(pingSender, new IntentFilter(MQTT_PING_ACTION), RECEIVER_NOT_EXPORTED);
                    }
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    ALLogger.info(LOG_TAG, "Mqtt failure" + brokerHostName);
                    // a refused connect is not retried at once: it waits for the next keep-alive tick
                    connectionStatus = MQTTConnectionStatus.NOTCONNECTED_UNKNOWNREASON;
                    broadcastServiceStatus("Unable to connect");
                    scheduleNextPing();
                }
            });

        } catch (MqttSecurityException mqttSecurityException) {
            connectionStatus = MQTTConnectionStatus.NOTCONNECTED_UNKNOWNREASON;
            ALLogger.info(LOG_TAG, "Mqtt connected exception " + brokerHostName + " " + mqttSecurityException.getMessage());
            broadcastServiceStatus("Unable to connect");
            scheduleNextPing();
        } catch (MqttException | IllegalStateException | IllegalArgumentException mqttException) {
            connectionStatus = MQTTConnectionStatus.NOTCONNECTED_UNKNOWNREASON;
            broadcastServiceStatus("Unable to connect");
        } catch (Exception ex) {
            ALLogger.info(LOG_TAG, "Mqtt connected exception " + brokerHostName + " " + ex.getMessage());
            connectionStatus = MQTTConnectionStatus.NOTCONNECTED_UNKNOWNREASON;
            broadcastServiceStatus("Unable to connect");
            scheduleNextPing();
        } finally {
            // The keystore stream is closed here after the factory has loaded it, on success and
            // on failure alike.
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception ex) {
                ALLogger.error(LOG_TAG, ex.getMessage());
            }
        }

    }

    public SSLSocketFactory getSSLSocketFactory(InputStream certificate, String password) throws Exception {
        // Loads the BKS store with the given password, which is also used for the private keys
        // below.
        KeyStore keyStore = KeyStore.getInstance("BKS");
        keyStore.load(certificate, password.toCharArray());

        // Get a TrustManager factory
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
        // Have the TMF generate TrustManagers from the KeyStore
        tmf.init(keyStore);
        TrustManager[] trustManagers = tmf.getTrustManagers();

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password.toCharArray());
        KeyManager[] keyManagers = kmf.getKeyManagers();

        // Builds a TLS 1.2 context from both managers; a null SecureRandom makes the context use
        // its default source.
        SSLContext sslContext = SSLContext.getInstance("tlsv1.2");
        sslContext.init(keyManagers, trustManagers, null);
        return sslContext.getSocketFactory();
    }

    private void subscribeToTopic(String[] topic) {

        // When not connected, this starts a rebuild and reports failure immediately; the caller
        // has to subscribe again after a Connected status broadcast.
        if (!isAlreadyConnected()) {
            defineConnectionToBroker();
            ALLogger.info(LOG_TAG, "Unable to subscribe as we are not connected");
            broadcastSubscriptionStatus(topic, "Unable to subscribe", SubscribeStatus.SUBSCRIPTION_FAIL);
        } else {
            try {
                // Every topic is subscribed at QoS 0; the array has one entry per topic, as Paho
                // requires matching lengths.
                qualitiesOfService = new int[topic.length];
                for (int i = 0; i < topic.length; i++) {
                    qualitiesOfService[i] = 0;
                }
                mqttClient.subscribe(topic, qualitiesOfService, this, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        ALLogger.info(LOG_TAG, "Subscribed successfully " + brokerHostName);
                        broadcastSubscriptionStatus(topic, "Successfully subscribed to topic", SubscribeStatus.SUBSCRIPTION_SUCCESS);
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        // Failure also sets connectionStatus to SUBSCRIPTION_FAIL; a connected
                        // client is still kept by defineConnectionToBroker, since that check reads
                        // isConnected first.
                        connectionStatus = MQTTConnectionStatus.SUBSCRIPTION_FAIL;
                        ALLogger.info(LOG_TAG, "Subscribed fail " + brokerHostName);
                        broadcastSubscriptionStatus(topic, "Unable to subscribe", SubscribeStatus.SUBSCRIPTION_FAIL);
                    }
                });
            } catch (IllegalArgumentException illegalArgumentException) {
                ALLogger.info(LOG_TAG, "Subscribed error " + brokerHostName + " " + illegalArgumentException.getMessage());
            } catch (Exception ex) {
                ALLogger.info(LOG_TAG, "Subscribed error " + brokerHostName + " " + ex.getMessage());
            }
        }
    }

    private void unSubscribeToTopic(String[] topic) {
        // When not connected, this only logs: no broadcast is sent and no reconnect is started.
        if (!isAlreadyConnected()) {
            ALLogger.info(LOG_TAG, "Unable to unSubscribe as we are not connected");
        } else {
            try {
                mqttClient.unsubscribe(topic, this, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        ALLogger.info(LOG_TAG, "UnSubscribed successfully " + brokerHostName);
                        broadcastSubscriptionStatus(topic, "Successfully unsubscribed to topic", SubscribeStatus.UNSUBSCRIPTION_SUCCESS);
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        connectionStatus = MQTTConnectionStatus.SUBSCRIPTION_FAIL;
                        ALLogger.info(LOG_TAG, "UnSubscribed fail " + brokerHostName);
                        broadcastSubscriptionStatus(topic, "Unable to unsubscribed to topic", SubscribeStatus.UNSUBSCRIPTION_FAIL);
                    }
                });
            } catch (IllegalArgumentException illegalArgumentException) {
                ALLogger.info(LOG_TAG, "Subscribed error " + brokerHostName + " " + illegalArgumentException.getMessage());
            } catch (Exception ex) {
                ALLogger.info(LOG_TAG, "Subscribed error " + brokerHostName + " " + ex.getMessage());
            }
        }
    }

    /**
     * Disconnects without closing; the finally block clears the field even on failure, so the next
     * defineConnectionToBroker builds a fresh client.
     */
    private void disconnectFromBroker() {

        ALLogger.info(LOG_TAG, "Disconnect broker " + brokerHostName);
        try {
            if (mqttClient != null) {
                mqttClient.disconnect();
                mqttClient = null;
            }

        } catch (MqttPersistenceException ex) {
            ALLogger.error("mqtt", "disconnect failed - persistence exception", ex);
        } catch (Exception ex) {
            ALLogger.error("mqtt", "disconnect failed - mqtt exception", ex);
        } finally {
            mqttClient = null;
        }
    }

    /**
     * Checks if the MQTT client thinks it has an active connection
     *
     * @return true if connected, false otherwise
     */
    private boolean isAlreadyConnected() {
        ALLogger.info(LOG_TAG, "Is already connected : " + (mqttClient != null && mqttClient.isConnected()));
        return ((mqttClient != null) && (mqttClient.isConnected()));
    }

    /**
     * The same request code, action and package give the same PendingIntent each time, so with
     * FLAG_UPDATE_CURRENT the new alarm replaces the earlier one and at most one ping is pending.
     */
    private void scheduleNextPing() {
        // schedule the next wake up
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
                new Intent(MQTT_PING_ACTION).setPackage(getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Calendar wakeUpTime = java.util.Calendar.getInstance();
        // For example, a call at 10:00:00 wakes the receiver at about 10:05:00, given
        // keepAliveSeconds of 300.
        wakeUpTime.add(java.util.Calendar.SECOND, keepAliveSeconds);

        AlarmManager aManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // RTC_WAKEUP wakes the device at the wall-clock time; since API 19, set is inexact, so the
        // system may defer delivery.
        aManager.set(AlarmManager.RTC_WAKEUP, wakeUpTime.getTimeInMillis(), pendingIntent);
    }

    /**
     * Returns true when the stored value changed. For example, on an empty cache, storing a gives
     * true (no previous value), storing a again gives false, and storing an empty value removes
     * the key and gives true.
     */
    private boolean addReceivedMessageToStore(String key, String value) {

        String previousValue;

        if (value.length() == 0) {
            previousValue = dataCache.remove(key); // if there is a blank message - then remove the key from the hashtable
        } else {
            previousValue = dataCache.put(key, value);
        }

        return ((previousValue == null) || (previousValue.equals(value) == false));
    }

    /**
     * Replays every cached topic as a received-message broadcast; Hashtable enumeration order is
     * not defined, so listeners must not rely on the order.
     */
    public void rebroadcastReceivedMessages() {
        Enumeration<String> keys = dataCache.keys();

        while (keys.hasMoreElements()) {
            String thisTopic = keys.nextElement();
            String thisMessage = dataCache.get(thisTopic);
            broadcastReceivedMessage(thisTopic, thisMessage);
        }
    }

    /**
     * Encodes the text with the platform default charset and applies the caller's QoS and retained
     * flag before the private overload sends it.
     */
    public void publishMessage(String topicName, String message, boolean retained, int qos) {

        MqttMessage mqttMessage = new MqttMessage(message.getBytes(Charset.defaultCharset()));
        mqttMessage.setQos(qos);
        mqttMessage.setRetained(retained);

        // publish to the topic
        publishMessage(mqttMessage, topicName);

    }

    private void publishMessage(final MqttMessage msg, final String topic) {

        try {
            // Only a connected client publishes; the listener sets publishStatus before
            // broadcasting, so each broadcast carries that attempt's result.
            if (mqttClient != null && mqttClient.isConnected()) {
                ALLogger.info(LOG_TAG, "Publishing message " + topic + " " + brokerHostName);
                mqttClient.publish(topic, msg, this, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        try{
                        publishStatus = PublishStatus.SUCCESS;
                        ALLogger.info(LOG_TAG, "Publishing message success" + topic + " " + brokerHostName);
                        broadcastPublishStatus(topic, new String(msg.getPayload(), Charset.defaultCharset()));
                        }
                        catch (Exception ex)
                        {
                            ALLogger.error(LOG_TAG, ex.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        try{
                        ALLogger.info(LOG_TAG, "Publishing message fail" + topic + " " + brokerHostName + " " + exception.getMessage());
                        publishStatus = PublishStatus.FAIL;
                        broadcastPublishStatus(topic, new String(msg.getPayload(), Charset.defaultCharset()));
                            }
                        catch (Exception ex)
                        {
                            ALLogger.error(LOG_TAG, ex.getMessage());
                        }
                    }

                });
            } else {
                ALLogger.info(LOG_TAG, "Not connected");
                // A publish while disconnected reports FAIL at once, queues the message and starts
                // a rebuild; the queued copy later gets its own result broadcast when it is
                // flushed.
                publishStatus = PublishStatus.FAIL;
                broadcastPublishStatus(topic, new String(msg.getPayload(), Charset.defaultCharset()));
                if (messageQueue != null) {
                    messageQueue.add(new Pair<>(topic, msg));
                }
                defineConnectionToBroker();
            }
        } catch (Exception ex) {
            // On an exception the message is not queued and the broadcast text is empty rather
            // than the payload.
            ALLogger.error(LOG_TAG, ex.getMessage());
            publishStatus = PublishStatus.FAIL;
            broadcastPublishStatus(topic, "");
        }
    }

    private String generateClientId() {
        // build the client id from the Android id and the process id
        if (mqttClientId == null) {
            // The id combines the ANDROID_ID setting and the process id; the pid changes when the
            // process restarts, and the cache here lasts only for this service instance.
            String android_id = Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            int pid = android.os.Process.myPid();
            mqttClientId = android_id + "_" + Integer.toString(pid);
            // For example, a 16-character id, an underscore and a 5-digit pid give 22 characters
            // and are kept; a 6-digit pid makes 23, and the last digit is cut.
            if (mqttClientId.length() > MAX_MQTT_CLIENTID_LENGTH) {
                mqttClientId = mqttClientId.substring(0, MAX_MQTT_CLIENTID_LENGTH);
            }
        }

        return mqttClientId;

    }

    /**
     * Requires an active network that is both available and connected; if the check throws, it
     * returns true, so connection attempts still go ahead.
     */
    private boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() &&
                    cm.getActiveNetworkInfo().isConnected()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            ALLogger.info(LOG_TAG, ex.getMessage());
            return true;
        }
    }

    /**
     * Drains the queue in FIFO order; each pair is removed before publishMessage is called with
     * it, and a message that finds the client disconnected is queued again by publishMessage.
     */
    private void publishPendingMessage() {
        if (messageQueue != null) {
            while (!messageQueue.isEmpty()) {
                Pair<String, MqttMessage> pair = messageQueue.poll();
                if (pair != null) {
                    publishMessage(pair.second, pair.first);
                }
            }
        }
    }

}
