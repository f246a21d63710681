/*
 * Stand-in for WebRTC's PeerConnection, written for this project: no network or media. It makes
 * an offer (one m-line per kind of local track) or an answer (mirroring the remote offer's
 * m-lines) whose SDP it writes from the added streams' tracks, follows the offer/answer signalling
 * states, reports the remote stream (one track per m-line of the remote SDP) through onAddStream
 * when the first remote description is set, reports one loopback host ICE candidate after the
 * first local description is set, and goes CHECKING then CONNECTED once both descriptions are set.
 * Callbacks run on the caller's thread.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public class PeerConnection {
    /**
     * Unlike WebRTC's enum, this one has no provisional-answer states, so a provisional answer can
     * never be set.
     */
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, FAILED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum BundlePolicy { BALANCED, MAXBUNDLE }

    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public enum KeyType { RSA, ECDSA }

    /** Connection events, as the engine reports them. */
    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    /** A STUN or TURN server; kept in the configuration only, never contacted. */
    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        IceServer(String url, String username, String password) {
            this.urls = Collections.singletonList(url);
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) {
            return new Builder(url);
        }

        public static class Builder {
            private final String url;
            private String username = "";
            private String password = "";

            Builder(String url) {
                this.url = url;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(url, username, password);
            }
        }

        @Override
        public String toString() {
            return urls + " [" + username + "]";
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.NEGOTIATE;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public KeyType keyType = KeyType.ECDSA;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private static final AtomicInteger nextPort = new AtomicInteger(50000);

    private final RTCConfiguration configuration;
    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private final long sessionId = Math.abs(new Random().nextLong() % 1000000000000L);
    private final int port = nextPort.getAndIncrement();
    private int sessionVersion = 1;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceState = IceConnectionState.NEW;
    private IceGatheringState gatheringState = IceGatheringState.NEW;

    PeerConnection(RTCConfiguration configuration, Observer observer) {
        this.configuration = configuration;
        this.observer = observer;
    }

    public boolean addStream(MediaStream stream) {
        if (signalingState == SignalingState.CLOSED || stream == null || localStreams.contains(stream)) {
            return false;
        }
        localStreams.add(stream);
        observer.onRenegotiationNeeded();
        return true;
    }

    /**
     * The constraints are ignored, so options such as receive-only audio or video change nothing,
     * unlike in WebRTC.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (signalingState == SignalingState.CLOSED) {
            sdpObserver.onCreateFailure("PeerConnection is closed");
            return;
        }
        List<String> kinds = new ArrayList<>();
        for (MediaStream stream : localStreams) {
            if (!stream.audioTracks.isEmpty() && !kinds.contains("audio")) {
                kinds.add(0, "audio");
            }
            if (!stream.videoTracks.isEmpty() && !kinds.contains("video")) {
                kinds.add("video");
            }
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, buildSdp(kinds, true)));
    }

    /**
     * The constraints are ignored here too; the answer's m-lines come only from the remote offer.
     */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
            sdpObserver.onCreateFailure("createAnswer needs a remote offer (state " + signalingState + ")");
            return;
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER,
                buildSdp(mediaKinds(remoteDescription.description), false)));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        // A second local offer in HAVE_LOCAL_OFFER is refused here, while JSEP lets a local offer
        // be set again in that state.
        SignalingState next = nextState(description.type, SignalingState.HAVE_LOCAL_OFFER, SignalingState.HAVE_REMOTE_OFFER);
        if (next == null) {
            sdpObserver.onSetFailure("Cannot set local " + description.type.canonicalForm() + " in state " + signalingState);
            return;
        }
        localDescription = description;
        changeSignalingState(next);
        sdpObserver.onSetSuccess();
        if (gatheringState == IceGatheringState.NEW) {
            gatheringState = IceGatheringState.GATHERING;
            observer.onIceGatheringChange(gatheringState);
            List<String> kinds = mediaKinds(description.description);
            String mid = kinds.isEmpty() ? "audio" : kinds.get(0);
            observer.onIceCandidate(new IceCandidate(mid, 0,
                    "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host generation 0"));
            gatheringState = IceGatheringState.COMPLETE;
            observer.onIceGatheringChange(gatheringState);
        }
        connectIfReady();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        SignalingState next = nextState(description.type, SignalingState.HAVE_REMOTE_OFFER, SignalingState.HAVE_LOCAL_OFFER);
        if (next == null) {
            sdpObserver.onSetFailure("Cannot set remote " + description.type.canonicalForm() + " in state " + signalingState);
            return;
        }
        boolean first = remoteDescription == null;
        remoteDescription = description;
        changeSignalingState(next);
        if (first) {
            // The stream label and track ids are fixed, not taken from the remote SDP's msid lines
            // as WebRTC does; the tracks have no source.
            MediaStream remote = new MediaStream("remote");
            for (String kind : mediaKinds(description.description)) {
                if ("audio".equals(kind)) remote.addTrack(new AudioTrack("remote-audio", null));
                if ("video".equals(kind)) remote.addTrack(new VideoTrack("remote-video", null));
            }
            observer.onAddStream(remote);
        }
        sdpObserver.onSetSuccess();
        connectIfReady();
    }

    /** Accepted once a remote description is set; the candidate is only kept. */
    public boolean addIceCandidate(IceCandidate candidate) {
        if (signalingState == SignalingState.CLOSED || remoteDescription == null || candidate == null) {
            return false;
        }
        // The candidate is stored but never used; in WebRTC it would feed the connectivity checks.
        remoteCandidates.add(candidate);
        return true;
    }

    public void close() {
        if (signalingState == SignalingState.CLOSED) {
            return;
        }
        iceState = IceConnectionState.CLOSED;
        observer.onIceConnectionChange(iceState);
        changeSignalingState(SignalingState.CLOSED);
    }

    /** An offer moves STABLE to offerState; an answer moves answerFrom back to STABLE; else null. */
    private SignalingState nextState(SessionDescription.Type type, SignalingState offerState, SignalingState answerFrom) {
        if (type == SessionDescription.Type.OFFER && signalingState == SignalingState.STABLE) {
            return offerState;
        }
        if (type == SessionDescription.Type.ANSWER && signalingState == answerFrom) {
            return SignalingState.STABLE;
        }
        return null;
    }

    private void changeSignalingState(SignalingState state) {
        signalingState = state;
        observer.onSignalingChange(state);
    }

    private void connectIfReady() {
        // Both descriptions are enough to connect, while WebRTC reaches CONNECTED only after
        // connectivity checks succeed.
        if (localDescription != null && remoteDescription != null && iceState == IceConnectionState.NEW) {
            iceState = IceConnectionState.CHECKING;
            observer.onIceConnectionChange(iceState);
            iceState = IceConnectionState.CONNECTED;
            observer.onIceConnectionChange(iceState);
        }
    }

    /** The media kinds of an SDP's m-lines, in order. */
    private static List<String> mediaKinds(String sdp) {
        List<String> kinds = new ArrayList<>();
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                int end = line.indexOf(' ');
                kinds.add(line.substring(2, end < 0 ? line.length() : end));
            }
        }
        return kinds;
    }

    /**
     * Unlike an SDP from WebRTC, this one carries no a=ice-pwd or a=fingerprint line.
     */
    private String buildSdp(List<String> kinds, boolean offer) {
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\n")
                .append("o=- ").append(sessionId).append(' ').append(sessionVersion++).append(" IN IP4 127.0.0.1\r\n")
                .append("s=-\r\n")
                .append("t=0 0\r\n");
        if (configuration.bundlePolicy == BundlePolicy.MAXBUNDLE && !kinds.isEmpty()) {
            sdp.append("a=group:BUNDLE");
            for (String kind : kinds) {
                sdp.append(' ').append(kind);
            }
            sdp.append("\r\n");
        }
        sdp.append("a=msid-semantic: WMS");
        for (MediaStream stream : localStreams) {
            sdp.append(' ').append(stream.label);
        }
        sdp.append("\r\n");
        for (String kind : kinds) {
            boolean video = "video".equals(kind);
            List<String> lines = new ArrayList<>();
            for (MediaStream stream : localStreams) {
                for (MediaStreamTrack track : video ? stream.videoTracks : stream.audioTracks) {
                    lines.add("a=ssrc:" + (Math.abs((stream.label + track.id()).hashCode()) + 1)
                            + " msid:" + stream.label + " " + track.id());
                }
            }
            sdp.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(video ? "96" : "111").append("\r\n")
                    .append("c=IN IP4 0.0.0.0\r\n")
                    .append("a=ice-ufrag:").append(Long.toString(sessionId, 36)).append("\r\n")
                    .append("a=setup:").append(offer ? "actpass" : "active").append("\r\n")
                    .append("a=mid:").append(kind).append("\r\n")
                    .append(lines.isEmpty() ? "a=recvonly" : "a=sendrecv").append("\r\n");
            if (configuration.rtcpMuxPolicy == RtcpMuxPolicy.REQUIRE) {
                sdp.append("a=rtcp-mux\r\n");
            }
            sdp.append(video ? "a=rtpmap:96 VP8/90000" : "a=rtpmap:111 opus/48000/2").append("\r\n");
            for (String line : lines) {
                sdp.append(line).append("\r\n");
            }
        }
        return sdp.toString();
    }
}
