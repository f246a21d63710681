/*
 * Stand-in for WebRTC's RendererCommon, written for this project: only the renderer events type,
 * which the app passes as null.
 */
package org.webrtc;

public class RendererCommon {
    private RendererCommon() {
    }

    /** Renderer events; this stand-in renders no frames and so reports none. */
    public interface RendererEvents {
    }
}
