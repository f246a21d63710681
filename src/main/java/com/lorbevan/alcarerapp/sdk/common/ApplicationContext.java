/*
 * Custom Application that exposes itself and its context through static accessors, logs uncaught
 * exceptions, and remembers the last gateway and installations. The gateway serial number, gateway
 * MAC id and two installation ids are each cached in a field and persisted in default
 * SharedPreferences. Setters write both the field and the preferences, and getters reload from
 * preferences whenever the cached value is empty or zero. getMQTTConnection binds MQTTService and
 * hands it to a callback, rebinding on disconnect. The static accessors return null until onCreate
 * has run.
 */
package com.lorbevan.alcarerapp.sdk.common;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.lorbevan.alcarerapp.sdk.common.Helpers.IActionCallback;
import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;
import com.lorbevan.alcarerapp.sdk.connection.Mqtt.MQTTService;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.UUID;

public class ApplicationContext extends Application {
    /**
     * Set in onCreate; the preference accessors pass it as their Context.
     */
    private static ApplicationContext applicationContext;

    private static Context mContext;
    protected final static String TAG = ApplicationContext.class.getSimpleName();
    /**
     * A binding counts as live only when both this and mqttService are non-null.
     */
    private ServiceConnection mqttServiceConnection = null;
    private MQTTService mqttService = null;
    private long mGatewayMacId;
    private int mInstallationId;
    private int minstallationId_Carer;
    private String mGatewaySerialNumber;
    private String deviceId;
    private static final String PREF_LAST_CONNECTED_INSTALLATIONID = "gateway_installation_id";
    private static final String PREF_LAST_CONNECTED_INSTALLATIONID_CARER = "gateway_installation_id_carer";
    private static final String PREF_LAST_CONNECTED_GATEWAY_MACID = "gateway_mac_id";

    private static final String PREF_LAST_CONNECTED_GATEWAY_SRNO = "gateway_serial_number";

    private boolean haveDetectedBeaconsSinceBoot = false;
    private static final String PREF_USER_DEFAULT = "";

