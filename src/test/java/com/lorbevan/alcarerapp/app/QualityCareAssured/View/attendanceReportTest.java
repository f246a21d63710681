/*
 * Robolectric tests of the attendance report, comparing what each day card shows with times worked
 * out independently. open forces 24-hour time, builds the screen and waits until it has either a
 * list adapter or its no-data view. cards renders each adapter position into its texts, and hm
 * formats epoch seconds as HH:mm in the default zone, the same form the screen shows. The seeded
 * punches sit at fixed offsets from a moment during sign-in, so the tests record the clock on both
 * sides of signing in and accept either result.
 */
package com.lorbevan.alcarerapp.app.QualityCareAssured.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import com.lorbevan.alcarerapp.BackendTestRunner;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.QualityCareAssured.Model.CarerAttendanceReportChildAdaptor;
import com.lorbevan.alcarerapp.app.QualityCareAssured.QcaTestSupport;
import com.lorbevan.alcarerapp.app.QualityCareAssured.ViewModel.AttendanceReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** The attendance report: scheduled visits of the house against the carers' punches, day by day. */
@RunWith(BackendTestRunner.class)
public class attendanceReportTest {

    /** Opens the report as the dashboard's attendance card does and waits for its answer. */
    private static attendanceReport open() {
        // With the device set to 24-hour time, the times shown can be compared with hm's HH:mm
        // strings.
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.TIME_12_24, "24");
        attendanceReport screen = Robolectric.buildActivity(attendanceReport.class,
                new Intent(RuntimeEnvironment.getApplication(), attendanceReport.class)).setup().get();
        View empty = screen.findViewById(R.id.tv_no_data_found);
        ListView list = screen.findViewById(R.id.attendance_view);
        // Either outcome ends the wait: an adapter once days arrive, or the no-data view; while
        // neither has appeared, await keeps polling.
        BackendTestRunner.await(() -> list.getAdapter() != null || empty.getVisibility() == View.VISIBLE);
        return screen;
    }

    /** Each day card as its texts: date, then the Scheduled/Carer/Actual cells row by row. */
    private static List<List<String>> cards(attendanceReport screen) {
        ListView list = screen.findViewById(R.id.attendance_view);
        List<List<String>> cards = new ArrayList<>();
        // The adapter is checked in the loop condition, so a report showing no data gives an empty
        // list; each getView with a null convertView inflates a fresh row.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            cards.add(QcaTestSupport.texts(list.getAdapter().getView(i, null, list)));
        }
        return cards;
    }

    private static String hm(long epochSeconds) {
        // Seconds become milliseconds, and the format uses the default zone, so changing
        // TimeZone.setDefault changes its output too.
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(epochSeconds * 1000));
    }

    @Test
    public void aCarerAndACarerManagerSeeTheWeeksVisitsAgainstTheActualTimes() {
        String[][] users = {{"alice.carer@example.com", "tok-alice-0001", "carer", "1", "Alice", "Carer"},
                {"mark.manager@example.com", "tok-mark-0002", "carermanager", "2", "Mark", "Manager"}};
        for (String[] u : users) {
            // before and after bracket sign-in; when the span crosses a minute boundary the two
            // expected strings differ, and either may match.
            long before = System.currentTimeMillis() / 1000;
            QcaTestSupport.signIn(u[0], u[1], u[2], Integer.parseInt(u[3]), u[4], u[5]);
            long after = System.currentTimeMillis() / 1000;
            attendanceReport screen = open();
            assertEquals("Brown residence", screen.getTitle().toString());

            List<List<String>> cards = cards(screen);
            // The role is the failure message; the default range is seven days with today last, at
            // index 6.
            assertEquals(u[2], 7, cards.size());
            String today = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date());
            assertEquals(today, cards.get(6).get(0));
            assertTrue(cards.get(6).containsAll(List.of("Scheduled", "Carer", "Actual", "18:30 - 19:15")));
            // Alice's evening visit, punched in 86000 s and out 83300 s before the backend started
            List<String> visited = null;
            // Keeps the last card naming Alice; if no card does, visited stays null and the next
            // line fails.
            for (List<String> card : cards) {
                visited = card.contains("Alice Carer") ? card : visited;
            }
            int at = visited.indexOf("Alice Carer");
            // A card's flattened texts run scheduled, carer, actual, so the scheduled range sits
            // just before the name and the actual range just after it.
            assertEquals(u[2], "18:30 - 19:15", visited.get(at - 1));
            String actual = visited.get(at + 1);
            // 86000 − 83300 = 2700 s, a 45-minute visit; for example, signing in at 20:00:00 gives
            // in 20:06:40 and out 20:51:40 the day before, so the expected text is "20:06 -
            // 20:51".
            assertTrue(actual, actual.equals(hm(before - 86000) + " - " + hm(before - 83300))
                    || actual.equals(hm(after - 86000) + " - " + hm(after - 83300)));
        }
    }

    @Test
    public void theMenuNarrowsTheReportToTodayAndWidensItToThirtyDays() {
        QcaTestSupport.signInAlice();
        attendanceReport screen = open();
        shadowOf(screen).clickMenuItem(R.id.day);
        // Each menu choice reloads asynchronously, so await polls the rendered cards until the
        // count reaches one, then thirty.
        BackendTestRunner.await(() -> cards(screen).size() == 1);
        shadowOf(screen).clickMenuItem(R.id.month);
        BackendTestRunner.await(() -> cards(screen).size() == 30);
    }

    @Test
    public void westOrEastOfUtcTheReportKeepsTheUtcDaysAndShowsLocalTimes() {
        TimeZone zone = TimeZone.getDefault();
        // a zone whose date is not the UTC date at this hour: 12 hours west before noon UTC, 14 hours east after it
        boolean beforeNoon = System.currentTimeMillis() / 3600000 % 24 < 12;
        TimeZone.setDefault(TimeZone.getTimeZone(beforeNoon ? "Etc/GMT+12" : "Etc/GMT-14"));
        try {
            long before = System.currentTimeMillis() / 1000;
            QcaTestSupport.signInAlice();
            long after = System.currentTimeMillis() / 1000;
            // This punch is what puts Alice on today's card, checked below.
            QcaTestSupport.punch(true);

            List<List<String>> cards = cards(open());
            SimpleDateFormat utcDay = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            utcDay.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The day labels follow UTC dates even though the default zone's date differs.
            assertEquals(utcDay.format(new Date()), cards.get(6).get(0));
            assertTrue(cards.get(6).toString(), cards.get(6).contains("Alice Carer")); // today's punch is asked for
            // Integer division by 86400 gives the current UTC day, because epoch days are UTC;
            // adding 66600 s gives 18:30 UTC, which hm shows in local time, for example 08:30 the
            // next day under UTC+14.
            long evening = System.currentTimeMillis() / 1000 / 86400 * 86400 + 18 * 3600 + 30 * 60; // today's 18:30 UTC visit
            assertTrue(cards.get(6).toString(), cards.get(6).contains(hm(evening) + " - " + hm(evening + 45 * 60)));
            // The zone shift can move the seeded punch onto a different card, so any card may hold
            // it.
            assertTrue(cards.toString(), cards.stream().anyMatch(card -> card.contains(hm(before - 86000) + " - " + hm(before - 83300))
                    || card.contains(hm(after - 86000) + " - " + hm(after - 83300))));
        } finally {
            // Restores the zone for the rest of the JVM even when an assertion fails.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aChildRowShowsTheScheduledAndActualTimes() {
        AttendanceReport visit = new AttendanceReport();
        visit.schedule_start_time = "08:00";
        visit.schedule_end_time = "09:00";
        visit.actual_start_time = "08:05";
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The adaptor is fed a bare Activity, with no backend involved; the unset actual end time
        // is shown as "-", after the scheduled start, the scheduled end and the actual start.
        View row = new CarerAttendanceReportChildAdaptor(activity, List.of(visit)).getView(0, null, new ListView(activity));
        assertEquals(List.of("08:00", "09:00", "08:05", "-"), QcaTestSupport.texts(row));
    }
}
