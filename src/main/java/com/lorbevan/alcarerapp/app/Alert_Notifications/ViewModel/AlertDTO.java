/*
 * Plain holder for one alert row in a list, with no annotations, so Gson matches each JSON key to
 * the field name exactly.
 */
package com.lorbevan.alcarerapp.app.Alert_Notifications.ViewModel;

public class AlertDTO {
    public int id;
    public int parameter_type;
    public String name;
    public long notify_time;
    public long restoration_time;
    public int ack_user_id;
    public String ack_user;
    public int status;
    public String message;
    public String followup_message;
    public int removalStatus;
    public int alarmdetail_id;
}
