/*
 * Realm model for one stored VOIP call, keyed by messageId, holding start and end times, a status
 * code and the caller name. Each realmGet$/realmSet$ pair reads or writes its public field
 * directly to satisfy the proxy interface.
 */
package com.lorbevan.alcarerapp.app.Alert_Notifications.Model;

import io.realm.RealmObject;
import io.realm.VOIPDBObjectRealmProxyInterface;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

/**
 * Database model class for storing VOIP call detail
 */

public class VOIPDBObject extends RealmObject implements VOIPDBObjectRealmProxyInterface {
    /**
     * Primary key: VOIPDBManager upserts and deletes rows by this value.
     */
    @PrimaryKey
    public String messageId;
    public long call_start_time;
    public long call_end_time;
    /**
     * Matched exactly against the type argument of VOIPDBManager.getCallList.
     */
    public int status;
    public String caller_name;

    public VOIPDBObject() {
        // Only proxy instances get their object context injected; a plain instance built with new
        // skips this step.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Override
    public String realmGet$messageId() {
        return messageId;
    }

    @Override
    public void realmSet$messageId(String messageId) {
        this.messageId = messageId;
    }

    @Override
    public int realmGet$status() {
        return status;
    }

    @Override
    public void realmSet$status(int status) {
        this.status = status;
    }

    @Override
    public String realmGet$caller_name() {
        return caller_name;
    }

    @Override
    public void realmSet$caller_name(String caller_name) {
        this.caller_name = caller_name;
    }

    @Override
    public long realmGet$call_start_time() {
        return call_start_time;
    }

    @Override
    public void realmSet$call_start_time(long call_start_time) {
        this.call_start_time = call_start_time;
    }

    @Override
    public long realmGet$call_end_time() {
        return call_end_time;
    }

    @Override
    public void realmSet$call_end_time(long call_end_time) {
        this.call_end_time = call_end_time;
    }
}
