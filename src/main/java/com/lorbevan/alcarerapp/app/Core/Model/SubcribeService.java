/*
 * Reads and replaces the stored list of subscribed services kept as SubcribeServiceInfo rows in
 * Realm. Each read opens a Realm through RealmUtil, queries it, detaches the rows with
 * copyFromRealm so they stay usable once it is closed, and closes it; an exception is logged and
 * gives null, or false for isServiceSubscribed. SaveSubcribeServiceList clears the stored rows,
 * then inserts the new list and reports through a callback.
 */
package com.lorbevan.alcarerapp.app.Core.Model;

import com.lorbevan.alcarerapp.app.Core.Database.Realm.RealmUtil;
import com.lorbevan.alcarerapp.app.Core.ViewModel.SubscribedServiceDTO;
import com.lorbevan.alcarerapp.sdk.common.Helpers.IActionCallback;
import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;

public class SubcribeService {
    private static final String TAG = "SubcribeService";

    /**
     * Returns detached rows for one installation, an empty list when none match, or null when the
     * query throws.
     */
    public List<SubcribeServiceInfo> GetSubcribeServicesList(int installation_id) {
        List<SubcribeServiceInfo> data = null;
        try {
            Realm realm = RealmUtil.realm();
            RealmResults<SubcribeServiceInfo> result = realm.where(SubcribeServiceInfo.class).equalTo("installation_id",installation_id)
                    .findAll();
            data = realm.copyFromRealm(result);
            RealmUtil.close(realm);
        } catch (Exception ex) {
            ex.printStackTrace();
            ALLogger.error(TAG, ex.getMessage(), ex);
        }
        return data;
    }

    public List<SubcribeServiceInfo> GetAllSubcribeServicesList() {
        List<SubcribeServiceInfo> data = null;
        try {
            Realm realm = RealmUtil.realm();
            RealmResults<SubcribeServiceInfo> result = realm.where(SubcribeServiceInfo.class).findAll();
            data = realm.copyFromRealm(result);
            RealmUtil.close(realm);
        } catch (Exception ex) {
            ex.printStackTrace();
            ALLogger.error(TAG, ex.getMessage(), ex);
        }
        return data;
    }

    /**
     * Works on the caller's Realm and leaves it open; deleteAllFromRealm needs the caller to be
     * inside a write transaction.
     */
    public void deleteAllSubcribeService(Realm realm) {
        try {
            RealmResults<SubcribeServiceInfo> result = realm.where(SubcribeServiceInfo.class).findAll();
            if (result != null)
                result.deleteAllFromRealm();
        } catch (Exception ex) {
            ex.printStackTrace();
            ALLogger.error(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * The outcome arrives only through the callback: onSuccess(true) when the insert finishes or
     * there was nothing to insert, onFailure("false") on an error. The return value is false on
     * every path.
     */
    public boolean SaveSubcribeServiceList(final SubscribedServiceDTO subcribeDTO,
                                           final IActionCallback callback) {
        Realm realm = null;
        try {
            realm = RealmUtil.realm();
            realm.beginTransaction();
            // The old rows are removed inside the write transaction opened just above and
            // committed with it.
            deleteAllSubcribeService(realm);
            if (subcribeDTO != null && subcribeDTO.params != null &&
                    subcribeDTO.params.size() > 0) {
                realm.executeTransactionAsync(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        // copyToRealmOrUpdate matches rows on the primary key subscription_id, so
                        // entries sharing an id end up as one row.
                        realm.copyToRealmOrUpdate(subcribeDTO.params);
                    }
                }, new Realm.Transaction.OnSuccess() {
                    @Override
                    public void onSuccess() {
                        callback.onSuccess(true);
                    }
                }, new Realm.Transaction.OnError() {
                    @Override
                    public void onError(Throwable error) {
                        callback.onFailure("false");
                    }
                });
            }
            realm.commitTransaction();
            if (subcribeDTO == null || subcribeDTO.params == null || subcribeDTO.params.isEmpty()) {
                // nothing to add: the old rows are gone
                callback.onSuccess(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ALLogger.error(TAG, ex.getMessage(), ex);
            callback.onFailure("false");
        } finally {
            if (realm != null)
                RealmUtil.close(realm);
        }
        return false;
    }

    /**
     * True when one row matches both the service and the installation; the query's field names
     * must match SubcribeServiceInfo's fields.
     */
    public boolean isServiceSubscribed(int serviceId, int installationId) {
        try {
            Realm realm = RealmUtil.realm();

            SubcribeServiceInfo result = realm.where(SubcribeServiceInfo.class)
                    .equalTo("service_id", serviceId)
                    .equalTo("installation_id", installationId).findFirst();
            boolean flag = result != null;
            RealmUtil.close(realm);
            return flag;
        } catch (Exception ex) {
            ex.printStackTrace();
            ALLogger.error(TAG, ex.getMessage(), ex);
        }
        return false;
    }
}
