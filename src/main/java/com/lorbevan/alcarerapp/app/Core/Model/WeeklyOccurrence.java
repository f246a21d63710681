/*
 * Realm-persisted, Gson-serialisable record of a weekly repeat: a day of the week and an
 * every-N-weeks interval, tied to a gateway and a schedule by plain int ids. Realm's generated
 * proxy reaches the four fields through the realmGet$/realmSet$ accessors. Only the two @Expose
 * fields carry the short JSON keys.
 */
package com.lorbevan.alcarerapp.app.Core.Model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.WeeklyOccurrenceRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.io.Serializable;

public class WeeklyOccurrence extends RealmObject implements Cloneable, Serializable,
        WeeklyOccurrenceRealmProxyInterface {

    public static final String COL_EVERY_N_WEEK = "EveryNWeek";

    public static final String COL_DAY_OF_WEEK = "DayOfWeek";

    public static final String COL_Gateway_ID = "gatewayId";

    public static final String COL_SCHEDULE_ID = "ScheduleId";

    @SerializedName("DW")
    @Expose
    public int dayOfWeek;

    @SerializedName("ENW")
    @Expose
    public int everyNWeek;

    public int gatewayId;

    public int scheduleId;

    /**
     * When Realm builds this as a managed proxy subclass, the injection binds it to its Realm
     * context. A plain new WeeklyOccurrence is not a proxy and skips it.
     */
    public WeeklyOccurrence() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Shallow copy through Object.clone, which is enough because every field is an int.
     * Implementing Cloneable keeps it from throwing CloneNotSupportedException.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public static void deleteById(int id) {
    }

    public void saveToDB() {
    }

    public static WeeklyOccurrence getByScheduleId(int scheduleId) {
        return null;
    }

    @Override
    public int realmGet$dayOfWeek() {
        return dayOfWeek;
    }

    @Override
    public int realmGet$everyNWeek() {
        return everyNWeek;
    }

    @Override
    public int realmGet$gatewayId() {
        return gatewayId;
    }

    @Override
    public int realmGet$scheduleId() {
        return scheduleId;
    }

    @Override
    public void realmSet$dayOfWeek(int dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    @Override
    public void realmSet$everyNWeek(int everyNWeek) {
        this.everyNWeek = everyNWeek;
    }

    @Override
    public void realmSet$gatewayId(int gatewayId) {
        this.gatewayId = gatewayId;
    }

    @Override
    public void realmSet$scheduleId(int scheduleId) {
        this.scheduleId = scheduleId;
    }
}
