/*
 * Declares the getter and setter pairs for a stored VOIP call record, keyed by nothing shown here
 * beyond a String messageId.
 */
package io.realm;

public interface VOIPDBObjectRealmProxyInterface {

    String realmGet$messageId();

    void realmSet$messageId(String messageId);

    int realmGet$status();

    void realmSet$status(int status);

    String realmGet$caller_name();

    void realmSet$caller_name(String caller_name);

    /**
     * Call start and end times are longs, while status is an int.
     */
    long realmGet$call_start_time();

    void realmSet$call_start_time(long call_start_time);

    long realmGet$call_end_time();

    void realmSet$call_end_time(long call_end_time);
}
