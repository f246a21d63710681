/*
 * Declares paired getter and setter methods for seven int values of a yearly occurrence: gatewayId
 * and scheduleId, then everyNYear, month, day, dayOfWeek and weekOfMonth, with each value read and
 * written only through its own method pair.
 */
package io.realm;

public interface YearlyOccurrenceRealmProxyInterface {
    public int realmGet$gatewayId();
    public void realmSet$gatewayId(int value);
    public int realmGet$scheduleId();
    public void realmSet$scheduleId(int value);
    public int realmGet$everyNYear();
    public void realmSet$everyNYear(int value);
    public int realmGet$month();
    public void realmSet$month(int value);
    public int realmGet$day();
    public void realmSet$day(int value);
    public int realmGet$dayOfWeek();
    public void realmSet$dayOfWeek(int value);
    public int realmGet$weekOfMonth();
    public void realmSet$weekOfMonth(int value);
}
