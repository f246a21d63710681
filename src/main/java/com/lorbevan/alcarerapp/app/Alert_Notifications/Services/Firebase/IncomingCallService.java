/*
 * Turns a push-delivered VOIP invitation into a high-priority call notification, and reports a
 * missed call if nobody acts within 60 seconds. onStartCommand copies the caller name, client id,
 * message id and start time from the intent extras into fields. ShowCallingNotification then
 * builds three pending intents, one each for the full-screen calling screen, answering into
 * VOIPCall and a reject broadcast. It makes sure the channel exists, posts the notification and
 * starts a Handler timer. When the timer fires, emitNoAnswer publishes a "NoAnswer" JSON message
 * through FirebaseController and stops the service once the reply arrives, and showMissedCall
 * stores the call and shows a summary notification. onDestroy cancels the timer, so destroying the
 * service before 60 seconds suppresses both steps.
 */
package com.lorbevan.alcarerapp.app.Alert_Notifications.Services.Firebase;

import static com.lorbevan.alcarerapp.app.Alert_Notifications.Helper.Constants.NOTIFICATION_TYPE;
import static com.lorbevan.alcarerapp.app.Alert_Notifications.Helper.Constants.VOIP_CALL_STATUS_MISSED_CALL;
import static com.lorbevan.alcarerapp.app.Alert_Notifications.Helper.Constants.VOIP_CALL_TIMEOUT_SECOND;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateFormat;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Alert_Notifications.Controller.FirebaseController;
import com.lorbevan.alcarerapp.app.Alert_Notifications.Helper.CallNotificationReceiver;
import com.lorbevan.alcarerapp.app.Alert_Notifications.Model.VOIPDBManager;
import com.lorbevan.alcarerapp.app.Alert_Notifications.Model.VOIPDBObject;
import com.lorbevan.alcarerapp.app.Alert_Notifications.Model.VOIPMessage;
import com.lorbevan.alcarerapp.app.Alert_Notifications.View.CallingScreen;
import com.lorbevan.alcarerapp.app.Alert_Notifications.View.VOIPCall;
import com.lorbevan.alcarerapp.app.Core.Helper.ALApplicationContext;
import com.lorbevan.alcarerapp.app.Core.Helper.Constants;
import com.lorbevan.alcarerapp.app.Core.ViewModel.ServiceResponse;
import com.lorbevan.alcarerapp.sdk.common.Helpers.IActionCallback;
import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class IncomingCallService extends Service {

    /**
     * Both strings are computed when the service instance is constructed and read the
     * ALApplicationContext singleton, so that singleton must already hold a context by then.
     */
    private String CHANNEL_ID = ALApplicationContext.getInstance().getContext().getString(R.string.app_name) + "CallChannel";
    private String CHANNEL_NAME = ALApplicationContext.getInstance().getContext().getString(R.string.app_name) + "Call Channel";

    private Handler timeoutHandler;
    private Runnable timeoutRunnable;
    String callerName = "";
    String clientId = "";
    String msgId ="";
    /**
     * Holds seconds since the epoch, not milliseconds: showMissedCall multiplies it by 1000 before
     * building a Date.
     */
    Long call_start_time = 0L;
    private final String TAG = IncomingCallService.class.getSimpleName();

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // show an incoming call notification when service starts
            if (intent != null && intent.getExtras() != null) {
                Bundle notificationBundle = intent.getExtras();

                // Long.parseLong throws if the "call_start_time" extra is missing or not numeric.
                // The catch below then swallows the error, the remaining assignments are skipped
                // and no notification is shown.
                this.call_start_time = Long.parseLong(notificationBundle.getString("call_start_time"));
                this.callerName = notificationBundle.getString("callerName");
                this.clientId = notificationBundle.getString("clientId");
                this.msgId = notificationBundle.getString("msgId");
                // Generate the notification
                ShowCallingNotification(callerName,clientId,msgId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // returning START_STICKY means if the service is killed by the system
        // it will be brought back to life.
        return START_STICKY;
    }

    /**
     * @param callerName - name of caller
     */
    private void ShowCallingNotification(String callerName, String clientId, String msgId) {
        // intent for showing the full-screen calling screen
        Intent ringintent = new Intent(this, CallingScreen.class);

        // Every intent carries the same client id and message id, so whichever screen or receiver
        // handles the user's choice can address the topic "clientId/cmd/push/VOIPCall" and the
        // right message.
        ringintent.putExtra("VOIPClientId",clientId);
        ringintent.putExtra("VOIPMsgId",msgId);


        // Request codes 0, 1 and 2 keep the three PendingIntents distinct. FLAG_UPDATE_CURRENT
        // makes a later invitation replace the extras of an existing matching PendingIntent
        // instead of reusing stale ids. FLAG_IMMUTABLE is required from Android 12 on.
        PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(this, 0, ringintent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

        Intent answerintent = new Intent(this, VOIPCall.class);
        answerintent.putExtra("isCallAnswered",true);
        answerintent.putExtra("VOIPClientId",clientId);
        answerintent.putExtra("VOIPMsgId",msgId);

        PendingIntent answerPendingIntent = PendingIntent.getActivity(this, 1, answerintent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

        // intent for rejecting a call
        Intent rejectIntent = new Intent(this, CallNotificationReceiver.class);
        rejectIntent.putExtra("VOIPClientId", clientId);
        rejectIntent.putExtra("VOIPMsgId",msgId);
        // The custom action on this explicit broadcast lets the receiving side tell a reject apart
        // from other broadcasts it may get.
        rejectIntent.setAction("ALApplication.CarerApp.REJECT_CALL");
        PendingIntent rejectPendingIntent = PendingIntent.getBroadcast(this, 2, rejectIntent,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        // Add action to a compat builder
        NotificationCompat.Action actionReject = new NotificationCompat.Action.Builder(0, "Reject", rejectPendingIntent).build();
        NotificationCompat.Action actionAnswer = new NotificationCompat.Action.Builder(0, "Answer", answerPendingIntent).build();
        // Icon for notification
        int smallIcon = R.drawable.beanbag_logo;

        // The channel must exist before the notification is posted, because from Android 8 a
        // notification sent to an unknown channel id is not shown. The builder below uses the same
        // "Beanbag_channel_id1" id that createChannel registers.
        createChannel();
        // Show the incoming call notification as a foreground notification
        startForeground(1, new NotificationCompat.Builder(this, "Beanbag_channel_id1")
                .setSmallIcon(smallIcon)
                .setContentTitle("Incoming call")
                .setContentText(callerName)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .addAction(actionReject)
                .addAction(actionAnswer)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setFullScreenIntent(fullScreenPendingIntent, true)
                .build());
        // Passing false takes the service out of the foreground state but leaves the posted
        // notification visible.
        stopForeground(false);
        // A later invitation replaces the ringing one, so the earlier timer is removed first.
        if (timeoutHandler != null)
            timeoutHandler.removeCallbacks(timeoutRunnable);
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                emitNoAnswer();
                showMissedCall();
            }
        };
        timeoutHandler = new Handler();
        // The no-argument Handler binds to the current thread's looper. Here that is the main
        // thread running onStartCommand, so emitNoAnswer and showMissedCall run on the main thread
        // 60 seconds (60000 ms) later.
        timeoutHandler.postDelayed(timeoutRunnable, TimeUnit.SECONDS.toMillis(VOIP_CALL_TIMEOUT_SECOND));
    }

    public void createChannel(){
        // Channels exist only from API 26. On older versions the builder's priority and defaults
        // alone control how the notification alerts.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(
                    "Beanbag_channel_id1",
                    "Beanbag",
                    NotificationManager.IMPORTANCE_HIGH);
            mChannel.setDescription("Call Notifications");

            // The channel sound is an android.resource URI inside this app's own package.
            Uri soundUri = Uri.parse("android.resource://" + ALApplicationContext.getContext().getPackageName() + "/" + R.raw.ringing);

// Create sound attributes
            AudioAttributes attributes = new AudioAttributes.Builder()

                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setLegacyStreamType(AudioManager.STREAM_RING)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build();

// Set the sound for the notification channel


            mChannel.setSound(soundUri,attributes);


            NotificationManager notificationManager = ALApplicationContext.getContext().getSystemService( NotificationManager.class);
            Objects.requireNonNull(notificationManager);
            // Creating a channel whose id already exists does not change its sound or importance;
            // only the name and description are updated. Calling this on every invitation is
            // therefore harmless, but a changed sound here does not reach devices where the
            // channel was already created.
            notificationManager.createNotificationChannel(mChannel);


        }


    }
    /**
     * Emits NoAnswer message when the call is not answered in time.
     */
    private void emitNoAnswer() {
        try {
        ALLogger.info(TAG,"CallNotificationReceived");
            // Uses the same "clientId/cmd/push/VOIPCall" topic that the calling screen subscribes
            // to, so the other party sees the NoAnswer on the call's own channel.
            String topic = this.clientId + "/cmd/push/VOIPCall";
            // An empty sdp plus the stored message id lets the receiver match this NoAnswer to the
            // invitation it belongs to.
            String msg = getMsg("NoAnswer","",msgId);
            ALLogger.info(TAG,"topic "+topic +" msg " +msg);
            if (topic != null && !topic.isEmpty()) {
                FirebaseController firebaseController = new FirebaseController(ALApplicationContext.getContext());
                // Both callbacks end with stopForeground(true) and stopSelf. The service therefore
                // stays alive until the publish completes either way, and stopSelf leads to
                // onDestroy, which clears the timer.
                firebaseController.acknowledgeAlert(topic, msg, NOTIFICATION_TYPE, new IActionCallback() {

                    @Override
                    public void onSuccess(Object obj) {
                        try {
                            ServiceResponse serviceResponse = (ServiceResponse) obj;
                            // A null or error-typed response is only logged. It does not change
                            // the outcome, because the service stops right after.
                            if (serviceResponse == null || serviceResponse.getType().equalsIgnoreCase(Constants.ERROR)) {
                                if (serviceResponse != null) {
                                    ALLogger.error(TAG, serviceResponse.getMessage());
                                }
                            }
                        } catch (Exception e) {
                            ALLogger.error(TAG, e.getMessage());
                        }
                        ALLogger.info(TAG, " on destroy firebase response received");
                        stopForeground(true);
                        stopSelf();


                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        ALLogger.info(TAG, " on destroy firebase response received");
                        ALLogger.error(TAG, errorMessage);
                        stopForeground(true);
                        stopSelf();
                    }
                });
            }

        }catch (Exception e){
            // Publishing errors are only logged. The engaged flag below is reset whether or not
            // the message was sent.
            ALLogger.error(TAG,e.getMessage());
        }
        ((ALApplicationContext)ALApplicationContext.getInstance()).setVOIPEngagedStatus(false);
    }
    /**
     * Generates a VOIP message as JSON
     *
     * @param type
     * @param sdp
     * @return
     */
    protected String getMsg(String type, String sdp,String msgId) {
        // Serialises a VOIPMessage to JSON with Gson. sourcedeviceId is this device's ANDROID_ID,
        // so receivers such as CallingScreen can skip messages they sent themselves.
        VOIPMessage msg = new VOIPMessage();
        msg.type = type;
        msg.sdp = sdp;
        msg.sourcedeviceId = android.provider.Settings.System.getString(
                ALApplicationContext.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
        msg.messageId = msgId;
        // TS is whole seconds, using integer division; for example, 12345 ms gives 12.
        msg.TS = System.currentTimeMillis() / 1000L;

        Gson gson = new Gson();
        return gson.toJson(msg, VOIPMessage.class);
    }
    @Override
    public void onDestroy() {
        // Whether the service stops after the NoAnswer publish or is stopped earlier by the app,
        // it ends here. Removing the runnable prevents a NoAnswer after the call was already
        // handled.
        super.onDestroy();
        if (timeoutHandler != null) {
            // Remove any pending callbacks to avoid memory leaks
            if (timeoutRunnable != null) {
                timeoutHandler.removeCallbacks(timeoutRunnable);
            }

            // Also remove all messages to ensure no residual callbacks
            timeoutHandler.removeCallbacksAndMessages(null);

            // Nullify references if not needed
            timeoutHandler = null;
        }
    }
    private void showMissedCall() {
        ((ALApplicationContext)ALApplicationContext.getInstance()).setVOIPCallAnswered(true);
        // The record uses the same start and end time, giving a zero-length call. It carries
        // status 1, the same value CallingScreen.showMissedCall writes.
        VOIPDBObject call = new VOIPDBObject();
        call.realmSet$messageId(msgId);
        call.realmSet$caller_name(this.callerName);
        call.realmSet$call_start_time(call_start_time);
        call.realmSet$call_end_time(call_start_time);
        call.realmSet$status(VOIP_CALL_STATUS_MISSED_CALL);
        VOIPDBManager voipdbManager = new VOIPDBManager();
        voipdbManager.SaveCallDetail(call);
        ((ALApplicationContext) ALApplicationContext.getInstance()).broadcastPushReceived(NOTIFICATION_TYPE, true);

        // The MQTT missed-call notice is sent only while some VOIP callback is registered with the
        // application context, for example a CallingScreen that registered itself.
        if(((ALApplicationContext) ALApplicationContext.getInstance()).getVoipCallback() != null) {

            ((ALApplicationContext) ALApplicationContext.getInstance()).getVoipCallback().publishMqttMessage(clientId + "/VOIPCall/MISSED", "", false, 0);

        }
        // Builds today's local midnight, which decides below whether to show a time of day or a
        // date.
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.set(java.util.Calendar.HOUR_OF_DAY, 0);
        cal.set(java.util.Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Date callStartDate = new Date(call_start_time * 1000L);
        // This formatter uses the default locale implicitly. It is only used for calls that
        // started before today's midnight.
        SimpleDateFormat monthDayFormat = new SimpleDateFormat("MMM dd");
        monthDayFormat.setTimeZone(TimeZone.getDefault());
        // A call after midnight today shows its time: "14:05" with the 24-hour setting, otherwise
        // "02:05 PM". An earlier call shows month and day, for example "Mar 04".
        SimpleDateFormat dateFormat = callStartDate.after(cal.getTime())
                ? (DateFormat.is24HourFormat(getApplicationContext())
                ? new SimpleDateFormat("HH:mm", Locale.getDefault())
                : new SimpleDateFormat("hh:mm a", Locale.getDefault())) : monthDayFormat;
        ((ALApplicationContext)ALApplicationContext.getInstance()).showNotification(this.callerName +" call missed at "+dateFormat.format(callStartDate));
    }

}
