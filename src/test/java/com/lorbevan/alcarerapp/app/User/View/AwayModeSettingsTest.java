/*
 * Drives the away mode screen with Robolectric against the backend that BackendTestRunner
 * provides. Switching away mode on proposes dates, Done saves them, reopening reads them back, and
 * switching off sends a comfort-mode message over MQTT. The helpers open the activity and wait
 * with UserScreens.settle, pick a date relative to today in the platform date picker, and press
 * Done and return the alert text. Each test signs in first, because opening the screen and saving
 * both act for the signed-in user.
 */
package com.lorbevan.alcarerapp.app.User.View;

import static com.lorbevan.alcarerapp.BackendTestRunner.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorbevan.alcarerapp.BackendTestRunner;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Alert_Notifications.CallTestSupport;
import com.lorbevan.alcarerapp.app.Installation.Model.InstallationManager;
import com.lorbevan.alcarerapp.app.Installation.ViewModel.Installation;
import com.lorbevan.alcarerapp.app.User.UserScreens;
import com.lorbevan.alcarerapp.sdk.common.Helpers.IActionCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/** Away mode: a start and an end date on which the heating goes to "away" and back, kept as two schedules. */
@RunWith(BackendTestRunner.class)
public class AwayModeSettingsTest {

    /**
     * Builds the activity through its whole lifecycle with setup(), then calls UserScreens.settle
     * before returning, so every caller reads the screen only after that wait.
     */
    private static AwayModeSettings open() {
        AwayModeSettings screen = Robolectric.buildActivity(AwayModeSettings.class).setup().get();
        UserScreens.settle();
        return screen;
    }

