/*
 * Two schedule categories with no attached values; only their names and ordinals tell them apart.
 */
package com.lorbevan.alcarerapp.app.Core.Business;

public enum ScheduleType {
    WeekDay, WeekEnd
}
