/*
 * Stores, queries and deletes VOIPDBObject call records in Realm. Each method opens a Realm from
 * RealmUtil and closes it with RealmUtil.close. On any exception it logs the error, passes the
 * current thread id to RealmUtil.closeRealm, and returns false or null. The query copies results
 * out of Realm before closing, so the returned objects stay usable.
 */
package com.lorbevan.alcarerapp.app.Alert_Notifications.Model;

import com.lorbevan.alcarerapp.app.Core.Database.Realm.RealmUtil;
import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.util.List;

/**
 * Class responsible for call message operations in DB
 */
public class VOIPDBManager {
    private static String TAG = VOIPDBManager.class.getSimpleName();

    public boolean SaveCallDetail(VOIPDBObject object) {
        try {
            Realm realm = RealmUtil.realm();
            realm.beginTransaction();
            if (object != null)
                realm.copyToRealmOrUpdate(object);
            realm.commitTransaction();
            RealmUtil.close(realm);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            ALLogger.error(TAG, e.getMessage(), e);
            RealmUtil.closeRealm(RealmUtil.getThreadId());
        }
        return false;
    }

    public List<VOIPDBObject> getCallList(long fromTime, long toTime,int type) {
        try{
            Realm realm = RealmUtil.realm();
            // Both bounds are inclusive: with fromTime 100 and toTime 200, calls starting at 100,
            // 150 or 200 match, provided status equals type.
            RealmQuery<VOIPDBObject> query = realm.where(VOIPDBObject.class).
                    lessThanOrEqualTo("call_start_time", toTime).
                    greaterThanOrEqualTo("call_start_time",  fromTime)
                    .equalTo("status",type);
            List<VOIPDBObject> calls = null;
            if(query!= null)
                calls = realm.copyFromRealm(query.findAll());
            RealmUtil.close(realm);
            return calls;
        }catch (Exception e) {
            e.printStackTrace();
            ALLogger.error(TAG, e.getMessage(), e);
            RealmUtil.closeRealm(RealmUtil.getThreadId());
        }
      return null;
    }

    public boolean deleteVOIPMessage(String messageId) {
        try {
            Realm realm = RealmUtil.realm();
            realm.beginTransaction();
            // Every row with this messageId is removed; when none match, nothing is deleted and
            // the method still returns true.
            realm.where(VOIPDBObject.class).equalTo("messageId", messageId).findAll().
                    deleteAllFromRealm();
            realm.commitTransaction();
            RealmUtil.close(realm);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            ALLogger.error(TAG, e.getMessage(), e);
            RealmUtil.closeRealm(RealmUtil.getThreadId());
        }
        return false;
    }
}
