/*
 * Stand-in for WebRTC's VideoDecoderFactory, written for this project: a type only, passed to
 * PeerConnectionFactory; nothing is decoded.
 */
package org.webrtc;

public interface VideoDecoderFactory {
}
