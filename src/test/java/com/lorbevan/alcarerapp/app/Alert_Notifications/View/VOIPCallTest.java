/*
 * Exercises the VOIPCall screen through Robolectric against the broker that CallTestSupport signs
 * in to. Each test opens the screen with intent extras as either the caller or the answerer. It
 * then reads the JSON messages the screen publishes with broker.next and plays the other device's
 * side with peerSays. The messageId kept in msgId ties every later signal to one call, so call()
 * (or setting msgId by hand) must come before connect(). connect() always sends Ringing before the
 * offer, and a test treats the hidden profile image as the sign that the call is up.
 */
package com.lorbevan.alcarerapp.app.Alert_Notifications.View;

import static com.lorbevan.alcarerapp.app.Alert_Notifications.CallTestSupport.CALL_TOPIC;
import static com.lorbevan.alcarerapp.app.Alert_Notifications.CallTestSupport.DEVICE;
import static com.lorbevan.alcarerapp.app.Alert_Notifications.CallTestSupport.peerSays;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lorbevan.alcarerapp.BackendTestRunner;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Alert_Notifications.CallTestSupport;
import com.lorbevan.alcarerapp.app.Alert_Notifications.Model.VOIPDBManager;
import com.lorbevan.alcarerapp.app.Core.Helper.ALApplicationContext;
import com.lorbevan.alcarerapp.app.User.View.VisitLogActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.webrtc.IceCandidate;

import java.time.Duration;

/** The call itself: signalling over MQTT with the other party's device, media, controls, hang-up. */
@RunWith(BackendTestRunner.class)
public class VOIPCallTest {
    /**
     * Call requests and the second bye go to this Initialize subtopic, while offer, answer,
     * candidate, sound, video and the first bye travel on CALL_TOPIC itself, so each broker.next
     * must name the right one.
     */
    private static final String INIT_TOPIC = CALL_TOPIC + "/Initialize";
    /** What the other party's device sends (audio and video m-lines) as its offer or answer. */
    private static final String PEER_SDP = "v=0\r\no=- 7 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:audio\r\na=sendrecv\r\n"
            + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:video\r\na=sendrecv\r\n";
    private static final String PEER_CANDIDATES = "[{\"label\":0,\"id\":\"audio\","
            + "\"candidate\":\"candidate:1 1 udp 2122260223 127.0.0.2 50002 typ host generation 0\"}]";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Comes from the same application the screen runs in, so the speakerphone, microphone mute and
     * mode the screen sets can be asserted here.
     */
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    /**
     * Assigned inside each test by signIn and closed in signOut.
     */
    private CallTestSupport broker;
    private ActivityController<VOIPCall> controller;
    private VOIPCall screen;
    /**
     * The id of the call under test: taken from the call request in call(), or set to the intent's
     * VOIPMsgId when answering, and passed to every peerSays.
     */
    private String msgId;

