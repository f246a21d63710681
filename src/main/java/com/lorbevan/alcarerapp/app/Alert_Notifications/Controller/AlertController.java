/*
 * Fetches the logged-in user's active alerts, a single alert's details and the rejection-code list
 * from the portal API, and updates a notification through a PUT, handing each outcome to an
 * IActionCallback. Each method builds a URL from the baseurl_portal string resource plus an
 * endpoint path and passes it to the shared ALApplicationContext.dataProvider. It also passes the
 * class the response is parsed into, and an IHttpCallback that forwards to the caller's callback.
 * Network errors become onFailure with the text from getErrorMessage. An exception thrown while
 * building or sending a request is only logged, so the caller's callback is not called in that
 * case.
 */
package com.lorbevan.alcarerapp.app.Alert_Notifications.Controller;

import android.content.Context;

import com.android.volley.VolleyError;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Alert_Notifications.ViewModel.RejectionCodes;
import com.lorbevan.alcarerapp.app.Alert_Notifications.ViewModel.UserAlerts;
import com.lorbevan.alcarerapp.app.Alert_Notifications.ViewModel.UserAlerts_Details;
import com.lorbevan.alcarerapp.app.Core.Controller.BaseController;
import com.lorbevan.alcarerapp.app.Core.Helper.ALApplicationContext;
import com.lorbevan.alcarerapp.app.Core.Helper.Constants;
import com.lorbevan.alcarerapp.app.Core.ViewModel.ServiceResponse;
import com.lorbevan.alcarerapp.sdk.common.Helpers.IActionCallback;
import com.lorbevan.alcarerapp.sdk.common.Helpers.TokenHelper;
import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;
import com.lorbevan.alcarerapp.sdk.common.RestAPI.HttpRequestType;
import com.lorbevan.alcarerapp.sdk.common.RestAPI.IHttpCallback;

public class AlertController extends BaseController {

    public static final String TAG = "AlertController";

    /**
     * Endpoint paths appended to the portal base URL. The first three end in a slash because a
     * user ID or notification ID is concatenated directly after them.
     */
    String getAlerts = "/api/alarm/activealarm/" ;
    String getAlertsDetails = "/api/alarm/alarmdetail/" ;
    String deleteNotification = "/api/alarm/updatenotification/" ;
    String rejectionCode = "/api/constants/rejectioncodes";

    public AlertController(Context context) {
        super(context);
    }

    /**
     * Requests active alerts for the logged-in user, filtered by type. The user ID comes from
     * TokenHelper and the type goes into the query string, so user 15 with type 2 gives
     * /api/alarm/activealarm/15?type=2. The parsed UserAlerts object is passed to onSuccess
     * without inspection.
     */
    public void getAlerts(int type, final IActionCallback callback){
        try{
            ALApplicationContext.dataProvider.sendHttpRequest(
                    ALApplicationContext.getContext().getString(R.string.baseurl_portal) +
                            getAlerts + new TokenHelper().retrieveLoginUserID() +"?type="+type,
                    null,
                    UserAlerts.class,
                    HttpRequestType.GET , new IHttpCallback<UserAlerts>() {
                        @Override
                        public void onResponse(UserAlerts response) {
                            callback.onSuccess(response);
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            callback.onFailure(getErrorMessage(error));
                        }
                    }, TAG, true, null);
        }catch (Exception ex){
            ALLogger.error(TAG, "getAlerts" + ex.toString());
        }
    }

    /**
     * Uses the same user-scoped path as getAlerts but with the alarm id as the query parameter.
     * For example, alarm 7 for user 15 gives /api/alarm/alarmdetail/15?alarmid=7.
     */
    public void getAlertsDetailBasedOnAlarmId(int alertId, final IActionCallback callback){
        try{
            ALApplicationContext.dataProvider.sendHttpRequest(
                    mContext.getString(R.string.baseurl_portal) +
                            getAlertsDetails + new TokenHelper().retrieveLoginUserID()+"?alarmid="+alertId,
                    null,
                    UserAlerts_Details.class,
                    HttpRequestType.GET , new IHttpCallback<UserAlerts_Details>() {
                        @Override
                        public void onResponse(UserAlerts_Details response) {
                            callback.onSuccess(response);
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            callback.onFailure(getErrorMessage(error));
                        }
                    }, TAG, true, null);
        }catch (Exception ex){
            ALLogger.error(TAG, "getAlertsDetails" + ex.toString());
        }
    }

    /**
     * The rejection-code request carries no user ID or query parameter, so the URL is just the
     * base plus the fixed path.
     */
    public void getRejectionCode(final IActionCallback callback){
        try{
            ALApplicationContext.dataProvider.sendHttpRequest(
                    mContext.getString(R.string.baseurl_portal) +
                            rejectionCode,
                    null,
                    RejectionCodes.class,
                    HttpRequestType.GET , new IHttpCallback<RejectionCodes>() {
                        @Override
                        public void onResponse(RejectionCodes response) {
                            callback.onSuccess(response);
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            callback.onFailure(getErrorMessage(error));
                        }
                    }, TAG, true, null);
        }catch (Exception ex){
            ALLogger.error(TAG, "getAlerts" + ex.toString());
        }
    }

    /**
     * Sends a PUT with no body to the updatenotification path followed by the notification id.
     * Unlike the GET methods, a successful HTTP reply is not enough on its own, because the
     * server's ServiceResponse type is checked as well.
     */
    public void deleteNotification(int notificationId, final IActionCallback callback){
        try{
            ALApplicationContext.dataProvider.sendHttpRequest(
                    mContext.getString(R.string.baseurl_portal) +
                            deleteNotification + notificationId,
                    null ,
                    ServiceResponse.class,
                    HttpRequestType.PUT , new IHttpCallback<ServiceResponse>() {

                        @Override
                        public void onResponse(ServiceResponse response) {
                            // Any type other than Constants.ERROR, compared ignoring case, counts
                            // as success. An ERROR type is reported through onFailure with the
                            // server's own message.
                            if(!response.getType().equalsIgnoreCase(Constants.ERROR))
                                callback.onSuccess(response);
                            else
                                callback.onFailure(response.getMessage());
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            callback.onFailure(getErrorMessage(error));
                        }
                    }, TAG, true, null);
        }catch (Exception ex){
            ALLogger.error(TAG, "getAlerts" + ex.toString());
        }
    }
}
