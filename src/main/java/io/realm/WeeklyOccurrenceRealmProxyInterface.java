/*
 * Declares the getter and setter pairs for a stored weekly occurrence. All four fields are ints,
 * and gatewayId and scheduleId repeat the schedule's pair.
 */
package io.realm;

public interface WeeklyOccurrenceRealmProxyInterface {
    int realmGet$gatewayId();

    void realmSet$gatewayId(int gatewayId);

    int realmGet$scheduleId();

    void realmSet$scheduleId(int scheduleId);

    int realmGet$dayOfWeek();

    void realmSet$dayOfWeek(int dayOfWeek);

    int realmGet$everyNWeek();

    void realmSet$everyNWeek(int everyNWeek);
}
