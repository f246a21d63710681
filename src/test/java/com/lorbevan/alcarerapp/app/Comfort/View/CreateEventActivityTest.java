/*
 * Drives the heating schedule and its event editor end to end. The schedule starts the editor for
 * a result, helper methods play the mode list and week days screens as child activities, and each
 * save result is handed back to the schedule, which then reloads. Results are checked as the
 * Monday and Saturday timelines from heatDay and as the schedules stored on the backend. The field
 * started holds the editor's start intent from editor() until save(), so save must follow an
 * editor() call in the same test.
 */
package com.lorbevan.alcarerapp.app.Comfort.View;

import static com.lorbevan.alcarerapp.app.Calender.CalendarTestSupport.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.RectF;
import android.widget.ListView;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;

import com.lorbevan.alcarerapp.BackendTestRunner;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Calender.HeatScheduleActivity;
import com.lorbevan.alcarerapp.app.Calender.View.WeekViewEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.Calendar;
import java.util.function.Consumer;

/** Creating, editing and deleting heating periods from the heating schedule, saved through /api/schedule/modify. */
@RunWith(BackendTestRunner.class)
public class CreateEventActivityTest {
    /**
     * Rebuilt in setUp for each test; every helper starts its activities from it.
     */
    private HeatScheduleActivity heat;
    /**
     * Set by editor() and read by save() and the delete test to return the editor's result to the
     * schedule.
     */
    private ShadowActivity.IntentForResult started;
    /**
     * Monday falls in the Mon–Fri repeat used below and Saturday does not, so Saturday shows a
     * timeline the new period leaves alone.
     */
    private final Calendar monday = first(Calendar.MONDAY), saturday = first(Calendar.SATURDAY);

    @Before
    public void setUp() {
        reset();
        heat = openHeatSchedule();
    }

    /** The event editor the heating schedule opened. */
    private CreateEventActivity editor() {
        // Takes the next activity the schedule started for a result and builds it as the editor
        // without checking its class.
        started = shadowOf(heat).getNextStartedActivityForResult();
        // setup() runs create, start and resume so the editor's views exist before they are
        // clicked.
        return Robolectric.buildActivity(CreateEventActivity.class, started.intent).setup().get();
    }

    /** Taps the day period of a Monday, which opens it in the editor. */
    private CreateEventActivity editDayPeriod() {
        // The Monday event starting at 07:00 is the day period; calling the week view's click
        // listener with it is what opens the editor, and if none matches, editor() finds nothing
        // to build.
        for (WeekViewEvent e : events(heat.getWeekView(), monday))
            if (e.getStartTime().get(Calendar.HOUR_OF_DAY) == 7) heat.getWeekView().getEventClickListener().onEventClick(e, new RectF());
        return editor();
    }

