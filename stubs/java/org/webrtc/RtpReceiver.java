/*
 * Stand-in for WebRTC's RtpReceiver, written for this project: only the type is named (in
 * PeerConnection.Observer.onAddTrack); this stand-in never creates one.
 */
package org.webrtc;

public class RtpReceiver {
    private RtpReceiver() {
    }
}
