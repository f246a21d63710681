/*
 * Reads, deletes and replaces ScheduleInfo rows in Realm. Each method opens a Realm through
 * RealmUtil and runs its queries. The read methods copy results out with copyFromRealm, so callers
 * get detached objects that still work after the Realm is closed. On failure the stack trace is
 * printed and logged, and the read methods return null instead of throwing. Rows with
 * schedule_type 1 feed the dated list query and type 2 rows feed the heat list. SaveScheduleList
 * clears the matching rows before writing the new ones asynchronously.
 */
package com.lorbevan.alcarerapp.app.Calender.Model;

import com.lorbevan.alcarerapp.app.Comfort.Helper.Constants;
import com.lorbevan.alcarerapp.app.Core.Database.Realm.RealmUtil;
import com.lorbevan.alcarerapp.sdk.common.Helpers.IActionCallback;
import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.List;

// This class takes care of saving Calender schedules to Realm Database
public class CarerSchedule {

    /**
     * TAG is used by the list reads and the save; TAG_COMFORT is used by the heat read and both
     * delete methods.
     */
    private static final String TAG = "CarerSchedule", TAG_COMFORT = "CarerComfortSchedule";
    /**
     * Returns every stored schedule of every type, detached from Realm, or null if opening or
     * reading Realm fails.
     */
    public List<ScheduleInfo> GetScheduleList() {
        List<ScheduleInfo> scheduleInfos = null;
        try {
            Realm realm = RealmUtil.realm();
            RealmResults<ScheduleInfo> results = realm.where(ScheduleInfo.class).findAll();
            scheduleInfos = realm.copyFromRealm(results);
            RealmUtil.close(realm);
        } catch (Exception e) {
            e.printStackTrace();
            ALLogger.error(TAG, e.getMessage(), e);
        }
        return scheduleInfos;
    }

    /**
     * Builds the list of type 1 rows with coming set that are active at checkonDateTime, meaning
     * start_date <= checkonDateTime <= end_date. A user_id of 0 means all users, and an
     * installation_id of 0 or below means all installations. Rows whose id is named by some active
     * row's override_id are dropped. The remaining rows come back ordered by hour, then minute.
     */
    public List<ScheduleInfo> GetScheduleList(long checkonDateTime, final int installation_id, final int user_id) {
        List<ScheduleInfo> scheduleInfos = null;
        try {
            Realm realm = RealmUtil.realm();
            // Collects active type 1 rows that override another row (override_id > 0). This set is
            // not narrowed by user or installation, so an override from any user still hides its
            // target.
            RealmResults<ScheduleInfo> overriderResult = realm.where(ScheduleInfo.class).lessThanOrEqualTo("start_date", checkonDateTime)
                    .greaterThanOrEqualTo("end_date", checkonDateTime)
                    .greaterThan("override_id",0)
                    .equalTo("schedule_type", Constants.SCHEDULE_CARER)
                    .findAll();

            RealmQuery<ScheduleInfo> rquery;
            if(user_id != 0 ) {
                rquery = realm.where(ScheduleInfo.class)
                    .lessThanOrEqualTo("start_date", checkonDateTime)
                    .greaterThanOrEqualTo("end_date", checkonDateTime)
                    .equalTo("schedule_type", Constants.SCHEDULE_CARER)
                    .equalTo("user_id",user_id)
                    .equalTo("coming", true);
            }else{
                rquery = realm.where(ScheduleInfo.class)
                        .lessThanOrEqualTo("start_date", checkonDateTime)
                        .greaterThanOrEqualTo("end_date", checkonDateTime)
                        .equalTo("schedule_type", Constants.SCHEDULE_CARER)
                        .equalTo("coming", true);
            }

            // The filter is added only for a positive id, so 0 keeps every installation.
            if(installation_id > 0)
                rquery = rquery.equalTo("installation_id", installation_id);

            RealmResults<ScheduleInfo> results = rquery.findAll();
            // Exclusions are appended only when the base query matched something; with no matches
            // the query stays as it is and still yields an empty list. Example: override rows with
            // override_id 7 and 9 add id != 7 and id != 9 to the query.
            if(results.size() > 0) {
                // Exclude schedules that are overridden by another schedule for this date
                for (ScheduleInfo override : overriderResult) {
                    rquery = rquery.notEqualTo("id", override.realmGet$override_id());
                }
            }
            // Runs the query again with any exclusions added, sorted so that 08:30 comes before
            // 09:05, which comes before 09:15.
            results  = rquery.findAllSorted("hour", Sort.ASCENDING, "minute",Sort.ASCENDING);
            scheduleInfos = realm.copyFromRealm(results);
            // The close comes after copyFromRealm because live results can no longer be read once
            // their Realm is closed.
            RealmUtil.close(realm);
        } catch (Exception e) {
            e.printStackTrace();
            ALLogger.error(TAG, e.getMessage(), e);
        }
        return scheduleInfos;
    }

