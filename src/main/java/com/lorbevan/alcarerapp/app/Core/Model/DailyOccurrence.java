/*
 * Realm-stored, Gson-serializable daily repeat rule for a schedule, linked to a gateway by id. The
 * JSON maps only the repeat interval, under key "END". The one lookup reads the first stored row
 * with a matching schedule id through the Realm that RealmUtil.realm() returns.
 */
package com.lorbevan.alcarerapp.app.Core.Model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lorbevan.alcarerapp.app.Core.Database.Realm.RealmUtil;
import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;

import io.realm.Realm;
import io.realm.RealmObject;

import java.io.Serializable;

public class DailyOccurrence extends RealmObject implements Serializable {
    public static final String COL_SCHEDULE_ID = "ScheduleId";
    public static final String COL_EVERY_N_DAY = "EveryNDay";
    public static final String COL_Gateway_ID="gatewayId";
    private static String TAG = "DailyOccurrence";

    public int scheduleId;//id which is mapped with schedule

    @SerializedName("END")
    @Expose
    public int everyNDay;//day after which schedule will repeat


    public int gatewayId;//id which is mapped with gateway

    public static void deleteById(int id) {

    }

    public void saveToDB() {

    }



    public static DailyOccurrence getByScheduleId(int schedule_id){
        DailyOccurrence dailyOccurrence = null;
        try {
            Realm realm = RealmUtil.realm();
            // Filters on the Java field name scheduleId, not the COL_SCHEDULE_ID string, and
            // findFirst yields null when no row matches.
            dailyOccurrence = realm.where(DailyOccurrence.class).equalTo("scheduleId",schedule_id).findFirst();
        } catch (Exception e) {
            // Any failure, including obtaining the Realm, is printed and logged and the method
            // returns null, so callers get null both for no match and for an error.
            e.printStackTrace();
            ALLogger.error(TAG, e.getMessage(), e);
        }

        return dailyOccurrence;
    }
}
