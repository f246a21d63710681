/*
 * Exercises the Dashboard's Schedule tab (pager position 3) against the backend, using
 * CalendarTestSupport to sign in and read the week view. day() asks the view's month loader for a
 * UTC day and lists events as "name HH:mm-HH:mm" ordered by start. A schedule change made through
 * REST reaches the screen over MQTT, while the overnight test saves visits straight into local
 * storage. Each test starts from reset server data and no stored schedules.
 */
package com.lorbevan.alcarerapp.app.Calender;

import static com.lorbevan.alcarerapp.app.Calender.CalendarTestSupport.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.RectF;

import androidx.appcompat.widget.Toolbar;

import com.lorbevan.alcarerapp.BackendTestRunner;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Calender.Controller.ScheduleController;
import com.lorbevan.alcarerapp.app.Calender.Model.CarerSchedule;
import com.lorbevan.alcarerapp.app.Calender.Model.ScheduleDTO;
import com.lorbevan.alcarerapp.app.Calender.Model.ScheduleInfo;
import com.lorbevan.alcarerapp.app.Calender.View.WeekView;
import com.lorbevan.alcarerapp.app.Calender.View.WeekViewEvent;
import com.lorbevan.alcarerapp.app.Core.Helper.Constants;
import com.lorbevan.alcarerapp.app.Core.ViewModel.ServiceResponse;
import com.lorbevan.alcarerapp.app.User.View.Dashboard;
import com.lorbevan.alcarerapp.sdk.common.Helpers.IActionCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/** The Dashboard's Schedule tab: a carer's visits, their details and absence remarks. */
@RunWith(BackendTestRunner.class)
public class CalendarFragmentTest {

    @Before
    public void setUp() {
        // Clears server data, the recorded MQTT subscriptions and stored schedules, and grants the
        // permissions the screens ask for.
        reset();
    }

    @Test
    public void carerSeesTheMonthsVisitsFiltersThemByServiceUserAndFollowsScheduleChanges() {
        Dashboard dashboard = signIn("alice.carer@example.com", "tok-alice-0001", "carer", 1);
        WeekView weekView = tab(dashboard, 3, CalendarFragment.class).getWeekView();
        // The first Monday and first Saturday of the current month in UTC, so the expected visits
        // do not depend on today's date.
        Calendar monday = first(Calendar.MONDAY), saturday = first(Calendar.SATURDAY);
        BackendTestRunner.await(() -> !day(weekView, monday).isEmpty());
        assertEquals(asList("Edith 08:00-09:00", "Edith 18:30-19:15"), day(weekView, monday));
        assertEquals(asList("Harold 13:00-14:00", "Edith 18:30-19:15"), day(weekView, saturday));
        assertEquals("Alice's schedule", ((Toolbar) dashboard.findViewById(R.id.action_bar)).getTitle().toString());

        // The carer manager moves the evening visit; the server announces it on <clientId>/cmd/schedule/qca/1.
        BackendTestRunner.await(() -> subscribed.contains("+/cmd/schedule/qca/1"));
        // Moves schedule 2 of installation 101 to 19:00 while keeping its length, so the 45-minute
        // visit 18:30-19:15 becomes 19:00-19:45.
        changeSchedule(101, 1, 2, s -> {
            s.addProperty("hour", 19);
            s.addProperty("minute", 0);
        });
        BackendTestRunner.await(() -> day(weekView, monday).contains("Edith 19:00-19:45"));

        // Choosing one service user from the menu keeps only that installation's visits and
        // changes the title; "All Service Users" brings the rest back.
        tapMenu(dashboard, "Smith residence");
        assertEquals(asList("Harold 13:00-14:00"), day(weekView, saturday));
        assertEquals(asList(), day(weekView, monday));
        assertEquals("Smith residence schedule", ((Toolbar) dashboard.findViewById(R.id.action_bar)).getTitle().toString());
        tapMenu(dashboard, "All Service Users");
        assertEquals(asList("Harold 13:00-14:00", "Edith 19:00-19:45"), day(weekView, saturday));
    }

