package com.lorbevan.alcarerapp.app.Calender;

import static com.lorbevan.alcarerapp.app.Calender.CalendarTestSupport.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.lorbevan.alcarerapp.BackendTestRunner;
import com.lorbevan.alcarerapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Calendar;

/** The heating schedule, opened from the More tab: each installation's periods in their modes' colours. */
@RunWith(BackendTestRunner.class)
public class HeatScheduleActivityTest {

    @Before
    public void setUp() {
        reset();
    }

    @After
    public void tearDown() {
        stopMqtt();
    }

    @Test
    public void carerManagerSeesEachInstallationsHeatingPeriodsInTheirModeColours() {
        HeatScheduleActivity heat = openHeatSchedule();
        Calendar monday = first(Calendar.MONDAY), saturday = first(Calendar.SATURDAY);
        BackendTestRunner.await(() -> heatDay(heat.getWeekView(), monday).equals(asList("00:00-07:00 night", "07:00-22:00 day", "22:00-00:00 night")));
        Toolbar toolbar = heat.findViewById(R.id.action_bar);
        assertEquals("Heating schedule -Brown residence", toolbar.getTitle().toString());
        assertEquals(View.VISIBLE, heat.findViewById(R.id.fab).getVisibility());

        tapMenu(heat, "Smith residence");
        BackendTestRunner.await(() -> heatDay(heat.getWeekView(), monday).equals(asList("06:30-22:30 day")));
        assertEquals(asList(), heatDay(heat.getWeekView(), saturday));
        assertEquals("Heating schedule - Smith residence", toolbar.getTitle().toString());
    }
}
