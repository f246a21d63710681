/*
 * Declares the getter and setter pairs for a stored recurrence range. It holds the gatewayId and
 * scheduleId pair, a long start date and end date, and an int occurrence.
 */
package io.realm;

public interface RecurrenceRangeRealmProxyInterface {
    int realmGet$gatewayId();

    void realmSet$gatewayId(int gatewayId);

    int realmGet$scheduleId();

    void realmSet$scheduleId(int scheduleId);

    long realmGet$startDate();

    void realmSet$startDate(long startDate);

    long realmGet$endDate();

    void realmSet$endDate(long endDate);

    int realmGet$occurrence();

    void realmSet$occurrence(int occurrence);
}
