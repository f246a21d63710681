/*
 * Robolectric tests of the More tab: the signed-in user's details, the version, and the screen
 * each row starts. moreTab pages the Dashboard to index 4, idles the main looper and returns the
 * MoreFragment's view. For a manager, each row is checked visible and tapped, and the activity it
 * started is compared with the expected screen, paired by index. Sign-out is then awaited until
 * the stored session token is empty, and it must start the login screen. A relative's tab hides
 * the QR code and the visit log.
 */
package com.lorbevan.alcarerapp.app.User.Fragments;

import static com.lorbevan.alcarerapp.BackendTestRunner.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.lorbevan.alcarerapp.BackendTestRunner;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Calender.HeatScheduleActivity;
import com.lorbevan.alcarerapp.app.Calender.SleepScheduleActivity;
import com.lorbevan.alcarerapp.app.QualityCareAssured.View.CarerID;
import com.lorbevan.alcarerapp.app.User.UserScreens;
import com.lorbevan.alcarerapp.app.User.View.AwayModeSettings;
import com.lorbevan.alcarerapp.app.User.View.Dashboard;
import com.lorbevan.alcarerapp.app.User.View.LoginActivity;
import com.lorbevan.alcarerapp.app.User.View.VisitLogActivity;
import com.lorbevan.alcarerapp.app.User.View.WebViewActivity;
import com.lorbevan.alcarerapp.app.User.View.user_profile;
import com.lorbevan.alcarerapp.app.User.View.voip_list_activity;
import com.lorbevan.alcarerapp.sdk.common.Helpers.TokenHelper;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The More tab: who is signed in, the app version, and a row for each settings screen. */
@RunWith(BackendTestRunner.class)
public class MoreFragmentTest {

    private static View moreTab(Dashboard dashboard) {
        ((ViewPager) dashboard.findViewById(R.id.dashboard_view_pager)).setCurrentItem(4);
        // Idling runs the work the page change posted before the fragment is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return UserScreens.tab(dashboard, MoreFragment.class).getView();
    }

    private static String text(View tab, int id) {
        return ((TextView) tab.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheUserAndVersionAndEachRowOpensItsScreen() {
        Dashboard dashboard = UserScreens.dashboard(UserScreens.MARK);
        View tab = moreTab(dashboard);
        assertEquals("Mark Manager", text(tab, R.id.txt_UserName));
        assertEquals("mark.manager@example.com", text(tab, R.id.txt_userEmail));
        // The version text is compared exactly.
        assertEquals("1.0.1.21", text(tab, R.id.tv_version_value));

        // rows and screens are paired by index and must stay the same length and order.
        int[] rows = {R.id.ll_heat_schedule, R.id.ll_sleep_schedule, R.id.ll_holiday_mode_setting, R.id.ll_voip,
                R.id.ll_visit_log, R.id.ll_Moretab, R.id.img_user, R.id.imgQrCode};
        Class<?>[] screens = {HeatScheduleActivity.class, SleepScheduleActivity.class, AwayModeSettings.class,
                voip_list_activity.class, VisitLogActivity.class, WebViewActivity.class, user_profile.class, CarerID.class};
        for (int i = 0; i < rows.length; i++) {
            // The failure message names the screen whose row is not visible.
            assertEquals(screens[i].getSimpleName(), View.VISIBLE, tab.findViewById(rows[i]).getVisibility());
            tab.findViewById(rows[i]).performClick();
            // next takes the intent from the started-activity queue, so each check sees only the
            // activity its own click started.
            assertEquals(screens[i].getName(), UserScreens.next(dashboard));
        }

        tab.findViewById(R.id.tv_signout).performClick();
        // The token is cleared asynchronously, so the test waits for an empty token before
        // expecting the login screen.
        await(() -> new TokenHelper().retrieveSessionToken().isEmpty());
        assertEquals(LoginActivity.class.getName(), UserScreens.next(dashboard));
    }

    @Test
    public void aRelativeHasNoQrCodeAndNoVisitLog() {
        View tab = moreTab(UserScreens.dashboard(UserScreens.RITA));
        // The QR code is INVISIBLE, which keeps its layout space, while the visit log row is GONE.
        assertEquals(View.INVISIBLE, tab.findViewById(R.id.imgQrCode).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.ll_visit_log).getVisibility());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.ll_voip).getVisibility());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.ll_holiday_mode_setting).getVisibility());
    }
}