    /**
     * Reads the current text of a view by id; the cast throws ClassCastException if the id does
     * not belong to a TextView.
     */
    private static String text(AwayModeSettings screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Picks a date days from today in the date picker of the given row. */
    private static void pick(AwayModeSettings screen, int row, int days) {
        // The click is expected to show a DatePickerDialog; the cast on the latest dialog fails if
        // the row opened anything else.
        screen.findViewById(row).performClick();
        // Calendar.add rolls over months and years, so days = -1 on the first of a month gives the
        // last day of the previous month.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based, as DatePickerDialog.updateDate expects, so the month
        // passes through unchanged.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the callbacks that the positive button posted before the
        // caller asserts on the row.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns whatever UserScreens.alert reports after the click and the settle; callers compare
     * it to a success message or to one of the error strings.
     */
    private static String done(AwayModeSettings screen) {
        screen.findViewById(R.id.btn_Done).performClick();
        UserScreens.settle();
        return UserScreens.alert();
    }

    @Test
    public void switchedOnItSavesTheWeekAheadAndSwitchedOffItEndsIt() {
        // west of GMT, where the dates kept as GMT midnight fall on the day before in local time
        TimeZone zone = TimeZone.getDefault();
        // TimeZone.setDefault is process-wide, so the original zone is saved above and restored in
        // finally, even when an assertion fails.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            switchedOnAndOff();
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /**
     * Runs the whole on, save, reload and off cycle under whatever default zone the caller has
     * set.
     */
    private static void switchedOnAndOff() {
        UserScreens.signIn(UserScreens.RITA);
        AwayModeSettings screen = open();
        Switch away = screen.findViewById(R.id.switch_Away_mode);
        // Before anything is changed, the switch is off and Done is gone.
        assertFalse(away.isChecked());
        assertEquals(View.GONE, screen.findViewById(R.id.btn_Done).getVisibility());

        // on: a week from the next five-minute mark is proposed
        away.setChecked(true);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_Done).getVisibility());
        // The proposed start date, end date and time are captured so they can be compared after
        // the reload; the start and end times must match.
        String start = text(screen, R.id.tv_start_date), end = text(screen, R.id.tv_end_date), at = text(screen, R.id.tv_start_time_value);
        assertEquals(at, text(screen, R.id.tv_end_time_value));

        assertEquals("Away mode schedule added successfully", done(screen));
        // Confirming the success alert with the positive button is what finishes the activity.
        UserScreens.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());

        // read back from the server
        screen = open();
        away = screen.findViewById(R.id.switch_Away_mode);
        assertTrue(away.isChecked());
        // Equal strings after the round trip show that the stored dates come back on the same
        // local day in the zone set by the caller.
        assertEquals(start, text(screen, R.id.tv_start_date));
        assertEquals(end, text(screen, R.id.tv_end_date));
        assertEquals(at, text(screen, R.id.tv_start_time_value));

        // off: the schedules are deleted and the gateway is told to leave away mode
        List<String> sent = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only bodies published on the comfort mode topic are collected; other broadcasts
                // on the same action fail the topic check and are ignored.
                if ("100101/set/obj/comfort/mode".equals(intent.getStringExtra("com.lorbevan.mqtt.MSGRECVD_TOPIC"))) {
                    sent.add(intent.getStringExtra("com.lorbevan.mqtt.MSGRECVD_MSGBODY"));
                }
            }
        }, new IntentFilter("com.lorbevan.mqtt.MSGRECVD"));
        // The test's MQTT client subscribes to that topic so a message published on it is
        // delivered back and reaches the receiver above.
        UserScreens.mqtt.subscribe(new String[]{"100101/set/obj/comfort/mode"});
        away.setChecked(false);
        // Waits until the first matching message arrives; its body is then compared exactly, field
        // order included.
        await(() -> !sent.isEmpty());
        assertEquals("{\"value\":1,\"userId\":5,\"status\":0}", sent.get(0));
        // A freshly opened screen shows the switch off, so the off state is read back from the
        // server rather than only kept on the closed screen.
        assertFalse(((Switch) open().findViewById(R.id.switch_Away_mode)).isChecked());
    }

    @Test
    public void datesInThePastEndingAtTheStartOrAfterAYearAreRefused() {
        UserScreens.signIn(UserScreens.RITA);
        AwayModeSettings screen = open();
        ((Switch) screen.findViewById(R.id.switch_Away_mode)).setChecked(true);
        Context app = RuntimeEnvironment.getApplication();

        // Picks are relative to the real current date: -1 is yesterday, which is refused as a past
        // start.
        pick(screen, R.id.tv_start_date, -1);
        assertEquals(app.getString(R.string.Away_start_date_error), done(screen));
        // With start and end both set to today, the same-day error appears, so the end must fall
        // strictly after the start.
        pick(screen, R.id.tv_start_date, 0);
        pick(screen, R.id.tv_end_date, 0);
        assertEquals(app.getString(R.string.Away_end_date_same), done(screen));
        // The start stays today from the earlier pick, and an end 400 days ahead is refused as too
        // long.
        pick(screen, R.id.tv_end_date, 400);
        assertEquals(app.getString(R.string.Away_invalid_duration), done(screen));
        // No refusal finishes the activity, so the user can correct the dates on the same screen.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void doneIsHiddenOnAnInstallationWhoseHeatingTheUserMayNotChange() {
        UserScreens.signIn(UserScreens.MARK);
        AwayModeSettings screen = open();
        // Selects menu item 102 and saves away mode there while the user may still change that
        // installation's heating.
        shadowOf(screen).clickMenuItem(102);
        UserScreens.settle();
        ((Switch) screen.findViewById(R.id.switch_Away_mode)).setChecked(true);
        assertEquals("Away mode schedule added successfully", done(screen));
        // then Mark may no longer change the heating of the Smith residence (102)
        List<Installation> installations = new InstallationManager().GetInstallationList();
        // Keeps heating_control on every installation except id 102, then writes the list back so
        // the next open sees the change.
        for (Installation installation : installations) {
            installation.heating_control = installation.id != 102;
        }
        new InstallationManager().SaveInstallationList(installations.toArray(new Installation[0]), CallTestSupport.DONE);
        UserScreens.settle();

        screen = open();
        shadowOf(screen).clickMenuItem(101);
        UserScreens.settle();
        ((Switch) screen.findViewById(R.id.switch_Away_mode)).setChecked(true);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_Done).getVisibility());
        // On 101 Done shows; after switching to 102 the switch is still on from the earlier save,
        // yet Done is hidden.
        shadowOf(screen).clickMenuItem(102);
        UserScreens.settle();
        assertTrue(((Switch) screen.findViewById(R.id.switch_Away_mode)).isChecked());
        assertEquals(View.GONE, screen.findViewById(R.id.btn_Done).getVisibility());
    }

    @Test
    public void withoutAnInstallationNothingCanBeSet() {
        UserScreens.signIn(UserScreens.RITA);
        // An empty installation list is saved with callbacks that ignore the outcome, and settle
        // runs before the screen is opened.
        new InstallationManager().SaveInstallationList(new Installation[0], new IActionCallback() {
            @Override
            public void onSuccess(Object data) {
            }

            @Override
            public void onFailure(String message) {
            }
        });
        UserScreens.settle();
        AwayModeSettings screen = open();
        ((Switch) screen.findViewById(R.id.switch_Away_mode)).setChecked(true);
        // With no installation, the switch can still be turned on, but Done stays hidden and no
        // alert is raised.
        assertEquals(View.GONE, screen.findViewById(R.id.btn_Done).getVisibility());
        assertNull(UserScreens.alert());
    }
}
