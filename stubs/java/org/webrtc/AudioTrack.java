/*
 * Stand-in for WebRTC's AudioTrack, written for this project: an "audio" track over an
 * AudioSource; no sound is played or recorded.
 */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    final AudioSource source;

    AudioTrack(String id, AudioSource source) {
        super(id, "audio");
        this.source = source;
    }
}
