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
import com.lorbevan.alcarerapp.app.Calender.View.WeekView;
import com.lorbevan.alcarerapp.app.Calender.View.WeekViewEvent;
import com.lorbevan.alcarerapp.app.User.View.Dashboard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.TimeZone;

/** The Dashboard's Schedule tab: a carer's visits, their details and absence remarks. */
@RunWith(BackendTestRunner.class)
public class CalendarFragmentTest {

    @Before
    public void setUp() {
        reset();
    }

    @After
    public void tearDown() {
        stopMqtt();
    }

    @Test
    public void carerSeesTheMonthsVisitsFiltersThemByServiceUserAndFollowsScheduleChanges() {
        Dashboard dashboard = signIn("alice.carer@example.com", "tok-alice-0001", "carer", 1);
        WeekView weekView = tab(dashboard, 3, CalendarFragment.class).getWeekView();
        Calendar monday = first(Calendar.MONDAY), saturday = first(Calendar.SATURDAY);
        BackendTestRunner.await(() -> !day(weekView, monday).isEmpty());
        assertEquals(asList("Edith 08:00-09:00", "Edith 18:30-19:15"), day(weekView, monday));
        assertEquals(asList("Harold 13:00-14:00", "Edith 18:30-19:15"), day(weekView, saturday));
        assertEquals("Alice's schedule", ((Toolbar) dashboard.findViewById(R.id.action_bar)).getTitle().toString());

        // The carer manager moves the evening visit; the server announces it on <clientId>/cmd/schedule/qca/1.
        BackendTestRunner.await(() -> subscribed.contains("+/cmd/schedule/qca/1"));
        changeSchedule(101, 1, 2, s -> {
            s.addProperty("hour", 19);
            s.addProperty("minute", 0);
        });
        BackendTestRunner.await(() -> day(weekView, monday).contains("Edith 19:00-19:45"));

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
        for (WeekViewEvent e : events(weekView, today))
            if (e.getStartTime().get(Calendar.HOUR_OF_DAY) == 18) evening = e;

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
    }
}
