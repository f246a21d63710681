/*
 * Drives the carer's ScheduleActivity under Robolectric: visible days per view type, a jump to a
 * picked date and back to today, a live update pushed by the server, and the view type surviving a
 * restart through TokenHelper. A second test checks a visit that crosses midnight at a month's
 * end. A third converts a UTC timestamp for display without running the activity lifecycle.
 */
package com.lorbevan.alcarerapp.app.Calender;

import static com.lorbevan.alcarerapp.app.Calender.CalendarTestSupport.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.lorbevan.alcarerapp.BackendTestRunner;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Calender.View.WeekView;
import com.lorbevan.alcarerapp.app.Calender.View.WeekViewEvent;
import com.lorbevan.alcarerapp.sdk.common.Helpers.TokenHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.Calendar;
import java.util.TimeZone;

/** The carer's own schedule screen: day, 3-day, 5-day and week views, today, and the stored view type. */
@RunWith(BackendTestRunner.class)
public class ScheduleActivityTest {

    @Before
    public void setUp() {
        reset();
    }

    /**
     * The week view reports its first visible day only after it has been drawn, so this draws it
     * into an off-screen 480x800 bitmap first.
     */
    private static Calendar firstVisibleDay(WeekView weekView) {
        weekView.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        return weekView.getFirstVisibleDay();
    }

    @Test
    public void carerSwitchesViewTypesGoesToADateAndBackToTodayAndTheTypeIsKept() {
        signIn("alice.carer@example.com", "tok-alice-0001", "carer", 1);
        ScheduleActivity schedule = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        WeekView weekView = schedule.findViewById(R.id.weekView);
        Calendar monday = first(Calendar.MONDAY);
        BackendTestRunner.await(() -> !day(weekView, monday).isEmpty());
        assertEquals(asList("Edith Brown 08:00-09:00", "Edith Brown 18:30-19:15"), day(weekView, monday));
        menu(schedule);
        assertEquals(7, weekView.getNumberOfVisibleDays());

        tapMenu(schedule, "Day view");
        assertEquals(1, weekView.getNumberOfVisibleDays());
        tapMenu(schedule, "3 day view");
        assertEquals(3, weekView.getNumberOfVisibleDays());
        tapMenu(schedule, "5 day view");
        assertEquals(5, weekView.getNumberOfVisibleDays());
        // The 5 day view is stored as type 3.
        assertEquals(3, new TokenHelper().retrieveDefaultWeekViewType());
        assertTrue(menu(schedule).findItem(R.id.action_five_day_view).isChecked());

        Calendar today = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // The date menu item is titled with the current month's short name and opens a
        // DatePickerDialog.
        tapMenu(schedule, today.getDisplayName(Calendar.MONTH, Calendar.SHORT, java.util.Locale.getDefault()));
        DatePickerDialog picker = (DatePickerDialog) dialog();
        // Picks January 15 of last year (months count from 0), then confirms with the positive
        // button.
        picker.updateDate(today.get(Calendar.YEAR) - 1, 0, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(today.get(Calendar.YEAR) - 1, firstVisibleDay(weekView).get(Calendar.YEAR));
        tapMenu(schedule, "Today");
        assertEquals(today.get(Calendar.DAY_OF_YEAR), firstVisibleDay(weekView).get(Calendar.DAY_OF_YEAR));

        // The carer manager moves a visit; the screen follows the server's <clientId>/cmd/schedule/qca/1 message.
        BackendTestRunner.await(() -> subscribed.contains("+/cmd/schedule/qca/1"));
        // The + level in the subscribed topic matches any single level, so any client id is
        // covered. The visit, an hour long, is then moved to 09:00 on the server.
        changeSchedule(101, 1, 1, s -> s.addProperty("hour", 9));
        BackendTestRunner.await(() -> day(weekView, monday).contains("Edith Brown 09:00-10:00"));

        // A fresh activity reads the stored type, so it opens in the 5 day view.
        ScheduleActivity again = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        menu(again);
        assertEquals(5, ((WeekView) again.findViewById(R.id.weekView)).getNumberOfVisibleDays());
    }

    @Test
    public void aLateVisitOnTheMonthsLastDayEndsAfterMidnightOnTheNextMonthsFirstDay() {
        // A 23:00 start lasting 120 minutes ends at 01:00 the next day.
        changeSchedule(101, 1, 2, s -> {
            s.addProperty("hour", 23);
            s.addProperty("duration", 120);
        });
        signIn("alice.carer@example.com", "tok-alice-0001", "carer", 1);
        WeekView weekView = Robolectric.buildActivity(ScheduleActivity.class).setup().get().findViewById(R.id.weekView);
        Calendar last = first(Calendar.MONDAY);
        // Moves to the last day of the month containing that Monday, so the visit's end falls on
        // the next month's first day.
        last.set(Calendar.DAY_OF_MONTH, last.getActualMaximum(Calendar.DAY_OF_MONTH));
        BackendTestRunner.await(() -> !events(weekView, last).isEmpty());
        // Each visit must end after it starts, meaning the end's date has moved on rather than
        // staying at 01:00 on the same day.
        for (WeekViewEvent visit : events(weekView, last))
            assertTrue(visit.getEndTime().after(visit.getStartTime()));
    }

    @Test
    public void aUtcTimestampIsShownInTheDevicesZone() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            // 2030-03-01 00:00 UTC is 05:30 in India.
            assertEquals("2030-03-01 05:30", Robolectric.buildActivity(ScheduleActivity.class).get().getDateFromUTCTimestamp(1898553600L, "yyyy-MM-dd HH:mm"));
        } finally {
            // Restored in finally so the changed default zone does not reach other tests.
            TimeZone.setDefault(zone);
        }
    }
}
