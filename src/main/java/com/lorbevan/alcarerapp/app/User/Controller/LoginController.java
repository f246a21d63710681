/*
 * Handles sign-in and sign-out against the portal's auth endpoints. login and loginwithOTP send
 * the credentials both as form parameters and as a Basic Authorization header, and they hand the
 * returned Token to the callback. Only loginwithOTP stores the token through saveToken before
 * reporting success, so after login the token is kept only if the caller passes it to saveToken.
 * logout signs its request with the stored login id and session token. A rejected credential
 * reaches the callback as the WRONG_CREDENTIAL string, and any other error as getErrorMessage's
 * text.
 */
package com.lorbevan.alcarerapp.app.User.Controller;

import android.content.Context;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.VolleyError;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Core.Controller.BaseController;
import com.lorbevan.alcarerapp.app.Core.Helper.ALApplicationContext;
import com.lorbevan.alcarerapp.app.Core.Helper.ISessionErrorNotificationCallback;
import com.lorbevan.alcarerapp.app.Core.ViewModel.ServiceResponse;
import com.lorbevan.alcarerapp.app.Core.ViewModel.Token;
import com.lorbevan.alcarerapp.sdk.common.Helpers.IActionCallback;
import com.lorbevan.alcarerapp.sdk.common.Helpers.TokenHelper;
import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;
import com.lorbevan.alcarerapp.sdk.common.RestAPI.HttpRequestType;
import com.lorbevan.alcarerapp.sdk.common.RestAPI.IHttpCallback;

import java.nio.charset.Charset;
import java.util.HashMap;

public class LoginController extends BaseController {
    public static final String TAG = "LoginController";
    /**
     * Shared instance returned by getInstance. The public constructor creates separate instances
     * that do not touch it.
     */
    private static LoginController loginController;
    String loginurl = "/api/auth/login";
    String loginwithSMSUrl = "/api/auth/loginsms";
    String logouturl = "/api/auth/logout";

    /**
     * Constructor
     *
     * @param context application context
     */
    public LoginController(Context context) {
        super(context);
    }

    /**
     * Constructor
     *
     * @param context                   application context
     * @param sessionErrorNotification session notification callback
     */
    private LoginController(Context context, ISessionErrorNotificationCallback sessionErrorNotification) {
        super(context, sessionErrorNotification);
    }

    /**
     * Get login controller instance
     *
     * @param context                   application context
     * @param sessionErrorNotification session notification callback
     * @return instance
     */
    public static LoginController getInstance(Context context, ISessionErrorNotificationCallback sessionErrorNotification) {
        // Created on the first call only; later calls return that same instance and ignore their
        // context and callback arguments.
        if (loginController == null) {
            loginController = new LoginController(context, sessionErrorNotification);
        }
        return loginController;
    }

    /**
     * Store token
     *
     * @param emailAddress email address
     * @param token        token
     */
    public void saveToken(String emailAddress, Token token) {
        // Hands the email and the token's value, role, user id and names to TokenHelper in one
        // call.
        TokenHelper tokenHelper = new TokenHelper();
        tokenHelper.saveSessionToken(emailAddress, token.token, token.role, token.user_id, token.firstname, token.lastname);
    }

    /**
     * Start login
     *
     * @param emailAddress email address
     * @param password     password
     * @param iCallback    callback
     */
    public void login(final String emailAddress, final String password, final IActionCallback iCallback) {
        HashMap<String, String> params = new HashMap<>();
        // deviceid comes from the application context, and moduleid is always sent as the string
        // "3".
        params.put("deviceid", ALApplicationContext.getInstance().getDeviceId_2());
        params.put("username", emailAddress);
        params.put("password", password);
        params.put("moduleid", Integer.toString(3));

        HashMap<String, String> headers = new HashMap<>();
        // The header value is Base64 of "email:password" without line wrapping; for example,
        // "user:pw" becomes "dXNlcjpwdw==".
        headers.put("Authorization", "Basic " + Base64.encodeToString((emailAddress + ":" + password).getBytes(Charset.defaultCharset()), Base64.NO_WRAP));

        ALApplicationContext.dataProvider.sendHttpRequest(mContext.getString(R.string.baseurl_portal) +
                loginurl, params, Token.class, HttpRequestType.POST, new IHttpCallback<Token>() {
                    @Override
                    public void onResponse(Token token) {
                        // The token is passed on without being saved; storing it is left to the
                        // caller.
                        iCallback.onSuccess(token);
                    }

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Volley raises AuthFailureError for 401 and 403 responses, and those are
                        // reported as a wrong-credential message rather than the generic error
                        // text.
                        if (volleyError instanceof AuthFailureError) {
                            iCallback.onFailure(mContext.getString(R.string.WRONG_CREDENTIAL));
                        } else {
                            iCallback.onFailure(getErrorMessage(volleyError));
                        }
                    }
                }, TAG, false, headers);
    }

    /**
     * Login by otp
     *
     * @param emailAddress email address
     * @param password     password
     * @param iCallback    callback
     */
    public void loginwithOTP(final String emailAddress, final String password, final IActionCallback iCallback) {
        // Same parameters as login except moduleid, sent to the SMS login endpoint.
        HashMap<String, String> params = new HashMap<>();
        params.put("deviceid", ALApplicationContext.getInstance().getDeviceId_2());
        params.put("username", emailAddress);
        params.put("password", password);

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Basic " + Base64.encodeToString((emailAddress + ":" + password).getBytes(Charset.defaultCharset()), Base64.NO_WRAP));

        ALApplicationContext.dataProvider.sendHttpRequest(mContext.getString(R.string.baseurl_portal) +
                loginwithSMSUrl, params, Token.class, HttpRequestType.POST, new IHttpCallback<Token>() {
                    @Override
                    public void onResponse(Token token) {
                        // Saving before onSuccess means the session is already stored when the
                        // callback runs.
                        saveToken(emailAddress, token);
                        iCallback.onSuccess(token);
                    }

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        if (volleyError instanceof AuthFailureError) {
                            iCallback.onFailure(mContext.getString(R.string.WRONG_CREDENTIAL));
                        } else {
                            iCallback.onFailure(getErrorMessage(volleyError));
                        }
                    }
                }, TAG, false, headers);
    }

    /**
     * Start log out
     *
     * @param iCallback callback
     */
    public void logout(final IActionCallback iCallback) {
        // Reads the login id and session token saved at sign-in; the session token takes the
        // password's place in the Basic header.
        String userId = new TokenHelper().retrieveLoginID();
        String password = new TokenHelper().retrieveSessionToken();

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Basic " + Base64.encodeToString((userId + ":" + password).getBytes(Charset.defaultCharset()), Base64.NO_WRAP));

        try {
            ALApplicationContext.dataProvider.sendHttpRequest(mContext.getString(R.string.baseurl_portal) +
                    logouturl, null, ServiceResponse.class
                    , HttpRequestType.POST, new IHttpCallback<ServiceResponse>() {
                        @Override
                        public void onResponse(ServiceResponse response) {
                            iCallback.onSuccess(response);
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Errors are passed through getErrorMessage only; unlike the login
                            // methods, no special case is made for AuthFailureError.
                            iCallback.onFailure(getErrorMessage(error));
                        }
                    }, TAG, false, headers);
        } catch (Exception e) {
            // A throwing send is only logged, and iCallback is not invoked in that case.
            ALLogger.error(TAG, "getInstallation: " + e.toString());
        }
    }

}
