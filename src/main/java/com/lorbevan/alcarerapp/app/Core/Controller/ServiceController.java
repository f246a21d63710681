/*
 * Fetches the service subscriptions for a set of installations with one GET request to the portal.
 * The parsed SubscribedServiceDTO, or an error message, goes to the caller's callback. Request
 * errors are translated by the inherited getErrorMessage. Any exception while building or sending
 * the request is logged and reported as the generic unknown error.
 */
package com.lorbevan.alcarerapp.app.Core.Controller;

import android.content.Context;

import com.android.volley.VolleyError;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Core.Helper.ALApplicationContext;
import com.lorbevan.alcarerapp.app.Core.ViewModel.SubscribedServiceDTO;
import com.lorbevan.alcarerapp.app.Installation.ViewModel.Installation;
import com.lorbevan.alcarerapp.sdk.common.Helpers.IActionCallback;
import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;
import com.lorbevan.alcarerapp.sdk.common.RestAPI.HttpRequestType;
import com.lorbevan.alcarerapp.sdk.common.RestAPI.IHttpCallback;

import java.util.List;

public class ServiceController extends BaseController {

    public final static String TAG = "ServiceController";

    String serviceSubscriptionUrl = "/api/servicesubscription/all?";

    public ServiceController(Context mContext) {
        super(mContext);
    }

    public void getSubscribedServices(IActionCallback iCallback, List<Installation> installations) {
        try {
            // Builds the query as repeated id[] parameters: ids 4 and 9 give id[]=4&id[]=9& before
            // the trailing ampersand is cut off.
            StringBuilder listBuffer = new StringBuilder();
            for (Installation installation : installations) {
                listBuffer.append("id[]=").append(installation.realmGet$id()).append("&");
            }

            // With an empty list the buffer is empty, so substring(0, -1) throws and the catch
            // block reports the generic failure without sending any request.
            String list = listBuffer.substring(0, listBuffer.length() - 1);

            ALApplicationContext.dataProvider.sendHttpRequest(mContext.getString(R.string.baseurl_portal) + serviceSubscriptionUrl + list, null, SubscribedServiceDTO.class, HttpRequestType.GET, new IHttpCallback<SubscribedServiceDTO>() {
                @Override
                public void onResponse(SubscribedServiceDTO response) {
                    iCallback.onSuccess(response);
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    iCallback.onFailure(getErrorMessage(error));
                }
            }, TAG, true, null);
        } catch (Exception e) {
            ALLogger.error(TAG, "getSubscribedServices: " + e.toString());
            iCallback.onFailure(mContext.getString(R.string.ERROR_BO_UNKNOWN_WITHOUT_CODE));
        }
    }

}