    /**
     * Returns every type 2 row for exactly the given installation_id, with no date, user or order
     * filter. There is no all-installations case here, so 0 matches only rows stored with
     * installation_id 0.
     */
    public List<ScheduleInfo> GetHeatScheduleList(final int installation_id) {
        List<ScheduleInfo> scheduleInfos = null;
        try {
            Realm realm = RealmUtil.realm();
            RealmResults<ScheduleInfo> results = realm.where(ScheduleInfo.class)
                    .equalTo("schedule_type", Constants.SCHEDULE_HEAT)
                    .equalTo("installation_id", installation_id)
                    .findAll();
            scheduleInfos = realm.copyFromRealm(results);
            RealmUtil.close(realm);
        } catch (Exception e) {
            e.printStackTrace();
            ALLogger.error(TAG_COMFORT, e.getMessage(), e);
        }
        return scheduleInfos;
    }

    /**
     * Deletes the rows of scheduleType for the installation installationId, or rows of that type for
     * every installation when installationId is 0 or below. With isSynchronousDelete true, this method opens
     * and commits its own transaction. With false, the caller must already have a write
     * transaction open on this thread, as SaveScheduleList does.
     */
    public void deleteScheduleInfoOnInstallationIdAndScheduleType(int installationId, final int scheduleType, boolean isSynchronousDelete) {
        try {
            Realm realm = RealmUtil.realm();
            if (isSynchronousDelete == true) {
                realm.beginTransaction();
            }
            RealmResults<ScheduleInfo> scheduleInfoRealmResultsDelete = null;
            if (installationId > 0) {
                scheduleInfoRealmResultsDelete = realm.where(ScheduleInfo.class)
                        .equalTo("installation_id", installationId)
                        .equalTo("schedule_type", scheduleType)
                        .findAll();
            } else {
                scheduleInfoRealmResultsDelete = realm.where(ScheduleInfo.class)
                        .equalTo("schedule_type", scheduleType)
                        .findAll();
            }

            if (scheduleInfoRealmResultsDelete != null) {
                scheduleInfoRealmResultsDelete.deleteAllFromRealm();
            }
            if (isSynchronousDelete == true) {
                realm.commitTransaction();
            }
            RealmUtil.close(realm);

        } catch (Exception e) {
            e.printStackTrace();
            ALLogger.error(TAG_COMFORT, e.getMessage(), e);
            // The local Realm reference is out of scope in this block, so the Realm tracked for
            // the current thread is closed by thread id instead.
            RealmUtil.closeRealm(RealmUtil.getThreadId());
        }
    }

    /**
     * Removes every ScheduleInfo row of every type and installation inside one transaction of its
     * own.
     */
    public void deleteAllSchedule() {
        try {
            Realm realm = RealmUtil.realm();
            realm.beginTransaction();
            RealmResults<ScheduleInfo> scheduleInfoRealmResultsDelete = null;
            scheduleInfoRealmResultsDelete = realm.where(ScheduleInfo.class)
                    .findAll();
            if (scheduleInfoRealmResultsDelete != null) {
                scheduleInfoRealmResultsDelete.deleteAllFromRealm();
            }

            realm.commitTransaction();
            RealmUtil.close(realm);

        } catch (Exception e) {
            e.printStackTrace();
            ALLogger.error(TAG_COMFORT, e.getMessage(), e);
            RealmUtil.closeRealm(RealmUtil.getThreadId());
        }
    }

    /**
     * Replaces the stored schedules for one installation and type. If the incoming list is
     * non-empty, the old rows are deleted and the new ones written by one asynchronous transaction,
     * so a failed write keeps the old rows; its outcome reaches callback as onSuccess(true) or
     * onFailure("false"). With a null or empty list only the deletion happens, inside this
     * method's transaction, and callback is never called.
     */
    public boolean SaveScheduleList(final ScheduleDTO scheduleDTO, final int installation_id, final int schedule_type, final IActionCallback callback) {
        try {
            Realm realm = RealmUtil.realm();
            realm.beginTransaction();
            if (scheduleDTO != null && scheduleDTO.schedules != null && scheduleDTO.schedules.size() > 0) {
                realm.executeTransactionAsync(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        RealmQuery<ScheduleInfo> query = realm.where(ScheduleInfo.class).equalTo("schedule_type", schedule_type);
                        if (installation_id > 0)
                            query = query.equalTo("installation_id", installation_id);
                        query.findAll().deleteAllFromRealm();
                        realm.copyToRealmOrUpdate(scheduleDTO.schedules);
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
            } else {
                // Passes false so the delete joins the transaction opened above instead of
                // starting its own.
                deleteScheduleInfoOnInstallationIdAndScheduleType(installation_id, schedule_type, false);
            }
            realm.commitTransaction();
            RealmUtil.close(realm);
        } catch (Exception e) {
            e.printStackTrace();
            ALLogger.error(TAG, e.getMessage(), e);
            // As in the methods above, the thread's Realm is closed by thread id; closing it also
            // drops a write transaction left open above.
            RealmUtil.closeRealm(RealmUtil.getThreadId());
        }
        return false;
    }
}