    /** Saves, waits for the editor to close and hands its result to the heating schedule. */
    private void save(CreateEventActivity editor, int button) {
        // The button differs by screen: cl_schedule_add for a new period, tv_save_event when
        // editing one.
        editor.findViewById(button).performClick();
        // Saving waits on the backend, so the editor finishes later; await polls until it does.
        BackendTestRunner.await(editor::isFinishing);
        // Without this hand-back the schedule never gets the result and never reloads.
        shadowOf(heat).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    /** Runs the screen the editor started for a result and hands the result back. */
    static <T extends Activity> void child(Activity parent, Class<T> type, Consumer<T> act) {
        // Takes the screen the parent started for a result and checks its class before building
        // it.
        ShadowActivity.IntentForResult intent = shadowOf(parent).getNextStartedActivityForResult();
        assertEquals(type.getName(), intent.intent.getComponent().getClassName());
        T child = Robolectric.buildActivity(type, intent.intent).setup().get();
        act.accept(child);
        // Lets the child's pending work run, so it has finished and set its result before the
        // codes are read.
        idle();
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(intent.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // Lets the parent process the result before the caller reads its labels.
        idle();
    }

    /**
     * Positions follow the list order shown in ModeListingTest: 0 away, 1 day, 2 night.
     */
    static void chooseMode(Activity editor, int position) {
        editor.findViewById(R.id.rl_add_event_mode).performClick();
        child(editor, ModeListing.class, modes -> {
            ListView list = modes.findViewById(R.id.lv_modes);
            // Makes the ListView build its rows so getChildAt can find them.
            shadowOf(list).populateItems();
            list.getChildAt(position).findViewById(R.id.rl_mode).performClick();
        });
    }

    /** Sets the repeat days ("1,2,3,4,5": Monday to Friday) on the week days screen. */
    static void chooseDays(Activity editor, String on) {
        editor.findViewById(R.id.rl_repeat).performClick();
        child(editor, ScheduleOccurrenceSelectionActivity.class, days -> {
            // Ordered Sunday first so each index matches the digit used in on: 0 Sunday to 6
            // Saturday.
            int[] ids = {R.id.switch_sunday, R.id.switch_monday, R.id.switch_tuesday, R.id.switch_wednesday,
                    R.id.switch_thursday, R.id.switch_friday, R.id.switch_saturday};
            // on.contains checks each digit as text, so "1,2,3,4,5" turns on Monday to Friday and
            // "" turns off all seven.
            for (int day = 0; day < 7; day++) ((Switch) days.findViewById(ids[day])).setChecked(on.contains("" + day));
            // Back is how this screen returns its days; child() then checks that it finished.
            days.onBackPressed();
        });
    }

    @Test
    public void createsAWeekdayNightPeriodThatSplitsTheDayPeriod() {
        // The floating button opens the editor for a new period, which starts as every day.
        heat.findViewById(R.id.fab).performClick();
        CreateEventActivity editor = editor();
        assertEquals("Every day", text(editor, R.id.tv_repeat_value));
        chooseMode(editor, 2);
        assertEquals("Night", text(editor, R.id.tv_mode_value));
        // A night from 13:00 to 15:00 placed inside the day period from 07:00 to 22:00 should
        // split it in two.
        pickTime(editor, R.id.rl_add_event_start_date, 13, 0);
        pickTime(editor, R.id.rl_add_event_end_date, 15, 0);
        chooseDays(editor, "1,2,3,4,5");
        assertEquals("Mon,Tue,Wed,Thu,Fri", text(editor, R.id.tv_repeat_value));
        save(editor, R.id.cl_schedule_add);

        // Uses await, not assertEquals, because the schedule reloads from the backend after the
        // result; the day period stops at 13:00 and resumes at 15:00.
        BackendTestRunner.await(() -> heatDay(heat.getWeekView(), monday).equals(asList("00:00-07:00 night",
                "07:00-13:00 day", "13:00-15:00 night", "15:00-22:00 day", "22:00-00:00 night")));
        // Saturday is outside Mon–Fri, so it keeps the timeline it had before.
        assertEquals(asList("00:00-07:00 night", "07:00-22:00 day", "22:00-00:00 night"), heatDay(heat.getWeekView(), saturday));
    }

    @Test
    public void editingTheDayPeriodToEndEarlierFillsTheFreedTimeWithNight() {
        CreateEventActivity editor = editDayPeriod();
        assertEquals("Day", text(editor, R.id.tv_mode_value));
        assertEquals("07:00 AM", text(editor, R.id.tv_start_time_value));
        // Moving the end from 22:00 to 20:00 frees two hours of the day period.
        pickTime(editor, R.id.rl_add_event_end_date, 20, 0);
        save(editor, R.id.tv_save_event);

        // The freed 20:00–22:00 shows as its own night period, next to the night that follows
        // 22:00.
        BackendTestRunner.await(() -> heatDay(heat.getWeekView(), saturday).equals(asList("00:00-07:00 night",
                "07:00-20:00 day", "20:00-22:00 night", "22:00-00:00 night")));
    }

    @Test
    public void deletingTheDayPeriodReplacesItWithNightAndMergesTheNight() {
        CreateEventActivity editor = editDayPeriod();
        // Delete asks for confirmation, and the positive button names the mode that will fill the
        // gap.
        editor.findViewById(R.id.tv_delete_event).performClick();
        idle();
        AlertDialog confirm = (AlertDialog) dialog();
        assertEquals("Night", confirm.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        BackendTestRunner.await(editor::isFinishing);
        shadowOf(heat).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

        // With the day period gone, the nights before and after merge into one period that covers
        // the whole day.
        BackendTestRunner.await(() -> heatDay(heat.getWeekView(), monday).equals(asList("00:00-00:00 night")));
        // schedules(101, 2) reads what the backend stored, so this checks the merge was saved and
        // not only drawn.
        assertEquals(1, schedules(101, 2).size());
    }

    @Test
    public void savingIsRefusedWithoutModeOrDaysOrWithTheEndBeforeTheStartAndAnUnchangedEditSendsNothing() {
        // Snapshot of the stored schedules, used to show that the refused saves below send
        // nothing.
        String stored = schedules(101, 2).toString();
        CreateEventActivity edit = editDayPeriod();
        edit.findViewById(R.id.tv_save_event).performClick();
        assertTrue(edit.isFinishing());
        // An unchanged edit finishes at once with RESULT_CANCELED, with no await, because nothing
        // is sent.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());

        heat.findViewById(R.id.fab).performClick();
        CreateEventActivity editor = editor();
        editor.findViewById(R.id.cl_schedule_add).performClick();
        // Without a mode, saving is refused.
        assertEquals("Please select a mode.", dialogMessage());
        editor.findViewById(R.id.rl_repeat).performClick();
        // Without a mode, even the days row answers with a prompt to pick the mode first.
        assertEquals("Select mode", dialogMessage());
        chooseMode(editor, 1);
        chooseDays(editor, "");
        // With every day cleared, the label falls back to "Select days".
        assertEquals("Select days", text(editor, R.id.tv_repeat_value));
        editor.findViewById(R.id.cl_schedule_add).performClick();
        assertEquals("Please select at least one day.", dialogMessage());
        chooseDays(editor, "3");
        pickTime(editor, R.id.rl_add_event_start_date, 15, 0);
        // An end at 13:00 after a start at 15:00 ends before it starts.
        pickTime(editor, R.id.rl_add_event_end_date, 13, 0);
        editor.findViewById(R.id.cl_schedule_add).performClick();
        assertEquals("The end time must be after the start time (or midnight).", dialogMessage());
        // None of the refused attempts reached the backend.
        assertEquals(stored, schedules(101, 2).toString());

        // An end at midnight is taken as the end of the day.
        pickTime(editor, R.id.rl_add_event_end_date, 0, 0);
        editor.findViewById(R.id.cl_schedule_add).performClick();
        BackendTestRunner.await(editor::isFinishing);
        // With a 00:00 end the period runs from 15:00 to 24:00: 9 hours × 60 = 540 minutes, stored
        // as start hour, minute and duration.
        assertTrue(schedules(101, 2).toString().contains("\"hour\":15,\"minute\":0,\"duration\":540"));
    }
}
