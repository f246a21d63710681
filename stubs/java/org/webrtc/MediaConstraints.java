/*
 * Stand-in for WebRTC's MediaConstraints, written for this project: the app only ever passes an
 * empty one, so it has no entries.
 */
package org.webrtc;

public class MediaConstraints {
    public MediaConstraints() {
    }
}
