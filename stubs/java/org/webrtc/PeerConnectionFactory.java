/*
 * Stand-in for WebRTC's PeerConnectionFactory, written for this project: it must be initialised
 * once per process, then makes the sources, tracks, streams and peer connections of this stand-in
 * media engine, and refuses to after dispose().
 */
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {
    private static InitializationOptions initialization;

    /** Process-wide settings given to initialize(). */
    public static class InitializationOptions {
        final Context applicationContext;
        final boolean enableVideoHwAcceleration;

        InitializationOptions(Context applicationContext, boolean enableVideoHwAcceleration) {
            this.applicationContext = applicationContext;
            this.enableVideoHwAcceleration = enableVideoHwAcceleration;
        }

        public static Builder builder(Context applicationContext) {
            return new Builder(applicationContext);
        }

        public static class Builder {
            private final Context applicationContext;
            private boolean enableVideoHwAcceleration;

            Builder(Context applicationContext) {
                this.applicationContext = applicationContext;
            }

            public Builder setEnableVideoHwAcceleration(boolean enable) {
                this.enableVideoHwAcceleration = enable;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(applicationContext, enableVideoHwAcceleration);
            }
        }
    }

    /** Per-factory options; the app sets none. */
    public static class Options {
    }

    final Options options;
    final VideoEncoderFactory encoderFactory;
    final VideoDecoderFactory decoderFactory;
    private boolean disposed;

    /**
     * This only stores the options, while WebRTC's initialize() loads the native library and sets
     * up the engine.
     */
    public static void initialize(InitializationOptions options) {
        initialization = options;
    }

    public PeerConnectionFactory(Options options, VideoEncoderFactory encoderFactory,
                                 VideoDecoderFactory decoderFactory) {
        if (initialization == null) {
            throw new IllegalStateException("PeerConnectionFactory.initialize() has not been called");
        }
        this.options = options;
        this.encoderFactory = encoderFactory;
        this.decoderFactory = decoderFactory;
    }

    public VideoSource createVideoSource(VideoCapturer capturer) {
        checkAlive();
        return new VideoSource(capturer);
    }

    /** The source may be null (no camera): the track then simply has nothing behind it. */
    public VideoTrack createVideoTrack(String id, VideoSource source) {
        checkAlive();
        return new VideoTrack(id, source);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        checkAlive();
        return new AudioSource(constraints);
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        checkAlive();
        return new AudioTrack(id, source);
    }

    public MediaStream createLocalMediaStream(String label) {
        checkAlive();
        return new MediaStream(label);
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration,
                                               PeerConnection.Observer observer) {
        checkAlive();
        return new PeerConnection(configuration, observer);
    }

    /**
     * This only sets a flag: objects made earlier keep working, while WebRTC frees the native
     * factory behind them.
     */
    public void dispose() {
        disposed = true;
    }

    private void checkAlive() {
        if (disposed) {
            throw new IllegalStateException("PeerConnectionFactory has been disposed");
        }
    }
}
