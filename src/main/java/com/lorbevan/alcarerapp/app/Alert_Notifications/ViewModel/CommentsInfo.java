/*
 * One comment on an alert with its author and state; generation_time starts as "0" and stays so if
 * the JSON leaves it out.
 */
package com.lorbevan.alcarerapp.app.Alert_Notifications.ViewModel;

public class CommentsInfo {
    public String comment;
    public String generation_time = "0";
    public int state;
    public int user_id;
    public String user_name;
}
