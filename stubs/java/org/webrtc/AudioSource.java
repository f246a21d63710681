/*
 * Stand-in for WebRTC's AudioSource, written for this project: a plain holder with no real
 * microphone behind it; it only remembers its constraints and whether it was disposed.
 */
package org.webrtc;

public class AudioSource {
    final MediaConstraints constraints;
    boolean disposed;

    AudioSource(MediaConstraints constraints) {
        this.constraints = constraints;
    }

    public void dispose() {
        disposed = true;
    }
}
