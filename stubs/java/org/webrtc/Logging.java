/*
 * Stand-in for WebRTC's Logging, written for this project: debug lines go to android.util.Log.
 */
package org.webrtc;

import android.util.Log;

public class Logging {
    private Logging() {
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
