/*
 * Receives Firebase Cloud Messaging pushes and turns them into either alarm notifications or VOIP
 * call handling. onMessageReceived routes on the payload key. An "Alarm" payload is parsed,
 * checked against the stored subscription's mute settings, shown on a sound or silent channel,
 * broadcast in-process and acknowledged back with a received status. A "VOIPSignal" payload goes
 * to HandleVOIPData. Call signals read and update call state held on the shared
 * ALApplicationContext instance (engaged flag, active message id, answered flag, caller name), so
 * a later "bye" can be matched against the call that startVOIPCall opened. Missed calls are
 * stored, broadcast and shown as notifications.
 */
package com.lorbevan.alcarerapp.app.Alert_Notifications.Services.Firebase;

import static com.lorbevan.alcarerapp.app.Alert_Notifications.Helper.Constants.ALERT_TYPE;
import static com.lorbevan.alcarerapp.app.Alert_Notifications.Helper.Constants.NOTIFICATION_TYPE;
import static com.lorbevan.alcarerapp.app.Alert_Notifications.Helper.Constants.VOIP_CALL_STATUS_MISSED_CALL;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.format.DateFormat;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Alert_Notifications.Controller.FirebaseController;
import com.lorbevan.alcarerapp.app.Alert_Notifications.Helper.Constants.AlertDetailStatus;
import com.lorbevan.alcarerapp.app.Alert_Notifications.Model.VOIPCallRequest;
import com.lorbevan.alcarerapp.app.Alert_Notifications.Model.VOIPDBManager;
import com.lorbevan.alcarerapp.app.Alert_Notifications.Model.VOIPDBObject;
import com.lorbevan.alcarerapp.app.Alert_Notifications.Model.VOIPMessage;
import com.lorbevan.alcarerapp.app.Alert_Notifications.View.CallingScreen;
import com.lorbevan.alcarerapp.app.Alert_Notifications.ViewModel.AlertAcknowledge;
import com.lorbevan.alcarerapp.app.Alert_Notifications.ViewModel.Notification_subscription;
import com.lorbevan.alcarerapp.app.Alert_Notifications.ViewModel.Notification_subscriptionDTO;
import com.lorbevan.alcarerapp.app.Alert_Notifications.ViewModel.Notification_subscriptionDTO.eventOptions;
import com.lorbevan.alcarerapp.app.Core.Helper.ALApplicationContext;
import com.lorbevan.alcarerapp.app.Core.Helper.Constants;
import com.lorbevan.alcarerapp.app.Core.View.SplashActivity;
import com.lorbevan.alcarerapp.app.Core.ViewModel.ServiceResponse;
import com.lorbevan.alcarerapp.app.Installation.Model.InstallationManager;
import com.lorbevan.alcarerapp.app.Installation.ViewModel.Installation;
import com.lorbevan.alcarerapp.app.QualityCareAssured.ViewModel.UserOnInstallationRequest;
import com.lorbevan.alcarerapp.app.User.Controller.UserDetailController;
import com.lorbevan.alcarerapp.app.User.Model.UserDetail;
import com.lorbevan.alcarerapp.app.User.ViewModel.UserInstallation;
import com.lorbevan.alcarerapp.app.User.ViewModel.UsersOnInstallation;
import com.lorbevan.alcarerapp.sdk.common.Helpers.IActionCallback;
import com.lorbevan.alcarerapp.sdk.common.Helpers.TokenHelper;
import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebseMessageService extends FirebaseMessagingService {

    /**
     * Action and extra keys for the in-process broadcast sent by broadcastPushReceived; receivers
     * must register for exactly these strings.
     */
    public static final String PUSH_RECEIVED_INTENT = "com.lorbevan.PUSH.RECEIVED";
    public static final String PUSH_TYPE = "com.lorbevan.mqtt.TYPE";
    public static final String PUSH_SOUND = "com.lorbevan.mqtt.SOUND";
    /**
     * Supplies notification ids for showNotification; the alarm path in onMessageReceived makes
     * its own SecureRandom instead.
     */
    public final SecureRandom secureRandom = new SecureRandom();

    public static final String TAG = "FirebseMessageService";
    /**
     * Topic suffix for delivery acknowledgements, placed after the client id and before the
     * parameter id, as in "C7" + this + "/12".
     */
    private static final String DELIVERY_STATUS = "/cmd/alarm_receive";
    private static final String NOTIFICATION_MSG = "NOTIFICATION MSG";

    /**
     * Called by FCM when the device token changes; the new token is persisted through TokenHelper,
     * and the log line deliberately carries no token value.
     */
    @Override
    public void onNewToken(String token) {
        ALLogger.info(TAG, "Refreshed Firebase token: ");

        TokenHelper tokenHelper = new TokenHelper();
        tokenHelper.saveFirebaseToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        ALLogger.info(TAG, "Message from: " + message.getFrom());
        if (message.getData().size() > 0) {
            ALLogger.info(TAG, "Message data payload: " + message.getData());
            // Body text for the alarm notification; it is null when the payload has no "Message"
            // key, and is then passed on as such.
            String msg = message.getData().get("Message");
            if (message.getData() != null) {
                try {
                    ALLogger.info(TAG, "on message received in firebaseMessageService Class");
                    if (message.getData().containsKey("Alarm")) {
                        AlertAcknowledge alarmObj = new Gson().fromJson(message.getData().get("Alarm"), AlertAcknowledge.class);
                        // Pushes without AlarmDetail or with a non-positive ParameterType are
                        // dropped silently: nothing is shown, broadcast or acknowledged.
                        if (alarmObj == null || alarmObj.AlarmDetail == null || alarmObj.ParameterType <= 0) return;
                        Intent intent = makeNotificationIntent(getApplicationContext(), alarmObj.ParameterType, alarmObj.AlarmId);
                        // AlarmId is used as the request code, so different alarms get distinct
                        // PendingIntents rather than one that is shared and overwritten.
                        PendingIntent pendingIntent = PendingIntent.getActivity(this, alarmObj.AlarmId, intent, PendingIntent.FLAG_IMMUTABLE);
                        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        Notification_subscriptionDTO notificationDTO;
                        // Settings are looked up per ParameterType and may be null, in which case
                        // both checks below return true (shown, with sound).
                        notificationDTO = new Notification_subscription().GetNotificationStatus(alarmObj.ParameterType);
                        boolean isShowNotificationEnable = isNotificationEnabled(notificationDTO);
                        boolean enableSound = isSoundEnabled(notificationDTO);
                        String channelid = null;
                        // Channels exist only from API 26. Below that, channelid stays null and
                        // createNotification substitutes the high channel id, which
                        // NotificationCompat does not use on those versions.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            if (enableSound) {
                                channelid = getString(R.string.al_notification_channel_id_high);
                                // A channel's sound cannot be changed after creation, so sound on
                                // or off is chosen by picking one of two channel ids. Each channel
                                // is created only the first time it is missing.
                                if (mNotificationManager.getNotificationChannel(channelid) == null) {
                                    NotificationChannel mChannel = new NotificationChannel(channelid, ALApplicationContext.getContext().getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                                    mNotificationManager.createNotificationChannel(mChannel);
                                }
                            } else {
                                channelid = getString(R.string.al_notification_channel_id_low);
                                if (mNotificationManager.getNotificationChannel(channelid) == null) {
                                    NotificationChannel mChannel = new NotificationChannel(channelid, ALApplicationContext.getContext().getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                                    // Clearing the sound makes every notification on this low
                                    // channel silent, whatever defaults the builder sets.
                                    mChannel.setSound(null, null);
                                    mNotificationManager.createNotificationChannel(mChannel);
                                }
                            }
                        }

                        if (isShowNotificationEnable) {
                            // A random id keeps each alarm as its own notification instead of
                            // replacing the previous one. The title falls back to "" when
                            // ParameterName is null or empty.
                            mNotificationManager.notify(new SecureRandom().nextInt(), createNotification(msg, pendingIntent, enableSound, alarmObj.ParameterName != null && !alarmObj.ParameterName.isEmpty() ? alarmObj.ParameterName : "", channelid));
                        } else {
                            ALLogger.info(TAG, "notification disabled");
                        }

                        // The broadcast and the acknowledgement run even when display is muted, so
                        // in-app listeners and the server still learn of the alarm.
                        broadcastPushReceived(alarmObj.ParameterType, enableSound);
                        // The raw data map is passed on, and publishDeliveryStatus parses the
                        // "Alarm" JSON again from it.
                        publishDeliveryStatus(message.getData());
                    }
                    else if (message.getData().containsKey("VOIPSignal")) {
                        HandleVOIPData(message);
                    }
                } catch (Exception e) {
                    ALLogger.error(TAG, e.getMessage());
                }
            }
        }
    }

    /**
     * Sends the broadcast only within this process through LocalBroadcastManager. showMissedCall
     * reuses it with type 1 and sound true.
     */
    private void broadcastPushReceived(int alarmType, boolean isSound) {
        ALLogger.debug(TAG, "PUSH brodcasting PUSH RECEIVED TYPE " + alarmType);
        final Intent intent = new Intent();
        intent.setAction(PUSH_RECEIVED_INTENT);
        intent.putExtra(PUSH_TYPE, alarmType);
        intent.putExtra(PUSH_SOUND, isSound);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    /**
     * @param context    - context
     * @param PARAM_TYPE - recieved parameter type
     * @return - Intent
     */
    public static Intent makeNotificationIntent(final Context context, int PARAM_TYPE, int AlarmId) {
        // Opens SplashActivity with the alarm type and id. "notification_receive_time" is captured
        // when the push is processed, not when the notification is tapped.
        final Intent intent = new Intent(context, SplashActivity.class);
        intent.putExtra("type", PARAM_TYPE);
        intent.putExtra("alarmId", AlarmId);
        intent.putExtra("notification_receive_time", Calendar.getInstance().getTimeInMillis());
        return intent;
    }

    /**
     * This method is use to create notificaton
     *
     * @param msg         msg
     * @param intent      intent
     * @param enableSound sound
     * @param title       title
     * @param chanelID    chanelID
     * @return Notification
     */
    private Notification createNotification(String msg, PendingIntent intent, boolean enableSound, String title, String chanelID) {
        // A null channel arrives from callers on platforms below API 26; the builder still needs a
        // non-null id.
        if (chanelID == null) {
            chanelID = getString(R.string.al_notification_channel_id_high);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,chanelID);
        builder
                .setSmallIcon(R.drawable.beanbag_logo)
                .setColor(getBaseContext().getResources().getColor(R.color.colorPrimary))
                .setPriority(Notification.PRIORITY_HIGH)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentText(msg)
                .setContentIntent(intent)
                .setAutoCancel(true);

        // Default sound, vibration and lights are requested only when sound is enabled. On API 26+
        // the chosen channel's own settings decide what actually plays.
        if (enableSound) {
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        }
        return builder.build();
    }

    private void publishDeliveryStatus(Map<String, String> payload) {
        // Needs the original "Alarm" JSON; without it, or without AlarmDetail, nothing is
        // acknowledged.
        if (payload == null || !payload.containsKey("Alarm")) return;
        try {
            Gson gson = new Gson();
            AlertAcknowledge alarmObj = gson.fromJson(payload.get("Alarm"), AlertAcknowledge.class);
            if (alarmObj == null || alarmObj.AlarmDetail == null) return;
            alarmObj.AlarmDetail.AlarmDetailStatus = AlertDetailStatus.Delivered; //Status of Received = 4
            String data = gson.toJson(alarmObj);
            String topic;
            List<Installation> lstInstallation = new InstallationManager().GetInstallationList();
            // Falls back to "-1" when no installation is stored; otherwise the first
            // installation's client id is used, even if several exist.
            String clientId = "-1";
            if (lstInstallation != null && !lstInstallation.isEmpty()) {
                clientId = lstInstallation.get(0).getClientId();
            }
            // Example: clientId "C7", ParameterId 12, NodeId "N3" gives
            // "C7/cmd/alarm_receive/12/N3"; a null NodeId gives "C7/cmd/alarm_receive/12".
            topic = clientId + DELIVERY_STATUS + "/" + alarmObj.ParameterId + ((alarmObj.NodeId != null) ? "/" + alarmObj.NodeId : "");

            FirebaseController firebaseController = new FirebaseController(this);
            // The modified alarm JSON is sent with its AlarmId. Both callbacks only log: an error
            // response or failure is not retried.
            firebaseController.acknowledgeAlert(topic, data, alarmObj.AlarmId, new IActionCallback() {
                @Override
                public void onSuccess(Object result) {
                    try {
                        ServiceResponse response = (ServiceResponse) result;
                        if (response != null) {
                            if (response.getType().equalsIgnoreCase(Constants.ERROR)) {
                                ALLogger.error(TAG, response.getMessage());
                            }
                        } else {
                            ALLogger.error(TAG, "response is null");
                        }
                    } catch (Exception ex) {
                        ALLogger.error(TAG, ex.getMessage());

                    }
                }

                @Override
                public void onFailure(String errorMessage) {
                    ALLogger.error(TAG, errorMessage);
                }
            });
        } catch (Exception e) {
            ALLogger.error(TAG, e.getMessage());
        }
    }

    /**
     * Checks whether the notification should be shown for the stored subscription settings.
     *
     * @param notification_DTO
     * @return - false only if notifications are muted, not forced to show, and the current time is inside the mute period
     */
    public boolean isNotificationEnabled(Notification_subscriptionDTO notification_DTO) {
        boolean isChecked = true;
        if (notification_DTO != null) {
            // show_notification overrides mute for display only. With mute on and show on, the
            // alert is still shown, but isSoundEnabled can still silence it inside the mute
            // period.
            if (notification_DTO.realmGet$mute_notification() && !notification_DTO.realmGet$show_notification()) {
                isChecked = checkNotificationEnablewithSound(notification_DTO);
            }
        }
        return isChecked;
    }

    /**
     * Checks whether the notification sound should be played for the stored subscription settings.
     *
     * @param notification_DTO
     * @return - false only if notifications are muted and the current time is inside the mute period
     */
    public boolean isSoundEnabled(Notification_subscriptionDTO notification_DTO) {
        boolean isChecked = true;
        if (notification_DTO != null) {
            // Unlike isNotificationEnabled, this ignores show_notification, so a forced-visible
            // alert is still silent during the mute period.
            if (notification_DTO.realmGet$mute_notification()) {
                isChecked = checkNotificationEnablewithSound(notification_DTO);
            }
        }
        return isChecked;
    }

    // Returns false when the current time lies inside the mute period (daily time range or absolute date range)
    public boolean checkNotificationEnablewithSound(Notification_subscriptionDTO notification_DTO) {
        boolean isChecked = true;
        Calendar muteStart = Calendar.getInstance();
        muteStart.setTimeInMillis(notification_DTO.realmGet$start_date_time());

        Calendar muteEnd = Calendar.getInstance();
        muteEnd.setTimeInMillis(notification_DTO.realmGet$end_date_time());

        Calendar now = Calendar.getInstance();
        // Type 2 or option 4 treats the range as a daily window and compares only the time of day.
        // Every other setting compares the full start and end instants.
        if (notification_DTO.realmGet$type() == ALERT_TYPE || notification_DTO.realmGet$selected_option() == eventOptions.TOD) {
            // Minutes since midnight, so 22:30 becomes 22*60+30 = 1350; dates and seconds are
            // dropped.
            int startMinutes = muteStart.get(Calendar.HOUR_OF_DAY) * 60 + muteStart.get(Calendar.MINUTE);
            int endMinutes = muteEnd.get(Calendar.HOUR_OF_DAY) * 60 + muteEnd.get(Calendar.MINUTE);
            int nowMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
            // The window crosses midnight. Example: start 22:00 (1320) and end 06:00 (360). At
            // 23:00 (1380 > 1320) it mutes, at 05:00 (300 < 360) it mutes, and at 12:00 (720) it
            // does not.
            if ((endMinutes < startMinutes)) {
                if ((nowMinutes > startMinutes) || (nowMinutes < endMinutes)) {
                    isChecked = false;
                }
            } else {
                // Comparisons are strict, so the exact start and end minutes are not muted. For
                // 09:00–17:00, 09:00 (540) is not greater than 540 and stays enabled; equal start
                // and end never mutes.
                if ((nowMinutes > startMinutes) && (nowMinutes < endMinutes)) {
                    isChecked = false;
                }
            }
        } else {
            // Calendar.compareTo compares millisecond instants, and both ends are inclusive here,
            // unlike the daily window above.
            if ((now.compareTo(muteStart) >= 0) && (now.compareTo(muteEnd) <= 0)) {
                isChecked = false;
            }
        }
        return isChecked;
    }

    /**
     * Expects a JSON object with "type", "sdp", "sourcedeviceId", "messageId" and "TS". A missing
     * field throws JSONException and is logged here. The Gson pre-parse rejects non-object
     * payloads such as arrays before org.json parses the string again.
     */
    private void HandleVOIPData(RemoteMessage message) {
        try {
            JsonParser parser = new JsonParser();
            JsonElement element = parser.parse(Objects.requireNonNull(message.getData().get("VOIPSignal")));
            ALApplicationContext app = (ALApplicationContext) ALApplicationContext.getInstance();
            if (element instanceof JsonObject) {
                JSONObject json = new JSONObject(message.getData().get("VOIPSignal"));
                String requestType = json.getString("type");
                String data = json.getString("sdp");
                String sourceDeviceId = json.getString("sourcedeviceId");
                String messageId = json.getString("messageId");
                // TS is in seconds: startVOIPCall compares it with currentTimeMillis()/1000 and
                // showMissedCall multiplies it by 1000.
                long ts = json.getLong("TS");

                ALLogger.info("SignallingClient", "Json Received ::  Type :" + requestType + " :" + json.toString());

                if (requestType.equalsIgnoreCase("bye")) {
                    ALLogger.info("tempFirebase", "bye received");
                    // When a call screen has registered a callback, the hang-up goes to it.
                    // Otherwise the bye's message id is stored on the application object instead.
                    if (app.getVoipCallback() != null) {
                        app.getVoipCallback().onRemoteHangUp("");
                    } else {
                        app.setByeMsgId(messageId);
                    }
                    // Only a bye for the active call clears the engaged flag. If that call was
                    // never answered on API 29+, it is recorded as missed.
                    if (app.getVOIPActiveMsgId().equalsIgnoreCase(messageId)) {
                        app.setVOIPEngagedStatus(false);
                        if (!app.getVOIPCallAnswered() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            showMissedCall(messageId, app.getVOIPCallerName(), ts, app);
                        }
                    }
                    // The incoming-call service is stopped for every bye, whether or not its id
                    // matches the active call.
                    app.stopIncomingCallService();
                }

                if (requestType.equalsIgnoreCase("callRequest")) {
                    ALLogger.info("tempFirebase", "callRequest received");
                    // For "callRequest", the "sdp" field carries the JSON of a VOIPCallRequest
                    // that names the calling user and client.
                    VOIPCallRequest callRequest = new Gson().fromJson(data, VOIPCallRequest.class);
                    int userId = callRequest.sourceuserId;
                    String clientId = callRequest.clientId;
                    // Tries the locally stored user first. If absent, it asks the server for users
                    // of the installations mapped from clientId across four roles, and rings for
                    // the first user whose id matches; if none matches, the call is dropped
                    // without notice.
                    UserInstallation userDetail = new UserDetail().getUserOnInstallation(userId);
                    if (userDetail != null) {
                        startVOIPCall(userDetail, ts, messageId, app, sourceDeviceId, clientId);
                    } else {
                        UserOnInstallationRequest request = new UserOnInstallationRequest();
                        request.installation_id = new InstallationManager().GetAllInstallationIds(new String[]{clientId});
                        request.role_name = new String[]{"carer", "primaryresponder", "secondaryresponder", "caredfor"};
                        // role_name always has four entries here, so the guard that decides is
                        // whether clientId mapped to any installation id.
                        if (request.installation_id != null && request.installation_id.length > 0 && request.role_name.length > 0) {
                            UserDetailController controller = new UserDetailController(ALApplicationContext.getContext());
                            controller.getUserDetailsOnInstallation_Skypeid(request, new IActionCallback() {
                                @Override
                                public void onSuccess(Object result) {
                                    try {
                                        UsersOnInstallation usersOnInstallation = (UsersOnInstallation) result;
                                        if (usersOnInstallation != null) {
                                            if (!usersOnInstallation.serviceResponse.getType().equalsIgnoreCase(Constants.ERROR)) {
                                                if (usersOnInstallation.params != null && usersOnInstallation.params.length > 0) {
                                                    for (UserInstallation user : usersOnInstallation.params) {
                                                        if (user.realmGet$user_id() == userId) {
                                                            // The original signal timestamp is passed on, so the
                                                            // expiry check in startVOIPCall also counts the time
                                                            // spent on the server lookup.
                                                            startVOIPCall(user, ts, messageId, app, sourceDeviceId, clientId);
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception ex) {
                                        ALLogger.error(TAG, ex.getMessage());
                                    }
                                }

                                @Override
                                public void onFailure(String errorMessage) {
                                    ALLogger.error(TAG, errorMessage);
                                }
                            });
                        }
                    }
                }
            }
        } catch (JSONException e) {
            ALLogger.error(TAG, e.getMessage());

        }
    }

    /**
     * Builds the missed-call notification. Request code 0 with FLAG_UPDATE_CURRENT means all these
     * notifications share one PendingIntent, whose "type" extra of 1 is rewritten each time.
     */
    private void showNotification(String msg) {
        Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
        intent.putExtra("type", NOTIFICATION_TYPE);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String channelid = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelid = getString(R.string.al_notification_channel_id_high);
            if (mNotificationManager.getNotificationChannel(channelid) == null) {
                NotificationChannel mChannel = new NotificationChannel(channelid, ALApplicationContext.getContext().getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                mNotificationManager.createNotificationChannel(mChannel);
            }
        }
        // Missed calls always use the high channel with sound, under the fixed title "Missed
        // call", with a fresh random id each time.
        mNotificationManager.notify(secureRandom.nextInt(), createNotification(msg, pendingIntent, true, "Missed call", channelid));
    }

    private void startVOIPCall(UserInstallation userDetail, long ts, String messageId, ALApplicationContext app, String sourceDeviceId, String clientId) {
        String callerName = userDetail.realmGet$firstname() + " " + userDetail.realmGet$lastname();

        long currentTS = System.currentTimeMillis() / 1000;
        long expireTime = 60;
        long timeDiff = 10;
        // The call rings only while ts + 60 + 10 > now, in seconds. Example: ts 1000 rings at 1069
        // and is treated as missed at 1070.
        if (ts + expireTime + timeDiff > currentTS) {
            // When another call is engaged, the caller is told "OnOtherCall" and the new call is
            // logged locally as missed.
            if (app.isVOIPEngage()) {
                emitMessage("OnOtherCall", "", messageId, clientId);
                showMissedCall(messageId, callerName, ts, app);
            } else {
                // Call state is set before any UI starts, so a bye that arrives during launch
                // already matches the active message id.
                app.setVOIPEngagedStatus(true);
                app.setVOIPActiveMsgId(messageId);
                app.setVOIPCallerName(callerName);
                app.setVOIPCallAnswered(false);
                app.setVOIPCallerImage(userDetail.realmGet$image());

                // Below API 29 the call screen is launched directly. From API 29 on, apps in the
                // background are restricted from starting activities, so only a foreground app
                // opens the screen; otherwise IncomingCallService rings as a foreground service.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    startCallingActivity(clientId, messageId);
                } else {
                    if (isAppOnForeground(ALApplicationContext.getContext())) {
                        // Marking the call answered when the app is in the foreground means a
                        // later matching bye will not record it as missed.
                        app.setVOIPCallAnswered(true);
                        startCallingActivity(clientId, messageId);
                    } else {
                        Intent serviceIntent = new Intent(ALApplicationContext.getContext(), IncomingCallService.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("callerName", callerName);
                        bundle.putString("clientId", clientId);
                        bundle.putString("msgId", messageId);
                        // Passed as a string of seconds, not milliseconds.
                        bundle.putString("call_start_time", String.valueOf(ts));
                        serviceIntent.putExtras(bundle);
                        // "Ringing" is sent to the caller only on this background path; the other
                        // paths send nothing before the screen opens.
                        emitMessage("Ringing", "", messageId, clientId);
                        startForegroundService(serviceIntent);
                    }
                }
            }
        } else {
            showMissedCall(messageId, callerName, ts, app);
        }
    }

    /**
     * Publishes a VOIP reply on "<clientId>/cmd/push/VOIPCall" through the same acknowledgeAlert
     * call used for alarms, with a fixed id of 1. Results are only logged.
     */
    private void emitMessage(String type, String data, String msgId, String clientId) {
        FirebaseController firebaseController = new FirebaseController(this);
        firebaseController.acknowledgeAlert(clientId + "/cmd/push/VOIPCall", getMsg(type, data, msgId), NOTIFICATION_TYPE, new IActionCallback() {
            @Override
            public void onSuccess(Object result) {
                try {
                    ServiceResponse response = (ServiceResponse) result;
                    if (response != null) {
                        if (response.getType().equalsIgnoreCase(Constants.ERROR)) {
                            ALLogger.error(TAG, response.getMessage());
                        }

                    }

                } catch (Exception ex) {
                    ALLogger.error(TAG, ex.getMessage());
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                ALLogger.error(TAG, errorMessage);

            }
        });
    }

    /**
     * Reuses the incoming messageId so the peer can match the reply to its request. TS is the
     * current time in seconds and sourcedeviceId is this device's Android id.
     */
    private String getMsg(String type, String data, String msgId) {
        VOIPMessage voipMessage = new VOIPMessage();
        voipMessage.type = type;
        voipMessage.sdp = data;
        voipMessage.sourcedeviceId = Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        voipMessage.messageId = msgId;
        voipMessage.TS = System.currentTimeMillis() / 1000;
        Gson gson = new Gson();
        return gson.toJson(voipMessage, VOIPMessage.class);
    }

    /**
     * True only when a process named after this package has IMPORTANCE_FOREGROUND; a null process
     * list counts as background.
     */
    private boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    private void startCallingActivity(String clientId, String msgId) {
        Intent intent = new Intent(ALApplicationContext.getContext(), CallingScreen.class);
        intent.putExtra("VOIPClientId", clientId);
        intent.putExtra("VOIPMsgId", msgId);
        // NEW_TASK is required because the activity is started from a service context, not from an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ALLogger.info("tempFirebase", "Calling screen");
        startActivity(intent);
    }

    /**
     * Records a missed call with status 1 and equal start and end times, then broadcasts type 1 so
     * open screens can refresh before the notification is shown.
     */
    private void showMissedCall(String msgId, String caller_name, long ts, ALApplicationContext app) {
        VOIPDBObject callObj = new VOIPDBObject();
        callObj.realmSet$messageId(msgId);
        callObj.realmSet$caller_name(caller_name);
        callObj.realmSet$call_start_time(ts);
        callObj.realmSet$call_end_time(ts);
        callObj.realmSet$status(VOIP_CALL_STATUS_MISSED_CALL);

        VOIPDBManager manager = new VOIPDBManager();
        manager.SaveCallDetail(callObj);

        broadcastPushReceived(NOTIFICATION_TYPE, true);

        // Local midnight today. Calls after it show only the time (24-hour "HH:mm" or "hh:mm a"
        // per device setting); earlier calls show the month and day instead.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        // Converts TS from seconds to milliseconds for Date.
        Date date = new Date(ts * 1000);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM dd");
        simpleDateFormat.setTimeZone(TimeZone.getDefault());
        SimpleDateFormat timeFormat = null;
        if (date.after(today.getTime())) {
            if (DateFormat.is24HourFormat(getApplicationContext())) {
                timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            } else {
                timeFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
            }
        } else {
            timeFormat = simpleDateFormat;
        }

        String time = timeFormat.format(date);
        String msg = caller_name + " call missed at " + time;
        showNotification(msg);

        // Publishes on the missed-call topic of the registered call screen's client id
        // ("<clientId>/VOIPCall/MISSED", as the Messages list subscribes) only when a call screen
        // callback is registered; otherwise the server is not told through this path.
        if (app.getVoipCallback() != null) {
            app.getVoipCallback().publishMqttMessage(app.getVoipCallback().getIntent().getStringExtra("VOIPClientId") + "/VOIPCall/MISSED", "", false, 0);
        }
    }
}
