/*
 * Reads and writes Notification_subscriptionDTO rows in Realm, one row per type. Each method opens
 * its own Realm through RealmUtil and closes it in finally, so no Realm instance outlives a call.
 * Reads return a detached copy, and writes run inside a transaction. Errors are caught, printed
 * and logged under TAG, so none of these methods throws.
 */
package com.lorbevan.alcarerapp.app.Alert_Notifications.ViewModel;

import com.lorbevan.alcarerapp.app.Core.Database.Realm.RealmUtil;
import com.lorbevan.alcarerapp.sdk.common.Helpers.IActionCallback;
import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;

import io.realm.Realm;

public class Notification_subscription {
    /**
     * Log tag taken from the class name, passed to each ALLogger.error call.
     */
    private final String TAG = Notification_subscription.class.getSimpleName();

    /**
     * Returns a detached copy of the first row whose type matches, or null when no row matches or
     * the query fails; copyFromRealm is what keeps the result usable after the Realm is closed.
     */
    public Notification_subscriptionDTO GetNotificationStatus( int type) {
        Realm realm = null;
        Notification_subscriptionDTO notification_subscriptionDTO = null;
        try {
            realm = RealmUtil.realm();
            Notification_subscriptionDTO realmNotificationSubscription = realm.where(Notification_subscriptionDTO.class).equalTo("type", type).findFirst();
            if (realmNotificationSubscription != null)
                notification_subscriptionDTO = realm.copyFromRealm(realmNotificationSubscription);
            RealmUtil.close(realm);
        } catch (Exception exception) {
            exception.printStackTrace();
            ALLogger.error(TAG, exception.getMessage(), exception);
        } finally {
            if (realm != null)
                RealmUtil.close(realm);
        }
        return notification_subscriptionDTO;
    }

    /**
     * Stores the DTO on Realm's async transaction thread, inserting it or replacing the row with
     * the same type key. The callback gets true on success and the string "false" on failure. If
     * an exception is thrown before the async work starts, it is only logged and the callback is
     * never invoked.
     */
    public void saveNotificationSubscriptionStatus(final Notification_subscriptionDTO notification_subscriptionDTO, IActionCallback callback) {
        Realm realm = null;
        try {
            realm = RealmUtil.realm();
            realm.beginTransaction();
            realm.executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    realm.copyToRealmOrUpdate(notification_subscriptionDTO);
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
            realm.commitTransaction();
            RealmUtil.close(realm);
        } catch (Exception exception) {
            exception.printStackTrace();
            ALLogger.error(TAG, exception.getMessage(), exception);
        } finally {
            if (realm != null)
                RealmUtil.close(realm);
        }
    }

    /**
     * Sets mute_notification on the row matching type inside one transaction; if no row matches,
     * the transaction commits with no change and nothing is created.
     */
    public void updateNotificationSetting(int type, boolean value) {
        Realm realm = null;
        try {
            realm = RealmUtil.realm();
            realm.beginTransaction();
            Notification_subscriptionDTO notification_subscriptionDTO = realm.where(Notification_subscriptionDTO.class).equalTo("type", type).findFirst();
            if(notification_subscriptionDTO != null) {
                // The query result is a live Realm object, so the setter runs inside the open
                // transaction.
                notification_subscriptionDTO.realmSet$mute_notification(value);
                realm.copyToRealmOrUpdate(notification_subscriptionDTO);
            }
            realm.commitTransaction();
        } catch (Exception exception) {
            exception.printStackTrace();
            ALLogger.error(TAG, exception.getMessage(), exception);
        } finally {
            if(realm != null)
                RealmUtil.close(realm);
        }
    }

    /**
     * Removes every Notification_subscriptionDTO row of every type in a single transaction.
     */
    public void deleteNotificationSetting() {
        Realm realm = null;
        try {
            realm = RealmUtil.realm();
            realm.beginTransaction();
            realm.delete(Notification_subscriptionDTO.class);
            realm.commitTransaction();
        } catch (Exception exception) {
            exception.printStackTrace();
            ALLogger.error(TAG, exception.getMessage(), exception);
        } finally {
            if(realm != null)
                RealmUtil.close(realm);
        }
    }
}
