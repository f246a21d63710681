/*
 * Fetches data for the carer home screen from the portal: a dashboard summary for a set of
 * installations, a 31-day sleep summary, and home occupancy for a date range. Each method builds
 * the URL and its parameters, headers or body, and sends one request through the shared data
 * provider. The parsed response object, or an error message, goes to the given IActionCallback. If
 * the send call throws, the exception is only logged and the callback is never invoked.
 */
package com.lorbevan.alcarerapp.app.User.Controller;

import android.content.Context;
import android.util.Base64;

import com.android.volley.VolleyError;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Core.Controller.BaseController;
import com.lorbevan.alcarerapp.app.Core.Helper.ALApplicationContext;
import com.lorbevan.alcarerapp.app.Installation.ViewModel.Installation;
import com.lorbevan.alcarerapp.app.User.ViewModel.DashboardDTO;
import com.lorbevan.alcarerapp.app.User.ViewModel.HomeOccupancyDTO;
import com.lorbevan.alcarerapp.app.User.ViewModel.SleepStatusDTO;
import com.lorbevan.alcarerapp.sdk.common.Helpers.IActionCallback;
import com.lorbevan.alcarerapp.sdk.common.Helpers.TokenHelper;
import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;
import com.lorbevan.alcarerapp.sdk.common.RestAPI.HttpConstants;
import com.lorbevan.alcarerapp.sdk.common.RestAPI.HttpRequestType;
import com.lorbevan.alcarerapp.sdk.common.RestAPI.IHttpCallback;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class DashboardController extends BaseController {
    public static final String TAG = "DashboardController";
    /**
     * Ends with "?" because the installation ids are appended as a query string.
     */
    String dashboardUrl = "/api/dashboard/carer?";
    String SleepUrl= "/api/sleep/sleepsummary";
    String UserOccupancyUrl="/api/installationinfo/homeoccupancy";
    /**
     * Constructor
     * @param context application context
     */
    public DashboardController(Context context ) {
        super(context);
    }

    /**
     * Get dashboard details required for home screen
     * @param installationList installation list
     * @param iCallback    callback
     */
    public void getDashboardDetail(List<Installation> installationList, final IActionCallback iCallback) {
        // Each id adds "id[]=N&". For ids 5 and 7 the builder holds "id[]=5&id[]=7&", and the
        // trailing "&" is cut to give "id[]=5&id[]=7". An empty list gives an empty string, so the
        // URL then ends at "?".
        StringBuilder inst_id_str_sb = new StringBuilder();
        for(Installation installation : installationList)
        {
            inst_id_str_sb.append("id[]=");
            inst_id_str_sb.append(installation.realmGet$id());
            inst_id_str_sb.append("&");
        }

        /*Remove symbol "&" from last character, if any*/
        int inst_id_list_str_len = inst_id_str_sb.length();
        String inst_id_list_str = inst_id_list_str_len > 0 ? inst_id_str_sb.substring(0, (inst_id_list_str_len-1)) : "";

        try {

            ALApplicationContext.dataProvider.sendHttpRequest(mContext.getString(R.string.baseurl_portal) + dashboardUrl + inst_id_list_str, null, DashboardDTO.class
                    , HttpRequestType.GET, new IHttpCallback<DashboardDTO>() {
                        @Override
                        public void onResponse(DashboardDTO dashboardDTO) {
                            iCallback.onSuccess(dashboardDTO);
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            iCallback.onFailure(getErrorMessage(error));
                        }
                    }, TAG, true, null);
        } catch (Exception e) {
            // Only logged here; iCallback receives neither onSuccess nor onFailure when the send
            // call throws.
            ALLogger.error(TAG, "getDashboard: " + e.toString());
        }
    }
    /**
     * get sleep summary
     * @param installation_id  installation id
     * @param iCallback    callback
     */
    public void GetSleepSummary(final int installation_id,final IActionCallback iCallback ) {

        // Builds a Basic Authorization header from the stored login id and the session token,
        // which stands in the password position. It is Base64 encoded with NO_WRAP so the header
        // value has no line breaks.
        String userId = new TokenHelper().retrieveLoginID();
        String password = new TokenHelper().retrieveSessionToken();
        HashMap<String, String> headers = new HashMap<>();
        HashMap<String, String> params = new HashMap<>();
        headers.put("Authorization", "Basic " + Base64.encodeToString((userId + ":" + password).getBytes(Charset.defaultCharset()), Base64.NO_WRAP));
        params.put("installation_id", Integer.toString(installation_id));

        // Formats in the device's default time zone. end_date is today, and start_date is 31 days
        // before it, taken from the same calendar after the subtraction.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        params.put("end_date", simpleDateFormat.format(calendar.getTime()));

        calendar.add(Calendar.DATE, -31);
        params.put("start_date", simpleDateFormat.format(calendar.getTime()));

        try {
            ALApplicationContext.dataProvider.sendHttpRequest(mContext.getString(R.string.baseurl_portal) +
                    SleepUrl, params
                    , SleepStatusDTO.class, HttpRequestType.POST, new IHttpCallback<SleepStatusDTO>() {
                        @Override
                        public void onResponse(SleepStatusDTO sleepStatusDTO) {
                            iCallback.onSuccess(sleepStatusDTO);
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            iCallback.onFailure(getErrorMessage(error));
                        }
                    }, TAG, false, headers);
        } catch (Exception e) {
            ALLogger.info(TAG, "getSleepSchedule: " + e.toString());
        }
    }

    /**
     * get home occupancy
     * @param installation_id  installation id
     * @param iCallback    callback
     */
    public void GetUserHomeOccupancyDetails(final int installation_id, Date fromDate, Date toDate, final IActionCallback iCallback ) {

        HashMap<String, String> headers = new HashMap<>();

        headers.put("Content-Type", HttpConstants.KEY_JSON_CONTENT_TYPE);
        /*add body for service request*/
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String body = "{\"installation_id\": "+installation_id+",\"from_date\": \""+simpleDateFormat.format(fromDate)+
               "\",\"to_date\": \""+simpleDateFormat.format(toDate)+"\"}";
        System.out.println("message homeoccupancy body" +body);
        try {
            // This overload takes the body string as its last argument, sent together with the
            // Content-Type header set above, instead of a parameter map.
            ALApplicationContext.dataProvider.sendHttpRequest(mContext.getString(R.string.baseurl_portal) +
                    UserOccupancyUrl, HomeOccupancyDTO.class, HttpRequestType.POST,
                    new IHttpCallback<HomeOccupancyDTO>() {
                        @Override
                        public void onResponse(HomeOccupancyDTO onOccupancyDTO) {
                            iCallback.onSuccess(onOccupancyDTO);
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            iCallback.onFailure(getErrorMessage(error));
                        }
                    }, TAG, true, headers,body);
        } catch (Exception e) {
            ALLogger.info(TAG, "GetUserHomeOccupancyDetails: " + e.toString());
        }
    }
}
