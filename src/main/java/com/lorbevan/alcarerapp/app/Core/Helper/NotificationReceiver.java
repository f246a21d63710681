/*
 * Forwards session-status broadcasts to at most one registered ISessionErrorNotificationCallback.
 * A caller subscribes, and onReceive matches the SDK's session-status action and passes the status
 * code extra to that subscriber; unsubscribing removes it.
 */
package com.lorbevan.alcarerapp.app.Core.Helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorbevan.alcarerapp.sdk.common.Helpers.BOStatusCodes;

import java.util.ArrayList;

public class NotificationReceiver extends BroadcastReceiver {

    private ArrayList<ISessionErrorNotificationCallback> subscriberForSessionExpire = new ArrayList<>();
    private static final String LOG_TAG = "NotificationReceiver";
    private Context mContext;

    public NotificationReceiver(Context context) {
        this.mContext = context;
    }

    public void subscribeForSessionExpire(ISessionErrorNotificationCallback subscriber){
        // Clearing first keeps at most one subscriber; passing null just removes the current one.
        subscriberForSessionExpire.clear();
        if (subscriber != null){
            subscriberForSessionExpire.add(subscriber);
        }
    }

    public void unSubscribeForSessionExpire() {
        subscriberForSessionExpire.clear();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored, so one receiver can be registered for broader filters without
        // side effects.
        if (intent.getAction().equals(com.lorbevan.alcarerapp.sdk.common.Helpers.Constants.BB_BROADCAST_ACTION_SESSION_STATUS_NOTIFICATION)) {
            for (ISessionErrorNotificationCallback subscriber : subscriberForSessionExpire){
                // When the broadcast carries no status extra, BOStatusCodes.INVALID_USER_SESSION
                // is passed instead.
                subscriber.onSessionError(intent.getIntExtra(com.lorbevan.alcarerapp.sdk.common.Helpers.Constants.KEY_SESSION_STATUS, BOStatusCodes.INVALID_USER_SESSION));
            }
        }
    }
}
