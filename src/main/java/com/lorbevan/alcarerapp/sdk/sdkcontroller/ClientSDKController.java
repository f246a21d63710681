/*
 * Thin facade for SDK users that forwards every call unchanged to a CommProvider it creates, so
 * connectivity checks, request building and queueing all happen there.
 */
package com.lorbevan.alcarerapp.sdk.sdkcontroller;

import com.lorbevan.alcarerapp.sdk.common.RestAPI.HttpRequestType;
import com.lorbevan.alcarerapp.sdk.common.RestAPI.IHttpCallback;
import com.lorbevan.alcarerapp.sdk.connection.CommProvider;

import java.util.HashMap;
import java.util.Map;

public class ClientSDKController {

    /**
     * Created per controller; CommProvider holds no fields, and all instances feed the same
     * RestClient queue.
     */
    CommProvider mCommProvider;
    public ClientSDKController() {
        mCommProvider = new CommProvider();
    }

    /**
     * Form-parameter variant; callers who are offline get a NoConnectionError through the callback
     * instead of a queued request.
     */
    public <T1> void sendHttpRequest(String url, HashMap<String, String> params, Class<T1> responseClass, HttpRequestType type, final IHttpCallback callback, String tag, boolean isSendAuthTokenFlag, Map<String, String> aditionalHeaders) {
        mCommProvider.sendHttpRequest(url, params, responseClass, type, callback, tag, isSendAuthTokenFlag, aditionalHeaders);
    }

    public <T1> void sendHttpRequest(String url, Class<T1> responseClass, HttpRequestType type, final IHttpCallback callback, String tag, boolean isSendAuthTokenFlag, Map<String, String> aditionalHeaders, String body) {
        mCommProvider.sendHttpRequest( url, responseClass, type, callback, tag, isSendAuthTokenFlag, aditionalHeaders, body );
    }

    public boolean isConnectedToInternet() {
        return mCommProvider.isConnectedToInternet();
    }

}
