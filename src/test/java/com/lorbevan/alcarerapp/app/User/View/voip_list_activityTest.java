/*
 * Robolectric tests of the video-call list. Each test first signs a user in through UserScreens.
 * The shared call helper then builds voip_list_activity, runs UserScreens.settle, checks the grid
 * rows against the expected names in order, taps the callee's row and returns the Intent that the
 * tap started. Each test then checks the callee's extras on that Intent. signIn has to come before
 * call, because the list is built inside the helper.
 */
package com.lorbevan.alcarerapp.app.User.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.lorbevan.alcarerapp.BackendTestRunner;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Alert_Notifications.View.VOIPCall;
import com.lorbevan.alcarerapp.app.User.UserScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The people one can video-call: the cared-for persons of the user's installations. */
@RunWith(BackendTestRunner.class)
public class voip_list_activityTest {

    /** Opens the list, checks the names shown and taps the row of the given name; returns the call it starts. */
    private static Intent call(String[] names, String who) {
        voip_list_activity list = Robolectric.buildActivity(voip_list_activity.class).setup().get();
        UserScreens.settle();
        GridView grid = list.findViewById(R.id.lv_voipList);
        // The row count must equal the number of expected names, so an extra or missing person
        // fails here before any text is compared.
        assertEquals(names.length, grid.getAdapter().getCount());
        int row = -1;
        for (int i = 0; i < names.length; i++) {
            String shown = ((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.rowTextView)).getText().toString();
            assertEquals(names[i], shown);
            // Keeps the index of the last row whose text equals who; -1 means no match has been
            // seen yet.
            row = shown.equals(who) ? i : row;
        }
        // Both the position and the id are given as the row index.
        grid.performItemClick(grid.getAdapter().getView(row, null, grid), row, row);
        assertTrue(list.isFinishing());
        // The shadow of the finishing list yields the Intent that the tap started.
        Intent call = shadowOf(list).getNextStartedActivity();
        assertEquals(VOIPCall.class.getName(), call.getComponent().getClassName());
        assertTrue(call.getBooleanExtra("callflag", false));
        assertFalse(call.hasExtra("isAudioCall"));   // a video call
        return call;
    }

    @Test
    public void aRelativeCallsTheCaredForPersonOfTheirInstallation() {
        UserScreens.signIn(UserScreens.RITA);
        Intent call = call(new String[]{"Edith Brown"}, "Edith Brown");
        assertEquals("100101", call.getStringExtra("VOIPClientId"));
        // getIntExtra falls back to 0, so a missing VOIPUserId fails as 0 against 3 rather than
        // throwing.
        assertEquals(3, call.getIntExtra("VOIPUserId", 0));
        assertEquals("Edith Brown", call.getStringExtra("callingname"));
        assertEquals("female", call.getStringExtra("VOIPUserGender"));
    }

    @Test
    public void aManagerCallsAnyServiceUserAtTheirOwnInstallation() {
        UserScreens.signIn(UserScreens.MARK);
        Intent call = call(new String[]{"Edith Brown", "Harold Smith"}, "Harold Smith");
        assertEquals("100102", call.getStringExtra("VOIPClientId"));
        assertEquals(4, call.getIntExtra("VOIPUserId", 0));
        assertEquals("male", call.getStringExtra("VOIPUserGender"));
    }
}
