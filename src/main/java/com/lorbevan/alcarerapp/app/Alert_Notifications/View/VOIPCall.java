/*
 * Runs one side of a one-to-one WebRTC voice or video call and exchanges all signalling as JSON
 * messages over MQTT topics built from the client id. onCreate starts the MQTT service, wires the
 * buttons, seeds the ICE server list and fetches relay servers; only when that fetch returns does
 * it process any offer in the launch intent and run initializeCall. A caller sends a call request
 * and arms a 60-second no-answer timer, while a callee reuses the message id it was handed.
 * startCall builds local media and the peer connection; then an offer or answer is exchanged, and
 * ICE candidates are buffered and sent once as one batch. Boolean flags shared between button
 * handlers, lifecycle methods and signalling callbacks decide when "bye" is sent, and hangup
 * releases every WebRTC object.
 */
package com.lorbevan.alcarerapp.app.Alert_Notifications.View;

import static com.lorbevan.alcarerapp.app.Alert_Notifications.Helper.Constants.VOIP_CALL_TIMEOUT_SECOND;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Alert_Notifications.Helper.WebRtc.CustomPeerConnectionObserver;
import com.lorbevan.alcarerapp.app.Alert_Notifications.Helper.WebRtc.CustomSdpObserver;
import com.lorbevan.alcarerapp.app.Alert_Notifications.Model.VOIPCallRequest;
import com.lorbevan.alcarerapp.app.Alert_Notifications.Model.VOIPMessage;
import com.lorbevan.alcarerapp.app.Core.Helper.ALApplicationContext;
import com.lorbevan.alcarerapp.app.Core.Helper.Constants;
import com.lorbevan.alcarerapp.app.User.Controller.VoipController;
import com.lorbevan.alcarerapp.app.User.View.VisitLogActivity;
import com.lorbevan.alcarerapp.app.User.ViewModel.VisitLogDTO;
import com.lorbevan.alcarerapp.app.User.ViewModel.VoipRelayServerDetails;
import com.lorbevan.alcarerapp.sdk.common.ApplicationContext;
import com.lorbevan.alcarerapp.sdk.common.Helpers.IActionCallback;
import com.lorbevan.alcarerapp.sdk.common.Helpers.TokenHelper;
import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;
import com.lorbevan.alcarerapp.sdk.connection.Mqtt.MQTTService;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Call screen activity; it gets signalling callbacks such as onRinging, onOfferReceived and
 * onMqttMessageReceived from the application context after registering itself in onStart and
 * onResume.
 */
public class VOIPCall extends VOIPBaseAcctivity implements View.OnClickListener {
    private static final String TAG = VOIPCall.class.getSimpleName();
    private SurfaceViewRenderer localVideoView;
    /**
     * Local microphone mute state toggled by muteBtn; setSpeakerphoneOn reads it so that routing
     * audio to the speaker never unmutes a muted user.
     */
    private boolean isMuted = false;
    /**
     * Local camera state; gotRemoteStream sets it to true for audio calls so the preview stays
     * hidden.
     */
    private boolean isVideoOff = false;
    private FloatingActionButton muteBtn;
    private FloatingActionButton videoCamBtn;
    /**
     * Tint for the "off" state of the mute and camera buttons; it has red as its first colour,
     * while noMuteList in onCreate uses the primary colour.
     */
    private ColorStateList muteList;

    /**
     * Camera capturer from createCameraCapturer, preferring the front camera; it stays null on a
     * device with no usable camera, so every use is null-checked.
     */
    VideoCapturer videoCapturerAndroid;
    /**
     * One EGL context created by initVideos and shared by both renderers and by the encoder and
     * decoder factories, so start() must run after initVideos.
     */
    private EglBase rootEglBase;
    ALApplicationContext applicationContext;
    private VideoRenderer localRenderer;
    private VideoRenderer remoteRenderer;
    /**
     * True while this side has a call in progress; it decides whether the end button, onPause and
     * onDestroy send "bye".
     */
    boolean isCAlled = false;
    /**
     * Set once createPeerConnection has finished, so onOfferReceived does not build media and a
     * peer connection a second time.
     */
    boolean isInitiated = false;
    /**
     * Read by the no-answer timer; an offer, busy, other-call or local hang-up sets it so the
     * timer does nothing when it fires.
     */
    boolean isAnswered = false;
    /**
     * Starts with two fixed servers from onCreate, and fetched relay servers are added to it;
     * createPeerConnection reads it once, so entries added later are not used.
     */
    List<PeerConnection.IceServer> peerIceServers = new ArrayList<>();
    private VideoTrack localVideoTrack;
    private AudioTrack localAudioTrack;
    private VideoSource videoSource;
    private AudioSource audioSource;
    private MediaStream localMediaStream;
    private MediaConstraints sdpConstraints;
    private PeerConnectionFactory peerConnectionFactory;
    private PeerConnection localPeer;
    private TextView callingUsername;


    private SurfaceViewRenderer remoteVideoView;
    private FloatingActionButton endbtn;
    private TextView txt_connecting;
    private FrameLayout frm_overlay;
    private CircleImageView profile_picture;

    boolean gotUserMedia;
    private Handler timeoutHandler;
    private Runnable timeoutRunnable;

    /**
     * Set by onRinging; the no-answer timer uses it to pick between the "No answer" and
     * "unreachable" messages.
     */
    boolean isResponderReachable = false;
    /**
     * Read from the intent only on the caller path; it becomes false once remote video arrives or
     * local video is offered again.
     */
    boolean isAudioCall = false;

    /**
     * Ensures the start time is recorded only on the first CONNECTED state, and the end time only
     * on a CLOSED state that follows a connection.
     */
    boolean isCallConnected = false;
    /**
     * Both times stay null if ICE never connected, and saveCallLog stores them as they are.
     */
    private String callStartTime = null;
    private String callEndTime=null;
    /**
     * Goes from "Call not connected" to "Call missed" on ringing, then to "Call connected", "User
     * busy" or "Engaged"; the final value goes into the call log and the visit-log screen.
     */
    private String voipCallStatus = "Call not connected";
    String voipCallRecordId =null;
    /**
     * Local ICE candidates buffered as WebRTC reports them; sendAllCandidates sends them together
     * in one message.
     */
    ArrayList<IceCandidate> iceCandidates = new ArrayList<>();

