/*
 * Handles uncaught exceptions: it writes the stack trace, logs through ALLogger three times, then
 * runs invokeSendLogActivity on the main thread. A crash on the main thread calls it directly; any
 * other thread posts the call to the main Looper instead, so the follow-up always runs on the UI
 * thread.
 */
package com.lorbevan.alcarerapp.app.Core.Helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String LOG_TAG = "ExceptionHandler";

    private Context activity;

    public ExceptionHandler(Context activity){
        this.activity = activity;
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable e) {
        e.printStackTrace();
        ALLogger.error(LOG_TAG, "Unhandled exception", e);
        ALLogger.error(LOG_TAG, "Unhandled exception" + thread.getStackTrace()[2] + e.getLocalizedMessage());
        ALLogger.error(LOG_TAG, "Unhandled exception " + e.getMessage() + " from thread " + thread.getName(), e);

        if(isUIThread()){
            invokeSendLogActivity(thread, e);
        } else{
            // A Handler bound to getMainLooper queues the Runnable on the UI thread even though
            // the crash happened on a background thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    invokeSendLogActivity(thread, e);
                }
            });
        }

    }

    // Called on the main thread after an uncaught exception; currently does nothing.
    public void invokeSendLogActivity(Thread thread, Throwable e){
    }

    private boolean isUIThread(){
        // True only when the current thread is the one owning the main Looper.
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

}
