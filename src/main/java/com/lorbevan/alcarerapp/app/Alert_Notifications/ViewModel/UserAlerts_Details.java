/*
 * Response carrying the ServiceResponse status and the full detail of one alert, including its
 * comment history and whether the user can restore it.
 */
package com.lorbevan.alcarerapp.app.Alert_Notifications.ViewModel;

import com.lorbevan.alcarerapp.app.Core.ViewModel.ServiceResponse;

public class UserAlerts_Details {
    public ServiceResponse serviceResponse;
    public AlertDetailDTO params;

    public static class AlertDetailDTO {
        public int installation_id;
        public int parameter_id;
        public int parameter_type;
        public String name;
        /**
         * Boxed Integer unlike the other numeric fields, so it is null when the JSON omits it
         * rather than 0.
         */
        public Integer extern_id;
        public long notify_time;
        public long restoration_time;
        public int ack_user_id;
        public String ack_user;
        public int status;
        public String message;
        public String followup_message;
        public int alarmdetail_status;
        /**
         * Comment entries for this alert; null if the key is missing.
         */
        public CommentsInfo[] comments;
        public boolean can_user_restore;
    }
}
