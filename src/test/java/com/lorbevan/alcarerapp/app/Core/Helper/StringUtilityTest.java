/*
 * Checks StringUtility's text formatting against a Robolectric context: times of day under the
 * system 12- or 24-hour setting, dates with weekday and month names, email checks and hex MAC
 * parsing. Each time test first sets Settings.System.TIME_12_24, because the expected output
 * depends on that system setting and not on any argument.
 */
package com.lorbevan.alcarerapp.app.Core.Helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class StringUtilityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private void setClock24h(boolean on) {
        // Writes the device's 12/24-hour preference, which decides whether times get an AM/PM
        // marker.
        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, on ? "24" : "12");
    }

    @Test
    public void timeOfDayIn12HourClockTurnsAtNoonAndMidnight() {
        setClock24h(false);
        // 0 minutes is midnight, which a 12-hour clock shows as 12 AM, not 00.
        assertEquals("12:00 AM", StringUtility.getFormattedTimeString(context, 0));
        assertEquals("11:55 AM", StringUtility.getFormattedTimeString(context, 11, 55));
        assertEquals("12:05 PM", StringUtility.getFormattedTimeString(context, 12, 5));
        // The single-argument form takes minutes since midnight: 13 × 60 + 30 = 810 gives 01:30
        // PM.
        assertEquals("01:30 PM", StringUtility.getFormattedTimeString(context, 13 * 60 + 30));
        // minutes past a whole day wrap round
        assertEquals("12:10 AM", StringUtility.getFormattedTimeString(context, 1440 + 10));
        // The hour-only form drops the minutes and keeps 12 at midnight and at noon.
        assertEquals("12 AM", StringUtility.getFormmattedHourString(context, 0));
        assertEquals("12 PM", StringUtility.getFormmattedHourString(context, 12));
        assertEquals("11 PM", StringUtility.getFormmattedHourString(context, 23));
    }

    @Test
    public void timeOfDayIn24HourClockHasNoMarker() {
        setClock24h(true);
        // In 24-hour mode midnight stays 00:00, and the hour form below is padded to two digits.
        assertEquals("00:00", StringUtility.getFormattedTimeString(context, 0));
        assertEquals("13:30", StringUtility.getFormattedTimeString(context, 13, 30));
        assertEquals("07:00", StringUtility.getFormmattedHourString(context, 7));
    }

    @Test
    public void datesUseSundayFirstWeekdaysAndJanuaryFirstMonths() {
        // Calendar months are zero based, so Calendar.JANUARY is used rather than 1; 4 January
        // 2026 is a Sunday.
        Calendar sunday = new GregorianCalendar(2026, Calendar.JANUARY, 4);
        assertEquals("Sun, 4 Jan 2026", StringUtility.getDateToString(sunday, context));
        assertEquals("4 Jan, 2026", StringUtility.getDateToStringWithoutDayName(sunday, context));
        Calendar saturday = new GregorianCalendar(2026, Calendar.DECEMBER, 19);
        assertEquals("Saturday, 19 December", StringUtility.getDateWithoutYearString(saturday, context));
        // The day number comes before the short weekday name.
        assertEquals("19 Sat", StringUtility.getDateWithoutMonthYearString(saturday, context));
        // 8 lies past the seven weekdays and gives an empty name rather than an exception.
        assertEquals("", StringUtility.getWeekName(8, context));
    }

    @Test
    public void emailAndMacAddressRules() {
        // Leading and trailing spaces do not make an address invalid.
        assertTrue(StringUtility.isEmailValid(" alice.carer@example.com "));
        assertFalse(StringUtility.isEmailValid("a@b.c"));
        // An address with no @ is refused.
        assertFalse(StringUtility.isEmailValid("alice.carer.example.com"));
        // Colons are skipped and the six hex pairs are read as one 48-bit number.
        assertEquals(0x0A1B2C3D4E5FL, StringUtility.hexToLong("0a:1b:2c:3d:4e:5f"));
        // Empty input gives 0 rather than an exception.
        assertEquals(0L, StringUtility.hexToLong(""));
    }
}
