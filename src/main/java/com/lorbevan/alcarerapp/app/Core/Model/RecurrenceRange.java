/*
 * Realm-stored, Gson-serializable range for a schedule's recurrence: an occurrence count and start
 * and end values held as longs, linked to a gateway by id.
 */
package com.lorbevan.alcarerapp.app.Core.Model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

import java.io.Serializable;

public class RecurrenceRange extends RealmObject implements Serializable {
    public static final String COL_SCHEDULE_ID = "ScheduleId";
    public static final String COL_OCCURRENCE = "Occurrences";
    public static final String COL_START_DATE = "StartDate";
    public static final String COL_END_DATE = "EndDate";
   public static final String COL_Gateway_ID="gatewayId";

    @Expose
    public int scheduleId;//id which is mapped with schedule

    @SerializedName("O")

    @Expose
    public int occurrence;//number of occurrence


    /**
     * The JSON keys are "SD" and "ED", and both values are kept as raw longs with no conversion in
     * this class.
     */
    @Expose
    @SerializedName("SD")
    public long startDate;


    @Expose
    @SerializedName("ED")
    public long endDate;

    /**
     * Not exposed to Gson, so it must be assigned locally.
     */
    public int gatewayId;

    public RecurrenceRange() {
    }

    /**
     * Returns the field directly, without going through any other accessor.
     */
    public long realmGet$startDate() {
        return startDate;
    }

    public void saveToDB() {

    }

    public static void deleteById(int id) {

    }


    public static RecurrenceRange getByScheduleId(int schedule_id){

        return null;
    }
}
