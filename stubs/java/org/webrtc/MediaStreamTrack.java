/*
 * Stand-in for WebRTC's MediaStreamTrack, written for this project: the common part of audio and
 * video tracks, an id and a kind ("audio" or "video") that PeerConnection writes into its SDP.
 */
package org.webrtc;

public abstract class MediaStreamTrack {
    private final String id;
    private final String kind;
    boolean disposed;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public String id() {
        return id;
    }

    public String kind() {
        return kind;
    }

    /** Disposing more than once is harmless here. */
    public void dispose() {
        disposed = true;
    }
}
