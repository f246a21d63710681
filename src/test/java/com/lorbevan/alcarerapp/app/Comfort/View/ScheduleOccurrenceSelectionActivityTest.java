/*
 * Opens the week days screen from a new heating period that already has a mode and checks that it
 * starts from the editor's days. It leaves through the action bar's up arrow instead of back. The
 * result handed to the editor turns the switches into the repeat label.
 */
package com.lorbevan.alcarerapp.app.Comfort.View;

import static com.lorbevan.alcarerapp.app.Calender.CalendarTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Switch;

import com.lorbevan.alcarerapp.BackendTestRunner;
import com.lorbevan.alcarerapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** The week days screen of the event editor, left through the action bar's up arrow. */
@RunWith(BackendTestRunner.class)
public class ScheduleOccurrenceSelectionActivityTest {

    @Before
    public void setUp() {
        reset();
    }

    @Test
    public void showsTheEditorsDaysAndTheUpArrowReturnsTheChosenOnes() {
        CreateEventActivity editor = newHeatingPeriod();
        // A mode is chosen first, because without one the days row only prompts for a mode, as
        // CreateEventActivityTest shows.
        CreateEventActivityTest.chooseMode(editor, 1);
        editor.findViewById(R.id.rl_repeat).performClick();
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        ScheduleOccurrenceSelectionActivity days = Robolectric.buildActivity(ScheduleOccurrenceSelectionActivity.class, started.intent).setup().get();
        // A new period repeats every day, so both ends of the week start switched on.
        assertTrue(((Switch) days.findViewById(R.id.switch_sunday)).isChecked());
        assertTrue(((Switch) days.findViewById(R.id.switch_saturday)).isChecked());

        ((Switch) days.findViewById(R.id.switch_sunday)).setChecked(false);
        // Clicking android.R.id.home stands for the up arrow, which must return the chosen days
        // just as back does.
        shadowOf(days).clickMenuItem(android.R.id.home);
        assertTrue(days.isFinishing());
        shadowOf(editor).receiveResult(started.intent, shadowOf(days).getResultCode(), shadowOf(days).getResultIntent());
        // With Sunday off, Monday to Saturday remain, listed Monday first.
        assertEquals("Mon,Tue,Wed,Thu,Fri,Sat", text(editor, R.id.tv_repeat_value));
    }
}
