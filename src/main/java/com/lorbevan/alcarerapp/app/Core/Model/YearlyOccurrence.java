/*
 * Realm-persisted, Gson-serialisable record of a yearly repeat: an every-N-years interval plus
 * month, week of month, day of week and day, linked to a gateway and a schedule by int ids. The
 * five schedule fields map to one- or two-letter JSON keys. scheduleId is exposed under its own
 * field name, while gatewayId has no @Expose and is left out when Gson serialises only exposed
 * fields. Realm's generated proxy reads and writes all seven fields through the
 * realmGet$/realmSet$ accessors.
 */
package com.lorbevan.alcarerapp.app.Core.Model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.YearlyOccurrenceRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.io.Serializable;

/**
 * Not Cloneable, so unlike WeeklyOccurrence it offers no clone().
 */
public class YearlyOccurrence extends RealmObject implements Serializable, YearlyOccurrenceRealmProxyInterface {

    public static final String COL_EVERY_N_YEAR = "EveryNYear";

    public static final String COL_MONTH = "Month";

    public static final String COL_WEEK_OF_MONTH = "WeekOfMonth";

    public static final String COL_DAY_OF_WEEK = "DayOfWeek";

    public static final String COL_DAY = "Day";

    public static final String COL_Gateway_ID = "gatewayId";

    public static final String COL_SCHEDULE_ID = "ScheduleId";

    @SerializedName("Y")
    @Expose
    public int everyNYear;

    @SerializedName("M")
    @Expose
    public int month;

    @SerializedName("WM")
    @Expose
    public int weekOfMonth;

    @SerializedName("DW")
    @Expose
    public int dayOfWeek;

    @SerializedName("D")
    @Expose
    public int day;

    public int gatewayId;

    @Expose
    public int scheduleId;

    /**
     * Binds a Realm-generated proxy to its Realm context. An instance built with new is no proxy
     * and skips this.
     */
    public YearlyOccurrence() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public static void deleteById(int id) {

    }

    public static YearlyOccurrence getByScheduleId(int scheduleId) {
        return null;
    }

    public void saveToDB() {
    }

    @Override
    public int realmGet$day() {
        return day;
    }

    @Override
    public int realmGet$dayOfWeek() {
        return dayOfWeek;
    }

    @Override
    public int realmGet$everyNYear() {
        return everyNYear;
    }

    @Override
    public int realmGet$gatewayId() {
        return gatewayId;
    }

    @Override
    public int realmGet$month() {
        return month;
    }

    @Override
    public int realmGet$scheduleId() {
        return scheduleId;
    }

    @Override
    public int realmGet$weekOfMonth() {
        return weekOfMonth;
    }

    @Override
    public void realmSet$day(int day) {
        this.day = day;
    }

    @Override
    public void realmSet$dayOfWeek(int dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    @Override
    public void realmSet$everyNYear(int everyNYear) {
        this.everyNYear = everyNYear;
    }

    @Override
    public void realmSet$gatewayId(int gatewayId) {
        this.gatewayId = gatewayId;
    }

    @Override
    public void realmSet$month(int month) {
        this.month = month;
    }

    @Override
    public void realmSet$scheduleId(int scheduleId) {
        this.scheduleId = scheduleId;
    }

    @Override
    public void realmSet$weekOfMonth(int weekOfMonth) {
        this.weekOfMonth = weekOfMonth;
    }
}
