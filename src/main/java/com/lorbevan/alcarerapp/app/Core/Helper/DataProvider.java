/*
 * Passes calls straight through to the SDK's ClientSDKController: both sendHttpRequest overloads
 * forward every argument unchanged, and the connectivity check returns the controller's answer.
 * The controller lives in a static field, so an instance must be constructed before any method
 * runs, and every instance uses the controller made by the latest constructor call.
 */
package com.lorbevan.alcarerapp.app.Core.Helper;

import android.content.Context;

import com.lorbevan.alcarerapp.sdk.common.RestAPI.HttpRequestType;
import com.lorbevan.alcarerapp.sdk.common.RestAPI.IHttpCallback;
import com.lorbevan.alcarerapp.sdk.sdkcontroller.ClientSDKController;

import java.util.HashMap;
import java.util.Map;

public class DataProvider {

    private static ClientSDKController sdkControler;

    public DataProvider(Context context) {
        sdkControler = new ClientSDKController();
    }

    /**
     * Takes the body as a key/value map; it returns nothing, so any response goes through
     * subscriber.
     */
    public <T> void sendHttpRequest(String url, HashMap<String, String> body, Class<T> classDefinition, HttpRequestType requestType, IHttpCallback subscriber, String callerName, boolean isCustomMsgRequired, Map<String, String> headerData) {
        sdkControler.sendHttpRequest(url, body, classDefinition, requestType, subscriber, callerName, isCustomMsgRequired, headerData);
    }

    /**
     * Takes the body as a ready-made string, passed last, instead of a map.
     */
    public <T> void sendHttpRequest(String url, Class<T> classDefinition, HttpRequestType requestType, IHttpCallback subscriber, String callerName, boolean isCustomMsgRequired, Map<String, String> headerData, String bodyStringData) {
        sdkControler.sendHttpRequest(url, classDefinition, requestType, subscriber, callerName, isCustomMsgRequired, headerData, bodyStringData);
    }

    public boolean isConnectedToInternet() {
        return sdkControler.isConnectedToInternet();
    }

}