    @Override
    public void onCreate() {
        super.onCreate();
        applicationContext = this;
        mContext = getApplicationContext();
        // A builder with no detections enabled, so this replaces any earlier VM policy with one
        // that checks nothing.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        // The previous handler is captured before the replacement; looking it up inside the new
        // handler would return the new handler itself and recurse.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                // Logs first, then hands over to the earlier handler, if any, so its normal crash
                // handling still runs.
                handleUncaughtException(thread, ex);
                if (defaultHandler != null) {
                    defaultHandler.uncaughtException(thread, ex);
                }
            }
        });
    }

    /**
     * Renders the full stack trace into a string and logs it with the message; an Exception thrown
     * while logging is printed, not rethrown, so it cannot escape the crash path.
     */
    public void handleUncaughtException(Thread thread, Throwable throwable) {
        StringWriter stackTrace = null;
        try {
            stackTrace = new StringWriter();
            throwable.printStackTrace(new PrintWriter(stackTrace));

            ALLogger.error("UNCAUGHT EXCEPTION", throwable.getMessage() + "\n" + stackTrace.toString());

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stackTrace != null)
                try {
                    stackTrace.close();
                } catch (IOException e) {

                }
        }

    }

    public static synchronized ApplicationContext getInstance() {
        return applicationContext;
    }

    public static Context getContext() {
        return mContext;
    }

    /**
     * Fixed code, regardless of device settings.
     */
    public static String getLocale() {
        return "en";
    }

    /**
     * Uses ANDROID_ID and falls back to a random UUID when it is null; the value is cached in
     * memory only, so a fallback id changes after each process restart.
     */
    public String getDeviceId_2() {
        if (deviceId == null) {
            deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString();
            }
        }
        return deviceId;
    }

    public String getGatewaySerialNumber() {
        // An empty cache, including a stored empty string, causes a preference read on every call.
        if (TextUtils.isEmpty(mGatewaySerialNumber)) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getInstance());
            mGatewaySerialNumber = pref.getString(PREF_LAST_CONNECTED_GATEWAY_SRNO, "");
        }
        return mGatewaySerialNumber;
    }

    public void setGatewaySerialNumber(String srno) {
        mGatewaySerialNumber = srno;
        // apply writes asynchronously, but the field is already updated, so later getters in this
        // process see the new value at once.
        PreferenceManager.getDefaultSharedPreferences(getInstance())
                .edit()
                .putString(PREF_LAST_CONNECTED_GATEWAY_SRNO, srno)
                .apply();
    }

    public String getGatewayServiceName() {
        String gateWayName = "";
        // getGatewayMacId loads the stored value first; a zero or negative id gives an empty name.
        if (getGatewayMacId() > 0) {
            String macId = Long.toHexString(mGatewayMacId).toUpperCase();
            int length = macId.length();
            // Left-pads the uppercase hex to 12 digits: MAC id 0x1A2B3C gives "1A2B3C" (length 6),
            // the format becomes "BB_%06d%s", and the result is "BB_0000001A2B3C".
            if (12 - length > 0) {
                gateWayName = String.format("BB_%0" + (12 - length) + "d%s", 0, macId);
            } else {
                gateWayName = "BB_" + macId;
            }

        }
        return gateWayName;
    }

    public String getGatewayServiceName(String servicename) {
        // Only upper-cases the name; a null argument throws NullPointerException.
        String gateWayName = servicename.toUpperCase();
        return gateWayName;
    }

    public long getGatewayMacId() {
        // Zero doubles as "not loaded", so a stored or absent zero is re-read from preferences on
        // each call.
        if (mGatewayMacId == 0) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getInstance());
            mGatewayMacId = pref.getLong(PREF_LAST_CONNECTED_GATEWAY_MACID, 0);
        }
        return mGatewayMacId;
    }

    public void setGatewayMacId(long gatewayMacId) {
        mGatewayMacId = gatewayMacId;
        PreferenceManager.getDefaultSharedPreferences(getInstance())
                .edit()
                .putLong(PREF_LAST_CONNECTED_GATEWAY_MACID, gatewayMacId)
                .apply();
    }

    public void setInstallationId(int installationId) {
        mInstallationId = installationId;
        PreferenceManager.getDefaultSharedPreferences(getInstance())
                .edit()
                .putInt(PREF_LAST_CONNECTED_INSTALLATIONID, installationId)
                .apply();
    }

    public int getInstallationId() {
        // Same zero-means-unloaded caching; the carer id below uses its own key, so the two
        // installation ids are independent.
        if (mInstallationId == 0) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getInstance());
            mInstallationId = pref.getInt(PREF_LAST_CONNECTED_INSTALLATIONID, 0);
        }
        return mInstallationId;
    }

    public void setInstallationId_Carer(int installationId) {
        minstallationId_Carer = installationId;
        PreferenceManager.getDefaultSharedPreferences(getInstance())
                .edit()
                .putInt(PREF_LAST_CONNECTED_INSTALLATIONID_CARER, installationId)
                .apply();
    }

    public int getInstallationId_Carer() {
        if (minstallationId_Carer == 0) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getInstance());
            minstallationId_Carer = pref.getInt(PREF_LAST_CONNECTED_INSTALLATIONID_CARER, 0);
        }
        return minstallationId_Carer;
    }

    public void restartMqttService() {
    }

    public void getMQTTConnection(final IActionCallback callback, final int retryCount) {
        // An earlier bind that is still live is handed to the callback synchronously, with no new
        // bind.
        if (mqttServiceConnection != null && mqttService != null) {
            ALLogger.info(TAG, "Mqtt bind service already connected");
            callback.onSuccess(mqttService);
            return;
        }

        ALLogger.info(TAG, "Mqtt bind service not connected. Connecting it");
        // The new connection is assigned to mqttServiceConnection while the argument is evaluated,
        // before bindService runs. Flags 0 omit BIND_AUTO_CREATE, so this bind does not create the
        // service; onServiceConnected comes only once the service is running.
        getApplicationContext().bindService(
                new Intent(this, MQTTService.class),
                mqttServiceConnection = new ServiceConnection() {
                    public void onServiceConnected(ComponentName className,
                                                   IBinder binder) {
                        // The cast requires an MQTTService.LocalBinder; the service is kept for
                        // later calls and passed to the callback.
                        mqttService = (MQTTService) ((MQTTService.LocalBinder) binder).getService();
                        ALLogger.info(TAG, "Mqtt bind service connected successfully");
                        callback.onSuccess(mqttService);
                    }

                    public void onServiceDisconnected(ComponentName className) {
                        // Only the service is cleared, so the connection field stays set and the
                        // next getMQTTConnection call fails its live-binding check and binds
                        // again.
                        mqttService = null;
                        ALLogger.info(TAG, "Mqtt bind service failure");
                        restartMqttService();

                        // retry binding up to two more times before reporting failure
                        if (retryCount < 2) {
                            // Each retry captures retryCount + 1: starting from 0, disconnects
                            // lead to binds at 1 and 2, and a disconnect at 2 reports failure.
                            getMQTTConnection(callback, retryCount + 1);
                        } else {
                            callback.onFailure("Disconnected from mqttservice");
                        }

                    }
                }, 0);
    }

    @Override
    public void onTerminate() {

        if (mqttService != null) {
            mqttService = null;
        }


        // Unbinds with the stored connection and then clears it, so a later getMQTTConnection
        // binds afresh.
        if (mqttServiceConnection != null) {
            unbindService(mqttServiceConnection);
            mqttServiceConnection = null;
        }

        super.onTerminate();
    }
}
