/*
 * Callback that NotificationReceiver calls with a session-status error code.
 */
package com.lorbevan.alcarerapp.app.Core.Helper;

public interface ISessionErrorNotificationCallback {
    void onSessionError(int errorCode);
}
