/*
 * Recurrence kinds coded 0 to 6, with a lookup from a code back to its constant.
 */
package com.lorbevan.alcarerapp.app.Core.Business;

public enum ScheduleRecurrenceType {
    None(0), Hourly(1), Daily(2), Weekly(3), Monthly(4), Yearly(5), OneTime(6);
    private int scheduleRecurrenceType;

    ScheduleRecurrenceType(int scheduleRecurrenceType) {
        this.scheduleRecurrenceType = scheduleRecurrenceType;
    }

    public Integer getValue() {
        return this.scheduleRecurrenceType;
    }

    /**
     * Linear scan: 3 yields Weekly, while any code outside 0 to 6, such as 7 or -1, yields None.
     */
    public static ScheduleRecurrenceType getTypeFromValue(int value) {
        for (ScheduleRecurrenceType e : ScheduleRecurrenceType.values()) {
            if (value == e.scheduleRecurrenceType) {
                return e;
            }
        }
        return None;
    }
}
