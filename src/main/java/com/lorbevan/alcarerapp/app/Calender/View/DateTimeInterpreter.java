/*
 * Labels of the week view's day columns and hour rows (android-week-view 1.2.6 interface).
 */
package com.lorbevan.alcarerapp.app.Calender.View;

public interface DateTimeInterpreter extends com.alamkanak.weekview.DateTimeInterpreter {
}
