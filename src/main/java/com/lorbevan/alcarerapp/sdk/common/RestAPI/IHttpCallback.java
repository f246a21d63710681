/*
 * Receives either the parsed response object or a Volley error.
 */
package com.lorbevan.alcarerapp.sdk.common.RestAPI;

import com.android.volley.VolleyError;

public interface IHttpCallback<T> {

    void onResponse(T response);
    void onErrorResponse(VolleyError error);
}
