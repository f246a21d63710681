/*
 * Stand-in for WebRTC's Camera1Enumerator, written for this project: it names the cameras that
 * android.hardware.Camera reports ("Camera <n>, Facing front|back") and makes capturers that only
 * record their state (capturing, size, frame rate); no camera is ever opened.
 */
package org.webrtc;

import android.hardware.Camera;

@SuppressWarnings("deprecation")
public class Camera1Enumerator implements CameraEnumerator {
    final boolean captureToTexture;

    public Camera1Enumerator(boolean captureToTexture) {
        this.captureToTexture = captureToTexture;
    }

    @Override
    public String[] getDeviceNames() {
        int count = Camera.getNumberOfCameras();
        String[] names = new String[count];
        for (int i = 0; i < count; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            names[i] = "Camera " + i + ", Facing "
                    + (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back");
        }
        return names;
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return deviceName != null && deviceName.endsWith("Facing front");
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        // An unknown device name gives null here, while WebRTC's Camera1Enumerator builds a
        // capturer without checking the name; the events handler is ignored.
        for (String name : getDeviceNames()) {
            if (name.equals(deviceName)) {
                return new Capturer(deviceName);
            }
        }
        return null;
    }

    /** A camera capturer that holds its capture settings. */
    static class Capturer implements CameraVideoCapturer {
        final String deviceName;
        boolean capturing;
        boolean disposed;
        int width;
        int height;
        int framerate;

        Capturer(String deviceName) {
            this.deviceName = deviceName;
        }

        @Override
        public void startCapture(int width, int height, int framerate) {
            if (disposed) {
                throw new IllegalStateException("capturer disposed");
            }
            this.width = width;
            this.height = height;
            this.framerate = framerate;
            capturing = true;
        }

        @Override
        public void stopCapture() throws InterruptedException {
            capturing = false;
        }

        @Override
        public void dispose() {
            capturing = false;
            disposed = true;
        }
    }
}
