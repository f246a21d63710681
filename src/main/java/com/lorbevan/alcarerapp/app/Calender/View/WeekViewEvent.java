/*
 * Event of the project's week view: the android-week-view 1.2.6 event plus the schedule it was
 * built from (a ScheduleInfo, or a legacy Schedule), so a tapped event leads back to its schedule.
 */
package com.lorbevan.alcarerapp.app.Calender.View;

import com.lorbevan.alcarerapp.app.Calender.Model.ScheduleInfo;
import com.lorbevan.alcarerapp.app.Core.Model.Schedule;

import java.util.Calendar;

public class WeekViewEvent extends com.alamkanak.weekview.WeekViewEvent {
    private ScheduleInfo scheduleInfo;
    private Schedule schedule;

    public WeekViewEvent(ScheduleInfo scheduleInfo, long id, String name, String location, Calendar startTime,
                         Calendar endTime, boolean allDay, int drawableRes, int colorRes, int flag) {
        super(id, name, location, startTime, endTime);
        this.scheduleInfo = scheduleInfo;
    }

    public WeekViewEvent(Schedule schedule, long id, String name, Calendar startTime, Calendar endTime,
                         int drawableRes, int colorRes, int level) {
        super(id, name, startTime, endTime);
        this.schedule = schedule;
    }

    public ScheduleInfo getScheduleInfo() {
        return scheduleInfo;
    }
}
