/*
 * Opens the time picker from a new heating period's start-time row and checks the minute wheel and
 * the value written back. The minute wheel is a NumberPicker whose value is a step index, not a
 * minute, and its displayed values map each index to the minute text.
 */
package com.lorbevan.alcarerapp.app.Comfort.Helper;

import static com.lorbevan.alcarerapp.app.Calender.CalendarTestSupport.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.widget.NumberPicker;

import com.lorbevan.alcarerapp.BackendTestRunner;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Comfort.View.CreateEventActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The editor's time picker: minutes in 5-minute steps. */
@RunWith(BackendTestRunner.class)
public class CustomTimePickerDialogTest {

    @Before
    public void setUp() {
        // Runs before each test so state left by another test cannot change the editor opened
        // below.
        reset();
    }

    @Test
    public void minutesAreOfferedAndReturnedInFiveMinuteSteps() {
        CreateEventActivity editor = newHeatingPeriod();
        // The label reads like "07:00 AM", so characters 3 to 5 are the minutes.
        String start = text(editor, R.id.tv_start_time_value);

        editor.findViewById(R.id.rl_add_event_start_date).performClick();
        CustomTimePickerDialog dialog = (CustomTimePickerDialog) dialog();
        // The dialog's minute wheel has no app id, so it is looked up by the platform's "minute"
        // id in the android package.
        NumberPicker minutes = dialog.findViewById(Resources.getSystem().getIdentifier("minute", "id", "android"));
        assertEquals(asList("00", "05", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55"), asList(minutes.getDisplayedValues()));
        // Twelve entries give indices 0 to 11, so the maximum is the last step index, not 55.
        assertEquals(11, minutes.getMaxValue());
        // The new event starts now rounded up to 5 minutes; the picker opens on that step.
        assertEquals(start.substring(3, 5), minutes.getDisplayedValues()[minutes.getValue()]);

        // Index 7 is the eighth step: 7 × 5 = 35 minutes.
        minutes.setValue(7);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The label is read only after idle(), so any update the positive button leaves pending
        // has run.
        idle();
        assertEquals("35", text(editor, R.id.tv_start_time_value).substring(3, 5));
    }
}
