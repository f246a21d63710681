/*
 * Walks from a new heating period's mode row through the mode list to one mode's detail screen and
 * back. The detail screen saves a new set value through the backend. When its result reaches the
 * list, the list fetches and stores the modes again, which the test polls through CarerMode.
 * Choosing a row then finishes the list, and its result sets the editor's mode label.
 */
package com.lorbevan.alcarerapp.app.Comfort.View;

import static com.lorbevan.alcarerapp.app.Calender.CalendarTestSupport.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorbevan.alcarerapp.BackendTestRunner;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Comfort.Model.CarerMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/** Choosing a comfort mode for a heating period, and changing a mode's set value on the way. */
@RunWith(BackendTestRunner.class)
public class ModeListingTest {

    @Before
    public void setUp() {
        reset();
    }

    /**
     * Makes the list build its rows, then reads each child row's name in display order.
     */
    private static List<String> names(ListView list) {
        shadowOf(list).populateItems();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_mode_name)).getText().toString());
        return out;
    }

    @Test
    public void modeListReturnsTheChosenModeAndItsInfoScreenChangesTheModesValue() {
        CreateEventActivity editor = newHeatingPeriod();
        editor.findViewById(R.id.rl_add_event_mode).performClick();
        ShadowActivity.IntentForResult toList = shadowOf(editor).getNextStartedActivityForResult();
        // A new period has no mode yet and passes modeId -1 explicitly; if the extra were missing,
        // the default 0 would be read instead.
        assertEquals(-1, toList.intent.getIntExtra("modeId", 0));
        ModeListing modes = Robolectric.buildActivity(ModeListing.class, toList.intent).setup().get();
        ListView list = modes.findViewById(R.id.lv_modes);
        assertEquals(asList("away", "day", "night"), names(list));

        // Row 1 is "day"; its info icon opens the mode's detail screen instead of choosing it.
        list.getChildAt(1).findViewById(R.id.iv_mode_info).performClick();
        ShadowActivity.IntentForResult toMode = shadowOf(modes).getNextStartedActivityForResult();
        CreateMode day = Robolectric.buildActivity(CreateMode.class, toMode.intent).setup().get();
        EditText value = day.findViewById(R.id.et_mode_value);
        // The day mode's stored value, shown with one decimal.
        assertEquals("21.0", value.getText().toString());
        value.setText("22.5");
        day.findViewById(R.id.tv_mode_save).performClick();
        BackendTestRunner.await(day::isFinishing);
        shadowOf(modes).receiveResult(toMode.intent, shadowOf(day).getResultCode(), shadowOf(day).getResultIntent());
        // The list fetches and stores the modes again; the value now comes from the server.
        BackendTestRunner.await(() -> new CarerMode().GetModeBasedOnModeId(2).realmGet$mode_value() == 22.5);

        // Rebuilds the rows after the fetch so the click below reaches current views.
        names(list);
        list.getChildAt(1).findViewById(R.id.rl_mode).performClick();
        // Tapping the row body chooses the mode and finishes the list at once.
        assertTrue(modes.isFinishing());
        shadowOf(editor).receiveResult(toList.intent, shadowOf(modes).getResultCode(), shadowOf(modes).getResultIntent());
        // The editor shows the name capitalised, though the list shows it in lower case.
        assertEquals("Day", text(editor, R.id.tv_mode_value));
    }
}
