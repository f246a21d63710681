/*
 * Entry point for HTTP calls: it checks connectivity first, then builds a request with
 * RequestHelper and adds it to the shared RestClient queue. When offline, the callback's
 * onErrorResponse gets a NoConnectionError at once, on the calling thread, and no request is
 * built.
 */
package com.lorbevan.alcarerapp.sdk.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.NoConnectionError;
import com.lorbevan.alcarerapp.sdk.common.ApplicationContext;
import com.lorbevan.alcarerapp.sdk.common.RestAPI.HttpRequestType;
import com.lorbevan.alcarerapp.sdk.common.RestAPI.IHttpCallback;
import com.lorbevan.alcarerapp.sdk.common.RestAPI.RequestHelper;

import java.util.HashMap;
import java.util.Map;

public class CommProvider {

    public <T1> void sendHttpRequest(String url, HashMap<String, String> params, Class<T1> responseClass, HttpRequestType type, final IHttpCallback callback, String tag, boolean isSendAuthTokenFlag, Map<String, String> aditionalHeaders) {
        if (! isConnectedToInternet()) {
            callback.onErrorResponse( new NoConnectionError() );
        } else {
            // The tag argument goes to MakeRequest, but the one-argument addToRequestQueue sets
            // the request tag to RestClient.TAG, so every request sent from here can be cancelled
            // together by that tag.
            RestClient.getInstance(ApplicationContext.getContext()).addToRequestQueue(RequestHelper.MakeRequest(tag, url, type, params, responseClass, callback, isSendAuthTokenFlag, aditionalHeaders));
        }
    }

    public <T1> void sendHttpRequest(String url, Class<T1> responseClass, HttpRequestType type, final IHttpCallback callback, String tag, boolean isSendAuthTokenFlag, Map<String, String> aditionalHeaders, String body) {
        if( ! isConnectedToInternet() ) {
            callback.onErrorResponse( new NoConnectionError() );
        } else {
            RestClient.getInstance(ApplicationContext.getContext()).addToRequestQueue(RequestHelper.MakeRequest(tag, url, type, responseClass, callback, isSendAuthTokenFlag, aditionalHeaders, body));
        }
    }

    /**
     * Scans every network the system reports and returns true at the first one in CONNECTED state;
     * a missing service or a null list counts as offline.
     */
    public boolean isConnectedToInternet() {
        ConnectivityManager connectivity = (ConnectivityManager) ApplicationContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null)
        {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null)
                for (int i = 0; i < info.length; i++)
                    if (info[i].getState() == NetworkInfo.State.CONNECTED)
                    {
                        return true;
                    }

        }
        return false;
    }

}
