/*
 * Application-wide helper. onCreate builds a static DataProvider, and restartMqttService starts
 * MQTTService with the broker address from resources and the device id and session token as
 * credentials. The class also posts missed-call notifications and relays push arrivals as local
 * broadcasts. It keeps the VOIP call state for the whole process: the engaged and started flags,
 * the active and bye message ids and the caller image live in instance fields and are lost when
 * the process dies, while the caller name and answered flag are kept in default shared
 * preferences. One activity at a time is registered as the VOIP callback, and the field keeps a
 * strong reference to it until it is unregistered.
 */
package com.lorbevan.alcarerapp.app.Core.Helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Alert_Notifications.Services.Firebase.IncomingCallService;
import com.lorbevan.alcarerapp.app.Alert_Notifications.View.VOIPBaseAcctivity;
import com.lorbevan.alcarerapp.app.Core.View.SplashActivity;
import com.lorbevan.alcarerapp.sdk.common.ApplicationContext;
import com.lorbevan.alcarerapp.sdk.common.Helpers.TokenHelper;
import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;
import com.lorbevan.alcarerapp.sdk.connection.Mqtt.MQTTService;

import java.security.SecureRandom;
import java.util.TimeZone;

public class ALApplicationContext extends ApplicationContext {

    /**
     * Static so other classes can reach it without the application instance; it is null until
     * onCreate has run.
     */
    public static DataProvider dataProvider;
    /**
     * Starts as true; nothing in this class changes it.
     */
    public static boolean currentGatewayDataSynchronised = true;
    /**
     * Returns the device's default time zone on every call.
     */
    public static TimeZone currentGatewayTimeZone()
    {

        return TimeZone.getDefault();

    }

    /**
     * Action of the local broadcast sent by broadcastPushReceived; receivers read the push type as
     * an int under PUSH_TYPE and the sound flag as a boolean under PUSH_SOUND.
     */
    public static final String PUSH_RECEIVED_INTENT = "com.lorbevan.PUSH.RECEIVED";
    public static final String PUSH_TYPE = "com.lorbevan.mqtt.TYPE";
    public static final String PUSH_SOUND = "com.lorbevan.mqtt.SOUND";
    private static final String NOTIFICATION_MSG = "NOTIFICATION MSG";

    private static final String IS_VOIP_CALL_ANSWERED = "is_voip_call_answered";
    private static final String VOIP_CALLER_NAME = "voip_caller_name";

    @Override
    public void onCreate() {
        super.onCreate();
        // Created after super.onCreate so the base setup is complete before this context is handed
        // to DataProvider.
        dataProvider = new DataProvider(this);
    }

    public static boolean isDashBoardVisible = false ;

    /**
     * Builds an intent for SplashActivity that carries msg under the "NOTIFICATION MSG" key; the
     * caller decides how to launch or wrap it.
     */
    public static Intent makeNotificationIntent(Context context, String msg) {
        Intent intent = new Intent(context, SplashActivity.class);
        intent.putExtra(NOTIFICATION_MSG, msg);
        return intent;
    }

    @Override
    public void restartMqttService() {
        try {

            // Any failure here, such as a non-numeric mqtt_broker_port making parseInt throw, is
            // caught below and only logged, so the service is then not started.
            Intent service = new Intent(getBaseContext(), MQTTService.class);
            service.putExtra("brokerHostName",getString(R.string.mqtt_broker_ip))
                            .putExtra("brokerPortNumber",Integer.parseInt(getString(R.string.mqtt_broker_port)))
                            .putExtra("username",getDeviceId_2())
                            .putExtra("password",new TokenHelper().retrieveSessionToken());

            startService(service);

        } catch (Exception ex) {
            ALLogger.info(TAG, ex.getMessage());
        }
    }
//    region VOIP Release Setion

    private boolean isVOIPEngage = false;
    private String VOIPmsgId = "";
    private boolean isVOIPCallStarted = false;
    private final SecureRandom secureRandom = new SecureRandom();
    private VOIPBaseAcctivity voipCallback;
    private String byeMsgId = "";
    private String callerImage = null;

    /**
     * Replaces any earlier callback, so only the most recently registered activity receives VOIP
     * events.
     */
    public void RegisterVOIPCallback(VOIPBaseAcctivity callback)
    {
        this.voipCallback = callback;
    }
    public void UnRegisterVOIPCallback(VOIPBaseAcctivity callback)
    {
        // Identity check so that a closing activity cannot clear a newer activity that registered
        // after it.
        if (this.voipCallback == callback) {
            this.voipCallback = null;
        }
    }
    /**
     * Clears the field whichever activity is registered.
     */
    public void UnRegisterVOIPCallback()
    {
        this.voipCallback = null;
    }

    public VOIPBaseAcctivity getVoipCallback() {
        return voipCallback;
    }

    public String getVOIPActiveMsgId() {
        return VOIPmsgId;
    }
    public void setVOIPActiveMsgId(String msgId) {
        this.VOIPmsgId = msgId;
    }