    @Test
    public void visitDetailsShowAddressPhoneAndTasksAndTakeAnAbsenceRemark() {
        Dashboard dashboard = signIn("alice.carer@example.com", "tok-alice-0001", "carer", 1);
        WeekView weekView = tab(dashboard, 3, CalendarFragment.class).getWeekView();
        Calendar today = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        BackendTestRunner.await(() -> !day(weekView, today).isEmpty());
        WeekViewEvent evening = null;
        // Picks the visit starting at hour 18 today; if more than one starts then, the last one
        // listed wins.
        for (WeekViewEvent e : events(weekView, today))
            if (e.getStartTime().get(Calendar.HOUR_OF_DAY) == 18) evening = e;

        // Calls the click listener directly with an empty rectangle, since the view is not laid
        // out for a real tap.
        weekView.getEventClickListener().onEventClick(evening, new RectF());
        idle();
        String details = dialogMessage();
        assertTrue(details, details.startsWith("Edith Brown\n12 Elm Street, Leeds AB1 2CD\nPhone : 0113 496 0003\nMobile : +447700900003"));
        assertTrue(details, details.contains("Schedule: 18:30 - 19:15\n\nEvening visit\n1. Dinner\n"));

        ((androidx.appcompat.app.AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog remark = (AlertDialog) dialog();
        remark.getListView().performItemClick(null, 3, 3);
        remark.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BackendTestRunner.await(() -> "remark added".equals(ShadowToast.getTextOfLatestToast()));

        // The server refuses a remark without a comment, with an error answer whose message the popup shows.
        ServiceResponse[] refused = {null};
        new ScheduleController(dashboard).sendAbsentRemark(101, 2, "12/18/2026", "", new IActionCallback() {
            @Override
            public void onSuccess(Object data) {
                refused[0] = (ServiceResponse) data;
            }

            @Override
            public void onFailure(String message) {
            }
        });
        BackendTestRunner.await(() -> refused[0] != null);
        assertEquals(Constants.ERROR, refused[0].getType());
        assertEquals("Missing field carer_comment", refused[0].getMessage());
    }

    /**
     * Builds a stored weekly visit. hour is the start hour, duration is in minutes, dow is the
     * weekday index as a string (0 Sunday, 6 Saturday), and the date range is in epoch seconds.
     * The visit belongs to type 1, installation 101 and user 1.
     */
    private static ScheduleInfo visit(int id, int hour, int duration, String dow, String start, String end) {
        ScheduleInfo visit = new ScheduleInfo();
        visit.realmSet$id(id);
        visit.realmSet$hour(hour);
        visit.realmSet$duration(duration);
        visit.realmSet$dow(dow);
        visit.realmSet$start_date(java.time.Instant.parse(start).getEpochSecond());
        visit.realmSet$end_date(java.time.Instant.parse(end).getEpochSecond());
        visit.realmSet$schedule_type(1);
        visit.realmSet$installation_id(101);
        visit.realmSet$user_id(1);
        visit.realmSet$coming(true);
        return visit;
    }

    private static Calendar march2030(int day) {
        // Keeps the current time of day in UTC; only the date fields change, which is all day()
        // compares.
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        date.set(2030, Calendar.MARCH, day);
        return date;
    }

    @Test
    public void overnightVisitsAreCutAtMidnightOnTheirFirstDayAndGetTheirTailAfterTheirLastDay() {
        WeekView weekView = tab(signIn("alice.carer@example.com", "tok-alice-0001", "carer", 1), 3, CalendarFragment.class).getWeekView();
        // Waits until the synced schedule shows, so the saved list below is added after the app's
        // own load.
        BackendTestRunner.await(() -> !day(weekView, Calendar.getInstance(TimeZone.getTimeZone("UTC"))).isEmpty());
        // Sundays 22:00-01:00 from Friday 1 March; Saturdays 23:00-01:00 up to Monday 18 March.
        ScheduleDTO stored = new ScheduleDTO();
        stored.schedules = new ArrayList<>(asList(visit(901, 22, 180, "0", "2030-03-01T00:00:00Z", "2030-12-31T23:59:59Z"),
                visit(902, 23, 120, "6", "2030-01-01T00:00:00Z", "2030-03-18T23:59:59Z")));
        boolean[] saved = {false};
        new CarerSchedule().SaveScheduleList(stored, 0, 1, new IActionCallback() {
            @Override
            public void onSuccess(Object data) {
                saved[0] = true;
            }

            @Override
            public void onFailure(String message) {
            }
        });
        BackendTestRunner.await(() -> saved[0]);

        // Visit 901 starts at 22:00 and lasts 180 min, ending 01:00. On its first Sunday, day 3,
        // it is cut at midnight.
        assertEquals(asList(" 22:00-00:00"), day(weekView, march2030(3)));
        // Visit 902 starts at 23:00 and lasts 120 min, so on an ordinary Saturday it is shown
        // whole as 23:00-01:00.
        assertEquals(asList(" 23:00-01:00"), day(weekView, march2030(9)));
        assertEquals(asList(" 22:00-01:00"), day(weekView, march2030(10)));
        assertEquals(asList(" 23:00-01:00"), day(weekView, march2030(16)));
        // Day 17 is the Sunday after 902's last Saturday (day 16), so it gets that visit's
        // 00:00-01:00 tail as well as 901's own 22:00-01:00. Day 23 has nothing because 902 ended
        // on day 18.
        assertEquals(asList(" 00:00-01:00", " 22:00-01:00"), day(weekView, march2030(17)));
        assertEquals(asList(), day(weekView, march2030(23)));
    }
}
