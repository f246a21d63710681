package com.lorbevan.alcarerapp.app.QualityCareAssured.Services.Geofence;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Core.Helper.ALApplicationContext;
import com.lorbevan.alcarerapp.app.Core.View.SplashActivity;
import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;

import java.util.List;

/**
 * Receives geofence events, starts the transition service and reports the triggering geofences
 */
public class GeoFenceBroadcastReceiver extends BroadcastReceiver
{
    private static final String TAG = GeofenceTrasitionService.class.getSimpleName();
    private static final String NOTIFICATION_MSG = "NOTIFICATION MSG";
    @Override
    public void onReceive(Context context, Intent intent)
    {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        if (geofencingEvent.hasError())
        {
            ALLogger.error(TAG, "");
        }

        // Get the transition type.
        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        Intent mServiceIntent = new Intent(ALApplicationContext.getInstance(), GeofenceTrasitionService.class);
        mServiceIntent.putExtra("intent", intent);
        // From the background, Android 8+ starts only a service that goes to the foreground at once
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(mServiceIntent.putExtra("foreground", true));
        else
            context.startService(mServiceIntent);

        // Test that the reported transition was of interest.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL ||
                geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER || geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT)
        {
            // Get the geofences that were triggered. A single event can trigger multiple geofences.
            List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

            for(Geofence geofence : triggeringGeofences)
            {
                if(geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER || geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL)
                {
                    sendNotification("GR" + ", FId" + geofence.getRequestId() + " ENTER");
                }

                else if(geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT)
                {
                    sendNotification("GR" + ", FId" + geofence.getRequestId()  + " EXIT");
                }
            }
        }
    }

    public static Intent makeNotificationIntent(Context context, String msg)
    {
        Intent intent = new Intent(context, SplashActivity.class);
        intent.putExtra(NOTIFICATION_MSG, msg);
        return intent;
    }
    /**
     * Send notification for the given messages
     * @param msg in form of string
     */
    private void sendNotification(String msg)
    {
        ALLogger.info(TAG, "sendNotification: " + msg);
        Intent notificationIntent = makeNotificationIntent(ALApplicationContext.getInstance(), msg);

        // Construct a task stack
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(ALApplicationContext.getInstance());

        // Add the main Activity to the task stack as the parent
        stackBuilder.addParentStack(SplashActivity.class);
        stackBuilder.addNextIntent(notificationIntent); //Push the content Intent onto the stack

        ALApplicationContext appContext = (ALApplicationContext) ALApplicationContext.getInstance();
        NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = appContext.getString(R.string.al_notification_channel_id_high);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(channelId) == null)
            notificationManager.createNotificationChannel(new NotificationChannel(channelId, appContext.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        notificationManager.notify(TAG.hashCode(), appContext.createNotification(msg,
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE), false, appContext.getString(R.string.app_name), channelId));
    }
}
