/*
 * Summarises one date's sleep: score, duration, deep, light, awake, rem and interruption counts,
 * plus start and end times.
 */
package com.lorbevan.alcarerapp.app.User.ViewModel;

public class SleepSummaryInfo {

    public String sleep_date;
    public int score, duration, deep, light, awake, rem, predicted, interrupt;
    public String start_time, end_time;
    public boolean isEmpty;

    public SleepSummaryInfo() {

    }

    /**
     * Builds a placeholder for a date with only isEmpty set; all counts stay zero.
     */
    public SleepSummaryInfo(String sleep_date, boolean isEmpty) {
        this.sleep_date = sleep_date;
        this.isEmpty = isEmpty;
    }
}
