/*
 * Stores one target of a schedule in Realm: the id of the schedule it belongs to, an object id, a
 * gateway id and a free-form parameters string. Schedule keeps these in its listTarget, and
 * Schedule.compareSchedule compares the first target's parameters to detect duplicate schedules.
 */
package com.lorbevan.alcarerapp.app.Core.Model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.ScheduleTargetRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.io.Serializable;

/**
 * Schedule Target class which represents the Schedule Target object
 */
public class ScheduleTarget extends RealmObject implements Serializable, ScheduleTargetRealmProxyInterface {
    public static final String TABLE_NAME = "ScheduleTarget";
    public static final String COL_SCHEDULE_ID = "ScheduleId";
    public static final String COL_OBJECT_ID = "ObjectId";
    public static final String COL_SERVICE_ID = "ServiceId";
    public static final String COL_HANDLER_ID = "HandlerId";
    public static final String COL_PARAMETERS = "Parameters";
    public static final String COL_Gateway_ID = "gatewayId";



    /**
     * Links the target back to its schedule by id; of these fields only objectId carries Gson
     * annotations.
     */
    private int scheduleId;

    public int gatewayId ;

    @SerializedName("OI")
    @Expose
    private int objectId;
    public String parameters;
    /**
     * Starts parameters as an empty string, so code reading it, such as compareSchedule, gets a
     * string until it is set.
     */
    public ScheduleTarget()
    {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$parameters("");
    }

    /**
     * Same proxy setup and empty parameters as the no-argument constructor, then records both ids
     * through the realmSet$ methods so a proxy subclass receives them.
     */
    public ScheduleTarget(int scheduleId, int objectId) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$parameters("");
        this.realmSet$scheduleId(scheduleId);
        this.realmSet$objectId(objectId);
    }

    public void saveToDB(){
    }

    public static RealmList<ScheduleTarget> getByScheduleId(int scheduleId)
    {
        return null;
    }
    public  int getScheduleId() {
        return  this.realmGet$scheduleId();
    }

    public void setScheduleId(int scheduleId) {
        this.realmSet$scheduleId(scheduleId);
    }

    public int getObjectId() {
        return  this.realmGet$objectId();
    }

    public void setObjectId(int objectId) {
        this.realmSet$objectId(objectId);
    }

    public static void deleteByScheduleId(int scheduleId)
    {

    }

    /**
     * These accessors back the proxy interface with the plain fields; the public getters and
     * setters route through them.
     */
    @Override
    public int realmGet$gatewayId() {
        return gatewayId;
    }

    @Override
    public int realmGet$objectId() {
        return objectId;
    }

    @Override
    public String realmGet$parameters() {
        return parameters;
    }

    @Override
    public int realmGet$scheduleId() {
        return scheduleId;
    }

    @Override
    public void realmSet$gatewayId(int gatewayId) {
        this.gatewayId = gatewayId;
    }

    @Override
    public void realmSet$objectId(int objectId) {
        this.objectId = objectId;
    }

    @Override
    public void realmSet$parameters(String parameters) {
        this.parameters = parameters;
    }

    @Override
    public void realmSet$scheduleId(int scheduleId) {
        this.scheduleId = scheduleId;
    }

}
