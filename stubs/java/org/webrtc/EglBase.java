/*
 * Stand-in for WebRTC's EglBase, written for this project: no OpenGL is used; it hands out one
 * shared Context token for the renderers and codec factories and remembers whether it was released.
 */
package org.webrtc;

public class EglBase {
    /** The shared rendering context token. */
    public static class Context {
        Context() {
        }
    }

    private final Context context = new Context();
    private boolean released;

    EglBase() {
    }

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        if (released) {
            throw new IllegalStateException("EglBase has been released");
        }
        return context;
    }

    /** No surface is ever created by this stand-in. */
    public boolean hasSurface() {
        return false;
    }

    public void releaseSurface() {
    }

    public void release() {
        released = true;
    }
}
