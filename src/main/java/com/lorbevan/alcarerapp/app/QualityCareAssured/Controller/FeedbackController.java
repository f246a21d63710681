/*
 * Sends rating requests to the portal API. saveFeedback POSTs a rating from the logged-in user to
 * another user, and getUserRating GETs the ratings stored for a user id. Both build the URL from
 * the baseurl_portal string resource plus a fixed path and hand the request to
 * ALApplicationContext.dataProvider. They relay either the parsed response or the text from
 * getErrorMessage to the caller's IActionCallback. An exception thrown while sending is only
 * logged, and the callback is not told of it.
 */
package com.lorbevan.alcarerapp.app.QualityCareAssured.Controller;

import android.content.Context;

import com.android.volley.VolleyError;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Core.Controller.BaseController;
import com.lorbevan.alcarerapp.app.Core.Helper.ALApplicationContext;
import com.lorbevan.alcarerapp.app.Core.ViewModel.ServiceResponse;
import com.lorbevan.alcarerapp.app.QualityCareAssured.ViewModel.UserRatingResponse;
import com.lorbevan.alcarerapp.sdk.common.Helpers.IActionCallback;
import com.lorbevan.alcarerapp.sdk.common.Helpers.TokenHelper;
import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;
import com.lorbevan.alcarerapp.sdk.common.RestAPI.HttpConstants;
import com.lorbevan.alcarerapp.sdk.common.RestAPI.HttpRequestType;
import com.lorbevan.alcarerapp.sdk.common.RestAPI.IHttpCallback;

import java.util.HashMap;

public class FeedbackController extends BaseController {
    public static final String TAG = FeedbackController.class.getSimpleName();
    /**
     * Relative paths, appended to the portal base URL at each call.
     */
    String saveFeedbackUrl = "/api/rating/save";
    String userRatingUrl = "/api/rating";

    public FeedbackController(Context context) {
        super(context);
    }

    public void saveFeedback(int toUserId, int rating, String comments, final IActionCallback iCallback) {
        HashMap<String, String> map = new HashMap<>();
        // The sender is never passed in: from_user comes from the stored login id through
        // TokenHelper, and every value is sent as a string.
        map.put("from_user", Integer.toString(new TokenHelper().retrieveLoginUserID()));
        map.put("to_user", Integer.toString(toUserId));
        map.put("rating", Integer.toString(rating));
        map.put("comments", comments);
        try {
            ALApplicationContext.dataProvider.<ServiceResponse>sendHttpRequest(mContext.getString(R.string.baseurl_portal) + saveFeedbackUrl, map, ServiceResponse.class, HttpRequestType.POST, new IHttpCallback<ServiceResponse>() {

                @Override
                public void onResponse(ServiceResponse response) {
                    iCallback.onSuccess(response);
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    iCallback.onFailure(getErrorMessage(error));
                }
            }, TAG, true, null);
        } catch (Exception e) {
            // Failures while queuing the request are logged at info level only, so the caller gets
            // neither onSuccess nor onFailure from this path.
            ALLogger.info(TAG, "getUserDetails" + e.toString());
        }
    }

    public void getUserRating(int toUserId, final IActionCallback iCallback) {
        HashMap<String, String> map = new HashMap<>();
        // This map holds only a Content-Type value and goes to a different sendHttpRequest
        // overload, one that takes no body map after the URL.
        map.put("Content-Type", HttpConstants.KEY_JSON_CONTENT_TYPE);
        try {
            // The user id is added as a path segment, so toUserId 42 requests the baseurl_portal
            // value followed by /api/rating/42.
            ALApplicationContext.dataProvider.<UserRatingResponse>sendHttpRequest(mContext.getString(R.string.baseurl_portal) + userRatingUrl + "/" +toUserId, UserRatingResponse.class, HttpRequestType.GET, new IHttpCallback<UserRatingResponse>() {

                @Override
                public void onResponse(UserRatingResponse response) {
                    iCallback.onSuccess(response);
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    iCallback.onFailure(getErrorMessage(error));
                }
            }, TAG, true, map, null);
        } catch (Exception e) {
            ALLogger.info(TAG, "getUserDetails" + e.toString());
        }
    }
}
