/*
 * Implements the WebRTC PeerConnection.Observer callbacks purely as a logging sink: each callback
 * writes its name and argument values at info level through ALLogger and does nothing else. A
 * caller-supplied id is added to the log tag, so several peer connections can share this class
 * while their log lines stay distinguishable. No state is kept beyond that tag, and no call order
 * is required.
 */
package com.lorbevan.alcarerapp.app.Alert_Notifications.Helper.WebRtc;

import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;

import java.util.Arrays;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;

public class CustomPeerConnectionObserver implements PeerConnection.Observer {
    /**
     * Set before the constructor body runs, so the constructor can append the id to the runtime
     * class's canonical name; for id "a1" the tag becomes "<canonical name> a1".
     */
    private String logTag = this.getClass().getCanonicalName();

    public CustomPeerConnectionObserver(String id) {
        this.logTag = logTag + " " + id;
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        ALLogger.info(logTag, "onSignalingChange() called with: signalingState = [" + signalingState + "]");

    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        ALLogger.info(logTag, "onIceConnectionChange() called with: iceConnectionState = [" + iceConnectionState + "]");

    }

    @Override
    public void onIceConnectionReceivingChange(boolean b) {
        ALLogger.info(logTag, "onIceConnectionReceivingChange() called with: b = [" + b + "]");

    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        ALLogger.info(logTag, "onIceGatheringChange() called with: iceGatheringState = [" + iceGatheringState + "]");

    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        ALLogger.info(logTag, "onIceCandidate() called with: iceCandidate = [" + iceCandidate + "]");

    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
        // Arrays.toString prints each candidate rather than the array's identity, and prints
        // "null" for a null array.
        ALLogger.info(logTag, "onIceCandidatesRemoved() called with: iceCandidates = [" + Arrays.toString(iceCandidates) + "]");

    }

    @Override
    public void onAddStream(MediaStream mediaStream) {
        ALLogger.info(logTag, "onAddStream() called with: mediaStream = [" + mediaStream + "]");
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {
        ALLogger.info(logTag, "onRemoveStream() called with: mediaStream = [" + mediaStream + "]");

    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
        ALLogger.info(logTag, "onDataChannel() called with: dataChannel = [" + dataChannel + "]");

    }

    @Override
    public void onRenegotiationNeeded() {
        ALLogger.info(logTag, "onRenegotiationNeeded() called");

    }

    @Override
    public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
        // Both the receiver and the stream array are logged; Arrays.toString expands the streams
        // the same way as the removed candidates above.
        ALLogger.info(logTag, "onAddTrack() called with: rtpReceiver = [" + rtpReceiver + "], mediaStreams = [" + Arrays.toString(mediaStreams) + "]");

    }
}
