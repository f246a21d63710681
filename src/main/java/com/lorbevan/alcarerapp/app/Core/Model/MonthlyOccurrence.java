/*
 * Realm-stored, Gson-serializable monthly repeat rule for a schedule: the month interval, day of
 * month, day of week and week of month, linked to a gateway by id.
 */
package com.lorbevan.alcarerapp.app.Core.Model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

import java.io.Serializable;

public class MonthlyOccurrence extends RealmObject implements Serializable {

    public static final String COL_SCHEDULE_ID = "ScheduleId";
    public static final String COL_EVERY_N_MONTH = "EveryNMonth";
    public static final String COL_DAY = "Day";
    public static final String COL_DAY_OF_WEEK = "DayOfWeek";
    public static final String COL_WEEK_OF_MONTH = "WeekOfMonth";

    public static final String COL_Gateway_ID="gatewayId";
    @Expose
    public int scheduleId;//id which is mapped with schedule

    /**
     * Read from key "M"; unlike the other fields, it carries no comment on its meaning.
     */
    @SerializedName("M")

    @Expose
    public int everyNMonth;


    @Expose
    @SerializedName("D")
    public int day;//day of month


    @Expose
    @SerializedName("DW")
    public int dayOfWeek;//day of week


    @Expose
    @SerializedName("WM")
    public int weekOfMonth;//week of month

    /**
     * Not exposed, so Gson leaves it at 0 when parsing and it must be set locally.
     */
    public int gatewayId;//id which is mapped with gateway

    public MonthlyOccurrence() {
    }

    public void saveToDB() {


    }

    public static void deleteById(int id) {


    }

    public static MonthlyOccurrence getByScheduleId(int schedule_id) {
        return null;
    }
}
