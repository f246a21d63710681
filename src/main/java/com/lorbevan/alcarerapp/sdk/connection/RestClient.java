/*
 * Process-wide holder of one Volley RequestQueue, which callers reach through the synchronized
 * getInstance. Requests added through it are tagged so they can be cancelled as a group.
 */
package com.lorbevan.alcarerapp.sdk.connection;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.concurrent.locks.Lock;

public class RestClient {

    public static final String TAG = "RestClient";
    private final Context mContext;
    private static RequestQueue mRequestQueue;

    private static RestClient restClient = null;
    private static Lock lock;

    private RestClient( Context context ){
        mContext = context;
        restClient = this;
    }

    /**
     * The first caller's context is kept, and later context arguments are ignored; the queue is
     * built from that context's application context.
     */
    public synchronized static RestClient getInstance(Context context) {
        if ( restClient == null )
        {
            restClient = new RestClient( context );
        }

        if ( mRequestQueue == null )
        {
            mRequestQueue = Volley.newRequestQueue( restClient.mContext.getApplicationContext() );
        }

        return restClient;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {

        req.setTag( TextUtils.isEmpty( tag ) ? TAG : tag );
        getRequestQueue().add(req);
    }
    public <T> void addToRequestQueue(Request<T> req) {
        // Always uses TAG, so cancelPendingRequests(RestClient.TAG) cancels everything added
        // through this overload.
        req.setTag(TAG);
        if ( getRequestQueue() != null ) {
            getRequestQueue().add(req);
        }
    }

    public void cancelPendingRequests(Object tag) {
        // Does nothing before getInstance has created the queue.
        if( mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

}
