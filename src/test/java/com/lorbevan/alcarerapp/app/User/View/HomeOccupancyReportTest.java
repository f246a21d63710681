/*
 * Exercises the home occupancy report, opened from the presence card on the CurrentStatus tab. The
 * loaded helper waits for the list adapter instead of reading the list right after setup. The
 * outTimes helper reads the out column of one day row's nested table. The first test publishes a
 * house-occupied event and accepts an out time in the device's 12- or 24-hour style, at either
 * minute around the publish. The second points the app at an installation the user is refused and
 * expects the server's wording in an alert.
 */
package com.lorbevan.alcarerapp.app.User.View;

import static com.lorbevan.alcarerapp.BackendTestRunner.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lorbevan.alcarerapp.BackendTestRunner;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Core.Helper.ALApplicationContext;
import com.lorbevan.alcarerapp.app.User.Fragments.CurrentStatus;
import com.lorbevan.alcarerapp.app.User.UserScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The in/out report of the house, one row per day, opened from the presence card. */
@RunWith(BackendTestRunner.class)
public class HomeOccupancyReportTest {

    private static ListView loaded(HomeOccupancyReport report) {
        ListView list = report.findViewById(R.id.lv_home_occupancy_report);
        // Polls until an adapter is attached; callers then read rows through getView.
        await(() -> list.getAdapter() != null);
        return list;
    }

    /** The "out" column of a day row (its first line is the In time / Out time header). */
    private static List<String> outTimes(View day) {
        List<String> out = new ArrayList<>();
        ViewGroup table = day.findViewById(R.id.attendance_date_list);
        for (int i = 0; i < table.getChildCount(); i++) {
            out.add(((TextView) table.getChildAt(i).findViewById(R.id.tv_out)).getText().toString());
        }
        return out;
    }

    @Test
    public void listsTodaysInAndOutTimesAndTheWeekDayByDay() {
        Dashboard dashboard = UserScreens.dashboard(UserScreens.RITA);
        View tab = UserScreens.tab(dashboard, CurrentStatus.class).getView();
        await(() -> tab.findViewById(R.id.userpresence).getVisibility() == View.VISIBLE);
        // The pattern follows the device's 24-hour setting, so the strings match what the row
        // shows.
        SimpleDateFormat hhmm = new SimpleDateFormat(DateFormat.is24HourFormat(dashboard) ? "HH:mm" : "hh:mm a");
        // The time is taken just before and just after the publish; if the minute turns over in
        // between, either string may appear.
        String before = hhmm.format(new Date());
        BackendTestRunner.backend("publish", "100101/evt/system/house/occupied", "{\"value\":0}");   // everyone leaves now
        String after = hhmm.format(new Date());

        tab.findViewById(R.id.tv_home_occupancy_report).performClick();
        Intent open = shadowOf(dashboard).getNextStartedActivity();
        HomeOccupancyReport report = Robolectric.buildActivity(HomeOccupancyReport.class, open).setup().get();
        ListView list = loaded(report);
        assertEquals(1, list.getAdapter().getCount());
        View today = list.getAdapter().getView(0, null, list);
        // Today's row must carry today's date in dd/MM/yyyy, in the default locale and zone.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date()), ((TextView) today.findViewById(R.id.tv_date)).getText().toString());
        List<String> out = outTimes(today);
        assertEquals("Out time", out.get(0));
        assertTrue(out.toString(), out.contains(before) || out.contains(after));

        // the week: a row for each day from Monday to today, newest first
        shadowOf(report).clickMenuItem(R.id.week);
        // getValue gives 1 for Monday through 7 for Sunday, so on a Wednesday three rows are
        // expected.
        int days = LocalDate.now().getDayOfWeek().getValue();
        await(() -> list.getAdapter().getCount() == days);
        // The newest row comes first and is today, so its date equals the one in the single-day
        // view.
        assertEquals(((TextView) today.findViewById(R.id.tv_date)).getText().toString(),
                ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_date)).getText().toString());
    }

    @Test
    public void aRefusedInstallationIsReportedAsTheServerSaysIt() {
        UserScreens.signIn(UserScreens.RITA);
        // Set after sign-in, so it replaces whatever installation sign-in selected before the
        // report opens.
        ALApplicationContext.getInstance().setInstallationId(102);   // not one of Rita's
        Robolectric.buildActivity(HomeOccupancyReport.class).setup();
        await(() -> UserScreens.alert() != null);
        assertEquals("No access to installation 102", UserScreens.alert());
    }
}
