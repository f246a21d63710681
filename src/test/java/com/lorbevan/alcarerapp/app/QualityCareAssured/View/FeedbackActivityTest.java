package com.lorbevan.alcarerapp.app.QualityCareAssured.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorbevan.alcarerapp.BackendTestRunner;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.QualityCareAssured.Model.KeyValueArrayAdapter;
import com.lorbevan.alcarerapp.app.User.UserScreens;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Feedback: a 1-5 rating of another member of the user's installations (nothing in the app opens it yet). */
@RunWith(BackendTestRunner.class)
public class FeedbackActivityTest {

    @After
    public void disconnect() {
        UserScreens.disconnect();
    }

    private static Activity open(String[] user) {
        UserScreens.signIn(user);
        Activity screen = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        UserScreens.settle();
        return screen;
    }

    private static void rate(Activity screen, int stars) {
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

        submit(screen);
        assertEquals("Please select how you feel today?", UserScreens.alert());
        rate(screen, 4);
        assertEquals("Satisfied", ((TextView) screen.findViewById(R.id.txtRatingLabel)).getText().toString());
        submit(screen);
        assertEquals("Please select a user?", UserScreens.alert());

        users.setSelection(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        submit(screen);
        assertEquals("Thanks for feedback.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aCarerRatesWithoutChoosingSomeone() {
        Activity screen = open(UserScreens.ALICE);
        assertEquals(View.GONE, screen.findViewById(R.id.lstUser).getVisibility());
        assertEquals("Please give feedback", ((TextView) screen.findViewById(R.id.txtTitle)).getText().toString());
        rate(screen, 5);
        submit(screen);
        assertEquals("Thanks for feedback.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }
}
