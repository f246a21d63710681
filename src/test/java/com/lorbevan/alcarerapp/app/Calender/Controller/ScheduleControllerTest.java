/*
 * Exercises ScheduleController's period arithmetic on ScheduleInfo rows built by row() and printed
 * by fmt(), so each expectation reads as "id HH:MM-HH:MM days". Two tests go through storage
 * first. The merge test saves rows with CarerSchedule before prepareContiguousSchedule reads
 * installation 999 back. editDayPeriod fetches installation 101, saves it locally, edits period 12
 * and reads the server's copy. Asynchronous work is joined by callback() setting a holder that
 * BackendTestRunner.await polls, and reset() runs before every test.
 */
package com.lorbevan.alcarerapp.app.Calender.Controller;

import static com.lorbevan.alcarerapp.app.Calender.CalendarTestSupport.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorbevan.alcarerapp.BackendTestRunner;
import com.lorbevan.alcarerapp.app.Calender.Model.CarerSchedule;
import com.lorbevan.alcarerapp.app.Calender.Model.ScheduleDTO;
import com.lorbevan.alcarerapp.app.Calender.Model.ScheduleInfo;
import com.lorbevan.alcarerapp.app.Core.Business.ModeID;
import com.lorbevan.alcarerapp.app.Core.Business.OverLappedState;
import com.lorbevan.alcarerapp.sdk.common.Helpers.IActionCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.Consumer;

