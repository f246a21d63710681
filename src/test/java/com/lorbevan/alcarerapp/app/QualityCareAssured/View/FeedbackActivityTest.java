/*
 * Robolectric tests that reach the feedback screen through the Dashboard's More tab and check its
 * validation, its success path and the rating the backend then holds. open signs the user in
 * through UserScreens, pages to the More tab, taps its feedback row and builds FeedbackActivity
 * from the intent that tap recorded. rate taps one numbered rating button, and submit taps Submit
 * and waits until every REST request the app sent has been answered. The tests check the alerts in
 * the order the screen raises them, then the toast, the finishing screen and the stored rating
 * summary.
 */
package com.lorbevan.alcarerapp.app.QualityCareAssured.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.lorbevan.alcarerapp.BackendTestRunner;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Calender.CalendarTestSupport;
import com.lorbevan.alcarerapp.app.QualityCareAssured.Model.KeyValueArrayAdapter;
import com.lorbevan.alcarerapp.app.User.Fragments.MoreFragment;
import com.lorbevan.alcarerapp.app.User.UserScreens;
import com.lorbevan.alcarerapp.app.User.View.Dashboard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Feedback, opened from the More tab: a 1-5 rating of another member of the user's installations. */
@RunWith(BackendTestRunner.class)
public class FeedbackActivityTest {

    /** The feedback screen the More tab's row opens on the Dashboard the launcher leads to. */
    private static Activity open(String[] user) {
        // UserScreens.dashboard resets the backend, saves the session, connects MQTT and waits for
        // the launcher to start the Dashboard, so every call starts from the backend's seeded
        // state.
        Dashboard dashboard = UserScreens.dashboard(user);
        ((ViewPager) dashboard.findViewById(R.id.dashboard_view_pager)).setCurrentItem(4);
        // Page 4 is the More tab; idling runs the work the page change posted before the fragment
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        UserScreens.tab(dashboard, MoreFragment.class).getView().findViewById(R.id.ll_feedback).performClick();
        // Under Robolectric the click only records the intent, so the test checks its target and
        // then builds the activity from that same intent, extras included.
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), next.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(FeedbackActivity.class, next).setup().get();
        // Waits for the requests the screen sent while starting, so whatever they fill, such as
        // the user spinner, is in place before assertions.
        UserScreens.settle();
        return screen;
    }

    private static void rate(Activity screen, int stars) {
        // The buttons sit in feedbackContainer in rating order, so 4 stars is child index 3; a
        // count outside the children gives null and fails on the click.
        View button = ((ViewGroup) screen.findViewById(R.id.feedbackContainer)).getChildAt(stars - 1);
        button.performClick();
        assertFalse(button.isEnabled());
    }

    private static void submit(Activity screen) {
        screen.findViewById(R.id.btnSubmit).performClick();
        UserScreens.settle();
    }

    @Test
    public void aRelativeRatesAnotherMemberOfTheirInstallation() {
        Activity screen = open(UserScreens.RITA);
        Spinner users = screen.findViewById(R.id.lstUser);
        KeyValueArrayAdapter names = (KeyValueArrayAdapter) users.getAdapter();
        assertEquals(4, names.getCount());
        assertEquals("Alice Carer", names.getEntry(1));
        assertEquals("Edith Brown", names.getEntry(3));

        // Nothing is rated yet, so the rating is validated before the user is.
        submit(screen);
        assertEquals("Please select how you feel today?", UserScreens.alert());
        rate(screen, 4);
        assertEquals("Satisfied", ((TextView) screen.findViewById(R.id.txtRatingLabel)).getText().toString());
        submit(screen);
        assertEquals("Please select a user?", UserScreens.alert());

        users.setSelection(1);
        // The spinner delivers its selection callback through the main looper, so it must be idled
        // before submitting.
        shadowOf(Looper.getMainLooper()).idle();
        submit(screen);
        assertEquals("Thanks for feedback.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        // User id 1 is Alice in UserScreens.ALICE; count 2 with average 4.5 means the backend
        // already held one rating of 5, and (5 + 4) / 2 = 4.5.
        JsonObject ratings = CalendarTestSupport.rest("/api/rating/1", null).getAsJsonObject().getAsJsonObject("params");
        assertEquals(2, ratings.get("count").getAsInt());
        assertEquals(4.5, ratings.get("average").getAsDouble(), 0);
    }

    @Test
    public void aCarerRatesWithoutChoosingSomeone() {
        Activity screen = open(UserScreens.ALICE);
        // For a carer the user spinner is gone and the title changes, so a rating alone is enough
        // to submit.
        assertEquals(View.GONE, screen.findViewById(R.id.lstUser).getVisibility());
        assertEquals("Please give feedback", ((TextView) screen.findViewById(R.id.txtTitle)).getText().toString());
        rate(screen, 5);
        submit(screen);
        assertEquals("Thanks for feedback.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }
}
