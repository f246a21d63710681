/*
 * Drives HeatScheduleActivity under Robolectric with the shared CalendarTestSupport helpers,
 * reading each day's periods and their modes from the week view. A carer manager opens the screen
 * and sees Brown residence's day and night periods, the title, the add button and the month in the
 * menu. The manager then switches to Smith residence from the menu. A second test selects an
 * installation the manager is no longer listed for and expects the revoked alert with nothing
 * drawn.
 */
package com.lorbevan.alcarerapp.app.Calender;

import static com.lorbevan.alcarerapp.app.Calender.CalendarTestSupport.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.lorbevan.alcarerapp.BackendTestRunner;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Core.Helper.ALApplicationContext;
import com.lorbevan.alcarerapp.app.User.Fragments.MoreFragment;
import com.lorbevan.alcarerapp.app.User.View.Dashboard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.Calendar;
import java.util.Locale;

/** The heating schedule, opened from the More tab: each installation's periods in their modes' colours. */
@RunWith(BackendTestRunner.class)
public class HeatScheduleActivityTest {

    @Before
    public void setUp() {
        reset();
    }

    @Test
    public void carerManagerSeesEachInstallationsHeatingPeriodsInTheirModeColours() {
        HeatScheduleActivity heat = openHeatSchedule();
        Calendar monday = first(Calendar.MONDAY), saturday = first(Calendar.SATURDAY);
        // Periods load asynchronously, so the test waits until Monday shows the full day: night to
        // 07:00, day to 22:00, night to midnight.
        BackendTestRunner.await(() -> heatDay(heat.getWeekView(), monday).equals(asList("00:00-07:00 night", "07:00-22:00 day", "22:00-00:00 night")));
        Toolbar toolbar = heat.findViewById(R.id.action_bar);
        assertEquals("Heating schedule -Brown residence", toolbar.getTitle().toString());
        assertEquals(View.VISIBLE, heat.findViewById(R.id.fab).getVisibility());
        // Drawn, the week view reports its first day and the menu shows that day's month.
        heat.getWeekView().draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        assertEquals(heat.getWeekView().getFirstVisibleDay().getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()),
                menu(heat).findItem(R.id.action_date).getTitle().toString());

        tapMenu(heat, "Smith residence");
        // Smith residence has a single day period on Monday and nothing on Saturday.
        BackendTestRunner.await(() -> heatDay(heat.getWeekView(), monday).equals(asList("06:30-22:30 day")));
        assertEquals(asList(), heatDay(heat.getWeekView(), saturday));
        assertEquals("Heating schedule - Smith residence", toolbar.getTitle().toString());
    }

    @Test
    public void aStoredInstallationNoLongerListedShowsTheRevokedAlertAndNoPeriods() {
        Dashboard dashboard = signIn("mark.manager@example.com", "tok-mark-0002", "carermanager", 2);
        // Set before the screen opens, so the activity starts with installation 103 instead of one
        // from the list.
        ALApplicationContext.getInstance().setInstallationId(103);
        tab(dashboard, 4, MoreFragment.class).getView().findViewById(R.id.ll_heat_schedule).performClick();
        // Built from the intent the More tab's click started, so the activity receives the same
        // extras a real launch would.
        HeatScheduleActivity heat = Robolectric.buildActivity(HeatScheduleActivity.class, shadowOf(dashboard).getNextStartedActivity()).setup().get();
        assertEquals("Your access right from this installation is revoked", dialogMessage());
        assertEquals(asList(), heatDay(heat.getWeekView(), first(Calendar.MONDAY)));
    }
}
