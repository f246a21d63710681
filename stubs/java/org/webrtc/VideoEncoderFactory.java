/*
 * Stand-in for WebRTC's VideoEncoderFactory, written for this project: a type only, passed to
 * PeerConnectionFactory; nothing is encoded.
 */
package org.webrtc;

public interface VideoEncoderFactory {
}
