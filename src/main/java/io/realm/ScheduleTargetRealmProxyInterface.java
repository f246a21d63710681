/*
 * Declares the getter and setter pairs for a stored schedule target: an int objectId, the
 * gatewayId and scheduleId pair, and a parameters string.
 */
package io.realm;

public interface ScheduleTargetRealmProxyInterface {

    int realmGet$objectId();

    void realmSet$objectId(int objectId);

    int realmGet$scheduleId();

    void realmSet$scheduleId(int scheduleId);

    int realmGet$gatewayId();

    void realmSet$gatewayId(int gatewayId);

    String realmGet$parameters();

    void realmSet$parameters(String parameters);
}
