/*
 * Fetches installation data from the portal REST API over HTTP GET and hands either the parsed
 * result or an error message to the caller's callback. Each method builds its URL from the portal
 * base URL string resource plus a fixed path and sends it through the application's shared data
 * provider. A Volley error is mapped to text with BaseController's getErrorMessage.
 */
package com.lorbevan.alcarerapp.app.Installation.Controller;

import android.content.Context;

import com.android.volley.VolleyError;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Core.Controller.BaseController;
import com.lorbevan.alcarerapp.app.Core.Helper.ALApplicationContext;
import com.lorbevan.alcarerapp.app.Installation.ViewModel.InstallationInfo;
import com.lorbevan.alcarerapp.app.User.Controller.LoginController;
import com.lorbevan.alcarerapp.app.ViewModel.InstallationDetails;
import com.lorbevan.alcarerapp.sdk.common.Helpers.IActionCallback;
import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;
import com.lorbevan.alcarerapp.sdk.common.RestAPI.HttpRequestType;
import com.lorbevan.alcarerapp.sdk.common.RestAPI.IHttpCallback;

public class InstallationController extends BaseController {
    /**
     * The tag takes LoginController's simple name, so log lines and requests tagged here appear
     * under that name rather than this class's.
     */
    public static final String TAG = LoginController.class.getSimpleName();
    /**
     * Relative paths appended to the portal base URL; urlDetail also gets an id query parameter.
     */
    String url = "/api/installationinfo";
    String urlDetail = "/api/installation";


    public InstallationController(final Context context) {
        super(context);
    }



    public void getInstallation(String installationId,String signature, final IActionCallback iCallback) {
        try {
            String url_call = mContext.getString(R.string.baseurl_portal) + this.url;
            ALApplicationContext.dataProvider.sendHttpRequest(url_call, null, InstallationInfo.class,
                    HttpRequestType.GET, new IHttpCallback<InstallationInfo>() {
                        @Override
                        public void onResponse(final InstallationInfo response) {
                            iCallback.onSuccess(response);
                        }

                        @Override
                        public void onErrorResponse(final VolleyError error) {
                            iCallback.onFailure(getErrorMessage(error));

                        }
                    }, TAG, true, null);
        } catch (Exception e) {
            // Exceptions raised while building or sending the request are only logged, and the
            // callback then receives neither success nor failure, so a caller waiting on it gets
            // no reply.
            ALLogger.info(TAG, "getInstallation: " + e.toString());

        }
    }

    public void getInstallationDetail(final IActionCallback iCallback, int InstlationId) {
        try {
            // For an id of 42, the request goes to the base URL followed by
            // /api/installation?id=42.
            String url_call = mContext.getString(R.string.baseurl_portal) + this.urlDetail + "?id=" + InstlationId;
            ALApplicationContext.dataProvider.sendHttpRequest(url_call, null, InstallationDetails.class,
                    HttpRequestType.GET, new IHttpCallback<InstallationDetails>() {
                        @Override
                        public void onResponse(final InstallationDetails response) {

                            iCallback.onSuccess(response);
                        }

                        @Override
                        public void onErrorResponse(final VolleyError error) {
                            iCallback.onFailure(getErrorMessage(error));

                        }
                    }, TAG, true, null);
        } catch (Exception e) {
            // Logged with the same prefix as getInstallation, so log lines from the two methods
            // look alike.
            ALLogger.info(TAG, "getInstallation: " + e.toString());

        }
    }




}
