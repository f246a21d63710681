/*
 * Reads and writes a stored GPS accuracy value per installation client id in the app's Realm
 * database. GetInstallationAccuracy returns the accuracy of the first matching record, or 0 when
 * none matches or the lookup fails; SaveInstallationAccuracy inserts or replaces a record. Both
 * open a realm from RealmUtil, work inside a transaction and close it, and on an exception log it
 * and close the realm for the current thread.
 */
package com.lorbevan.alcarerapp.app.QualityCareAssured.Model;

import com.lorbevan.alcarerapp.app.Core.Database.Realm.RealmUtil;
import com.lorbevan.alcarerapp.app.QualityCareAssured.ViewModel.GPSAccuracy;
import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;

import io.realm.Realm;

public class GeofenceManager {

    private final String TAG = GeofenceManager.class.getSimpleName();

    public float GetInstallationAccuracy(String installationClientId) {
        float accuracy = 0;
        try {
            Realm realm = RealmUtil.realm();

            realm.beginTransaction();
            GPSAccuracy gpsAccuracy = realm.where(GPSAccuracy.class).equalTo("installationClientId", installationClientId).findFirst();
            if (gpsAccuracy != null)
                accuracy = gpsAccuracy.realmGet$accuracy();
            realm.commitTransaction();
            RealmUtil.close(realm);

        } catch (Exception e) {
            e.printStackTrace();
            ALLogger.error(TAG, e.getMessage(), e);
            // The realm variable is scoped to the try block, so the failure path closes by thread
            // id instead of by reference.
            RealmUtil.closeRealm(RealmUtil.getThreadId());
        }
        return accuracy;
    }

    public void SaveInstallationAccuracy(GPSAccuracy accuracy) {
        try {
            Realm realm = RealmUtil.realm();

            realm.beginTransaction();
            // copyToRealmOrUpdate inserts a new record or overwrites the one with the same primary
            // key, so saving one installation twice leaves a single record.
            realm.copyToRealmOrUpdate(accuracy);
            realm.commitTransaction();
            RealmUtil.close(realm);

        } catch (Exception e) {
            e.printStackTrace();
            ALLogger.error(TAG, e.getMessage(), e);
            RealmUtil.closeRealm(RealmUtil.getThreadId());
        }
    }
}
