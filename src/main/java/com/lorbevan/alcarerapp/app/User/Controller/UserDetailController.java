/*
 * Sends the portal's user requests: fetching user details, listing users for an installation,
 * listing service users and saving a profile image. Each public method builds a JSON body and
 * headers, then hands them to ALApplicationContext.dataProvider.sendHttpRequest with the
 * baseurl_portal string resource plus one of the path fields. The parsed response goes to the
 * caller's IActionCallback.onSuccess, and a VolleyError goes to onFailure after conversion by the
 * inherited getErrorMessage. Results arrive later through the callback. If sending throws at once,
 * the catch block only logs it and the callback is not called. Only getUserDetails adds an
 * Authorization header.
 */
package com.lorbevan.alcarerapp.app.User.Controller;

import android.content.Context;
import android.util.Base64;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Core.Controller.BaseController;
import com.lorbevan.alcarerapp.app.Core.Helper.ALApplicationContext;
import com.lorbevan.alcarerapp.app.Core.ViewModel.CommonResponse;
import com.lorbevan.alcarerapp.app.QualityCareAssured.ViewModel.UserOnInstallationRequest;
import com.lorbevan.alcarerapp.app.User.ViewModel.ServiceUsersInfoDTO;
import com.lorbevan.alcarerapp.app.User.ViewModel.UserDetails;
import com.lorbevan.alcarerapp.app.User.ViewModel.UsersOnInstallation;
import com.lorbevan.alcarerapp.sdk.common.Helpers.IActionCallback;
import com.lorbevan.alcarerapp.sdk.common.Helpers.TokenHelper;
import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;
import com.lorbevan.alcarerapp.sdk.common.RestAPI.HttpConstants;
import com.lorbevan.alcarerapp.sdk.common.RestAPI.HttpRequestType;
import com.lorbevan.alcarerapp.sdk.common.RestAPI.IHttpCallback;

import java.nio.charset.Charset;
import java.util.HashMap;

public class UserDetailController extends BaseController {

    public static final String TAG = "UserDetailController";

    /**
     * Relative endpoint paths, each appended to the baseurl_portal string resource by exactly one
     * method below.
     */
    String getUserDetail = "/api/user/detail", getUserDetailOnInstallation = "/api/user/usersforfeedback",getSkypeidFromInstallation="/api/user/useroninstallation",
                    getServiceUsers = "/api/user/getserviceusers", setProfilePicture="/api/user/saveimage";

    public UserDetailController(Context context) {
        super(context);
    }


    /**
     * The body holds the ids as a Gson JSON array; for example {4, 9} becomes {"user_id": [4,9]},
     * and a null array becomes {"user_id": null}.
     */
    public void getUserDetails(int[] userXIds, final IActionCallback iCallback)
    {
        HashMap<String, String> headers = new HashMap<>();

        String requestBody = "{\"user_id\": " + new Gson().toJson(userXIds) + "}";

        // Basic credentials are the stored login ID and session token joined by a colon, encoded
        // with the platform default charset, then Base64. NO_WRAP keeps the value on one line,
        // because a line break is not allowed inside a header value.
        headers.put("Authorization", "Basic " + Base64.encodeToString((new TokenHelper().retrieveLoginID() + ":" +
                new TokenHelper().retrieveSessionToken()).getBytes(Charset.defaultCharset()), Base64.NO_WRAP));

        headers.put("Content-Type", HttpConstants.KEY_JSON_CONTENT_TYPE);

        try {
            // The reply is parsed into UserDetails. Only the callback carries the outcome, since
            // this method returns nothing.
            ALApplicationContext.dataProvider.sendHttpRequest(mContext.getString(R.string.baseurl_portal) + getUserDetail,
                    UserDetails.class, HttpRequestType.POST, new IHttpCallback<UserDetails>() {

                        @Override
                        public void onResponse(UserDetails response) {
                            iCallback.onSuccess(response);
                        }

                        @Override
                        public void onErrorResponse( VolleyError error) {
                            iCallback.onFailure(getErrorMessage(error));
                        }

                    }, TAG, true, headers, requestBody);

        } catch(Exception ex) {
            ALLogger.info(TAG, "getUserDetails" + ex.toString());
        }
    }

