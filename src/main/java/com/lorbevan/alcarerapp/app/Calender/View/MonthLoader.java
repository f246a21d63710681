/*
 * The android-week-view 1.2.6 month loader, with a MonthChangeListener that hands out the
 * project's WeekViewEvents.
 */
package com.lorbevan.alcarerapp.app.Calender.View;

import java.util.List;

public class MonthLoader extends com.alamkanak.weekview.MonthLoader {

    public interface MonthChangeListener extends com.alamkanak.weekview.MonthLoader.MonthChangeListener {
        /**
         * @param newYear  year of the month to load
         * @param newMonth month to load, 1-based
         */
        @Override
        List<? extends WeekViewEvent> onMonthChange(int newYear, int newMonth);
    }

    public MonthLoader(MonthChangeListener listener) {
        super(listener);
    }
}
