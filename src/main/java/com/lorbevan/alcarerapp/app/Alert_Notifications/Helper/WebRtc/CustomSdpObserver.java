/*
 * Logs every SDP create and set callback under a tag made of this class's canonical name and a
 * caller-given label, doing nothing else, with failures logged at info level like successes.
 */
package com.lorbevan.alcarerapp.app.Alert_Notifications.Helper.WebRtc;

import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class CustomSdpObserver implements SdpObserver {
    private String tag = this.getClass().getCanonicalName();

    public CustomSdpObserver(String logTag) {
        // For example, logTag "offer" gives the canonical name, a space, then "offer", so several
        // observers can be told apart in the log.
        this.tag = this.tag + " " + logTag;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        ALLogger.info(tag, "onCreateSuccess() called with: sessionDescription = [" + sessionDescription + "]");
    }

    @Override
    public void onSetSuccess() {
        ALLogger.info(tag, "onSetSuccess() called");
    }

    @Override
    public void onCreateFailure(String s) {
        ALLogger.info(tag, "onCreateFailure() called with: s = [" + s + "]");
    }

    @Override
    public void onSetFailure(String s) {
        ALLogger.info(tag, "onSetFailure() called with: s = [" + s + "]");
    }
}
