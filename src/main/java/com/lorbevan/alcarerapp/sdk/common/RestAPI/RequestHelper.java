/*
 * Builds Volley StringRequests whose JSON replies Gson parses into a class the caller gives, then
 * hands to an IHttpCallback. Both overloads follow the same steps: map the verb, attach listeners,
 * compute headers on each send, and set a 60-second timeout policy. One overload sends form
 * parameters and the other a raw string body. Headers combine optional Basic auth from the stored
 * session token with the caller's headers, and Content-Type defaults to form encoding. The request
 * is returned unqueued, so the caller must add it to a queue.
 */
package com.lorbevan.alcarerapp.sdk.common.RestAPI;

import android.text.TextUtils;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.lorbevan.alcarerapp.sdk.common.Helpers.TokenHelper;
import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class RequestHelper {

    protected static final String PROTOCOL_CHARSET = "utf-8";
    /**
     * Initial socket timeout in milliseconds for DefaultRetryPolicy, so a request waits 60 seconds
     * before its first retry.
     */
    protected static final int MY_SOCKET_TIMEOUT_MS = 60000;

    /**
     * Form variant: for POST and PUT, Volley encodes the map returned by getParams into the
     * request body.
     */
    public static <T1> StringRequest MakeRequest(final String tag, String url, HttpRequestType type, final HashMap<String, String> params,  Class<T1> responseClass,  final IHttpCallback callback, final boolean isSendAuthToken, final Map<String, String> aditionalHeaders)
    {
        int method = Request.Method.GET;
        switch (type) {
            case POST:
                method = Request.Method.POST;
                break;
            case PUT:
                method = Request.Method.PUT;
                break;
            case GET:
                method = Request.Method.GET;
                break;
        }

        StringRequest stringRequest = new StringRequest(method, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    Gson gson = new Gson();
                    // An empty response makes Gson return null, which is passed on to onResponse
                    // as it is.
                    T1 response_obj = gson.fromJson(response, responseClass);
                    callback.onResponse(response_obj);
                } catch (Exception e) {
                    ALLogger.info( "Request Helper exception", e.toString() );
                    callback.onErrorResponse(new VolleyError("Some error occur. Please try after some time."));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onErrorResponse(error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                TokenHelper tokenHelper = new TokenHelper();
                // Headers are rebuilt on each call, so a token stored or cleared after the request
                // was created still applies when Volley sends or retries it.
                String sessionToken = tokenHelper.retrieveSessionToken();

                //put auth basic header if sessionToken is not empty (not log out) and isSendAuthTokenFlag is true
                if(!TextUtils.isEmpty(sessionToken) && isSendAuthToken)
                {
                    // Basic auth with user "app" and the token as password; for token "abc" the
                    // header is "Basic YXBwOmFiYw==", and NO_WRAP keeps it on one line.
                    String unp = "app:" + sessionToken;
                    String basicAuth =  "Basic " + Base64.encodeToString(unp.getBytes(Charset.defaultCharset()),Base64.NO_WRAP);
                    headers.put(HttpConstants.KEY_AUTHORISATION_HEADER, basicAuth);
                }
                //set additional headers if not null
                if(aditionalHeaders != null && !aditionalHeaders.isEmpty())
                {
                    //add additional headers
                    headers.putAll(aditionalHeaders);
                    // The caller's headers go in after auth, so an Authorization entry among them
                    // replaces the computed one; Content-Type is set only when the caller gave
                    // none, so passing KEY_JSON_CONTENT_TYPE keeps JSON.
                    if(!headers.containsKey(HttpConstants.KEY_CONTENT_TYPE))
                    {
                        headers.put(HttpConstants.KEY_CONTENT_TYPE, HttpConstants.KEY_PROTOCOL_CONTENT_TYPE);
                    }
                }
                else//default header
                {
                    headers.put(HttpConstants.KEY_CONTENT_TYPE, HttpConstants.KEY_PROTOCOL_CONTENT_TYPE);
                }
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                // Returned as it is; a null or empty map means Volley adds no form body.
                return params;
            }
        };

        // DEFAULT_MAX_RETRIES and DEFAULT_BACKOFF_MULT are Volley's own defaults; only the timeout
        // is set here.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        return stringRequest;
    }

    /**
     * Raw-body variant: the string is sent as UTF-8 bytes, with no form parameters.
     */
    public static <T1> StringRequest MakeRequest(final String tag, String url, HttpRequestType type, Class<T1> responseClass, final IHttpCallback callback, final boolean isSendAuthToken, final Map<String, String> aditionalHeaders, final String body) {

        int method = Request.Method.GET;
        switch (type) {
            case POST:
                method = Request.Method.POST;
                break;
            case PUT:
                method = Request.Method.PUT;
                break;
            case GET:
                method = Request.Method.GET;
                break;
        }

        StringRequest stringRequest = new StringRequest(method, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    Gson gson = new Gson();
                    T1 response_obj = gson.fromJson(response, responseClass);
                    callback.onResponse(response_obj);
                } catch (Exception e) {
                    // Unlike the form variant, a parse failure forwards the raw response text as
                    // the error message and logs nothing.
                    callback.onErrorResponse(new VolleyError(response));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onErrorResponse(error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                TokenHelper tokenHelper = new TokenHelper();
                String sessionToken = tokenHelper.retrieveSessionToken();

                //put auth basic header if sessionToken is not empty (not log out) and isSendAuthTokenFlag is true
                if(!TextUtils.isEmpty(sessionToken) && isSendAuthToken)
                {
                    String unp = "app:" + sessionToken;
                    String basicAuth =  "Basic " + Base64.encodeToString(unp.getBytes(Charset.defaultCharset()),Base64.NO_WRAP);
                    headers.put(HttpConstants.KEY_AUTHORISATION_HEADER, basicAuth);
                }
                //set additional headers if not null
                if(aditionalHeaders != null && !aditionalHeaders.isEmpty())
                {
                    //add additional headers
                    headers.putAll(aditionalHeaders);
                    if(!headers.containsKey(HttpConstants.KEY_CONTENT_TYPE))
                    {
                        headers.put(HttpConstants.KEY_CONTENT_TYPE, HttpConstants.KEY_PROTOCOL_CONTENT_TYPE);
                    }
                }
                else//default header
                {
                    headers.put(HttpConstants.KEY_CONTENT_TYPE, HttpConstants.KEY_PROTOCOL_CONTENT_TYPE);
                }
                return headers;
            }

            @Override
            public byte[] getBody() {
                try {
                    // A null or empty body yields no bytes, so Volley writes no request body.
                    return ((body == null || body.isEmpty()) ? null : body.getBytes(PROTOCOL_CHARSET));
                } catch (UnsupportedEncodingException uee) {
                    // Java guarantees UTF-8 support, so this branch should not run; if it does, it
                    // logs and sends no body.
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", body, PROTOCOL_CHARSET);
                    return null;
                }
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return stringRequest;
    }
}
