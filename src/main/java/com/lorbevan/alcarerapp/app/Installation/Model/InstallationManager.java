/*
 * Reads and replaces the stored Installation records in Realm. Each read opens a Realm and runs a
 * query, then copies the results out with copyFromRealm so they stay usable after the Realm is
 * closed. If anything throws, the read logs, closes the thread's Realm and returns null. The id
 * helpers flatten such a query into an int array. SaveInstallationList swaps the whole table
 * asynchronously and reports its outcome through its callback.
 */
package com.lorbevan.alcarerapp.app.Installation.Model;

import com.lorbevan.alcarerapp.app.Core.Database.Realm.RealmUtil;
import com.lorbevan.alcarerapp.app.Installation.ViewModel.Installation;
import com.lorbevan.alcarerapp.sdk.common.Helpers.IActionCallback;
import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;

import io.realm.Realm;

import java.util.Arrays;
import java.util.List;

public class InstallationManager {
    private static final String TAG = "InstallationInfo";

    /**
     * Returns every stored installation as detached copies; an empty table gives an empty list,
     * and a Realm error gives null.
     */
    public List<Installation> GetInstallationList() {
        List<Installation> installations = null;
        try {
            Realm db = RealmUtil.realm();
            installations = db.copyFromRealm(db.where(Installation.class).findAll());
            RealmUtil.close(db);
        } catch (Exception e) {
            e.printStackTrace();
            ALLogger.error(TAG, e.getMessage(), e);
            RealmUtil.closeRealm(RealmUtil.getThreadId());
        }
        return installations;
    }

    /** Get List Installation filtered by clientId */
    public List<Installation> GetInstallationListByClientId(String[] clientIds) {
        List<Installation> installations = null;
        try {
            Realm db = RealmUtil.realm();
                // Only rows whose clientId equals one of clientIds are returned, and a client
                // listed twice does not duplicate its rows.
                installations = db.copyFromRealm(db.where(Installation.class)
                        .in("clientId", clientIds)
                        .findAll());
            RealmUtil.close(db);
        } catch (Exception e) {
            e.printStackTrace();
            ALLogger.error(TAG, e.getMessage(), e);
            RealmUtil.closeRealm(RealmUtil.getThreadId());
        }
        return installations;
    }

    /**
     * Returns the ids of the given clients' installations in query order. For example, two matches
     * with ids 4 and 9 give {4, 9}. Zero matches or a Realm error give null rather than an empty
     * array.
     */
    public int[] GetAllInstallationIds(String[] clientIds) {
        List<Installation> installations = null;
        int[] InstallationIds = null;
        try {
            Realm db = RealmUtil.realm();
            installations = db.copyFromRealm(db.where(Installation.class)
                            .in("clientId", clientIds)
                            .findAll()
            );
            RealmUtil.close(db);
        } catch (Exception e) {
            e.printStackTrace();
            ALLogger.error(TAG, e.getMessage(), e);
            RealmUtil.closeRealm(RealmUtil.getThreadId());
        }
        if (installations != null) {
            // The array is allocated only for a non-empty list, and the loop then writes exactly
            // size entries by advancing indx.
            if (installations.size() > 0)
                InstallationIds = new int[installations.size()];
            int indx = 0;
            for (Installation installation : installations) {
                InstallationIds[indx] = installation.getId();
                indx++;
            }
        }
        return InstallationIds;
    }

    /**
     * Works like the filtered overload but over every stored installation; an empty table also
     * yields null.
     */
    public int[] GetAllInstallationIds() {
        List<Installation> installations = null;
        int[] InstallationIds = null;
        try {
            Realm db = RealmUtil.realm();
            installations = db.copyFromRealm(
                    db.where(Installation.class).findAll()
            );
            RealmUtil.close(db);
        } catch (Exception e) {
            e.printStackTrace();
            ALLogger.error(TAG, e.getMessage(), e);
            RealmUtil.closeRealm(RealmUtil.getThreadId());
        }
        if (installations != null) {
            if (installations.size() > 0)
                InstallationIds = new int[installations.size()];
            int indx = 0;
            for (Installation installation : installations) {
                InstallationIds[indx] = installation.getId();
                indx++;
            }
        }
        return InstallationIds;
    }

    /** Get List Installation filtered by Installation IDs */
    public List<Installation> GetInstallationList(Integer[] InstallationIds) {
        List<Installation> installations = null;
        try {
            Realm db = RealmUtil.realm();
            // Filters on the id field; the boxed Integer array is passed straight to Realm's in
            // query.
            installations = db.copyFromRealm(db.where(Installation.class)
                    .in("id", InstallationIds)
                    .findAll());
            RealmUtil.close(db);
        } catch (Exception e) {
            e.printStackTrace();
            ALLogger.error(TAG, e.getMessage(), e);
            RealmUtil.closeRealm(RealmUtil.getThreadId());
        }
        return installations;
    }

    /**
     * Replaces all stored installations with the given array in a Realm background transaction.
     * Success calls callback.onSuccess(true), and any transaction error calls callback.onFailure
     * with the text false. Callers act on the callback to learn the outcome.
     */
    public boolean SaveInstallationList(final Installation[] installations, final IActionCallback callback) {
        boolean isInstallationListSaved = false;
        try {
            Realm db = RealmUtil.realm();
            db.executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    //delete all existing data
                    realm.where(Installation.class).findAll().deleteAllFromRealm();
                    //add latest data
                    if (installations != null) {
                        // A null or empty array still clears the table, leaving no installations
                        // stored.
                        if (installations.length > 0)
                            realm.copyToRealmOrUpdate(Arrays.asList(installations));
                    }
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
            // Closing here releases only this thread's instance; the async transaction works on
            // its own Realm, the one passed in as realm.
            RealmUtil.close(db);
        } catch (Exception e) {
            e.printStackTrace();
            ALLogger.error(TAG, e.getMessage(), e);
            RealmUtil.closeRealm(RealmUtil.getThreadId());
        }

        return isInstallationListSaved;
    }
}
