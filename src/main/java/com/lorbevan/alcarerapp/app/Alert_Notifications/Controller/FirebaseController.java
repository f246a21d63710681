/*
 * Registers this device's push-messaging token with the portal and acknowledges alarms, reporting
 * each result to an IActionCallback. Both methods put string parameters in a HashMap and send them
 * through the shared ALApplicationContext.dataProvider to a path under the baseurl_portal
 * resource. They then forward either the parsed response or the getErrorMessage text. Exceptions
 * raised while sending are logged and the callback is left uncalled.
 */
package com.lorbevan.alcarerapp.app.Alert_Notifications.Controller;

import android.content.Context;

import com.android.volley.VolleyError;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Alert_Notifications.ViewModel.FirebaseResponse;
import com.lorbevan.alcarerapp.app.Core.Controller.BaseController;
import com.lorbevan.alcarerapp.app.Core.Helper.ALApplicationContext;
import com.lorbevan.alcarerapp.app.Core.ViewModel.ServiceResponse;
import com.lorbevan.alcarerapp.sdk.common.Helpers.IActionCallback;
import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;
import com.lorbevan.alcarerapp.sdk.common.RestAPI.HttpRequestType;
import com.lorbevan.alcarerapp.sdk.common.RestAPI.IHttpCallback;

import java.util.HashMap;

public class FirebaseController extends BaseController {

    static final String TAG = "FirebaseController";

    /**
     * Paths appended to the portal base URL. alertAcknowledge ends in a slash because the alarm id
     * is concatenated right after it.
     */
    String mobileAPi = "/api/mobile";
    String alertAcknowledge = "/api/alarm/acknowledgenotification/" ;
    String fcm_server = "https://fcm.googleapis.com/fcm/send" ;

    public FirebaseController(Context context) {
        super(context);
    }

    /**
     * POSTs the device id from ALApplicationContext, the given token and a fixed device_type_id of
     * "1" to the mobile endpoint. The FirebaseResponse is passed to onSuccess without inspection.
     */
    public void saveFirebaseToken(String token, final IActionCallback callback){
        HashMap<String, String> params = new HashMap<>();
        params.put("device_id", ALApplicationContext.getInstance().getDeviceId_2());
        params.put("firebase_token", token);
        params.put("device_type_id", "1");

        try{
            ALApplicationContext.dataProvider.sendHttpRequest(
                    mContext.getString(R.string.baseurl_portal) + mobileAPi,
                    params,
                    FirebaseResponse.class,
                    HttpRequestType.POST , new IHttpCallback<FirebaseResponse>() {
                        @Override
                        public void onResponse(FirebaseResponse response) {
                            callback.onSuccess(response);
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            callback.onFailure(getErrorMessage(error));
                        }
                    }, TAG, true, null);
        }catch (Exception ex){
            ALLogger.error(TAG, "saveFirebaseToken" + ex.toString());
        }
    }

    /**
     * Acknowledges alarmId with a PUT to the acknowledge path plus the id, so alarm 7 ends in
     * /acknowledgenotification/7. The type is sent as "topic" and the note as "message". Unlike
     * AlertController.deleteNotification, the ServiceResponse type is not checked, so any parsed
     * response reaches onSuccess.
     */
    public void acknowledgeAlert(String type, String note, int alarmId, final IActionCallback callback){
        HashMap<String, String> params = new HashMap<>();
        params.put("topic", type);
        params.put("message", note);
        try{
            ALApplicationContext.dataProvider.sendHttpRequest(
                    ALApplicationContext.getContext().getString(R.string.baseurl_portal) +
                            alertAcknowledge + alarmId,
                    params ,
                    ServiceResponse.class,
                    HttpRequestType.PUT , new IHttpCallback<ServiceResponse>() {
                        @Override
                        public void onResponse(ServiceResponse response) {
                            callback.onSuccess(response);
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            callback.onFailure(getErrorMessage(error));
                        }
                    }, TAG, true, null);
        }catch (Exception ex){
            ALLogger.error(TAG, "saveFirebaseToken" + ex.toString());
        }
    }

}