    public Boolean isVOIPEngage() {
        return isVOIPEngage;
    }
    public void setVOIPEngagedStatus(Boolean isEngage) {
        this.isVOIPEngage = isEngage;
    }

    public Boolean isVOIPCallStarted() {
        return isVOIPCallStarted;
    }
    public void setVOIPCallStatus(Boolean isCallStarted) {
        this.isVOIPCallStarted = isCallStarted;
    }

    public void setVOIPCallerName(String name)
    {
        // apply writes to disk asynchronously, but a following getVOIPCallerName still sees the
        // new value because the in-memory preferences are updated at once.
        PreferenceManager.getDefaultSharedPreferences(ALApplicationContext.getInstance()).edit().putString(VOIP_CALLER_NAME, name).apply();
    }

    public String getVOIPCallerImage() {return  this.callerImage;}

    public void setVOIPCallerImage(String image) {
        this.callerImage = image;
    }

    public String getVOIPCallerName()
    {
        // Returns an empty string when no name has been stored.
        return PreferenceManager.getDefaultSharedPreferences(ALApplicationContext.getInstance()).getString(VOIP_CALLER_NAME, "");

    }

    public  void  setByeMsgId( String value)
    {
        this.byeMsgId = value;
    }

    public   String getByeMsgId()
    {
        return byeMsgId;
    }

//    endregion

    public  void broadcastPushReceived(final int pushType, final boolean tone)
    {
        ALLogger.debug(TAG, "PUSH brodcasting PUSH RECEIVED TYPE " + pushType);

        Intent intent = new Intent();
        intent.setAction(PUSH_RECEIVED_INTENT);
        intent.putExtra(PUSH_TYPE, pushType);
        intent.putExtra(PUSH_SOUND, tone);
        // The broadcast stays inside this app's process, so only receivers registered with
        // LocalBroadcastManager get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);


    }

    public void showNotification(String Message) {
        Intent notificationIntent = new Intent(getApplicationContext(), SplashActivity.class);
        notificationIntent.putExtra("type", 1);
        // Request code 0 with FLAG_UPDATE_CURRENT means every missed-call notification shares one
        // PendingIntent whose extras are refreshed; apps targeting Android 12 must state
        // mutability, hence FLAG_IMMUTABLE.
        PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification;
        String channelId = null;
        // Channels exist only from Android O; below it channelId stays null and createNotification
        // substitutes the resource id, which older versions ignore.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = this.getString(R.string.al_notification_channel_id_high);
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);
            // The channel is created only once; an existing channel keeps whatever settings it
            // already has.
            if (notificationChannel == null) {
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                notificationChannel = new NotificationChannel(channelId, getContext().getString(R.string.app_name), importance);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        notification = createNotification(Message, intent, true, "Missed call", channelId);

        // A random id each time, so a new notification normally adds to earlier ones rather than
        // replacing them.
        notificationManager.notify(new SecureRandom().nextInt(), notification);
    }

    public Notification createNotification(String message, PendingIntent intent, boolean requiresColorAlert, String title, String channel) {
        // A null channel falls back to the high-priority channel id from resources.
        if (channel == null) {
            channel = this.getString(R.string.al_notification_channel_id_high);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                this, channel);

        builder.setSmallIcon(R.drawable.beanbag_logo)
                .setColor(getBaseContext().getResources().getColor(R.color.colorPrimary))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message)
                .setContentIntent(intent)
                .setAutoCancel(true);
        // Default sound, vibration and lights are set only on request; otherwise the builder sets
        // no defaults.
        if (requiresColorAlert) {
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        }

        return builder.build();
    }

    public void setVOIPCallAnswered(boolean value)
    {
        // Persisted, so the answered state survives a restart of the process.
        PreferenceManager.getDefaultSharedPreferences(ALApplicationContext.getInstance()).edit().putBoolean(IS_VOIP_CALL_ANSWERED, value).apply();
    }

    public boolean getVOIPCallAnswered()
    {
        // Returns false when nothing has been stored.
        return PreferenceManager.getDefaultSharedPreferences(ALApplicationContext.getInstance()).getBoolean(IS_VOIP_CALL_ANSWERED, false);
    }

    public void stopIncomingCallService()
    {
        // Below Android R the service is stopped and system dialogs are closed by a broadcast
        // limited to this package; from R on, the service is stopped and notification id 1 is
        // cancelled instead. Any version at R or above is also above O, so the second branch
        // covers every newer version.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            this.stopService(new Intent(this, IncomingCallService.class));
            Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            it.setPackage(getPackageName());
            this.sendBroadcast(it);
        }else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            this.stopService(new Intent(this, IncomingCallService.class));
            NotificationManagerCompat nm = NotificationManagerCompat.from(getApplicationContext());
            nm.cancel(1); // the incoming-call notification of IncomingCallService
        }
    }
}