    /**
     * Makes the candidate batch go out at most once; doCall also stops sending its offer once this
     * is set.
     */
    boolean iceCandidateSent = false;
    private Intent serviceIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_voipcall);
        applicationContext = (ALApplicationContext) ApplicationContext.getInstance();
        // Starts the MQTT service using the broker host and port from resources, with the device
        // id and session token as credentials. A failure, such as a port string that parseInt
        // rejects, is only logged and the screen still opens.
        try {
            serviceIntent = new Intent(getBaseContext(), MQTTService.class);
            serviceIntent.putExtra("brokerHostName", getString(R.string.mqtt_broker_ip)).putExtra("brokerPortNumber", Integer.parseInt(getString(R.string.mqtt_broker_port)));
            String deviceId = ApplicationContext.getInstance().getDeviceId_2();
            TokenHelper helper = new TokenHelper();
            String token = helper.retrieveSessionToken();
            serviceIntent.putExtra("username", deviceId);
            serviceIntent.putExtra("password",token);
            startService(serviceIntent);
        }
        catch (Exception ex)
        {
            ALLogger.info(TAG,ex.getMessage());
        }
        Window window = getWindow();
        // Lets the call screen appear over the lock screen, turn the display on and keep it awake
        // during the call.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        endbtn = findViewById(R.id.fab_video);
        muteBtn = findViewById(R.id.mute_btn);
        videoCamBtn = findViewById(R.id.videocam);

        localVideoView = findViewById(R.id.local_gl_surface_view);
        remoteVideoView = findViewById(R.id.remote_gl_surface_view);
        frm_overlay = findViewById(R.id.frm_overlay);
        txt_connecting = findViewById(R.id.txt_connecting);
        callingUsername = findViewById(R.id.calling_username);
        profile_picture = findViewById(R.id.profile_image);

        String callerImage = applicationContext.getVOIPCallerImage();
        String gender = getIntent().getStringExtra("VOIPUserGender");

        setUserProfilePicture(callerImage,gender);

        // A ColorStateList uses the first state set that matches, so an enabled button always
        // takes the first colour of each list.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_enabled}, // enabled
                new int[]{-android.R.attr.state_enabled}, // disabled
                new int[]{-android.R.attr.state_checked}, // unchecked
                new int[]{android.R.attr.state_pressed}  // pressed
        };

        int[] colors = new int[]{
                getResources().getColor(R.color.colorPrimary),
                Color.BLACK,
                Color.GREEN,
                Color.BLUE
        };

        final ColorStateList noMuteList = new ColorStateList(states,colors);

        int[] colorsInActive = new int[]{
                getResources().getColor(R.color.red),
                Color.BLACK,
                Color.GREEN,
                Color.BLUE
        };

        muteList = new ColorStateList(states,colorsInActive);

        // Works only while a call is in progress: it sends "bye" on the call topic and on the
        // Initialize topic addressed to VOIPUserId (0 when that extra is absent), and releases
        // media. Setting isAnswered stops a pending no-answer timer from firing later.
        endbtn.setOnClickListener(view -> {
            if (isCAlled) {
                broadcastMsg(this.clientId + "/cmd/push/" + "VOIPCall", getMsg("bye", "", msgId));
                broadcastMsg(this.clientId + "/cmd/push/" + "VOIPCall/Initialize", getMsg("bye", "", msgId,getIntent().getIntExtra("VOIPUserId",0)));
                applicationContext.setVOIPEngagedStatus(false);
                hangup();
                isAnswered =true;
                isCAlled = false;
                // finishAndRemoveTask leads to onDestroy, and because isCAlled is already false
                // there, no second "bye" is sent.
                finishAndRemoveTask();
            }
        });

        muteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Mutes the device microphone through AudioManager rather than the WebRTC
                    // track, then sends the new state as a "sound" message so the peer's
                    // onSoundChange shows or hides the muted indicator.
                    AudioManager audiomanage = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    if (audiomanage != null) {

                        if (isMuted) {
                            audiomanage.setMicrophoneMute(false);
                            isMuted = false;
                            muteBtn.setBackgroundTintList(noMuteList);
                        } else {
                            audiomanage.setMicrophoneMute(true);
                            isMuted = true;
                            muteBtn.setBackgroundTintList(muteList);
                        }

                        emitMessage("sound", String.valueOf(isMuted), null);
                    }
                }
                catch (Exception e)
                {
                    ALLogger.error(TAG,e.getMessage());
                }
            }
        });

        videoCamBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning video on restarts capture at 720x480 and 10 fps. When the track has to
                // be added to the stream, the call is renegotiated with a fresh offer.
                if (isVideoOff) {
                    isVideoOff = false;
                    localVideoView.setVisibility(View.VISIBLE);
                    if (videoCapturerAndroid != null) {
                        videoCapturerAndroid.startCapture(720, 480, 10);
                    }
                    // Returns false when the track is already in the stream (a call that started
                    // with video) or when the stream or track is missing, and in that case no new
                    // offer is made.
                    boolean success = addLocalVideoTrack();
                    if (success) {
                        // The renegotiation offer uses empty constraints and the same bandwidth
                        // caps as doCall; failures are ignored without any message.
                        localPeer.createOffer(new SdpObserver() {
                            @Override
                            public void onCreateSuccess(SessionDescription sdp) {
                                SessionDescription sessionDescription = new SessionDescription(sdp.type, setBandwidth(sdp.description));
                                if (localPeer != null) {
                                    localPeer.setLocalDescription(new CustomSdpObserver("localSetLocalDesc"), sessionDescription);
                                }

                                ALLogger.info("onCreateSuccess", "SignallingClient emit ");
                                emitMessage(sessionDescription);
                                // Once video has been offered, the call is no longer treated as
                                // audio-only.
                                isAudioCall = false;
                            }

                            @Override
                            public void onSetSuccess() {

                            }

                            @Override
                            public void onCreateFailure(String s) {

                            }

                            @Override
                            public void onSetFailure(String s) {

                            }
                        }, new MediaConstraints());

                    }
                    videoCamBtn.setBackgroundTintList(noMuteList);
                } else {
                    // Turning video off only stops capture and hides the preview; the track stays
                    // in the stream and nothing is renegotiated, and the peer learns of it from
                    // the "video" message below.
                    if (videoCapturerAndroid != null) {
                        try {
                            videoCapturerAndroid.stopCapture();
                            localVideoView.setVisibility(View.GONE);
                            localVideoView.clearImage();
                        } catch (InterruptedException e) {
                        }
                    }

                    isVideoOff = true;
                    videoCamBtn.setBackgroundTintList(muteList);
                }

                // Sent in both branches, so the remote onVideoChange always follows the local
                // camera state.
                emitMessage("video", String.valueOf(isVideoOff), null);
            }
        });

        applicationContext.stopIncomingCallService();

        // Seeds the ICE list with one STUN server and one TURN server; servers fetched in
        // fetchTurnServerDetails are added after these.
        PeerConnection.IceServer.Builder iceServerBuilder = PeerConnection.IceServer.builder("stun:stun1.l.google.com:19302");
        peerIceServers.add(iceServerBuilder.createIceServer());

        PeerConnection.IceServer.Builder turnServerBuilder = PeerConnection.IceServer.builder("turn:203.0.113.10:3478");
        turnServerBuilder.setUsername("TURN_USERNAME").setPassword("TURN_PASSWORD");
        peerIceServers.add(turnServerBuilder.createIceServer());

        // This fetch is asynchronous, and the call only moves on from its callbacks, so the peer
        // connection is never built before the relay list is complete.
        fetchTurnServerDetails();

    }

    @Override
    protected void onStart() {
        // Registers for signalling callbacks and reads the client id before super.onStart; every
        // topic string is built from clientId.
        applicationContext.RegisterVOIPCallback(this);
        this.clientId = getIntent().getStringExtra("VOIPClientId");
        super.onStart();
    }

    /**
     * Runs once, from the relay-fetch callback. With "callflag" this side is the caller and sends
     * a call request; otherwise it takes the message id from the intent. With "isCallAnswered" it
     * then builds media and sends an offer straight away.
     */
    private void initializeCall(){
        if (getIntent().getBooleanExtra("callflag", false)) {
            try {
                TokenHelper helper = new TokenHelper();
                VOIPCallRequest voipCallReq = new VOIPCallRequest();
                voipCallReq.clientId = this.clientId;
                // Only the caller reads the audio-only flag; a callee keeps false until the remote
                // stream shows whether video exists.
                isAudioCall = getIntent().getBooleanExtra("isAudioCall", false);
                voipCallReq.audioCall = isAudioCall;
                voipCallReq.callType = getIntent().getIntExtra("callType",0);

                voipCallReq.sourceuserId = new TokenHelper().retrieveLoginUserID();
                voipCallReq.role = helper.retrieveLoginRole();
                // The last name is added with a space only when it is non-null and non-empty:
                // "Ann" with "Lee" gives "Ann Lee", and "Ann" with "" gives "Ann".
                voipCallReq.sourceUserName = helper.retrieveLoginUserFirstName()+ ((helper.retrieveLoginUserLastName() != null && !helper.retrieveLoginUserLastName().isEmpty()) ? " " + helper.retrieveLoginUserLastName():"");

                // A new id for each call request; onMqttMessageReceived drops any message whose
                // messageId differs, so only replies to this request are handled.
                this.msgId = UUID.randomUUID().toString();
                Gson gson = new Gson();
                emitMessage("callRequest", gson.toJson(voipCallReq, VOIPCallRequest.class), "/cmd/push/VOIPCall/Initialize", null, getIntent().getIntExtra("VOIPUserId",0));

                // If the "callingname" extra is missing this line throws, and the catch below
                // skips the engaged status, the isCAlled flag and the timer.
                String callingname = getIntent().getExtras().get("callingname").toString();
                callingUsername.setText(callingname);
                applicationContext.setVOIPEngagedStatus(true);
                isCAlled = true;
                isAnswered = false;

                // Set a timer to check for no answer
                timeoutRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (!isAnswered) {
                            emitMessage("NoAnswer","",null);
                            if (isResponderReachable)
                                Toast.makeText(VOIPCall.this, "No answer", Toast.LENGTH_LONG).show();
                            else
                                Toast.makeText(VOIPCall.this, "User unreachable or call limit exhausted.", Toast.LENGTH_LONG).show();
                            finish();
                        }
                    }
                };
                // A Handler made with no arguments is bound to the looper of the thread that runs
                // this code; onDestroy removes the pending runnable.
                timeoutHandler = new Handler();
                timeoutHandler.postDelayed(timeoutRunnable, TimeUnit.SECONDS.toMillis(VOIP_CALL_TIMEOUT_SECOND));
            } catch (Exception e) {
                ALLogger.error(TAG, e.getMessage());
            }
        }
        else
        {
            // On the callee path the message id comes from the incoming request, so replies match
            // the caller's msgId filter.
            this.msgId = getIntent().getStringExtra("VOIPMsgId");
        }
        // doCall needs localPeer, which startCall creates through start and then onTryToStart and
        // createPeerConnection.
        if (getIntent().getBooleanExtra("isCallAnswered",false))
        {
            applicationContext.setVOIPCallAnswered(true);
            String name = applicationContext.getVOIPCallerName();
            callingUsername.setText(name);
            startCall();
            doCall();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers again when returning to the foreground, because hangup and onDestroy
        // unregister the callback.
        applicationContext.RegisterVOIPCallback(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the foreground during a call ends it with the same steps as the end button.
        if (isCAlled) {
            broadcastMsg(this.clientId + "/cmd/push/" + "VOIPCall", getMsg("bye", "", msgId));
            broadcastMsg(this.clientId + "/cmd/push/" + "VOIPCall/Initialize", getMsg("bye", "", msgId,getIntent().getIntExtra("VOIPUserId",0)));
            applicationContext.setVOIPEngagedStatus(false);
            hangup();
            isAnswered =true;
            isCAlled = false;
            finishAndRemoveTask();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ALLogger.info(TAG,"On destroy called");
        // The call log is saved only for the "carermanager" role (compared without case); its
        // times are null if ICE never connected.
        if (new TokenHelper().retrieveLoginRole().equalsIgnoreCase("carermanager")){
            saveCallLog(callStartTime,callEndTime);
        }

        // Unlike the end button, this sends "bye" only on the call topic, not on the Initialize
        // topic.
        if (isCAlled)
            broadcastMsg(this.clientId + "/cmd/push/" + "VOIPCall", getMsg("bye", "", msgId));
        applicationContext.setVOIPEngagedStatus(false);
        // hangup may already have run; every release step in it is null-checked, so a second run
        // skips objects already freed.
        hangup();
        applicationContext.UnRegisterVOIPCallback();
        // Cancels the no-answer timer so it cannot fire after the activity is gone.
        if (timeoutHandler != null) {
            if (timeoutRunnable != null)
                timeoutHandler.removeCallbacks(timeoutRunnable);
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler = null;
        }
        // Stops receiving messages on this call's topic.
        String[] topicList = new String[1];
        topicList[0] = this.clientId + "/cmd/push/" + "VOIPCall";
        unSubscribeMqttMessage(topicList);
    }


    /**
     * initVideos must come before start, because start builds the codec factories from
     * rootEglBase.
     */
    private void startCall() {
        localVideoView.setVisibility(View.VISIBLE);
        txt_connecting.setText("Connecting..");
        isCAlled = true;

        initVideos();
        start();
    }

    private void initVideos() {
        rootEglBase = EglBase.create();

        try {
            // An IllegalStateException during renderer init is ignored, so startCall continues
            // even if the views are already set up.
            localVideoView.init(rootEglBase.getEglBaseContext(), null);
            remoteVideoView.init(rootEglBase.getEglBaseContext(), null);
            localVideoView.setZOrderMediaOverlay(true);
        } catch (IllegalStateException ex) {
            // Do Nothing
        }
    }


    /**
     * Handles only the "offer" extra of the launch intent: an offer that arrived before this
     * activity existed is parsed and passed to onOfferReceived. Malformed JSON is printed and
     * ignored.
     */
    private void handleOfferExtra(Intent intent) {
        if (intent.hasExtra("offer")) {
            if (!TextUtils.isEmpty(intent.getStringExtra("offer"))) {
                try {
                    JSONObject sdpObj = new JSONObject(intent.getStringExtra("offer"));
                    onOfferReceived(sdpObj);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds the factory with hardware acceleration and codecs tied to the shared EGL context,
     * makes audio and video tracks, and starts the camera only for video calls. It then calls
     * onTryToStart to build the peer connection; any exception is logged and leaves the call
     * without media.
     */
    public synchronized void start() {
        try {
            PeerConnectionFactory.InitializationOptions initializationOptions = PeerConnectionFactory.InitializationOptions.builder(this)
                    .setEnableVideoHwAcceleration(true)
                    .createInitializationOptions();
            PeerConnectionFactory.initialize(initializationOptions);
            PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
            DefaultVideoEncoderFactory encoderFactory = new DefaultVideoEncoderFactory(
                    rootEglBase.getEglBaseContext(), true, true);
            DefaultVideoDecoderFactory decoderFactory = new DefaultVideoDecoderFactory(rootEglBase.getEglBaseContext());
            peerConnectionFactory = new PeerConnectionFactory(options, encoderFactory, decoderFactory);

            // The Camera1 enumerator is built with false as its texture argument;
            // createCameraCapturer picks the device.
            this.videoCapturerAndroid = createCameraCapturer(new Camera1Enumerator(false));


            MediaConstraints audioMediaConstraints = new MediaConstraints();

            /*Create Peer connection constraints.*/
            sdpConstraints = new MediaConstraints();

            if (videoCapturerAndroid != null)
                videoSource = peerConnectionFactory.createVideoSource(videoCapturerAndroid);
            localVideoTrack = peerConnectionFactory.createVideoTrack("100", videoSource);

            audioSource = peerConnectionFactory.createAudioSource(audioMediaConstraints);
            localAudioTrack = peerConnectionFactory.createAudioTrack("101", audioSource);




            // Audio calls create the video track without starting capture, so video can be turned
            // on later from the camera button.
            if (videoCapturerAndroid != null && !isAudioCall)
                videoCapturerAndroid.startCapture(720, 480, 10);

            localVideoView.setVisibility(View.VISIBLE);
            localVideoView.setZOrderOnTop(true);
            localRenderer = new VideoRenderer(localVideoView);


            if (localVideoTrack != null) {
                localVideoTrack.addRenderer(localRenderer);
            }

            // Both views are mirrored, so the remote picture is also shown flipped.
            localVideoView.setMirror(true);
            remoteVideoView.setMirror(true);

            muteBtn.show();
            videoCamBtn.show();
            gotUserMedia = true;
            onTryToStart();
        } catch (Exception e) {
            ALLogger.error(TAG, e.getMessage());
        }
    }

    /**
     * Builds the peer connection at most once per call: the app-wide started flag is set right
     * after, and only hangup clears it. It needs localVideoTrack, which exists only if start()
     * succeeded. It runs on the UI thread because it is also called from message callbacks.
     */
    @Override
    public void onTryToStart() {
        ALLogger.info("METHODS", "onTryToStart");
        runOnUiThread(() -> {
            if (!applicationContext.isVOIPCallStarted()) {
                if (localVideoTrack != null) {
                    createPeerConnection();
                    applicationContext.setVOIPCallStatus(true);
                }
            }
        });
    }

    @Override
    public void onRinging() {
        ALLogger.info("METHODS", "onRinging");
        // Ringing means the request reached the peer, so an unanswered call is logged as "Call
        // missed".
        txt_connecting.setText("Ringing..");
        isResponderReachable = true;
        voipCallStatus = "Call missed";
    }

    @Override
    public void onBusy() {
        ALLogger.info("METHODS", "onBusy");
        // The peer rejected the call: the no-answer timer is disarmed, the status becomes "User
        // busy", and media is released before the screen closes.
        showToast("Call rejected");
        isAnswered = true;
        isCAlled = false;
        applicationContext.setVOIPEngagedStatus(false);
        voipCallStatus="User busy";
        runOnUiThread(() ->
                hangup());

        finish();
    }

    @Override
    public void onOtherCall() {
        ALLogger.info("METHODS", "onBusy");
        // Same steps as onBusy, but the logged status is "Engaged".
        showToast("On other call");
        voipCallStatus="Engaged";
        isAnswered = true;
        isCAlled = false;
        applicationContext.setVOIPEngagedStatus(false);
        runOnUiThread(() ->
                hangup());
        finish();
    }

    /**
     * Uses peerIceServers as they are at this moment, with bundling, required RTCP multiplexing,
     * continual gathering and ECDSA certificates. Because gathering never stops, candidates keep
     * arriving; those buffered before sendAllCandidates runs go in its batch, later ones singly.
     */
    private void createPeerConnection() {
        ALLogger.info("METHODS", "createPeerConnection");
         /*Now create instance of peer connection.*/
        PeerConnection.RTCConfiguration rtcConfig =
                new PeerConnection.RTCConfiguration(peerIceServers);
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        // Use ECDSA encryption.
        rtcConfig.keyType = PeerConnection.KeyType.ECDSA;
        localPeer = peerConnectionFactory.createPeerConnection(rtcConfig, new CustomPeerConnectionObserver("CustomPeerConnectionObserver") {
            @Override
            public void onIceCandidate(IceCandidate iceCandidate) {
                super.onIceCandidate(iceCandidate);

                // Candidates are buffered until the batch has gone out, then sent one at a time.
                onIceCandidateReceived(iceCandidate);
            }

            @Override
            public void onAddStream(MediaStream mediaStream) {
                super.onAddStream(mediaStream);
                gotRemoteStream(mediaStream);
                ALLogger.info(TAG,"On stream added");

            }

            @Override
            public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
                super.onAddTrack(rtpReceiver, mediaStreams);
                // Only the first stream linked to the new track is used.
                gotRemoteStream(mediaStreams[0]);
                ALLogger.info(TAG,"On track added");
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
                super.onIceConnectionChange(iceConnectionState);
                ALLogger.debug(TAG, "iceConnectionState " + iceConnectionState.toString());
                try{
                // CONNECTED records the start time only once, so a later reconnect does not
                // overwrite it; CLOSED records the end time only after a connection; FAILED ends
                // the call as if the peer had hung up.
                if(iceConnectionState == PeerConnection.IceConnectionState.CONNECTED){
                    voipCallStatus=  "Call connected";
                    if(!isCallConnected)
                    {
                        callStartTime = getCurrentDateAndTime();
                        voipCallStatus = "Call connected";
                        ALLogger.info(TAG,"Call start time: "+callStartTime);
                        isCallConnected = true;
                    }
                } else if ( iceConnectionState == PeerConnection.IceConnectionState.CLOSED){
                    if (isCallConnected){
                        callEndTime = getCurrentDateAndTime();
                        ALLogger.info(TAG,"Call end time"+callEndTime);
                        isCallConnected = false;
                    }
                } else if(iceConnectionState == PeerConnection.IceConnectionState.FAILED){
                    onRemoteHangUp("");
                }
                }catch (Exception ex){
                    ALLogger.error(TAG,ex.getMessage());
                }

            }
        });
        /*Add our local media stream to the peer connection.*/

        addStreamToLocalPeer();
        // Marks the peer connection as built, so a later offer does not call startCall again.
        isInitiated = true;
    }

    /**
     * Local time formatted with a four-digit year, month and day separated by slashes, then a
     * 24-hour time with seconds; these strings go into the call log.
     */
    private String getCurrentDateAndTime(){
        Calendar calendar = Calendar.getInstance();
        Date date = calendar.getTime();
        DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        return df.format(date);
    }

    /**
     * Builds a log entry from the logged-in user to VOIPUserId with the final status; a null id
     * asks for a new record. The save is asynchronous, and on success it stores the record id and
     * opens the visit-log screen. The returned false does not depend on the outcome.
     */
    private boolean saveCallLog(String startTime, String endTime){
        ALLogger.info(TAG,"Call start time is: "+startTime+" Call endtime is: "+endTime);

        VisitLogDTO.VisitLogInfo callLog = new VisitLogDTO.VisitLogInfo();
        callLog.id=null;
        callLog.from_user= Integer.toString(new TokenHelper().retrieveLoginUserID());
        callLog.to_user=Integer.toString(getIntent().getIntExtra("VOIPUserId",0));
        callLog.start_time=startTime;
        callLog.end_time=endTime;
        callLog.status=voipCallStatus;
        callLog.comment=null;
        new VoipController(this).saveVoipCallLog(callLog, new IActionCallback() {
            @Override
            public void onSuccess(Object data) {
                VisitLogDTO response = (VisitLogDTO) data;
                // The service can report an error inside a successful response, so the type is
                // checked before params is read.
                if (response.serviceResponse.getType().equalsIgnoreCase(Constants.ERROR)){
                    ALLogger.error(TAG,"Unable to Save call log :"+response.serviceResponse.getMessage());
                }else {
                    voipCallRecordId = response.params.id;
                    navigateToVisitLogScreen();
                    ALLogger.info(TAG,"Saved call log successfully");
                }
            }
            @Override
            public void onFailure(String response) {
                ALLogger.error(TAG,"Unable to Save call log :"+response);
            }
        });
        return false;
    }

    /**
     * Stream "102" always carries the audio track; video is added only for video calls, which is
     * why an audio call can add it later through addLocalVideoTrack.
     */
    private void addStreamToLocalPeer() {
        ALLogger.info("METHODS", "addStreamToLocalPeer");
        //creating local mediastream
        localMediaStream = peerConnectionFactory.createLocalMediaStream("102");
        localMediaStream.addTrack(localAudioTrack);
        if (!isAudioCall && localVideoTrack != null)
            localMediaStream.addTrack(localVideoTrack);
        if (localPeer != null)
            localPeer.addStream(localMediaStream);
    }

    /**
     * The contains check prevents adding the same track twice; true means a renegotiation is
     * needed.
     */
    private boolean addLocalVideoTrack() {
        if (localMediaStream != null && localVideoTrack != null && !localMediaStream.videoTracks.contains(localVideoTrack)) {
            localMediaStream.addTrack(localVideoTrack);
            return true;
        }
        return false;
    }

    /**
     * Caller side: creates an offer with sdpConstraints, caps its bandwidth, sets it locally and
     * sends it, unless the candidate batch has already gone out. Creation or set failures are
     * ignored without any message.
     */
    private void doCall() {
        ALLogger.info("METHODS", "doCall");
        localPeer.createOffer(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sdp) {
                SessionDescription sessionDescription = new SessionDescription(sdp.type, setBandwidth(sdp.description));
                localPeer.setLocalDescription(new CustomSdpObserver("localSetLocalDesc"), sessionDescription);
                ALLogger.info("onCreateSuccess", "SignallingClient emit ");
                if(!iceCandidateSent)
                emitMessage(sessionDescription);
            }

            @Override
            public void onSetSuccess() {

            }

            @Override
            public void onCreateFailure(String s) {

            }

            @Override
            public void onSetFailure(String s) {

            }
        }, sdpConstraints);
    }

    /**
     * Adds a bandwidth line after each media id line, for example "a=mid:audio\r\n" becomes
     * "a=mid:audio\r\nb=AS:20\r\n", which caps audio at 20 kbps and video at 150 kbps. If the
     * media sections use other mid values, the description is left unchanged.
     */
    private String setBandwidth(String sdp) {
        return sdp.replace("mid:audio\r\n",
                "mid:audio\r\nb=AS:" + 20 + "\r\n").replace("mid:video\r\n",
                "mid:video\r\nb=AS:" + 150 + "\r\n");
    }

    private void setSpeakerphoneOn(boolean on) {
        //Set Audio Mode, Device Speaker On And Start Streaming
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Communication mode is needed for call audio routing; hangup puts the mode back to
        // normal.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        if (!isMuted)
            audioManager.setMicrophoneMute(false);
        // The speaker is switched only when its state differs from the one requested.
        if (audioManager.isSpeakerphoneOn() == on) {
            return;
        }
        audioManager.setSpeakerphoneOn(on);  //Set Speaker On, On is true
    }



    /**
     * Shows the first remote video track if there is one, which also marks the call as video. The
     * UI work then runs on the UI thread, because this is called from peer-connection observer
     * callbacks.
     */
    private void gotRemoteStream(MediaStream stream) {
        ALLogger.info("METHODS", "gotRemoteStream");
        /*we have remote video stream. add to the renderer.*/
        if (stream.videoTracks.size() > 0) {
            VideoTrack videoTrack = stream.videoTracks.get(0);
            remoteRenderer = new VideoRenderer(remoteVideoView);
            videoTrack.addRenderer(remoteRenderer);
            isAudioCall = false;
        }

        runOnUiThread(() -> setUIforCall(true));

        runOnUiThread(() -> {
            try {
                setSpeakerphoneOn(true);
                // The local preview is hidden first and shown again below only for a video call
                // with the camera on.
                localVideoView.setVisibility(View.GONE);
                // setZ exists only from API 21, which is why this is guarded.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                localVideoView.setZ(1000);
                // For an audio-only call, local video is marked off and the "Video off" overlay is
                // shown as if the peer had turned its camera off.
                if(isAudioCall) {
                    localVideoView.clearImage();
                    isVideoOff = true;
                    videoCamBtn.setBackgroundTintList(muteList);
                    onVideoChange("true");
                }
                else{
                    remoteVideoView.setVisibility(View.VISIBLE);
                    if (!isVideoOff){
                        localVideoView.setVisibility(View.VISIBLE);
                    }
                    localVideoView.setZOrderMediaOverlay(true);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        });
    }

    /**
     * With true, the overlay, status text and name become transparent and the picture is hidden so
     * remote video shows through; with false, the wave background, white text and picture come
     * back.
     */
    private void setUIforCall(boolean isCallConnected){

        if(isCallConnected){
            frm_overlay.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            txt_connecting.setTextColor(getResources().getColor(android.R.color.transparent));
            callingUsername.setTextColor(getResources().getColor(android.R.color.transparent));
            profile_picture.setVisibility(View.GONE);
        }else {
            frm_overlay.setBackground(getResources().getDrawable(R.drawable.bg_with_wave_orange));
            txt_connecting.setTextColor(getResources().getColor(android.R.color.white));
            callingUsername.setTextColor(getResources().getColor(android.R.color.white));
            profile_picture.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Called from the peer-connection observer; candidates are collected here and sent later by
     * sendAllCandidates, or at once when that batch has already gone out.
     */
    public void onIceCandidateReceived(IceCandidate iceCandidate) {
        iceCandidates.add(iceCandidate);
        if (iceCandidateSent)
            emitIceCandidate(new ArrayList<>(Collections.singletonList(iceCandidate)));
    }

    /**
     * Sends every buffered candidate in one message, once. The caller triggers it when the answer
     * arrives, the callee when the first remote candidates arrive.
     */
    public void sendAllCandidates(){
        ALLogger.info("METHODS", "sendAllCandidates :"+iceCandidates.size());
        if(!iceCandidateSent){
            emitIceCandidate(iceCandidates);
            iceCandidateSent = true;
        }

    }

    /**
     * Also used when ICE fails. Clearing isCAlled stops onPause and onDestroy from sending another
     * "bye".
     */
    @Override
    public void onRemoteHangUp(String msg) {
        showToast("Call end");
        applicationContext.setVOIPEngagedStatus(false);
        runOnUiThread(() -> hangup());
        isCAlled = false;
        finishAndRemoveTask();
    }

    /**
     * Callee side: marks the call answered, builds media if no peer connection exists yet, then
     * sets the remote offer and answers on the UI thread. A NullPointerException, such as when
     * start() failed and localPeer is null, is only printed.
     */
    @Override
    public void onOfferReceived(final JSONObject data) {
        ALLogger.info("METHODS", "onOfferReceived");
        isAnswered = true;
        txt_connecting.setText("Connecting..");
        if (!isInitiated) {
            startCall();
        }
        runOnUiThread(() -> {
            try {
                localPeer.setRemoteDescription(new CustomSdpObserver("localSetRemote"), new SessionDescription(SessionDescription.Type.OFFER, data.getString("sdp")));
                doAnswer();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException exception) {
                exception.printStackTrace();
            }
        });
    }

    /**
     * Answers with empty constraints and the same bandwidth caps as the offer; the answer is sent
     * straight away, while this side's candidates wait until remote candidates arrive.
     */
    private void doAnswer() {
        ALLogger.info("METHODS", "doAnswer");
        localPeer.createAnswer(new CustomSdpObserver("localCreateAns") {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                super.onCreateSuccess(sessionDescription);
                SessionDescription cappedDescription = new SessionDescription(sessionDescription.type, setBandwidth(sessionDescription.description));
                ALLogger.info(TAG, "onCreateSuccess() called with: sessionDescription = [" + sessionDescription + "]");
                localPeer.setLocalDescription(new CustomSdpObserver("localSetLocal"), cappedDescription);
                emitMessage(cappedDescription);
            }

            @Override
            public void onSetFailure(String s) {
                super.onSetFailure(s);
                ALLogger.info(TAG, "onSetFailure() called with: s = [" + s + "]");
            }
        }, new MediaConstraints());
    }

    @Override
    public void onAnswerReceived(JSONObject data) {
        ALLogger.info("METHODS", "onAnswerReceived :"+data.toString());
        try {
            // The type string is lowercased before parsing, so "ANSWER" becomes "answer", which
            // maps to Type.ANSWER.
            localPeer.setRemoteDescription(new CustomSdpObserver("localSetRemote"), new SessionDescription(SessionDescription.Type.fromCanonicalForm(data.getString("type").toLowerCase()), data.getString("sdp")));
            // For the caller, receiving the answer is what triggers sending its buffered
            // candidates.
            sendAllCandidates();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each entry must have "id" (the media id), "label" (the m-line index) and "candidate". After
     * adding them, this side sends its own batch if it has not already done so.
     */
    @Override
    public void onIceCandidateReceived(JSONArray candidatearray) {
        ALLogger.info("METHODS", "onIceCandidateReceived :"+candidatearray.toString());
        try {
            for (int i = 0; i < candidatearray.length(); i++) {
                JSONObject data = candidatearray.getJSONObject(i);
                localPeer.addIceCandidate(new IceCandidate(data.getString("id"), data.getInt("label"), data.getString("candidate")));
            }
            if(!iceCandidateSent)
            sendAllCandidates();
        } catch (JSONException e) {
            ALLogger.error(TAG,e.getMessage());
        } catch (NullPointerException exception) {
            ALLogger.error(TAG,exception.getMessage());
        }
    }

    /**
     * Shows the caller's Base64 photo when there is one; otherwise a female icon for "FEMALE" in
     * any case, or a male icon for any other or missing gender, both tinted with the primary
     * colour. Decoding errors are logged and leave the view as it is.
     */
    private void setUserProfilePicture(String imageBase64, String gender) {
        try {
            if (imageBase64 != null && !imageBase64.isEmpty()) {
                byte[] b = Base64.decode(imageBase64, Base64.NO_WRAP);
                Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
                profile_picture.setImageBitmap(bitmap);
                profile_picture.clearColorFilter();
            } else {
                if (gender != null && !gender.isEmpty()) {
                    if (gender.equalsIgnoreCase("FEMALE")) {
                        profile_picture.setImageDrawable(getResources().getDrawable(R.drawable.female));
                        profile_picture.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null));
                        profile_picture.invalidate();
                    } else {
                        profile_picture.setImageDrawable(getResources().getDrawable(R.drawable.male));
                        profile_picture.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null));
                        profile_picture.invalidate();
                    }
                } else {
                    profile_picture.setImageDrawable(getResources().getDrawable(R.drawable.male));
                    profile_picture.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null));
                    profile_picture.invalidate();
                }
            }
        } catch (Exception ex) {
            ALLogger.error(TAG, ex.getMessage());
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        }
    }

    /**
     * Releases everything in a fixed order: the peer connection first, then tracks, stream, views,
     * renderers, sources and capturer, the EGL context, and the factory last. Each object is
     * nulled once released, so repeated calls are harmless. An exception at any step skips the
     * steps after it.
     */
    private void hangup() {
        try {
            if (localPeer != null) {
                localPeer.close();
            }
            if (localVideoTrack != null) {
                localVideoTrack.dispose();
                localVideoTrack = null;
            }
            if (localMediaStream != null) {
                localMediaStream.dispose();
                localMediaStream = null;
            }
            if (localVideoView != null) {
                localVideoView.release();
                localVideoView = null;
            }
            if (localRenderer != null) {
                localRenderer.dispose();
                localRenderer = null;
            }

            if (localAudioTrack != null) {
                localAudioTrack.dispose();
                localAudioTrack = null;
            }

            if (audioSource != null) {
                audioSource.dispose();
                audioSource = null;
            }

            if (videoCapturerAndroid != null) {
                // Capture is stopped before the capturer is disposed.
                videoCapturerAndroid.stopCapture();
                videoCapturerAndroid.dispose();
                videoCapturerAndroid = null;
            }

            if (videoSource != null) {
                videoSource.dispose();
                videoSource = null;
            }

            if (remoteVideoView != null) {
                remoteVideoView.release();
                remoteVideoView = null;
            }

            if (remoteRenderer != null) {
                remoteRenderer.dispose();
                remoteRenderer = null;
            }

            if (rootEglBase != null) {
                if (rootEglBase.hasSurface()) {
                    rootEglBase.releaseSurface();
                }
                rootEglBase.release();
            }

            if (peerConnectionFactory != null) {
                peerConnectionFactory.dispose();
                peerConnectionFactory = null;
            }
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Puts back the normal audio mode that setSpeakerphoneOn changed.
            audioManager.setMode(AudioManager.MODE_NORMAL);
            ((ALApplicationContext) ApplicationContext.getInstance()).setVOIPCallerImage(null);
            localPeer = null;
            rootEglBase = null;
            // Clearing the app-wide started flag lets onTryToStart build a new peer connection for
            // the next call.
            applicationContext.setVOIPCallStatus(false);
            applicationContext.UnRegisterVOIPCallback();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }




    /**
     * Opens the visit-log screen for the saved record, passing the record id, the other user and
     * the call status, and closes the call screen.
     */
    public void navigateToVisitLogScreen(){

        int destinationUserID = getIntent().getIntExtra("VOIPUserId", 0);
        Intent intent = new Intent(this, VisitLogActivity.class);
        intent.putExtra("id", voipCallRecordId);
        intent.putExtra("destinationUserId",destinationUserID);
        intent.putExtra("status",voipCallStatus);
        startActivity(intent);
        finish();

    }

    /**
     * Posts the toast to the UI thread so signalling callbacks can call it from any thread.
     */
    public void showToast(final String msg) {
        runOnUiThread(() -> Toast.makeText(VOIPCall.this, msg, Toast.LENGTH_SHORT).show());
    }

    /**
     * Makes two passes over the cameras: front-facing ones first, then any other. It returns null
     * when there is no camera or every createCapturer call returns null.
     */
    private VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();

        // First, try to find front facing camera
        Logging.d(TAG, "Looking for front facing cameras.");
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                Logging.d(TAG, "Creating front facing camera capturer.");
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        // Front facing camera not found, try something else
        Logging.d(TAG, "Looking for other cameras.");
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                Logging.d(TAG, "Creating other camera capturer.");
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        return null;
    }

    /**
     * The peer's mute state arrives as a string; Boolean.parseBoolean treats anything other than
     * "true" (in any case), including null, as not muted.
     */
    @Override
    public void onSoundChange(String isMuted) {
        FloatingActionButton muted =(FloatingActionButton) findViewById(R.id.muted);
        try {
            if (Boolean.parseBoolean(isMuted)) {
                muted.setVisibility(View.VISIBLE);
            } else {
                muted.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getLocalizedMessage());
        }
    }

    /**
     * When the peer turns video off, the remote view is cleared and hidden and the caller details
     * come back with a "Video off" label on a transparent background; turning video on reverses
     * this.
     */
    @Override
    public void onVideoChange(String isVideoOff) {
        try {
            if (Boolean.parseBoolean(isVideoOff)) {
                remoteVideoView.clearImage();
                remoteVideoView.setVisibility(View.GONE);
                setUIforCall(false);
                txt_connecting.setText("Video off");
                frm_overlay.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            } else {
                remoteVideoView.setVisibility(View.VISIBLE);
                txt_connecting.setText("");
                setUIforCall(true);
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getLocalizedMessage());
        }
    }

    @Override
    public void onMqttMessageReceived(String topicName, String msgContent) {
        try {
            // Only the call topic is handled here; the Initialize topic is not.
            if (topicName.equalsIgnoreCase(this.clientId + "/cmd/push/" + "VOIPCall")) {

                Gson gson = new Gson();
                VOIPMessage voipMessage = gson.fromJson(msgContent, VOIPMessage.class);
                String deviceId = Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

                // Drops messages sent from this same device and messages that belong to another
                // call (a different messageId).
                if (!voipMessage.sourcedeviceId.equalsIgnoreCase(deviceId) && voipMessage.messageId.equalsIgnoreCase(msgId)) {
                    // The first five types are checked one by one, and the rest form an else-if
                    // chain. "answer" and "candidate" are accepted only after the peer connection
                    // has been built.
                    if (voipMessage.type.equalsIgnoreCase("OnOtherCall")) {
                        onOtherCall();
                    }
                    if (voipMessage.type.equalsIgnoreCase("Ringing")) {
                        onRinging();
                    }
                    if (voipMessage.type.equalsIgnoreCase("Busy")) {
                        onBusy();
                    }
                    if (voipMessage.type.equalsIgnoreCase("got user media")) {
                        onTryToStart();
                    }
                    if (voipMessage.type.equalsIgnoreCase("bye")) {
                        onRemoteHangUp(voipMessage.type);
                    }
                    if (voipMessage.type.equalsIgnoreCase("offer")) {
                        onOfferReceived(new JSONObject(msgContent));
                    } else if (voipMessage.type.equalsIgnoreCase("answer") && applicationContext.isVOIPCallStarted()) {
                        onAnswerReceived(new JSONObject(msgContent));
                    } else if (voipMessage.type.equalsIgnoreCase("sound")) {
                        onSoundChange(voipMessage.sdp);
                    } else if (voipMessage.type.equalsIgnoreCase("video")) {
                        onVideoChange(voipMessage.sdp);
                    } else if (voipMessage.type.equalsIgnoreCase("NoAnswer")) {
                        onNoAnswer();
                    } else if (voipMessage.type.equalsIgnoreCase("candidate")) {
                        // For candidate messages the sdp field carries a JSON array of candidates
                        // as a string.
                        JSONArray candidates = new JSONArray(voipMessage.sdp);
                        if (candidates.length() > 0 && applicationContext.isVOIPCallStarted()) {
                            onIceCandidateReceived(candidates);
                        }
                    }
                }

            }
        }catch (JSONException e) {
            ALLogger.error(TAG, e.getMessage());
        } catch (Exception e) {
            ALLogger.error(TAG, e.getMessage());
        }
    }

    /**
     * Each relay entry's ip is used as the ICE server URL, together with its own username and
     * password. On success and on failure alike, the launch-intent offer is handled and then
     * initializeCall runs, so a failed fetch leaves the call with only the two servers added in
     * onCreate.
     */
    private void fetchTurnServerDetails() {
        VoipController voipController = new VoipController(this);
        voipController.getVoipRelayServer(new IActionCallback() {
            @Override
            public void onSuccess(Object data) {
                ALLogger.info(TAG, "Voip turn server details fetched successfully");
                VoipRelayServerDetails voipServerDetails = (VoipRelayServerDetails) data;
                if (voipServerDetails != null && voipServerDetails.params != null && voipServerDetails.params.length > 0) {
                    for (int i=0; i<voipServerDetails.params.length; i++) {
                        PeerConnection.IceServer.Builder relayServerBuilder = PeerConnection.IceServer.builder(voipServerDetails.params[i].ip);
                        peerIceServers.add(relayServerBuilder.setUsername(voipServerDetails.params[i].username).setPassword(voipServerDetails.params[i].password).createIceServer());
                    }
                }
                handleOfferExtra(getIntent());
                initializeCall();
            }

            @Override
            public void onFailure(String reason) {
                ALLogger.error(TAG, reason);
                handleOfferExtra(getIntent());
                initializeCall();
            }
        });
    }

    /**
     * The back key does nothing, so the screen can only be left through the end button, a hang-up
     * or a lifecycle event.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * NoAnswer messages routed here cause no action on this side.
     */
    @Override
    public void onNoAnswer() {

    }
}
