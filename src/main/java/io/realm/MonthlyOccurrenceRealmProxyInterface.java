/*
 * Declares the getter and setter pairs for a stored monthly occurrence, all six of them ints. Its
 * gatewayId and scheduleId repeat the pair that the schedule interface declares.
 */
package io.realm;

public interface MonthlyOccurrenceRealmProxyInterface {

    int realmGet$gatewayId();

    void realmSet$gatewayId(int gatewayId);

    int realmGet$scheduleId();

    void realmSet$scheduleId(int scheduleId);

    int realmGet$day();

    void realmSet$day(int day);

    int realmGet$weekOfMonth();

    void realmSet$weekOfMonth(int weekOfMonth);

    int realmGet$dayOfWeek();

    void realmSet$dayOfWeek(int dayOfWeek);

    int realmGet$everyNMonth();

    void realmSet$everyNMonth(int everyNMonth);
}
