package com.lorbevan.alcarerapp.app.Core.Services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Core.Helper.ALApplicationContext;
import com.lorbevan.alcarerapp.sdk.common.Helpers.TokenHelper;
import com.lorbevan.alcarerapp.sdk.connection.Mqtt.MQTTService;

public class BootNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Intent serviceIntent = new Intent(context, MQTTService.class);
        serviceIntent.putExtra("brokerHostName", context.getString(R.string.mqtt_broker_ip))
                .putExtra("brokerPortNumber", Integer.parseInt(context.getString(R.string.mqtt_broker_port)))
                .putExtra("username", ALApplicationContext.getInstance().getDeviceId_2())
                .putExtra("password", (new TokenHelper()).retrieveSessionToken());
        context.startService(serviceIntent);
    }
}