    /**
     * Registers one front-facing camera at index 0 in the shadow camera list, so the screen's
     * camera lookup finds a device for local video.
     */
    @Before
    public void frontCamera() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
    }

    @After
    public void signOut() throws Exception {
        // Tests that hang up destroy the activity themselves, so this only tears down a screen
        // that is still alive.
        if (screen != null && !screen.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        broker.close();
    }

    private void open(Intent intent) {
        // setup() runs create, start and resume, so the screen has already published its first
        // signal before the test reads the broker.
        controller = Robolectric.buildActivity(VOIPCall.class, intent).setup();
        screen = controller.get();
    }

    /** Calls Edith Brown (user 3) at house 101 as Alert_workflow does; returns the call request sent. */
    private JSONObject call(String email, String token, String role, int me, String first, String last) throws Exception {
        broker = CallTestSupport.signIn(email, token, role, me, first, last);
        open(new Intent(app, VOIPCall.class).putExtra("VOIPClientId", "100101").putExtra("isAudioCall", true)
                .putExtra("callType", 1).putExtra("VOIPUserId", 3).putExtra("callflag", true).putExtra("callingname", "Edith Brown"));
        JSONObject request = broker.next(INIT_TOPIC, "callRequest");
        msgId = request.getString("messageId");
        return request;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Returns a View visibility constant (VISIBLE, INVISIBLE or GONE) for the view with this id.
     */
    private int shown(int id) {
        return screen.findViewById(id).getVisibility();
    }

    /** Edith's device rings, she answers: her offer comes, and the call connects. */
    private JSONObject connect() throws Exception {
        peerSays("Ringing", "", msgId);
        BackendTestRunner.await(() -> text(R.id.txt_connecting).equals("Ringing.."));
        peerSays("offer", PEER_SDP, msgId);
        JSONObject answer = broker.next(CALL_TOPIC, "answer");
        BackendTestRunner.await(() -> shown(R.id.profile_image) == View.GONE);
        return answer;
    }

    @Test
    public void anOutgoingCallIsRequestedRingsAndConnectsOnTheCalleesOffer() throws Exception {
        JSONObject request = call("alice.carer@example.com", "tok-alice-0001", "carer", 1, "Alice", "Carer");
        assertEquals(3, request.getInt("destinationuserId"));
        assertEquals(DEVICE, request.getString("sourcedeviceId"));
        // The caller's identity travels as a JSON string nested in the request's sdp field, so it
        // is parsed a second time here.
        JSONObject who = new JSONObject(request.getString("sdp"));
        assertEquals(1, who.getInt("sourceuserId"));
        assertEquals("Alice Carer", who.getString("sourceUserName"));
        assertEquals("100101", who.getString("clientId"));
        assertTrue(who.getBoolean("audioCall"));
        assertEquals("Edith Brown", text(R.id.calling_username));
        // The application flags a call in progress from the moment the request goes out, and it is
        // cleared again on hang-up.
        assertTrue(((ALApplicationContext) app).isVOIPEngage());

        JSONObject answer = connect();
        assertEquals(msgId, answer.getString("messageId"));
        // The answer is the peer's SDP with a bandwidth line inserted after each mid: b=AS, which
        // is in kbps, is 20 for audio and 150 for video.
        assertTrue(answer.getString("sdp").contains("a=mid:audio\r\nb=AS:20\r\n"));
        assertTrue(answer.getString("sdp").contains("a=mid:video\r\nb=AS:150\r\n"));
        assertEquals(View.VISIBLE, shown(R.id.remote_gl_surface_view));
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

        // The peer's batch of candidates prompts the screen to send its own batch as a JSON array
        // in sdp; here it holds one host candidate on 127.0.0.1.
        peerSays("candidate", PEER_CANDIDATES, msgId);
        JSONArray mine = new JSONArray(broker.next(CALL_TOPIC, "candidate").getString("sdp"));
        assertEquals(1, mine.length());
        assertTrue(mine.getJSONObject(0).getString("candidate").contains(" 127.0.0.1 "));
        // gathering goes on: a candidate found after the batch went out is sent as well
        screen.onIceCandidateReceived(new IceCandidate("audio", 0, "candidate:2 1 udp 1686052607 192.0.2.7 50004 typ srflx generation 0"));
        assertTrue(broker.next(CALL_TOPIC, "candidate").getString("sdp").contains(" 192.0.2.7 "));
    }

    @Test
    public void anAnsweredCallSendsItsOfferAndConnectsOnTheCallersAnswer() throws Exception {
        broker = CallTestSupport.signIn("alice.carer@example.com", "tok-alice-0001", "carer", 1, "Alice", "Carer");
        ((ALApplicationContext) app).setVOIPCallerName("Edith Brown");
        open(new Intent(app, VOIPCall.class).putExtra("isCallAnswered", true)
                .putExtra("VOIPClientId", "100101").putExtra("VOIPMsgId", "call-9"));
        msgId = "call-9";

        // The answerer sends the first offer, carrying both audio and video m-lines, under the
        // incoming call's id, and shows "Connecting.." until the answer comes.
        JSONObject offer = broker.next(CALL_TOPIC, "offer");
        assertEquals("call-9", offer.getString("messageId"));
        assertTrue(offer.getString("sdp").contains("m=audio") && offer.getString("sdp").contains("m=video"));
        assertEquals("Edith Brown", text(R.id.calling_username));
        assertEquals("Connecting..", text(R.id.txt_connecting));

        peerSays("answer", PEER_SDP, "call-9");
        // Once the answer arrives, the screen sends one batch of candidates, holding a single
        // entry, before the call shows as connected.
        assertEquals(1, new JSONArray(broker.next(CALL_TOPIC, "candidate").getString("sdp")).length());
        BackendTestRunner.await(() -> shown(R.id.profile_image) == View.GONE);
        assertEquals(View.VISIBLE, shown(R.id.remote_gl_surface_view));
    }

    @Test
    public void inCallTheMicrophoneAndCameraAreSwitchedAndTheHangUpIsRelayedToBothTopics() throws Exception {
        call("alice.carer@example.com", "tok-alice-0001", "carer", 1, "Alice", "Carer");
        connect();

        // Muting sets the device microphone mute and tells the peer with sdp "true". The peer's
        // own sound "true" shows the muted icon.
        screen.findViewById(R.id.mute_btn).performClick();
        assertTrue(audio.isMicrophoneMute());
        assertEquals("true", broker.next(CALL_TOPIC, "sound").getString("sdp"));
        peerSays("sound", "true", msgId);
        BackendTestRunner.await(() -> shown(R.id.muted) == View.VISIBLE);

        // Turning the camera off hides the local view and sends video "true". Turning it back on
        // publishes a fresh offer that still holds the video m-line, and then video "false".
        screen.findViewById(R.id.videocam).performClick();
        assertEquals(View.GONE, shown(R.id.local_gl_surface_view));
        assertEquals("true", broker.next(CALL_TOPIC, "video").getString("sdp"));
        screen.findViewById(R.id.videocam).performClick();
        assertEquals(View.VISIBLE, shown(R.id.local_gl_surface_view));
        assertTrue(broker.next(CALL_TOPIC, "offer").getString("sdp").contains("m=video"));
        assertEquals("false", broker.next(CALL_TOPIC, "video").getString("sdp"));
        // The peer's video "true" replaces the remote view with the "Video off" label.
        peerSays("video", "true", msgId);
        BackendTestRunner.await(() -> text(R.id.txt_connecting).equals("Video off"));
        assertEquals(View.GONE, shown(R.id.remote_gl_surface_view));

        // The hang-up button finishes the screen and sends bye on both topics: on CALL_TOPIC under
        // the call's id and on INIT_TOPIC to user 3. It then clears the in-call flag and restores
        // the normal audio mode.
        screen.findViewById(R.id.fab_video).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(msgId, broker.next(CALL_TOPIC, "bye").getString("messageId"));
        assertEquals(3, broker.next(INIT_TOPIC, "bye").getInt("destinationuserId"));
        assertFalse(((ALApplicationContext) app).isVOIPEngage());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        // For a carer, nothing is started once the screen is destroyed and pending work has
        // settled; compare the carer manager test, which gets the visit-notes screen.
        controller.pause().stop().destroy();
        CallTestSupport.settle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aCallRequestDuringACallIsToldOnOtherCallAndAnnouncedAsMissed() throws Exception {
        call("alice.carer@example.com", "tok-alice-0001", "carer", 1, "Alice", "Carer");
        // Seconds since the epoch, used both as the pushed request's time and as both bounds of
        // the call-log query.
        long now = System.currentTimeMillis() / 1000;
        CallTestSupport.push("VOIPSignal", CallTestSupport.callRequest(3, "second-call", now));

        // A second request arriving while engaged is refused with OnOtherCall under its own id. It
        // is also published on the client's MISSED topic and stored in the call log with the
        // caller's name, while the current call keeps going.
        assertEquals("second-call", broker.next(CALL_TOPIC, "OnOtherCall").getString("messageId"));
        broker.nextOn("100101/VOIPCall/MISSED");
        assertEquals("Edith Brown", new VOIPDBManager().getCallList(now, now, 1).get(0).caller_name);
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aCallNobodyAnswersIn60SecondsEndsWithNoAnswer() throws Exception {
        call("alice.carer@example.com", "tok-alice-0001", "carer", 1, "Alice", "Carer");

        // Moves the main looper's clock on by 60 seconds so the screen's no-answer timer fires
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(msgId, broker.next(CALL_TOPIC, "NoAnswer").getString("messageId"));
        assertEquals("User unreachable or call limit exhausted.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aCarerManagersCallIsLoggedAndOpensTheVisitNotes() throws Exception {
        // The carer manager role takes a different path after hang-up than a carer does.
        call("mark.manager@example.com", "tok-mark-0002", "carermanager", 2, "Mark", "Manager");
        connect();
        screen.findViewById(R.id.fab_video).performClick();
        controller.pause().stop().destroy();

        // A one-slot array, because the lambda can only capture an effectively final variable yet
        // has to hand back the started intent.
        Intent[] notes = new Intent[1];
        // The visit-notes screen is started asynchronously after destroy, so the test polls for
        // it.
        BackendTestRunner.await(() -> (notes[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals(VisitLogActivity.class.getName(), notes[0].getComponent().getClassName());
        assertNotNull(notes[0].getStringExtra("id"));
        assertEquals(3, notes[0].getIntExtra("destinationUserId", 0));
        assertEquals("Call connected", notes[0].getStringExtra("status"));
    }
}
