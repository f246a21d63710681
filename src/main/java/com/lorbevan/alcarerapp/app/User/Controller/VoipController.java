/*
 * Calls the portal's VoIP endpoints: a GET that fetches relay server details and a POST that saves
 * a call log entry. Both pass the parsed response to the caller's IActionCallback, or pass the
 * VolleyError through the inherited getErrorMessage to onFailure. An exception thrown while
 * sending is only logged.
 */
package com.lorbevan.alcarerapp.app.User.Controller;

import android.content.Context;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Core.Controller.BaseController;
import com.lorbevan.alcarerapp.app.Core.Helper.ALApplicationContext;
import com.lorbevan.alcarerapp.app.User.ViewModel.VisitLogDTO;
import com.lorbevan.alcarerapp.app.User.ViewModel.VoipRelayServerDetails;
import com.lorbevan.alcarerapp.sdk.common.Helpers.IActionCallback;
import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;
import com.lorbevan.alcarerapp.sdk.common.RestAPI.HttpConstants;
import com.lorbevan.alcarerapp.sdk.common.RestAPI.HttpRequestType;
import com.lorbevan.alcarerapp.sdk.common.RestAPI.IHttpCallback;

import java.util.HashMap;

public class VoipController extends BaseController {
    public static final String TAG = "VoipController";

    /**
     * Relative paths, each appended to the baseurl_portal string resource.
     */
    String getVoipRelayServer = "/api/constants/voiprelayserver",
            saveVoipCallLog = "/api/user/savevoipcalllog";

    public VoipController(Context context) {
        super(context);
    }

    public void getVoipRelayServer(final IActionCallback iCallback) {
        try {
            // Uses a different sendHttpRequest overload from the POST below: it passes null as the
            // second argument and null as the last one, with no headers map or JSON body built for
            // this GET.
            ALApplicationContext.dataProvider.sendHttpRequest(mContext.getString(R.string.baseurl_portal) + getVoipRelayServer,
                    null,
                    VoipRelayServerDetails.class, HttpRequestType.GET, new IHttpCallback<VoipRelayServerDetails>() {

                        @Override
                        public void onResponse( VoipRelayServerDetails response) {
                            // The reply, parsed into VoipRelayServerDetails, is handed on as is.
                            iCallback.onSuccess(response);
                        }

                        @Override
                        public void onErrorResponse( VolleyError error) {
                            iCallback.onFailure(getErrorMessage(error));
                        }

                    }, TAG, true, null);

        } catch (Exception ex) {
            ALLogger.error(TAG, "get voip relay server details: " + ex.toString());
        }
    }

    public void saveVoipCallLog(final VisitLogDTO.VisitLogInfo visitLogInfo, final IActionCallback iCallback) {
        HashMap<String, String> headers = new HashMap<>();

        // Only the inner VisitLogInfo is serialized, but the reply is parsed as the outer
        // VisitLogDTO type.
        String requestBody = new Gson().toJson(visitLogInfo);

        headers.put("Content-Type", HttpConstants.KEY_JSON_CONTENT_TYPE);

        try {
            ALApplicationContext.dataProvider.sendHttpRequest(mContext.getString(R.string.baseurl_portal) + saveVoipCallLog,
                    VisitLogDTO.class, HttpRequestType.POST, new IHttpCallback<VisitLogDTO>() {

                        @Override
                        public void onResponse(VisitLogDTO response) {
                            iCallback.onSuccess(response);
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            iCallback.onFailure(getErrorMessage(error));
                        }

                    }, TAG, true, headers, requestBody);

        } catch (Exception ex) {
            // Logged as an error and not sent to the callback, so onFailure is not called for this
            // path.
            ALLogger.error(TAG, "savevoipcallLog" + ex.toString());
        }
    }
}
