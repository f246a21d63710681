/*
 * Stand-in for WebRTC's DataChannel, written for this project: only the type is named (in
 * PeerConnection.Observer); this stand-in never opens one.
 */
package org.webrtc;

public class DataChannel {
    private DataChannel() {
    }
}
