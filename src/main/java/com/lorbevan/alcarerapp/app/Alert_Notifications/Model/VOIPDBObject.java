package com.lorbevan.alcarerapp.app.Alert_Notifications.Model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Database model class for storing VOIP call detail
 */

public class VOIPDBObject extends RealmObject {
    @PrimaryKey
    public String messageId;
    public long call_start_time;
    public long call_end_time;
    public int status;
    public String caller_name;
}
