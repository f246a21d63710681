/*
 * Exercises the notification_subscribtion screen, opened with the SettingFor extra: 2 shows the
 * alert settings and 1 the message (event) settings. Each test signs in, deletes any stored
 * setting so the screen starts from its defaults, and changes toggles, times or options. After
 * pressing Save it reads the stored record back with GetNotificationStatus using the same key.
 * Reopening the screen checks that it shows what was stored.
 */
package com.lorbevan.alcarerapp.app.Alert_Notifications.View;

import static com.lorbevan.alcarerapp.app.Alert_Notifications.AlertTestSupport.dialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lorbevan.alcarerapp.BackendTestRunner;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Alert_Notifications.AlertTestSupport;
import com.lorbevan.alcarerapp.app.Alert_Notifications.ViewModel.Notification_subscription;
import com.lorbevan.alcarerapp.app.Alert_Notifications.ViewModel.Notification_subscriptionDTO;
import com.lorbevan.alcarerapp.app.User.View.Dashboard;
import com.lorbevan.alcarerapp.app.User.View.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** Muting alert and message notifications for a while, as the tabs' settings item opens it. */
@RunWith(BackendTestRunner.class)
public class notification_subscribtionTest {

    /**
     * Holds the latest opened screen; open replaces it, so a second open reads back what was
     * saved.
     */
    private notification_subscribtion screen;

    private void open(int settingFor) {
        screen = Robolectric.buildActivity(notification_subscribtion.class, new Intent(RuntimeEnvironment.getApplication(),
                notification_subscribtion.class).putExtra("SettingFor", settingFor)).setup().get();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean checked(int id) {
        return ((CompoundButton) screen.findViewById(id)).isChecked();
    }

    /**
     * Running the main looper after the click lets posted UI work and any dialog it opens appear
     * before the assertions.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sets a time in the picker a time row opens (its minutes go in steps of five). */
    private void pickTime(int row, int hour, int minute) {
        click(row);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute / 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void save() {
        // Finds the button by its visible text "Save" anywhere in the window.
        AlertTestSupport.withText(screen.getWindow().getDecorView(), "Save").performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Turns stored epoch milliseconds into a Calendar in the default time zone, so the hour and
     * minute can be compared.
     */
    private static Calendar at(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    @Test
    public void muteAlertsAtNightUpToTwelveHoursUntilSignOut() {
        Intent dashboard = AlertTestSupport.signIn(false);
        new Notification_subscription().deleteNotificationSetting();
        open(2);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.clAlertContainer).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.clEventContainer).getVisibility());
        assertFalse(checked(R.id.tbtnAlertStatus));

        // Switching alerts to muted reveals the time-of-day rows with default times of 8 PM to 6
        // AM.
        click(R.id.tbtnAlertStatus);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.clAlertTOD).getVisibility());
        assertEquals("08:00 PM", text(R.id.tv_alert_start_time_value));
        assertEquals("06:00 AM", text(R.id.tv_alert_end_time_value));
        pickTime(R.id.rl_add_alert_start_date, 21, 30);
        assertEquals("09:30 PM", text(R.id.tv_alert_start_time_value));
        click(R.id.alert_show_notification);
        save();
        assertEquals("Setting saved", dialogMessage());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        Notification_subscriptionDTO saved = new Notification_subscription().GetNotificationStatus(2);
        assertTrue(saved.realmGet$mute_notification() && saved.realmGet$show_notification());
        // Selected option 4 is the time-of-day mute that this alert flow stores.
        assertEquals(4, saved.realmGet$selected_option());
        // 21 × 60 + 30 = 1290 minutes after midnight, matching the 21:30 picked above.
        assertEquals(21 * 60 + 30, at(saved.realmGet$start_date_time()).get(Calendar.HOUR_OF_DAY) * 60
                + at(saved.realmGet$start_date_time()).get(Calendar.MINUTE));
        assertEquals(6, at(saved.realmGet$end_date_time()).get(Calendar.HOUR_OF_DAY));

        open(2);
        assertTrue(checked(R.id.tbtnAlertStatus) && checked(R.id.alert_show_notification));
        assertEquals("09:30 PM", text(R.id.tv_alert_start_time_value));
        // An end of 10:00 after a start of 21:30 spans 12.5 hours, so Save is refused and the
        // stored end stays at 6 AM.
        pickTime(R.id.rl_add_alert_end_date, 10, 0);
        save();
        assertEquals("Can not mute notifications for more than 12 hours.", dialogMessage());
        assertEquals(6, at(new Notification_subscription().GetNotificationStatus(2).realmGet$end_date_time()).get(Calendar.HOUR_OF_DAY));

        Dashboard home = AlertTestSupport.dashboard(dashboard);
        // Signing out from the Dashboard removes the stored setting. Sign-out finishes
        // asynchronously, so the test waits for the login screen before checking for null.
        home.onClickSignOut(null);
        BackendTestRunner.await(() -> shadowOf(home).peekNextStartedActivity() != null
                && LoginActivity.class.getName().equals(shadowOf(home).peekNextStartedActivity().getComponent().getClassName()));
        assertNull(new Notification_subscription().GetNotificationStatus(2));
    }

    @Test
    public void muteMessagesForAWeekAndUnmute() {
        AlertTestSupport.signIn(false);
        new Notification_subscription().deleteNotificationSetting();
        open(1);
        assertEquals(View.GONE, screen.findViewById(R.id.clAlertContainer).getVisibility());
        click(R.id.tbtnEventStatus);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cl_event_options_container).getVisibility());
        // One day is the preselected option when messages are first muted.
        assertTrue(checked(R.id.rb_event_one_day));
        click(R.id.rb_event_one_week);
        save();
        assertEquals("Setting saved", dialogMessage());
        Notification_subscriptionDTO saved = new Notification_subscription().GetNotificationStatus(1);
        // The one-week choice is stored as option 2, with end minus start of 604,800,000 ms;
        // divided by 3,600,000 that gives 168 hours.
        assertEquals(2, saved.realmGet$selected_option());
        long week = saved.realmGet$end_date_time() - saved.realmGet$start_date_time();
        assertEquals(7 * 24, week / 3600000);

        open(1);
        assertTrue(checked(R.id.tbtnEventStatus) && checked(R.id.rb_event_one_week));
        // The reopened option's label gains an "(until …)" suffix; the label text is also the
        // assertion message.
        assertTrue(text(R.id.rb_event_one_week), text(R.id.rb_event_one_week).contains("(until "));
        // Unmuting takes effect at once without Save: the stored record has mute false and the
        // options are hidden.
        click(R.id.tbtnEventStatus);
        assertFalse(new Notification_subscription().GetNotificationStatus(1).realmGet$mute_notification());
        assertEquals(View.GONE, screen.findViewById(R.id.cl_event_options_container).getVisibility());
    }
}
