/*
 * Stand-in for WebRTC's CameraVideoCapturer, written for this project: a VideoCapturer for one
 * camera, and the (never used) camera events handler type.
 */
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    /** Camera events; the app passes null and this stand-in reports none. */
    interface CameraEventsHandler {
    }
}
