/*
 * Stand-in for WebRTC's SurfaceViewRenderer, written for this project: a plain SurfaceView (it can
 * be inflated from a layout) that keeps its renderer state: initialised, mirrored, released. It
 * never draws video.
 */
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoRenderer.Callbacks {
    private boolean initialized;
    private boolean mirror;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Like the real renderer, a second init without release() is refused. */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        if (initialized) {
            throw new IllegalStateException("SurfaceViewRenderer already initialized");
        }
        initialized = true;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void clearImage() {
        invalidate();
    }

    public void release() {
        initialized = false;
    }
}
