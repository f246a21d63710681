/*
 * Reads and replaces the UserInstallation rows kept in the local Realm store. A read copies the
 * matching object out of Realm so it can still be used after the instance is closed. A save runs
 * as an asynchronous Realm transaction, and its outcome reaches the caller only through the
 * IActionCallback.
 */
package com.lorbevan.alcarerapp.app.User.Model;

import com.lorbevan.alcarerapp.app.Core.Database.Realm.RealmUtil;
import com.lorbevan.alcarerapp.app.User.ViewModel.UserInstallation;
import com.lorbevan.alcarerapp.sdk.common.Helpers.IActionCallback;
import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;

import io.realm.Realm;

import java.util.List;

public class UserDetail {
    String TAG = UserDetail.class.getSimpleName();

    /**
     * Returns the first UserInstallation whose user_id equals userId. Returns null when nothing
     * matches, or when any step throws; in that case the thread's Realm is closed by thread id
     * instead.
     */
    public UserInstallation getUserOnInstallation(int userId) {
        UserInstallation userInstallation = null;
        try {

            Realm realm = RealmUtil.realm();
            realm.beginTransaction();
            UserInstallation userInDB = realm.where(UserInstallation.class).equalTo("user_id", userId).findFirst();
            if (userInDB != null) {
                // copyFromRealm gives a detached object, so the result stays readable after the
                // Realm is closed below.
                userInstallation = realm.copyFromRealm(userInDB);
            }

            realm.commitTransaction();
            RealmUtil.close(realm);

        } catch (Exception e) {
            e.printStackTrace();
            ALLogger.error(TAG, e.getMessage(), e);
            RealmUtil.closeRealm(RealmUtil.getThreadId());
        }
        return userInstallation;
    }

    /**
     * Returns false on every path, so callers learn the result only from callback.onSuccess(true)
     * or callback.onFailure("false").
     */
    public boolean SaveUseronInstallation(final List<UserInstallation> userInstallations, final IActionCallback callback) {
        try {
            // create realm
            Realm realm = RealmUtil.realm();
            realm.beginTransaction();
            realm.executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(Realm r) {
                    // Deletes every stored UserInstallation before copying, so the given list
                    // replaces the whole table; a null or empty list leaves it empty.
                    r.delete(UserInstallation.class);
                    if (userInstallations != null && userInstallations.size() > 0) {
                        r.copyToRealmOrUpdate(userInstallations);
                    }
                }
            }, new Realm.Transaction.OnSuccess() {
                @Override
                public void onSuccess() { // Transaction was a success.
                    callback.onSuccess(true);
                }
            }, new Realm.Transaction.OnError() {
                @Override
                public void onError(Throwable error) {
                    // Transaction failed and was automatically canceled.
                    callback.onFailure("false");
                }
            });

            // commit and close realm
            realm.commitTransaction();
            RealmUtil.close(realm);
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            ALLogger.error(TAG, e.getMessage(), e);
            RealmUtil.closeRealm(RealmUtil.getThreadId());
            callback.onFailure("false");
        }
        return false;
    }
}
