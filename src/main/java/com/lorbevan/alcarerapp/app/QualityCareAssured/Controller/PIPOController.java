/*
 * Records carer attendance on the portal. PIPO posts a check-in or check-out for an installation,
 * authenticated with a Basic header built from the stored login id and session token.
 * getAttendance posts a date range to fetch the attendance records of an installation. PIPO
 * reports through ICallback and passes callbackParam back unchanged on both success and failure,
 * while getAttendance uses IActionCallback. In both, exceptions raised while sending are only
 * logged.
 */
package com.lorbevan.alcarerapp.app.QualityCareAssured.Controller;

import android.content.Context;
import android.util.Base64;

import com.android.volley.VolleyError;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Core.Controller.BaseController;
import com.lorbevan.alcarerapp.app.Core.Helper.ALApplicationContext;
import com.lorbevan.alcarerapp.app.QualityCareAssured.ViewModel.CarerAttendanceDTO;
import com.lorbevan.alcarerapp.app.QualityCareAssured.ViewModel.PIPOResponse;
import com.lorbevan.alcarerapp.app.User.Controller.LoginController;
import com.lorbevan.alcarerapp.sdk.common.Helpers.IActionCallback;
import com.lorbevan.alcarerapp.sdk.common.Helpers.ICallback;
import com.lorbevan.alcarerapp.sdk.common.Helpers.TokenHelper;
import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;
import com.lorbevan.alcarerapp.sdk.common.RestAPI.HttpRequestType;
import com.lorbevan.alcarerapp.sdk.common.RestAPI.IHttpCallback;

import java.nio.charset.Charset;
import java.util.HashMap;

public class PIPOController extends BaseController {

    /**
     * TAG takes the simple name of LoginController, so log lines and request tags from this class
     * carry that name.
     */
    public static final String TAG = LoginController.class.getSimpleName();
    String pipoin = "/api/carerattendance/in";
    String pipoout = "/api/carerattendance/out";
    String attendance = "/api/carerattendance/getattendance";



    public PIPOController(Context context) {
        super(context);
    }

    /**
     * mode true selects the check-in path and false the check-out path. Because mode is a Boolean,
     * a null value throws NullPointerException at the if, outside the try, before any request is
     * built.
     */
    public void PIPO(final Boolean mode, int installationId, String clientId, final ICallback iCallback, final Object callbackParam) {

        String username = new TokenHelper().retrieveLoginID();
        String password= new TokenHelper().retrieveSessionToken();
        String url = "";
        if(mode) {
            url = pipoin;

        }else {
            url = pipoout;
        }
        HashMap<String, String> map = new HashMap<>();
        map.put("email", username);
        map.put("installation_id", Integer.toString(installationId));
        // The body field mode is always the literal GPS, whatever the mode parameter is, and
        // forcelogin is always sent as 0.
        map.put("mode", "GPS");
        map.put("client_id", clientId);
        map.put("forcelogin", Integer.toString(0));


        // Basic auth header built from the login id and the session token
        HashMap<String, String> header_map = new HashMap<>();
        // With login id a and token b, the header is Basic YTpi, the Base64 of a:b in the platform
        // default charset. NO_WRAP keeps the encoded value on one line, as a line break inside a
        // header value would split the header.
        String basicHeader = "Basic " + Base64.encodeToString((username + ":" + password).getBytes(Charset.defaultCharset()),Base64.NO_WRAP);
        header_map.put("Authorization", basicHeader);
        try {
            ALApplicationContext.dataProvider.<PIPOResponse>sendHttpRequest(mContext.getString(R.string.baseurl_portal) + url, map, PIPOResponse.class, HttpRequestType.POST, new IHttpCallback<PIPOResponse>() {

                @Override
                public void onResponse(PIPOResponse response) {
                    // callbackParam is returned untouched so the caller can match this answer to
                    // the request that produced it.
                    iCallback.onSuccess(response, callbackParam);
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    iCallback.onFailure(getErrorMessage(error), callbackParam);
                }
            }, TAG, false, header_map);
        } catch (Exception e) {
            ALLogger.info(TAG, "getInstallation: " + e.toString());

        }


    }

    /**
     * sd and ed are passed through as given, with no parsing or checking here, so their format
     * must be one the server accepts.
     */
    public void getAttendance(String sd,String ed, int installationId,final IActionCallback iCallback) {

        HashMap<String, String> map = new HashMap<>();
        map.put("installation_id", Integer.toString(installationId));
        map.put("sd", sd);
        map.put("ed", ed);
        try {
            ALApplicationContext.dataProvider.<CarerAttendanceDTO>sendHttpRequest(mContext.getString(R.string.baseurl_portal) + attendance, map, CarerAttendanceDTO.class, HttpRequestType.POST, new IHttpCallback<CarerAttendanceDTO>() {

                @Override
                public void onResponse(CarerAttendanceDTO response) {

                    iCallback.onSuccess(response);
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    iCallback.onFailure(getErrorMessage(error));
                }
            }, TAG, true, null);
        } catch (Exception e) {
            ALLogger.info(TAG, "getCarerAttendanceReport: " + e.toString());

        }
    }

}
