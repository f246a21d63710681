/*
 * Drives the sleep schedule under Robolectric from the More tab: open() launches it from the
 * dashboard and waits for Edith Brown's 22:30-06:30 sleep on Monday. A carer manager taps that
 * period, edits the bed time in EditSleepScheduleActivity and hands the result back by hand, and
 * then the server's duration is checked. A carer switches between All visits and an installation.
 */
package com.lorbevan.alcarerapp.app.Calender;

import static com.lorbevan.alcarerapp.app.Calender.CalendarTestSupport.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;

import com.lorbevan.alcarerapp.BackendTestRunner;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.User.Fragments.MoreFragment;
import com.lorbevan.alcarerapp.app.User.View.Dashboard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.Calendar;

/** The sleep schedule, opened from the More tab, and the edit of a sleep period. */
@RunWith(BackendTestRunner.class)
public class SleepScheduleActivityTest {
    /**
     * Monday is fixed when the test instance is created and is shared by open() and both tests.
     */
    private final Calendar monday = first(Calendar.MONDAY);

    @Before
    public void setUp() {
        reset();
    }

    private SleepScheduleActivity open(Dashboard dashboard) {
        tab(dashboard, 4, MoreFragment.class).getView().findViewById(R.id.ll_sleep_schedule).performClick();
        // Built from the intent the click started, so the activity gets the same extras as a real
        // launch.
        SleepScheduleActivity sleep = Robolectric.buildActivity(SleepScheduleActivity.class, shadowOf(dashboard).getNextStartedActivity()).setup().get();
        BackendTestRunner.await(() -> day(sleep.getWeekView(), monday).equals(asList("Edith Brown 22:30-06:30")));
        return sleep;
    }

    @Test
    public void carerManagerMovesTheBedTimeOfTheSleepPeriod() {
        SleepScheduleActivity sleep = open(signIn("mark.manager@example.com", "tok-mark-0002", "carermanager", 2));
        sleep.getWeekView().getEventClickListener().onEventClick(events(sleep.getWeekView(), monday).get(0), new RectF());
        // Robolectric does not start the edit screen itself, so the started intent is taken and
        // the activity is built from it; its result is later delivered back with receiveResult.
        ShadowActivity.IntentForResult started = shadowOf(sleep).getNextStartedActivityForResult();
        EditSleepScheduleActivity edit = Robolectric.buildActivity(EditSleepScheduleActivity.class, started.intent).setup().get();
        pickTime(edit, R.id.rl_sleep_start, 23, 0);
        edit.findViewById(R.id.tv_sleep_save).performClick();
        // Waits until the edit screen finishes before its result code and intent are read.
        BackendTestRunner.await(edit::isFinishing);
        shadowOf(sleep).receiveResult(started.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());

        BackendTestRunner.await(() -> day(sleep.getWeekView(), monday).equals(asList("Edith Brown 23:00-06:30")));
        // 23:00 to 06:30 is 450 minutes, down from 480 for 22:30-06:30, so only the start moved.
        assertEquals(450, schedules(101, 3).get(0).getAsJsonObject().get("duration").getAsInt());
    }

    @Test
    public void carersAllVisitsItemSelectsNoInstallationAndShowsNothing() {
        SleepScheduleActivity sleep = open(signIn("alice.carer@example.com", "tok-alice-0001", "carer", 1));
        // All visits selects no installation, so Monday shows nothing until an installation is
        // picked again.
        tapMenu(sleep, "All visits");
        assertEquals(asList(), day(sleep.getWeekView(), monday));
        tapMenu(sleep, "Brown residence");
        BackendTestRunner.await(() -> day(sleep.getWeekView(), monday).equals(asList("Edith Brown 22:30-06:30")));
    }
}
