/*
 * Declares the getter and setter pairs for a stored notification subscription, with its type, two
 * boolean flags, a selected option and a start and end time.
 */
package io.realm;

public interface Notification_subscriptionDTORealmProxyInterface {

    int realmGet$type();

    void realmSet$type(int type);

    boolean realmGet$show_notification();

    void realmSet$show_notification(boolean show_notification);

    boolean realmGet$mute_notification();

    void realmSet$mute_notification(boolean mute_notification);

    int realmGet$selected_option();

    void realmSet$selected_option(int selected_option);

    /**
     * The start and end times are longs, while type and selected_option are ints.
     */
    long realmGet$start_date_time();

    void realmSet$start_date_time(long start_date_time);

    long realmGet$end_date_time();

    void realmSet$end_date_time(long end_date_time);
}
