/*
 * Starts the MQTT service from a broadcast, whatever the intent's action. It hands the service the
 * broker host and port, a device id as username and the stored session token as password.
 */
package com.lorbevan.alcarerapp.app.Core.Services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Core.Helper.ALApplicationContext;
import com.lorbevan.alcarerapp.sdk.common.Helpers.TokenHelper;
import com.lorbevan.alcarerapp.sdk.connection.Mqtt.MQTTService;

public class BootNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Intent serviceIntent = new Intent(context, MQTTService.class);
        // The port string resource is parsed with Integer.parseInt, so a non-numeric value throws
        // NumberFormatException here before any service starts.
        serviceIntent.putExtra("brokerHostName", context.getString(R.string.mqtt_broker_ip))
                .putExtra("brokerPortNumber", Integer.parseInt(context.getString(R.string.mqtt_broker_port)))
                .putExtra("username", ALApplicationContext.getInstance().getDeviceId_2())
                .putExtra("password", (new TokenHelper()).retrieveSessionToken());
        // From the background, Android 8+ starts only a service that goes to the foreground at once
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Only this path adds the foreground extra, so the service can tell the two start
            // modes apart.
            context.startForegroundService(serviceIntent.putExtra("foreground", true));
        } else {
            context.startService(serviceIntent);
        }
    }
}
