/*
 * Stand-in for WebRTC's SdpObserver, written for this project: the callbacks PeerConnection
 * gives for creating and setting session descriptions.
 */
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
