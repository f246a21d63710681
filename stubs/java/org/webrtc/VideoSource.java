/*
 * Stand-in for WebRTC's VideoSource, written for this project: it holds the capturer that feeds
 * it (no frames ever flow) and whether it was disposed.
 */
package org.webrtc;

public class VideoSource {
    final VideoCapturer capturer;
    boolean disposed;

    VideoSource(VideoCapturer capturer) {
        this.capturer = capturer;
    }

    public void dispose() {
        disposed = true;
    }
}
