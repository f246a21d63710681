/*
 * One report row of preformatted time strings; actual times and user_name stay null when no
 * attendance matched.
 */
package com.lorbevan.alcarerapp.app.QualityCareAssured.ViewModel;

public class AttendanceReport {
    public String schedule_start_time;
    public String schedule_end_time;
    public String actual_start_time;
    public String actual_end_time;

    public String user_name;
}