/** The scheduling rules the heating jobs rest on: day masks, overlaps, trimming and splitting, filler periods, merging. */
@RunWith(BackendTestRunner.class)
public class ScheduleControllerTest {
    /**
     * Built on Robolectric's application; JUnit makes a new test instance for each test method, so
     * each test gets its own controller.
     */
    private final ScheduleController controller = new ScheduleController(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() {
        reset();
    }

    /** A heating period from start to end (minutes of the day) on the days of dow, in a mode. */
    static ScheduleInfo row(int id, int start, int end, String dow, int mode) {
        ScheduleInfo s = new ScheduleInfo();
        s.realmSet$id(id);
        // The minutes are split into an hour, a minute and a length: row(1, 660, 780, ...) gives
        // 11:00 with duration 120.
        s.realmSet$hour(start / 60);
        s.realmSet$minute(start % 60);
        s.realmSet$duration(end - start);
        s.realmSet$dow(dow);
        // The mode travels as the JSON value field; editDayPeriod below reads value 3 back as
        // night.
        s.realmSet$message("{\"value\":" + mode + ",\"userId\":-1}");
        // Every row is schedule type 2 of installation 999, the pair the merge test saves and
        // reads; editDayPeriod overrides the installation.
        s.realmSet$schedule_type(2);
        s.realmSet$installation_id(999);
        return s;
    }

    static String fmt(ScheduleInfo s) {
        long start = s.getStartTimeWithRollOver(), end = s.getEndTimeWithRollOver();
        // Times come from the roll-over getters and are not wrapped, so an end past midnight
        // prints as 24:30 rather than 00:30.
        return String.format(Locale.US, "%d %02d:%02d-%02d:%02d %s", s.realmGet$id(), start / 60, start % 60, end / 60, end % 60, s.realmGet$dow());
    }

    static List<String> fmt(List<?> rows) {
        List<String> out = new ArrayList<>();
        // Elements that are not ScheduleInfo, such as those in the third lists below, print by
        // toString.
        for (Object s : rows) out.add(s instanceof ScheduleInfo ? fmt((ScheduleInfo) s) : s.toString());
        return out;
    }

    @Test
    public void dayMasksTurnFlagsDigitsAndBitsIntoEachOther() {
        // Day d is bit 1<<d: "0,6" gives 1 + 64 = 65, Monday to Friday gives 2+4+8+16+32 = 62, all
        // seven days give 127, and an empty string gives 0.
        assertEquals(65, controller.getScheduleOccurenceForValidation("0,6"));
        assertEquals(62, controller.getScheduleOccurrenceValue(new boolean[]{false, true, true, true, true, true, false}));
        assertEquals(0, controller.getScheduleOccurenceForValidation(""));
        assertEquals("0,6", controller.getScheduleOccurenceForValidationFromIntToString(65));
        assertEquals("0,1,2,3,4,5,6", controller.getScheduleOccurenceForValidationFromIntToString(127));
        assertEquals("", controller.getScheduleOccurenceForValidationFromIntToString(0));
        assertEquals("", controller.getScheduleOccurrenceValueInString(new boolean[7]));
        // 4 is 1<<2, so only index 2 is set.
        assertArrayEquals(new boolean[]{false, false, true, false, false, false, false}, controller.getScheduleOccurrenceValueInBoolean(4));
        assertArrayEquals(new boolean[]{true, false, false, false, false, false, true}, controller.getScheduleOccurrenceValueInString("0,6"));
    }

    @Test
    public void anExistingPeriodIsClassifiedAgainstTheNewOne() {
        ScheduleInfo added = row(50, 600, 720, "1,2,3,4,5", 3);
        // The new period is 10:00-12:00 on weekdays. A stored period starting inside it (or at
        // 10:00) and running past 12:00 is START_TIME_LESS. One that starts earlier and ends
        // inside it (or at 12:00) is END_TIME_EXCEED. The same span is FULL_OVERLAPPED, and one
        // enclosing it is LIES_BETWEEN.
        assertEquals(OverLappedState.START_TIME_LESS, controller.findOverLappedState(row(1, 660, 780, "1", 2), added));
        assertEquals(OverLappedState.START_TIME_LESS, controller.findOverLappedState(row(1, 600, 780, "1", 2), added));
        assertEquals(OverLappedState.END_TIME_EXCEED, controller.findOverLappedState(row(1, 540, 660, "1", 2), added));
        assertEquals(OverLappedState.END_TIME_EXCEED, controller.findOverLappedState(row(1, 540, 720, "1", 2), added));
        assertEquals(OverLappedState.FULL_OVERLAPPED, controller.findOverLappedState(row(1, 600, 720, "1", 2), added));
        assertEquals(OverLappedState.LIES_BETWEEN, controller.findOverLappedState(row(1, 540, 780, "1", 2), added));
        // Periods that only touch a boundary, ending at 10:00 or starting at 12:00, do not
        // overlap.
        assertEquals(OverLappedState.NO_OVERLAPPED, controller.findOverLappedState(row(1, 480, 600, "1", 2), added));
        assertEquals(OverLappedState.NO_OVERLAPPED, controller.findOverLappedState(row(1, 720, 780, "1", 2), added));
        // The period itself and periods on other days are not overlaps.
        assertEquals(asList("1 11:00-13:00 1"), fmt(controller.getOverLappedList(new ArrayList<>(asList(
                row(1, 660, 780, "1", 2), row(2, 660, 780, "0,6", 2), row(50, 660, 780, "1", 2))), added)));
    }

    @Test
    public void overlappedPeriodsAreTrimmedSplitOrDroppedOnTheNewPeriodsDays() {
        ScheduleInfo added = row(0, 600, 720, "1,2,3,4,5", 3);
        // Rows 1-4 lie on days 1 and 2, all within the new period's days; rows 5-8 share only
        // Monday, with Sunday outside.
        ArrayList<ScheduleInfo> stored = new ArrayList<>(asList(
                row(1, 660, 780, "1,2", 2), row(2, 540, 660, "1,2", 2), row(3, 630, 690, "1,2", 2), row(4, 540, 780, "1,2", 2),
                row(5, 660, 780, "0,1", 2), row(6, 540, 660, "0,1", 2), row(7, 630, 690, "0,1", 2), row(8, 540, 780, "0,1", 2)));
        // The map holds new rows under 1, changed stored rows under 2 and removed rows under 3.
        HashMap<Integer, ArrayList<ScheduleInfo>> lists = controller.prepareScheduleList(controller.getOverLappedList(stored, added), added);
        // New rows carry id 0. Row 4 (09:00-13:00) encloses the new period, so its 12:00-13:00
        // tail becomes a new row on days 1,2. On Monday alone, rows 5, 6 and 8 give trimmed or
        // split new pieces, and row 7, inside 10:00-12:00, leaves none.
        assertEquals(asList("0 12:00-13:00 1,2", "0 12:00-13:00 1", "0 09:00-10:00 1", "0 09:00-10:00 1", "0 12:00-13:00 1"), fmt(lists.get(1)));
        // Rows sharing only some days keep their old time on the days they keep, Sunday here, with
        // those days as their dow; rows sharing all their days are trimmed in place.
        assertEquals(asList("1 12:00-13:00 1,2", "2 09:00-10:00 1,2", "4 09:00-10:00 1,2", "5 11:00-13:00 0", "6 09:00-11:00 0",
                "7 10:30-11:30 0", "8 09:00-13:00 0"), fmt(lists.get(2)));
        // Row 3 (10:30-11:30) lies inside the new period on every one of its days, so it is
        // removed outright.
        assertEquals(asList("3"), fmt(lists.get(3)));
    }

    @Test
    public void backToBackDayOrNightPeriodsOnTheSameDaysMerge() {
        ScheduleDTO dto = new ScheduleDTO();
        ScheduleInfo noMode = row(9, 900, 960, "0", 2);
        // A row with no message has no mode, and it appears in none of the lists below.
        noMode.realmSet$message(null);
        dto.schedules = new ArrayList<>(asList(row(1, 0, 420, "0,1,2,3,4,5,6", 3), row(2, 420, 480, "0,1,2,3,4,5,6", 3),
                row(3, 540, 600, "0,1,2,3,4,5,6", 3), row(4, 600, 660, "1,2,3,4,5", 2), row(5, 660, 720, "1,2,3,4,5", 2),
                row(6, 720, 780, "0,6", 2), row(7, 780, 840, "0,1,2,3,4,5,6", 1), row(8, 840, 900, "0,1,2,3,4,5,6", 1), noMode));
        // A single-element array lets the lambda set it, and await polls it until the save's
        // callback has run.
        boolean[] saved = {false};
        new CarerSchedule().SaveScheduleList(dto, 999, 2, callback(ok -> saved[0] = true));
        BackendTestRunner.await(() -> saved[0]);

        // Reads back what was saved for installation 999, the installation row() sets.
        HashMap<Integer, ArrayList> lists = controller.prepareContiguousSchedule(999);
        assertEquals(asList(), lists.get(1));
        // Rows 4 and 5 (10:00-11:00 and 11:00-12:00, weekdays, mode 2) become row 4 from 10:00 to
        // 12:00. Rows 1 and 2 (mode 3, every day) become row 1 from 00:00 to 08:00.
        assertEquals(asList("4 10:00-12:00 1,2,3,4,5", "1 00:00-08:00 0,1,2,3,4,5,6"), fmt(lists.get(2)));
        // Rows 5 and 2 are absorbed. Rows 7 and 8, back to back in mode 1 on the same days, stay
        // apart, as do row 3 after an hour's gap and row 6 on other days.
        assertEquals(asList("5", "2"), fmt(lists.get(3)));
    }

    /** Edits Brown residence's day period (07:00-22:00 every day) as the carer manager; returns the server's periods after. */
    private List<String> editDayPeriod(int start, int end, String dow) {
        // Restarts from the backend's seeded schedule, so every call edits the same 07:00-22:00
        // period.
        BackendTestRunner.backend("reset");
        Object[] result = {null};
        // The fetched schedule is saved locally as type 2 because the old row is then looked up
        // from that local copy.
        controller.GetHeatSchedule(101, callback(dto -> new CarerSchedule().SaveScheduleList((ScheduleDTO) dto, 101, 2, callback(ok -> result[0] = ok))));
        BackendTestRunner.await(() -> result[0] != null);
        ScheduleInfo old = null;
        for (ScheduleInfo s : new CarerSchedule().GetHeatScheduleList(101)) if (s.realmGet$id() == 12) old = s;
        ScheduleInfo edited = row(12, start, end, dow, 2);
        edited.realmSet$installation_id(101);
        // Cleared so that the next await waits for the edit, not for the earlier save.
        result[0] = null;
        // ModeID.Night is the filler mode: any time or days the edited period gives up are handed
        // to night.
        controller.editExistingSchedule(old, edited, ModeID.Night, callback(ok -> result[0] = ok));
        BackendTestRunner.await(() -> result[0] != null);

        List<String> out = new ArrayList<>();
        for (JsonElement e : schedules(101, 2)) {
            JsonObject s = e.getAsJsonObject();
            // Minutes since midnight; the duration gives the end, so 22:00 for 120 minutes prints
            // 24:00.
            int from = s.get("hour").getAsInt() * 60 + s.get("minute").getAsInt(), to = from + s.get("duration").getAsInt();
            out.add(String.format(Locale.US, "%02d:%02d-%02d:%02d %s %s", from / 60, from % 60, to / 60, to % 60,
                    s.get("message").getAsString().contains(":3,") ? "night" : "day", s.get("dow").getAsString()));
        }
        // Sorted so the server's order does not matter; zero-padded times sort by start.
        Collections.sort(out);
        return out;
    }

    @Test
    public void timeAndDaysAnEditedPeriodGivesUpGoToTheFillerMode() {
        launch("mark.manager@example.com", "tok-mark-0002", "carermanager", 2);
        String all = "0,1,2,3,4,5,6";
        // Dropping the weekend keeps the period on weekdays and fills days 0 and 6 from 07:00 to
        // 22:00 with night.
        assertEquals(asList("00:00-07:00 night " + all, "07:00-22:00 day 1,2,3,4,5", "07:00-22:00 night 0,6", "22:00-24:00 night " + all),
                editDayPeriod(420, 1320, "1,2,3,4,5"));
        // Shrinking to 09:00-20:00 fills both freed ends, 07:00-09:00 and 20:00-22:00, with
        // separate night rows that are not merged with the neighbouring night periods.
        assertEquals(asList("00:00-07:00 night " + all, "07:00-09:00 night " + all, "09:00-20:00 day " + all,
                "20:00-22:00 night " + all, "22:00-24:00 night " + all), editDayPeriod(540, 1200, all));
        // Only the start moves, so only 07:00-10:00 is filled.
        assertEquals(asList("00:00-07:00 night " + all, "07:00-10:00 night " + all, "10:00-22:00 day " + all,
                "22:00-24:00 night " + all), editDayPeriod(600, 1320, all));
        // Moved clear of its old time: the whole old period becomes night, and the night it now lies in is split.
        assertEquals(asList("00:00-07:00 night " + all, "07:00-22:00 night " + all, "22:00-23:00 night " + all,
                "23:00-23:30 day " + all, "23:30-24:00 night " + all), editDayPeriod(1380, 1410, all));
    }

    @Test
    public void timesTurnedToOrFromUtcWrapAcrossMidnightWithTheMinutesBorrowingAnHour() {
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
            // Kolkata is UTC+5:30, so 05:00 less 5:30 borrows an hour for the minutes (60 - 30 =
            // 30, 5 - 5 - 1 = -1), and hour -1 wraps to 23. The end rolls over to 24:30, and the
            // day stays 1.
            assertEquals("0 23:30-24:30 1", fmt(controller.convertScheduleIntoUTC(row(0, 300, 360, "1", 2))));
            TimeZone.setDefault(TimeZone.getTimeZone("America/St_Johns"));
            // At St John's standard offset of UTC-3:30, 02:30 becomes 02:30 - 03:30 = -1:00, which
            // wraps to 23:00, with the end at 24:00.
            assertEquals("0 23:00-24:00 1", fmt(controller.convertScheduleIntoIST(row(0, 150, 210, "1", 2))));
        } finally {
            // The default zone is shared by the whole JVM, so it is restored even when an
            // assertion fails.
            TimeZone.setDefault(zone);
        }
    }

    static IActionCallback callback(Consumer<Object> done) {
        return new IActionCallback() {
            @Override
            public void onSuccess(Object data) {
                // A null success becomes "ok", so callers waiting on a non-null holder still
                // finish.
                done.accept(data == null ? "ok" : data);
            }

            @Override
            public void onFailure(String message) {
                // Any failure fails the test with the callback's message.
                throw new AssertionError(message);
            }
        };
    }
}
