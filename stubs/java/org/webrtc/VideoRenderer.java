/*
 * Stand-in for WebRTC's VideoRenderer, written for this project: joins a VideoTrack to its
 * Callbacks (a SurfaceViewRenderer); no frames are delivered.
 */
package org.webrtc;

public class VideoRenderer {
    /** The target of a renderer, e.g. a SurfaceViewRenderer. */
    public interface Callbacks {
    }

    final Callbacks callbacks;
    boolean disposed;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void dispose() {
        disposed = true;
    }
}
