/*
 * Realm-persisted notification setting for one type, where type is the primary key, so
 * copyToRealmOrUpdate replaces the existing row with that type rather than adding a second one. It
 * also holds show and mute flags, a selected option and start and end times stored as longs. The
 * realmGet$ and realmSet$ pairs read and write the plain fields, and Notification_subscription
 * uses the setter on objects returned by queries.
 */
package com.lorbevan.alcarerapp.app.Alert_Notifications.ViewModel;

import io.realm.Notification_subscriptionDTORealmProxyInterface;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

public class Notification_subscriptionDTO extends RealmObject implements Notification_subscriptionDTORealmProxyInterface {
    @PrimaryKey
    public int type;
    public int selected_option;
    public boolean show_notification;
    public boolean mute_notification;
    public long start_date_time;
    public long end_date_time;

    /**
     * Realm needs a public no-argument constructor; when the instance is a RealmObjectProxy, the
     * constructor attaches its object context.
     */
    public Notification_subscriptionDTO() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Override
    public long realmGet$end_date_time() {
        return end_date_time;
    }

    @Override
    public boolean realmGet$mute_notification() {
        return mute_notification;
    }

    @Override
    public int realmGet$selected_option() {
        return selected_option;
    }

    @Override
    public boolean realmGet$show_notification() {
        return show_notification;
    }

    @Override
    public long realmGet$start_date_time() {
        return start_date_time;
    }

    @Override
    public int realmGet$type() {
        return type;
    }

    @Override
    public void realmSet$end_date_time(long end_date_time) {
        this.end_date_time = end_date_time;
    }

    @Override
    public void realmSet$mute_notification(boolean mute_notification) {
        this.mute_notification = mute_notification;
    }

    @Override
    public void realmSet$selected_option(int selected_option) {
        this.selected_option = selected_option;
    }

    @Override
    public void realmSet$show_notification(boolean show_notification) {
        this.show_notification = show_notification;
    }

    @Override
    public void realmSet$start_date_time(long start_date_time) {
        this.start_date_time = start_date_time;
    }

    @Override
    public void realmSet$type(int type) {
        this.type = type;
    }

    /**
     * Four fixed option codes, 1 through 4, exposed as int constants.
     */
    public static class eventOptions {
        public static final int ONE_DAY = 1;
        public static final int ONE_WEEK = 2;
        public static final int ONE_YEAR = 3;
        public static final int TOD = 4;
    }
}