    /**
     * The body is the whole request object serialized by Gson. Unlike getUserDetails, no
     * Authorization header is added here.
     */
    public void getUserDetailsOnInstallation(final UserOnInstallationRequest userOnInstallationRequest, final IActionCallback iCallback)
    {
        HashMap<String, String> headers = new HashMap<>();

        String requestBody = new Gson().toJson(userOnInstallationRequest);

        headers.put("Content-Type", HttpConstants.KEY_JSON_CONTENT_TYPE);

        try {
            ALApplicationContext.dataProvider.sendHttpRequest(mContext.getString(R.string.baseurl_portal) + getUserDetailOnInstallation,
                    UsersOnInstallation.class, HttpRequestType.POST, new IHttpCallback<UsersOnInstallation>() {

                        @Override
                        public void onResponse(UsersOnInstallation response) {
                            iCallback.onSuccess(response);
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            iCallback.onFailure(getErrorMessage(error));
                        }

                    }, TAG, true, headers, requestBody);

        } catch(Exception ex) {
            ALLogger.info(TAG, "getUserDetails" + ex.toString());
        }
    }

    /**
     * Sends the same kind of request and expects the same UsersOnInstallation response as
     * getUserDetailsOnInstallation, but to a different endpoint path.
     */
    public void getUserDetailsOnInstallation_Skypeid(final UserOnInstallationRequest userOnInstallationRequest, final IActionCallback iCallback)
    {
        HashMap<String, String> headers = new HashMap<>();

        String requestBOdy=new Gson().toJson(userOnInstallationRequest);

        headers.put("Content-Type", HttpConstants.KEY_JSON_CONTENT_TYPE);

        try {
            ALApplicationContext.dataProvider.sendHttpRequest(mContext.getString(R.string.baseurl_portal) + getSkypeidFromInstallation,
                    UsersOnInstallation.class, HttpRequestType.POST, new IHttpCallback<UsersOnInstallation>() {

                        @Override
                        public void onResponse(UsersOnInstallation response) {
                            iCallback.onSuccess(response);
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            iCallback.onFailure(getErrorMessage(error));
                        }

                    }, TAG, true, headers, requestBOdy);

        } catch(Exception ex) {
            ALLogger.error(TAG, "getUserDetails" + ex.toString());
        }
    }


    public void getServiceUsers(final boolean show_image, final IActionCallback iCallback)
    {
        HashMap<String, String> headers = new HashMap<>();

        // Concatenating the boolean gives {"show_image": true} or {"show_image": false}.
        String requestBody = "{\"show_image\": " + show_image+ "}";

        headers.put("Content-Type", HttpConstants.KEY_JSON_CONTENT_TYPE);

        try {
            ALApplicationContext.dataProvider.sendHttpRequest(mContext.getString(R.string.baseurl_portal) + getServiceUsers,
                    ServiceUsersInfoDTO.class, HttpRequestType.POST, new IHttpCallback<ServiceUsersInfoDTO>() {

                        @Override
                        public void onResponse(ServiceUsersInfoDTO response) {
                            iCallback.onSuccess(response);
                        }

                        @Override
                        public void onErrorResponse( VolleyError error) {
                            iCallback.onFailure(getErrorMessage(error));
                        }

                    }, TAG, true, headers, requestBody);

        } catch(Exception ex) {
            ALLogger.error(TAG, "getUserDetails" + ex.toString());
        }
    }

    public void setUserProfilePicture(final int user_id, final String  image, final IActionCallback iCallback)
    {
        HashMap<String, String> headers = new HashMap<>();

        // The body is built by hand. For user 7 and image "abc" it is {"user_id": 7,"image":
        // "abc"}, and for a null or empty image it is {"user_id": 7,"image":""}. The image text
        // goes between quotes exactly as given, so it must already be valid inside a JSON string.
        String requestBody = "{\"user_id\": " + user_id + ",\"image\":" + (image != null && !image.isEmpty() ? " \"" +image+"\"" : "\"\"") + "}";

        headers.put("Content-Type", HttpConstants.KEY_JSON_CONTENT_TYPE);

        try {
            // The save call replies with a generic CommonResponse, which is passed on unchanged to
            // onSuccess.
            ALApplicationContext.dataProvider.sendHttpRequest(mContext.getString(R.string.baseurl_portal) + setProfilePicture,
                    CommonResponse.class, HttpRequestType.POST, new IHttpCallback<CommonResponse>() {

                        @Override
                        public void onResponse(CommonResponse response) {
                            iCallback.onSuccess(response);
                        }

                        @Override
                        public void onErrorResponse( VolleyError error) {
                            iCallback.onFailure(getErrorMessage(error));
                        }

                    }, TAG, true, headers, requestBody);

        } catch(Exception ex) {
            // Whatever the exception, the callback gets no onFailure here, so the caller must not
            // wait on it after a synchronous failure.
            ALLogger.error(TAG, "getUserDetails" + ex.toString());
        }
    }

}
