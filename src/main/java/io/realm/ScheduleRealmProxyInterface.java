/*
 * Declares the getter and setter pairs through which Realm reaches a stored schedule. It holds an
 * int recurrenceType beside links to one Mode, one RecurrenceRange and four occurrence objects
 * (daily, weekly, monthly and yearly), plus a list of ScheduleTarget entries. Several of the
 * linked types repeat its gatewayId and scheduleId fields.
 */
package io.realm;

import com.lorbevan.alcarerapp.app.Core.Model.DailyOccurrence;
import com.lorbevan.alcarerapp.app.Core.Model.Mode;
import com.lorbevan.alcarerapp.app.Core.Model.MonthlyOccurrence;
import com.lorbevan.alcarerapp.app.Core.Model.RecurrenceRange;
import com.lorbevan.alcarerapp.app.Core.Model.ScheduleTarget;
import com.lorbevan.alcarerapp.app.Core.Model.WeeklyOccurrence;
import com.lorbevan.alcarerapp.app.Core.Model.YearlyOccurrence;

public interface ScheduleRealmProxyInterface {
    /**
     * A single link to a Mode object rather than a copied value.
     */
    Mode realmGet$mode();

    void realmSet$mode(Mode mode);

    int realmGet$scheduleId();

    void realmSet$scheduleId(int scheduleId);

    int realmGet$gatewayId();

    void realmSet$gatewayId(int gatewayId);

    String realmGet$scheduleName();

    void realmSet$scheduleName(String scheduleName);

    /**
     * recurrenceType is stored as a plain int next to the four occurrence links below. Nothing in
     * this interface ties a given type value to one of those links.
     */
    int realmGet$recurrenceType();

    void realmSet$recurrenceType(int recurrenceType);

    RecurrenceRange realmGet$recurrenceRange();

    void realmSet$recurrenceRange(RecurrenceRange recurrenceRange);

    int realmGet$level();

    void realmSet$level(int level);

    DailyOccurrence realmGet$dailyOccurrence();

    void realmSet$dailyOccurrence(DailyOccurrence dailyOccurrence);

    WeeklyOccurrence realmGet$weeklyOccurrence();

    void realmSet$weeklyOccurrence(WeeklyOccurrence weeklyOccurrence);

    MonthlyOccurrence realmGet$monthlyOccurrence();

    void realmSet$monthlyOccurrence(MonthlyOccurrence monthlyOccurrence);

    YearlyOccurrence realmGet$yearlyOccurrence();

    void realmSet$yearlyOccurrence(YearlyOccurrence yearlyOccurrence);

    /**
     * A Realm-managed list of targets. On a managed object, edits to it persist and need a write
     * transaction.
     */
    RealmList<ScheduleTarget> realmGet$listTarget();

    void realmSet$listTarget(RealmList<ScheduleTarget> listTarget);

    /**
     * duration is a long, while hour, min, startTimeInMin and endTimeInMin are ints.
     */
    long realmGet$duration();

    void realmSet$duration(long duration);

    int realmGet$hour();

    void realmSet$hour(int hour);

    int realmGet$min();

    void realmSet$min(int min);

    /**
     * isDeleted is a stored flag kept on the record, together with the long lastUpdateTimestamp.
     */
    boolean realmGet$isDeleted();

    void realmSet$isDeleted(boolean isDeleted);

    long realmGet$lastUpdateTimestamp();

    void realmSet$lastUpdateTimestamp(long lastUpdateTimestamp);

    int realmGet$startTimeInMin();

    void realmSet$startTimeInMin(int startTimeInMin);

    int realmGet$endTimeInMin();

    void realmSet$endTimeInMin(int endTimeInMin);
}
