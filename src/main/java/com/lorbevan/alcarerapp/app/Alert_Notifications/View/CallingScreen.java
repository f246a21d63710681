/*
 * Full-screen activity that stays visible over the lock screen while an invitation rings. onCreate
 * registers itself as the application's VOIP callback and starts MQTTService with the broker
 * settings and session token. It also wires the reject and answer buttons and schedules a
 * 70-second missed-call timeout. onStart reads the client and message ids from the intent, closes
 * at once if a matching "bye" was already recorded, and otherwise emits "Ringing". onResume and
 * onPause start and stop (and release) a looping ringtone. Messages on
 * "clientId/cmd/push/VOIPCall" from other devices that carry this call's message id are
 * dispatched to handlers, most of which close the screen.
 * isManuallyDestroyed decides whether onDestroy sends "bye" and cleans up.
 */
package com.lorbevan.alcarerapp.app.Alert_Notifications.View;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Alert_Notifications.Helper.Constants;
import com.lorbevan.alcarerapp.app.Alert_Notifications.Model.VOIPDBManager;
import com.lorbevan.alcarerapp.app.Alert_Notifications.Model.VOIPDBObject;
import com.lorbevan.alcarerapp.app.Alert_Notifications.Model.VOIPMessage;
import com.lorbevan.alcarerapp.app.Core.Helper.ALApplicationContext;
import com.lorbevan.alcarerapp.sdk.common.Helpers.TokenHelper;
import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;
import com.lorbevan.alcarerapp.sdk.connection.Mqtt.MQTTService;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallingScreen extends VOIPBaseAcctivity {

    private TextView usernameTxt;
    private CircleImageView profile_image;
    Ringtone ringtone;
    ALApplicationContext applicationContext;

    /**
     * Starts true, so any destruction that no handler has claimed is treated as the user leaving
     * and sends "bye" to the caller; this covers a system kill, a task swipe or the timeout. Each
     * handled path sets it to false before finishing.
     */
    private Boolean isManuallyDestroyed = true;
    private MediaPlayer ringtonePlayer;
    private Handler timeoutHandler;
    private Runnable timeoutRunnable;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((ALApplicationContext) ALApplicationContext.getInstance()).RegisterVOIPCallback(this);

        ALLogger.info("tempFirebase","Calling screen displayed");
        setContentView(R.layout.activity_calling_screen);

        Intent intent = new Intent(getBaseContext(), MQTTService.class);
        // Integer.parseInt throws if the port string resource is not numeric, which would crash
        // onCreate before the layout is ready.
        intent.putExtra("brokerHostName", getString(R.string.mqtt_broker_ip))
                .putExtra("brokerPortNumber", Integer.parseInt(getString(R.string.mqtt_broker_port)))
                .putExtra("username", ALApplicationContext.getInstance().getDeviceId_2())
                .putExtra("password", new TokenHelper().retrieveSessionToken());
        startService(intent);
        // makes it visible over the lock-screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        applicationContext = (ALApplicationContext) ALApplicationContext.getInstance();
        usernameTxt = (TextView) findViewById(R.id.tv_VOIP_caller_name);
        profile_image = (CircleImageView) findViewById(R.id.profile_image);

        // The caller's name comes from the application context, not from this activity's intent
        // extras.
        usernameTxt.setText(((ALApplicationContext) ALApplicationContext.getInstance()).getVOIPCallerName());

        FloatingActionButton rejectBtn = (FloatingActionButton) findViewById(R.id.reject);
        rejectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rejecting first tells the other side "Busy", then clears the answered and
                // engaged state and stops the ringtone locally.
                emitMessage("Busy", "",null);
                ((ALApplicationContext) ALApplicationContext.getInstance()).setVOIPCallAnswered(true);
                ((ALApplicationContext) ALApplicationContext.getInstance()).setVOIPEngagedStatus(false);
                if(ringtonePlayer != null){
                    ringtonePlayer.stop();
                }
                // Unsubscribing stops further messages for this call from reaching a finishing
                // activity.
                unSubscribeMqttMessage(new String[]{clientId + "/cmd/push/VOIPCall"});
                // Cleared before finishing, so onDestroy does not send a second "bye" after the
                // explicit "Busy".
                isManuallyDestroyed = false;
                ((ALApplicationContext) ALApplicationContext.getInstance()).setVOIPCallerImage(null);
                // finishAndRemoveTask also drops the screen from the recent-apps list.
                finishAndRemoveTask();

            }
        });

        FloatingActionButton answerBtn = (FloatingActionButton) findViewById(R.id.answer);
        answerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ALApplicationContext) ALApplicationContext.getInstance()).setVOIPCallAnswered(true);
                if(ringtonePlayer != null){
                    ringtonePlayer.stop();
                }
                // Answering does not unsubscribe or send "bye", because VOIPCall continues the
                // same call. It receives the client and message ids from this activity's own
                // intent.
                isManuallyDestroyed = false;
                // Starts the call activity
                Intent intent = new Intent(CallingScreen.this, VOIPCall.class);
                intent.putExtra("isCallAnswered",true);

                intent.putExtra("VOIPClientId",getIntent().getStringExtra("VOIPClientId"));
                intent.putExtra("VOIPMsgId",getIntent().getStringExtra("VOIPMsgId"));
                startActivity(intent);
                finish();
            }
        });

        // After 70 seconds the call is stored as missed at the current time and the screen closes.
        // isManuallyDestroyed stays true on this path, so onDestroy also sends "bye" and
        // unsubscribes.
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                showMissedCall(System.currentTimeMillis() / 1000L);
                Toast.makeText(CallingScreen.this,"Call missed",Toast.LENGTH_LONG).show();
                finishAndRemoveTask();
            }
        };

        // Set up the handler and schedule the Runnable to run after the specified delay
        timeoutHandler = new Handler();
        timeoutHandler.postDelayed(timeoutRunnable, TimeUnit.SECONDS.toMillis(70));
        // When IncomingCallService is destroyed it removes its own 60-second timer, leaving this
        // screen's 70-second timer as the one that reports the miss.
        applicationContext.stopIncomingCallService();

    }



    @Override
    protected void onStart() {
        // The ids are re-read on every start because the MQTT filter, unsubscribe calls and
        // missed-call record all depend on them.
        clientId = getIntent().getStringExtra("VOIPClientId");
        msgId = getIntent().getStringExtra("VOIPMsgId");
        // A "bye" can arrive before this screen is shown, and the application context keeps its
        // message id. If it matches this call, the screen closes at once. In every case the stored
        // id is cleared so it cannot affect a later call.
        if (((ALApplicationContext) ALApplicationContext.getInstance()).getByeMsgId() != null && !((ALApplicationContext) ALApplicationContext.getInstance()).getByeMsgId().isEmpty()) {
            if(msgId.equalsIgnoreCase(((ALApplicationContext) ALApplicationContext.getInstance()).getByeMsgId())) {
                ((ALApplicationContext) ALApplicationContext.getInstance()).setByeMsgId("");
                ((ALApplicationContext) ALApplicationContext.getInstance()).setVOIPEngagedStatus(false);
                if(ringtonePlayer != null){
                    ringtonePlayer.stop();
                }
                unSubscribeMqttMessage(new String[]{clientId + "/cmd/push/VOIPCall"});
                // The caller already hung up: onDestroy sends no "bye", so the callback is
                // unregistered here.
                isManuallyDestroyed = false;
                applicationContext.UnRegisterVOIPCallback(this);
                ((ALApplicationContext) ALApplicationContext.getInstance()).setVOIPCallerImage(null);
                finishAndRemoveTask();
            }
            ((ALApplicationContext) ALApplicationContext.getInstance()).setByeMsgId("");
       }
        String profileImageStr = ((ALApplicationContext) ALApplicationContext.getInstance()).getVOIPCallerImage();
        // The Base64 image comes from the application context, while the gender fallback comes
        // from the "VOIPUserGender" intent extra.
        setUserProfilePicture(profileImageStr, getIntent().getStringExtra("VOIPUserGender"));
        super.onStart();
        // "Ringing" is emitted each time the activity starts, including when it returns from the
        // background, unless it is closing because the caller hung up.
        if (!isFinishing())
            emitMessage("Ringing", "", null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The ringtone plays only while the activity is in the foreground. It is recreated on each
        // resume and loops until a handler or onPause stops it; onPause also releases it.
        ringtonePlayer = MediaPlayer.create(this, R.raw.ringing);
        ringtonePlayer.start();
        ringtonePlayer.setLooping(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The player is released here, as onResume makes a new one.
        if(ringtonePlayer != null){
            ringtonePlayer.stop();
            ringtonePlayer.release();
            ringtonePlayer = null;
        }
    }

    /**
     * Runs the same cleanup as reject but sends nothing back, and clears isManuallyDestroyed so
     * onDestroy does not echo "bye" to the side that already hung up.
     */
    @Override
    public void onRemoteHangUp(String message) {

        ((ALApplicationContext) ALApplicationContext.getInstance()).setVOIPEngagedStatus(false);
        if(ringtonePlayer != null){
            ringtonePlayer.stop();
        }
        unSubscribeMqttMessage(new String[]{clientId + "/cmd/push/VOIPCall"});
        isManuallyDestroyed = false;
        applicationContext.UnRegisterVOIPCallback();
        ((ALApplicationContext) ALApplicationContext.getInstance()).setVOIPCallerImage(null);
        finishAndRemoveTask();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * These callbacks are required by the base class but have no effect while the screen is
     * ringing.
     */
    @Override
    public void onBusy() {

    }

    @Override
    public void onRinging() {

    }

    @Override
    public void onTryToStart() {

    }

    @Override
    public void onAnswerReceived(JSONObject message) {

    }

    @Override
    public void onIceCandidateReceived(JSONArray candidates) {

    }

    @Override
    public void onOtherCall() {

    }

    @Override
    public void onSoundChange(String state) {

    }

    @Override
    public void onVideoChange(String state) {

    }

    /**
     * Stops ringing, clears the engaged flag and unsubscribes. It then finishes without sending
     * "bye" and without removing the task.
     */
    @Override
    public void onOfferReceived(JSONObject message) {
        ((ALApplicationContext) ALApplicationContext.getInstance()).setVOIPEngagedStatus(false);
        if(ringtonePlayer != null){
            ringtonePlayer.stop();
        }
        unSubscribeMqttMessage(new String[]{clientId + "/cmd/push/VOIPCall"});
        isManuallyDestroyed = false;
        finish();
    }

    @Override
    public void onNoAnswer() {
        // The toast is posted with runOnUiThread, so this works even when called from a non-UI
        // thread.
        runOnUiThread(() -> Toast.makeText(this,"Call missed", Toast.LENGTH_SHORT).show());
        ((ALApplicationContext) ALApplicationContext.getInstance()).setVOIPEngagedStatus(false);
        if(ringtonePlayer != null){
            ringtonePlayer.stop();
        }
        isManuallyDestroyed = false;
        unSubscribeMqttMessage(new String[]{clientId + "/cmd/push/VOIPCall"});
        finishAndRemoveTask();
    }

    @Override
    public void onMqttMessageReceived(String topic, String message) {
        // Three filters apply in order: the topic must be this call's topic, the sender's
        // ANDROID_ID must differ from this device so its own echoes are ignored, and messageId
        // must equal msgId. Type matching ignores case.
        try{
            // The first five ifs are independent checks. The chain from "offer" on is a separate
            // else-if, so "bye" also passes through it without matching. "answer" and "candidate"
            // are handled only after isVOIPCallStarted is true.
            if (topic.equalsIgnoreCase(clientId + "/cmd/push/VOIPCall")) {
                Gson gson = new Gson();
                VOIPMessage callMessage = gson.fromJson(message, VOIPMessage.class);
                String deviceId = Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                if (!callMessage.sourcedeviceId.equalsIgnoreCase(deviceId)) {
                    if(callMessage.messageId.equalsIgnoreCase(msgId)) {
                        if (callMessage.type.equalsIgnoreCase("OnOtherCall")) {
                            onOtherCall();
                        }
                        if (callMessage.type.equalsIgnoreCase("Ringing")) {
                            onRinging();
                        }
                        if (callMessage.type.equalsIgnoreCase("Busy")) {
                            onBusy();
                        }
                        if (callMessage.type.equalsIgnoreCase("got user media")) {
                            onTryToStart();
                                                  }
                        if (callMessage.type.equalsIgnoreCase("bye")) {
                            showMissedCall(callMessage.TS);
                            runOnUiThread(() -> Toast.makeText(this,"Call missed", Toast.LENGTH_SHORT).show());
                            onRemoteHangUp(callMessage.type);
                           }
                        if (callMessage.type.equalsIgnoreCase("offer")) {
                            onOfferReceived(new JSONObject(message));
                        } else if (callMessage.type.equalsIgnoreCase("answer") && applicationContext.isVOIPCallStarted()) {
                            onAnswerReceived(new JSONObject(message));
                        } else if (callMessage.type.equalsIgnoreCase("sound")) {
                            onSoundChange(callMessage.sdp);
                        } else if (callMessage.type.equalsIgnoreCase("video")) {
                            onVideoChange(callMessage.sdp);
                        } else if (callMessage.type.equalsIgnoreCase("NoAnswer")) {
                            // For example, a NoAnswer with TS 100 from another device stores a
                            // missed call at 100 seconds, then onNoAnswer closes the screen.
                            showMissedCall(callMessage.TS);
                            onNoAnswer();
                        } else if (callMessage.type.equalsIgnoreCase("candidate")) {

                            // For a candidate, sdp carries a JSON array as text. Malformed text
                            // raises JSONException, which is caught and logged below.
                            JSONArray jCandidate = new JSONArray(callMessage.sdp);

                            if (jCandidate.length() > 0 && applicationContext.isVOIPCallStarted())
                                onIceCandidateReceived(jCandidate);
                        }
                    }
                }
            }
        }catch (JSONException ex){
            ALLogger.error(TAG,ex.getMessage());
        }
        catch (Exception e){
            ALLogger.error(TAG,e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // empty implementation so the back button does nothing
    }

    @Override
    protected void onDestroy() {
        ALLogger.info("MQTT","end calling screen");
        // This is the only place the screen itself sends "bye", so leaving it without reject,
        // answer or a remote message still hangs up the caller.
        if(isManuallyDestroyed) {
            broadcastMsg(clientId + "/cmd/push/VOIPCall", getMsg("bye", "", msgId));
            ((ALApplicationContext) ALApplicationContext.getInstance()).setVOIPEngagedStatus(false);
            unSubscribeMqttMessage(new String[]{clientId + "/cmd/push/VOIPCall"});
            applicationContext.UnRegisterVOIPCallback(this);
            ((ALApplicationContext) ALApplicationContext.getInstance()).setVOIPCallerImage(null);
        }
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
        ALLogger.info("MQTT","end calling screen2");
        super.onDestroy();
    }
    /**
     * time is in seconds since the epoch. Start and end are equal, and status is 1, as in
     * IncomingCallService. The name is taken from the application context.
     */
    private void showMissedCall(long time) {
        VOIPDBObject call = new VOIPDBObject();
        call.realmSet$messageId(msgId);
        call.realmSet$caller_name(((ALApplicationContext) ALApplicationContext.getInstance()).getVOIPCallerName());
        call.realmSet$call_start_time(time);
        call.realmSet$call_end_time(time);
        call.realmSet$status(Constants.VOIP_CALL_STATUS_MISSED_CALL);
        VOIPDBManager voipdbManager = new VOIPDBManager();
        voipdbManager.SaveCallDetail(call);
    }
    private void setUserProfilePicture(String userImgStr, String gender) {
        try {
            // The image is Base64 without line wrapping. Bad input makes Base64.decode throw,
            // which the catch below logs. decodeByteArray returns null for bytes that are not an
            // image, leaving the view empty.
            if(userImgStr != null && !userImgStr.isEmpty()){
                byte[] imageBytes = Base64.decode(userImgStr, Base64.NO_WRAP);
                Bitmap decodedImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                profile_image.setImageBitmap(decodedImage);
                profile_image.clearColorFilter();
            }else if(gender != null && !gender.isEmpty()){
                if (gender.equalsIgnoreCase("FEMALE")) {
                    profile_image.setImageDrawable(getResources().getDrawable(R.drawable.female));
                    profile_image.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null));
                    profile_image.invalidate();
                } else {
                    profile_image.setImageDrawable(getResources().getDrawable(R.drawable.male));
                    profile_image.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null));
                    profile_image.invalidate();

                }
            }else{
                profile_image.setImageDrawable(getResources().getDrawable(R.drawable.male));
                profile_image.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null));
                profile_image.invalidate();
            }
        }catch (Exception ex){
            ALLogger.error(TAG, ex.getMessage());
        }

    }
}
