/*
 * Checks the visit log screen's user spinner, its validation and its saving. The open helper
 * builds the activity and settles; submit presses the button and settles. The first test walks the
 * refusals in order: no user gives an alert, empty comments give a field error, and a filled form
 * shows the thank-you toast and finishes. The second passes call extras; the called user is
 * preselected, and the note is saved only with call log id 901, not 999.
 */
package com.lorbevan.alcarerapp.app.User.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.lorbevan.alcarerapp.BackendTestRunner;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.QualityCareAssured.Model.KeyValueArrayAdapter;
import com.lorbevan.alcarerapp.app.User.UserScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Visit notes: a comment about a service user, on its own or on the log of a call just made. */
@RunWith(BackendTestRunner.class)
public class VisitLogActivityTest {

    private static Activity open(Intent intent) {
        Activity screen = Robolectric.buildActivity(VisitLogActivity.class, intent).setup().get();
        UserScreens.settle();
        return screen;
    }

    private static void submit(Activity screen) {
        screen.findViewById(R.id.btnSubmit).performClick();
        UserScreens.settle();
    }

    @Test
    public void listsTheServiceUsersAndSavesANote() {
        UserScreens.signIn(UserScreens.MARK);
        Activity screen = open(new Intent());
        Spinner users = screen.findViewById(R.id.lstUser);
        KeyValueArrayAdapter names = (KeyValueArrayAdapter) users.getAdapter();
        // Position 0 is the prompt entry, so two service users give a count of three.
        assertEquals(3, names.getCount());
        assertEquals("Select user", names.getEntry(0));
        assertEquals("Edith Brown", names.getEntry(1));
        assertEquals("Harold Smith", names.getEntry(2));

        submit(screen);
        assertEquals("Please select a user?", UserScreens.alert());
        // Idling the looper lets the spinner deliver its selection before submit reads it.
        users.setSelection(2);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        submit(screen);
        EditText comments = screen.findViewById(R.id.comments);
        assertEquals("Comments cannot be empty", comments.getError().toString());

        comments.setText("Harold was cheerful");
        submit(screen);
        assertEquals("Thanks for your comment.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void afterACallTheCalledPersonIsPreselectedAndAnUnknownCallLogIsNotSaved() {
        UserScreens.signIn(UserScreens.MARK);
        Intent afterCall = new Intent(RuntimeEnvironment.getApplication(), VisitLogActivity.class)
                .putExtra("id", "999").putExtra("destinationUserId", 3).putExtra("status", "Call connected");
        Activity screen = open(afterCall);
        // With destinationUserId 3, the spinner starts at position 1, so no manual selection is
        // needed.
        assertEquals(1, ((Spinner) screen.findViewById(R.id.lstUser)).getSelectedItemPosition());
        ((EditText) screen.findViewById(R.id.comments)).setText("Edith sounded tired");
        submit(screen);
        // With call log id 999, the screen stays open and no toast was shown.
        assertFalse(screen.isFinishing());
        assertNull(ShadowToast.getTextOfLatestToast());

        screen = open(afterCall.putExtra("id", "901"));
        ((EditText) screen.findViewById(R.id.comments)).setText("Edith sounded tired");
        // putExtra replaced 999 with 901 on the same intent, so the id is the only difference from
        // the refused attempt.
        submit(screen);
        assertEquals("Thanks for your comment.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }
}
