/*
 * Stand-in for WebRTC's DefaultVideoDecoderFactory, written for this project: keeps its shared
 * context; no decoders exist.
 */
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    final EglBase.Context sharedContext;

    public DefaultVideoDecoderFactory(EglBase.Context sharedContext) {
        this.sharedContext = sharedContext;
    }
}
