/*
 * Common base for controllers that keeps a Context and turns Volley request failures into
 * user-facing messages from string resources. Subclasses call getErrorMessage from their error
 * callbacks. They can check connectivity through the application-wide data provider before sending
 * requests.
 */
package com.lorbevan.alcarerapp.app.Core.Controller;

import android.content.Context;
import android.content.Intent;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Core.Helper.ALApplicationContext;
import com.lorbevan.alcarerapp.app.Core.Helper.ISessionErrorNotificationCallback;
import com.lorbevan.alcarerapp.app.Core.View.BaseActivity;
import com.lorbevan.alcarerapp.app.User.View.LoginActivity;

import java.nio.charset.Charset;

public class BaseController {

    protected Context mContext;

    public BaseController(Context mContext) {
        this.mContext = mContext;
    }

    public BaseController(Context mContext, ISessionErrorNotificationCallback iSessionErrorNotificationCallback) {
        this.mContext = mContext;
    }

    /**
     * The order of checks matters: in Volley, NoConnectionError is a subclass of NetworkError. It
     * must be tested first, or a lost connection would get the generic unknown-error text instead
     * of the no-internet one.
     */
    protected String getErrorMessage(VolleyError error) {
        String errorMessage = null;
        if (error instanceof NoConnectionError) {
            errorMessage = mContext.getString(R.string.ERROR_NO_INTERNET);
        } else if (error instanceof AuthFailureError) {
            errorMessage = mContext.getString(R.string.WRONG_CREDENTIAL);
            // An authentication failure also clears the activity stack when the context is a
            // BaseActivity; other contexts only get the message.
            if (mContext instanceof BaseActivity) {
                ((BaseActivity) mContext).clearStack();
            }
        } else if (error instanceof ParseError) {
            errorMessage = mContext.getString(R.string.ERROR_BO_UNKNOWN_WITHOUT_CODE);
        } else if (error instanceof ServerError) {
            // The server's response body becomes the message, decoded with the platform default
            // charset. If there is no response or no data, the resulting exception falls back to
            // the generic text.
            try {
                errorMessage = new String(error.networkResponse.data, Charset.defaultCharset());
            } catch (Exception e) {
                errorMessage = mContext.getString(R.string.ERROR_BO_UNKNOWN_WITHOUT_CODE);
            }
        } else if (error instanceof TimeoutError) {
            errorMessage = mContext.getString(R.string.ERROR_NO_INTERNET);
        } else if (error instanceof NetworkError) {
            errorMessage = mContext.getString(R.string.ERROR_BO_UNKNOWN_WITHOUT_CODE);
        } else {
            // Errors of any other type pass on Volley's own message, which may be null.
            errorMessage = error.getMessage();
        }
        return errorMessage;
    }

    public boolean isConnectedToInternet() {
        return ALApplicationContext.dataProvider.isConnectedToInternet();
    }

}
