/*
 * Keeps the comfort modes of the installation last fetched (/api/comfortmodes) in Realm and reads
 * them back. The read methods copy results out with copyFromRealm and return null when Realm
 * fails.
 */
package com.lorbevan.alcarerapp.app.Comfort.Model;

import com.lorbevan.alcarerapp.app.Core.Database.Realm.RealmUtil;
import com.lorbevan.alcarerapp.sdk.common.Helpers.IActionCallback;
import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;

import io.realm.Realm;

import java.util.List;

public class CarerMode {
    /**
     * Log tag for every error below.
     */
    private static final String TAG = "CarerMode";

    /**
     * Replaces the stored modes with those of modeDTO in one transaction, so a failed write keeps
     * the old ones; the outcome reaches callback as onSuccess(true) or onFailure("false").
     */
    public void SaveModeList(final ModeDTO modeDTO, final IActionCallback callback) {
        // Starts as null so finally closes only a Realm that was actually opened.
        Realm realm = null;
        try {
            realm = RealmUtil.realm();
            // The transaction runs on Realm's background thread; the success and error callbacks
            // come back on this Realm's thread.
            realm.executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    // Clears every stored mode, of any installation, before writing; a null
                    // modeDTO or empty params therefore leaves no modes stored.
                    realm.where(ModesInfo.class).findAll().deleteAllFromRealm();
                    // copyToRealmOrUpdate matches records on the primary key id, so repeated ids
                    // overwrite rather than fail.
                    if (modeDTO != null && modeDTO.params != null && modeDTO.params.size() > 0)
                        realm.copyToRealmOrUpdate(modeDTO.params);
                }
            }, new Realm.Transaction.OnSuccess() {
                @Override
                public void onSuccess() {
                    callback.onSuccess(true);
                }
            }, new Realm.Transaction.OnError() {
                @Override
                public void onError(Throwable error) {
                    // The error itself is not passed on; the callback only ever gets the text
                    // "false".
                    callback.onFailure("false");
                }
            });
        } catch (Exception ex) {
            // An exception while opening Realm or starting the transaction is only logged;
            // callback then gets neither onSuccess nor onFailure.
            ex.printStackTrace();
            ALLogger.error(TAG, ex.getMessage(), ex);
        } finally {
            if (realm != null)
                RealmUtil.close(realm);
        }
    }

    /**
     * copyFromRealm gives detached objects that stay usable after the Realm closes; an empty store
     * gives an empty list, and null comes only from an exception.
     */
    public List<ModesInfo> GetModesList() {
        List<ModesInfo> data = null;
        try {
            Realm realm = RealmUtil.realm();
            data = realm.copyFromRealm(realm.where(ModesInfo.class).findAll());
            RealmUtil.close(realm);
        } catch (Exception ex) {
            ex.printStackTrace();
            ALLogger.error(TAG, ex.getMessage(), ex);
        }
        return data;
    }

    public ModesInfo GetModeBasedOnModeId(int modeId) {
        ModesInfo data = null;
        try {
            Realm realm = RealmUtil.realm();
            // Takes the first match by mode_id over all installations; no match leaves data null.
            ModesInfo result = realm.where(ModesInfo.class).equalTo("mode_id", modeId).findFirst();
            if (result != null)
                data = realm.copyFromRealm(result);
            RealmUtil.close(realm);
        } catch (Exception ex) {
            ex.printStackTrace();
            ALLogger.error(TAG, ex.getMessage(), ex);
        }
        return data;
    }

    /**
     * Same as GetModeBasedOnModeId, narrowed to one installation_id.
     */
    public ModesInfo GetModeBasedOnModeIdandInstallationid(int modeId, int installationId) {
        ModesInfo data = null;
        try {
            Realm realm = RealmUtil.realm();
            ModesInfo result = realm.where(ModesInfo.class).equalTo("mode_id", modeId)
                    .equalTo("installation_id", installationId).findFirst();
            if (result != null)
                data = realm.copyFromRealm(result);
            RealmUtil.close(realm);
        } catch (Exception ex) {
            ex.printStackTrace();
            ALLogger.error(TAG, ex.getMessage(), ex);
        }
        return data;
    }
}
