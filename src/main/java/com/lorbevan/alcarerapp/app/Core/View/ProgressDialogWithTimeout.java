/*
 * A dialog that can cancel itself after a delay: timerDelayRemoveDialog posts a cancel task on the
 * Handler made in the constructor, and removeExistingNotificationTimeoutThread withdraws the
 * stored task before it runs.
 */
package com.lorbevan.alcarerapp.app.Core.View;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;

public class ProgressDialogWithTimeout extends Dialog {
    private Handler handler;
    private Runnable runnable = null;

    public ProgressDialogWithTimeout(Context context) {
        super(context);
        handler = new Handler();
    }

    /**
     * Each call replaces the stored task, so only the latest one can be withdrawn later; tasks
     * posted by earlier calls still run.
     */
    public void timerDelayRemoveDialog(long time) {
        runnable = new Runnable() {
            @Override
            public void run() {
                if (isShowing()) {
                    cancel();
                }
            }
        };
        //Cancel the dialog after the given delay if it is still showing
        handler.postDelayed(runnable, time);
    }

    public void removeExistingNotificationTimeoutThread() {
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
    }

}
