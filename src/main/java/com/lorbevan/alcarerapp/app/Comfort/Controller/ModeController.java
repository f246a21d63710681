/*
 * Talks to the portal's comfort-mode REST endpoint for the signed-in device. One method fetches a
 * single mode as a ModeDTO with a GET, and the other posts an array of ModesInfo as JSON to an
 * update route. Both build the same HTTP Basic Authorization header from TokenHelper's login ID
 * and session token and hand the request to ALApplicationContext.dataProvider. Both report back
 * only through the IActionCallback, with Volley errors turned into a message by getErrorMessage.
 */
package com.lorbevan.alcarerapp.app.Comfort.Controller;

import android.content.Context;
import android.util.Base64;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Comfort.Model.ModeDTO;
import com.lorbevan.alcarerapp.app.Comfort.Model.ModesInfo;
import com.lorbevan.alcarerapp.app.Core.Controller.BaseController;
import com.lorbevan.alcarerapp.app.Core.Helper.ALApplicationContext;
import com.lorbevan.alcarerapp.app.Core.ViewModel.ServiceResponse;
import com.lorbevan.alcarerapp.sdk.common.Helpers.IActionCallback;
import com.lorbevan.alcarerapp.sdk.common.Helpers.TokenHelper;
import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;
import com.lorbevan.alcarerapp.sdk.common.RestAPI.HttpConstants;
import com.lorbevan.alcarerapp.sdk.common.RestAPI.HttpRequestType;
import com.lorbevan.alcarerapp.sdk.common.RestAPI.IHttpCallback;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class ModeController extends BaseController {


    public static final String TAG ="ModeController";
    public ModeController(Context context)
    {
        super(context);
    }

    /**
     * Path appended to the baseurl_portal string resource; GetModes adds "/" plus the id, and
     * UpdateMode adds "/update".
     */
    String mode = "/api/comfortmodes";


    /**
     * With modeId 5 the request goes to baseurl_portal + "/api/comfortmodes/5" with no body, and
     * the reply is parsed into ModeDTO before onSuccess is called.
     */
    public void GetModes(int modeId, final IActionCallback iCallback) {
        String deviceId = new TokenHelper().retrieveLoginID();

        String sessionToken = new TokenHelper().retrieveSessionToken();

        Map<String, String> headers = new HashMap<>();

        String credentialString = deviceId + ":" + sessionToken;
        // The header value is "Basic " plus the Base64 of "loginId:sessionToken"; NO_WRAP keeps
        // the encoding free of line breaks, which a header value cannot contain.
        byte[] credentials = credentialString.getBytes(Charset.defaultCharset());
        String encodedCredentials = Base64.encodeToString(credentials,
                Base64.NO_WRAP);
        headers.put("Authorization", "Basic " + encodedCredentials);


        try {
            ALApplicationContext.dataProvider.sendHttpRequest(mContext.getString(R.string.baseurl_portal) + mode + "/" + modeId, null, ModeDTO.class, HttpRequestType.GET, new IHttpCallback<ModeDTO>() {


                @Override
                public void onResponse(ModeDTO response) {
                    iCallback.onSuccess(response);
                }

                @Override
                public void onErrorResponse(VolleyError error) {

                    iCallback.onFailure(getErrorMessage(error));


                }


            }, TAG, false, headers);
        } catch (Exception e) {
            // Only exceptions thrown while sending are caught here; they are logged, and iCallback
            // receives neither onSuccess nor onFailure.
            ALLogger.info(TAG, "getModes: " + e.toString());
        }
    }

    public void UpdateMode(final ModesInfo[] modes, final IActionCallback iCallback) {

        String deviceId = new TokenHelper().retrieveLoginID();

        String sessionToken = new TokenHelper().retrieveSessionToken();

        Map<String, String> headers = new HashMap<>();

        String credentialString = deviceId + ":" + sessionToken;
        byte[] credentials = credentialString.getBytes(Charset.defaultCharset());
        String encodedCredentials = Base64.encodeToString(credentials,
                Base64.NO_WRAP);
        headers.put("Authorization", "Basic " + encodedCredentials);


        Gson gson = new Gson();
        // Gson serialises the whole array, so the body is a JSON array with one object per
        // ModesInfo; the Content-Type header added next marks it as JSON.
        String postData = gson.toJson(modes);
        headers.put("Content-Type", HttpConstants.KEY_JSON_CONTENT_TYPE);
        try {
            ALApplicationContext.dataProvider.sendHttpRequest(mContext.getString(R.string.baseurl_portal) + mode + "/update",
                    ServiceResponse.class, HttpRequestType.POST,
                    new IHttpCallback<ServiceResponse>() {

                        @Override
                        public void onResponse(ServiceResponse response) {
                            iCallback.onSuccess(response);
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            iCallback.onFailure(getErrorMessage(error));


                        }
                    }, TAG, true, headers, postData);
        } catch (Exception e) {
            ALLogger.error(TAG, "saveModes" + e.toString() );
        }
    }
}
