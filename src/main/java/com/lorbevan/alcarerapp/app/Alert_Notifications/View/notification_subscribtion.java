/*
 * Activity that edits one stored mute schedule, either for alerts or for events, as picked by the
 * "SettingFor" intent extra; only that type's container is shown. The window's start and end are
 * held in startTime and endTime as minutes since midnight, shown by setTimeValue and changed
 * through time pickers. Turning a mute switch writes the flag straight away through
 * Notification_subscription.updateNotificationSetting and then reloads the stored DTO via
 * populateUI. onClickSave builds a new DTO from the current widgets and saves it, closing the
 * activity on success. Alerts always use a time-of-day (TOD) window; events use one day, one week,
 * one year or a TOD window, and a TOD window may not exceed 12 hours.
 */
package com.lorbevan.alcarerapp.app.Alert_Notifications.View;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Alert_Notifications.Helper.Constants;
import com.lorbevan.alcarerapp.app.Alert_Notifications.ViewModel.Notification_subscription;
import com.lorbevan.alcarerapp.app.Alert_Notifications.ViewModel.Notification_subscriptionDTO;
import com.lorbevan.alcarerapp.app.Alert_Notifications.ViewModel.Notification_subscriptionDTO.eventOptions;
import com.lorbevan.alcarerapp.app.Comfort.Helper.CustomTimePickerDialog;
import com.lorbevan.alcarerapp.app.Core.Helper.StringUtility;
import com.lorbevan.alcarerapp.app.Core.View.BaseActivity;
import com.lorbevan.alcarerapp.sdk.common.Helpers.IActionCallback;
import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class notification_subscribtion extends BaseActivity implements View.OnClickListener {

    ConstraintLayout clAlertContainer, clEventContainer;

    ConstraintLayout cl_event_options_container;

    CardView cl_event_TOD;

    ConstraintLayout cl_alert_TOD;

    RadioButton rb_event_one_day;

    RadioButton rb_event_one_week;

    RadioButton rb_event_one_year;

    Switch tbtn_AlertStatus;

    Switch tbtn_EventStatus;

    RadioButton rb_event_TOD;

    TextView tv_event_end_time_value;

    TextView tv_event_start_time_value;

    TextView tv_alert_end_time_value;

    TextView tv_alert_start_time_value;

    LinearLayout rl_add_event_end_date;

    LinearLayout rl_add_event_start_date;

    LinearLayout rl_add_alert_end_date;

    LinearLayout rl_add_alert_start_date;

    CheckBox cb_event_show_notification;

    CheckBox cb_alert_show_notification;

    /**
     * Decides which container, switch, checkbox and time labels are used. populateUI treats
     * Constants.NOTIFICATION_TYPE as events and any other value as alerts, while the rest of the
     * class tests for Constants.ALERT_TYPE.
     */
    int settingFor = Constants.ALERT_TYPE;  //1 -Event, 2 - Alert, default 2

    private final String TAG = notification_subscribtion.class.getSimpleName();

    /**
     * Minutes since midnight, from 0 to 1439. The defaults 1200 and 360 are 20:00 and 06:00 (1200
     * / 60 = 20, 360 / 60 = 6).
     */
    int startTime = 0;
    int endTime = 0;
    /**
     * Chosen in onCreate to follow the device's 24-hour setting. It is only used to format the
     * "until …" suffix on the period labels.
     */
    DateFormat sdf = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notofication_subscribtion);

        clEventContainer = findViewById(R.id.clEventContainer);
        cl_event_TOD = findViewById(R.id.clEventTOD);
        cl_event_options_container = findViewById(R.id.cl_event_options_container);
        clAlertContainer = findViewById(R.id.clAlertContainer);
        cl_alert_TOD = findViewById(R.id.clAlertTOD);

        rb_event_one_day = findViewById(R.id.rb_event_one_day);
        rb_event_one_week = findViewById(R.id.rb_event_one_week);
        rb_event_one_year = findViewById(R.id.rb_event_one_year);

        // One listener is shared by the three period radios. It only restores their plain labels,
        // which drops any "(until …)" suffix a stored schedule added.
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                eventAllClickListener(buttonView, isChecked);
            }
        };
        rb_event_one_day.setOnCheckedChangeListener(listener);
        rb_event_one_week.setOnCheckedChangeListener(listener);
        rb_event_one_year.setOnCheckedChangeListener(listener);

        tbtn_AlertStatus = findViewById(R.id.tbtnAlertStatus);

        // A missing extra defaults to the alert screen.
        settingFor = getIntent().getIntExtra("SettingFor", Constants.ALERT_TYPE);

        sdf = android.text.format.DateFormat.is24HourFormat(this) ? new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.getDefault()) : new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.getDefault());

        if (settingFor == Constants.ALERT_TYPE) {
            clAlertContainer.setVisibility(View.VISIBLE);
            clEventContainer.setVisibility(View.GONE);
        } else {
            clAlertContainer.setVisibility(View.GONE);
            clEventContainer.setVisibility(View.VISIBLE);
        }

        // These listeners are registered before populateUI(false) runs. So when populating changes
        // a switch or radio with setChecked, the listener fires too, and loading a stored schedule
        // also goes through the mute and TOD handlers.
        tbtn_AlertStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                muteAlertClickListener(compoundButton, b);
            }
        });

        tbtn_EventStatus = findViewById(R.id.tbtnEventStatus);
        tbtn_EventStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                muteEventClickListener(compoundButton, b);
            }
        });
        rb_event_TOD = findViewById(R.id.rb_event_tod);
        rb_event_TOD.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                eventTODClickListener(compoundButton, b);
            }
        });

        tv_event_end_time_value = findViewById(R.id.tv_event_end_time_value);
        tv_event_start_time_value = findViewById(R.id.tv_event_start_time_value);
        tv_alert_start_time_value = findViewById(R.id.tv_alert_start_time_value);
        tv_alert_end_time_value = findViewById(R.id.tv_alert_end_time_value);

        rl_add_alert_start_date = findViewById(R.id.rl_add_alert_start_date);
        rl_add_alert_end_date = findViewById(R.id.rl_add_alert_end_date);
        rl_add_event_start_date = findViewById(R.id.rl_add_event_start_date);
        rl_add_event_end_date = findViewById(R.id.rl_add_event_end_date);

        rl_add_alert_start_date.setOnClickListener(this);
        rl_add_alert_end_date.setOnClickListener(this);
        rl_add_event_start_date.setOnClickListener(this);
        rl_add_event_end_date.setOnClickListener(this);

        cb_event_show_notification = findViewById(R.id.event_show_notification);
        cb_alert_show_notification = findViewById(R.id.alert_show_notification);

        setTitle("Notification settings");
        setupActionBar();
        // false marks the initial load. Period labels get the "until" end date, and
        // populateDefaultUI may uncheck the switch.
        populateUI(false);
    }

    /**
     * Writes the mute flag for settingFor immediately, without waiting for Save. Turning it on
     * shows the TOD panel and reloads stored values with switchButton true, so the switch is not
     * turned off again.
     */
    private void muteAlertClickListener(CompoundButton buttonView, boolean isChecked) {
        Notification_subscription subs = new Notification_subscription();
        subs.updateNotificationSetting(settingFor, isChecked);
        if (isChecked) {
            cl_alert_TOD.setVisibility(View.VISIBLE);
            populateUI(true);
        } else
            cl_alert_TOD.setVisibility(View.GONE);
    }

    /**
     * Every toggle first resets the event choices: TOD is cleared and hidden, and one day is
     * selected. Only then is the flag written, so a stored TOD or longer period must be restored
     * by populateUI afterwards.
     */
    private void muteEventClickListener(CompoundButton buttonView, boolean isChecked) {
        rb_event_TOD.setChecked(false);
        eventTODClickListener(rb_event_TOD, false);

        rb_event_one_day.setChecked(true);
        rb_event_one_week.setChecked(false);
        rb_event_one_year.setChecked(false);
        Notification_subscription subs = new Notification_subscription();
        subs.updateNotificationSetting(settingFor, isChecked);

        if (isChecked) {
            cl_event_options_container.setVisibility(View.VISIBLE);
            populateUI(true);
        } else
            cl_event_options_container.setVisibility(View.GONE);
    }

    /**
     * Any toggle of the TOD radio, on or off, resets the window to 20:00–06:00. Times picked
     * earlier are overwritten and the labels are refreshed.
     */
    private void eventTODClickListener(CompoundButton buttonView, boolean isChecked) {
        startTime = 1200;
        endTime = 360;
        setTimeValue();
        eventAllClickListener(buttonView, isChecked);
        if (isChecked) {
            cl_event_TOD.setVisibility(View.VISIBLE);
        } else
            cl_event_TOD.setVisibility(View.GONE);
    }

    /**
     * Both arguments are ignored. It only resets the three period labels to their plain strings.
     */
    private void eventAllClickListener(CompoundButton buttonView, boolean isChecked) {
        rb_event_one_day.setText(R.string.one_day);
        rb_event_one_week.setText(R.string.one_week);
        rb_event_one_year.setText(R.string.one_year);
    }

    /**
     * Reads the stored DTO and fills the widgets only when muting is on. switchButton true means a
     * switch toggle made the call: period labels then get no "until" suffix, and defaults leave
     * the switch as it is.
     */
    private void populateUI(boolean switchButton) {
        try {
            Notification_subscription subs = new Notification_subscription();
            Notification_subscriptionDTO dto = subs.GetNotificationStatus(settingFor);

            if (dto != null && dto.realmGet$mute_notification()) {
                Calendar startDate = Calendar.getInstance();
                // Stored start and end are epoch milliseconds. Only their hour and minute are used
                // for TOD windows.
                startDate.setTimeInMillis(dto.realmGet$start_date_time());

                Calendar endDate = Calendar.getInstance();
                endDate.setTimeInMillis(dto.realmGet$end_date_time());

                if (settingFor == Constants.NOTIFICATION_TYPE) {
                    if (dto.realmGet$selected_option() != eventOptions.TOD) //TOD selection
                    {
                        // Period options expire. They are restored only while the stored end is at
                        // or after now; an expired period falls back to the defaults.
                        Calendar currDate = Calendar.getInstance();
                        //Proceed on if end date is greater than current date
                        if (dto.realmGet$end_date_time() >= currDate.getTimeInMillis()) {
                            tbtn_EventStatus.setChecked(true);
                            selectEventOption(dto.realmGet$selected_option(), (!switchButton) ? "until " + sdf.format(endDate.getTime()) : "");
                        } else
                            populateDefaultUI(switchButton);
                    } else {
                        tbtn_EventStatus.setChecked(true);
                        selectEventOption(dto.realmGet$selected_option(), "until " + sdf.format(endDate.getTime()));

                        // Converts the stored instants to minutes since midnight. For example,
                        // 21:30 becomes 21 * 60 + 30 = 1290. The date part is discarded.
                        startTime = (startDate.get(Calendar.HOUR_OF_DAY) * 60) + startDate.get(Calendar.MINUTE);
                        endTime = (endDate.get(Calendar.HOUR_OF_DAY) * 60) + endDate.get(Calendar.MINUTE);
                        setTimeValue();
                    }
                    cb_event_show_notification.setChecked(dto.realmGet$show_notification());
                } else {
                    //Populating for Alert
                    tbtn_AlertStatus.setChecked(true);
                    startTime = (startDate.get(Calendar.HOUR_OF_DAY) * 60) + startDate.get(Calendar.MINUTE);
                    endTime = (endDate.get(Calendar.HOUR_OF_DAY) * 60) + endDate.get(Calendar.MINUTE);
                    setTimeValue();
                    cb_alert_show_notification.setChecked(dto.realmGet$show_notification());
                }
            } else //No schedule set. populate default view
            {
                // This path covers both a missing DTO and a stored DTO whose mute flag is off.
                populateDefaultUI(switchButton);
            }
        } catch (Exception e) {
            // On any exception the widgets keep whatever values they already had; only the error
            // is logged.
            ALLogger.error(TAG, e.getMessage(), e);
        }
    }

    /**
     * Restores the 20:00–06:00 window. The visible switch is unchecked only on the initial load,
     * so a toggle in progress keeps the state the user set.
     */
    private void populateDefaultUI(boolean switchButton) {
        startTime = 1200;
        endTime = 360;
        setTimeValue();
        if (settingFor == Constants.ALERT_TYPE && !switchButton)
            tbtn_AlertStatus.setChecked(false);
        else if (!switchButton)
            tbtn_EventStatus.setChecked(false);
    }

    /**
     * A non-empty endDate is wrapped as " (" + endDate + ")", so "until X" shows as "One day
     * (until X)". An empty string appends nothing. TOD only checks its radio and leaves labels
     * alone, and an unknown option changes nothing.
     */
    private void selectEventOption(int option, String endDate) {
        if (endDate != null && !endDate.isEmpty())
            endDate = " (" + endDate + ")";

        switch (option) {
            case eventOptions.ONE_DAY:
                rb_event_one_day.setChecked(true);
                rb_event_one_day.setText(getString(R.string.one_day) + endDate);
                break;

            case eventOptions.ONE_WEEK:
                rb_event_one_week.setChecked(true);
                rb_event_one_week.setText(getString(R.string.one_week) + endDate);
                break;

            case eventOptions.ONE_YEAR:
                rb_event_one_year.setChecked(true);
                rb_event_one_year.setText(getString(R.string.one_year) + endDate);
                break;

            case eventOptions.TOD:
                rb_event_TOD.setChecked(true);
                break;
        }
    }

    /**
     * Both labels come from the shared startTime and endTime, written into the alert or event pair
     * depending on settingFor.
     */
    private void setTimeValue() {
        if (settingFor == Constants.ALERT_TYPE) { //Alert
            tv_alert_start_time_value.setText(StringUtility.getFormattedTimeString(this, startTime));
            tv_alert_end_time_value.setText(StringUtility.getFormattedTimeString(this, endTime));
        } else {
            tv_event_start_time_value.setText(StringUtility.getFormattedTimeString(this, startTime));
            tv_event_end_time_value.setText(StringUtility.getFormattedTimeString(this, endTime));
        }
    }

    @Override
    public void onClick(View v) {
        // One handler serves the start rows of both screens, because the times are shared fields
        // and only one screen is visible.
        if (v.getId() == R.id.rl_add_event_start_date || v.getId() == R.id.rl_add_alert_start_date) {
            CustomTimePickerDialog timePickerDialog = new CustomTimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    startTime = (hourOfDay * 60) + minute;
                    setTimeValue();
                }
            }, startTime / 60, startTime % 60, android.text.format.DateFormat.is24HourFormat(this), 5);
            timePickerDialog.setTitle("");
            timePickerDialog.show();
        } else if (v.getId() == R.id.rl_add_event_end_date || v.getId() == R.id.rl_add_alert_end_date) {
            CustomTimePickerDialog timePickerDialog = new CustomTimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    endTime = (hourOfDay * 60) + minute;
                    setTimeValue();
                }
            }, endTime / 60, endTime % 60, android.text.format.DateFormat.is24HourFormat(this), 5);
            timePickerDialog.setTitle("");
            timePickerDialog.show();
        }
    }

    /**
     * Every saved DTO has mute_notification set to true. Returns false only when the 12-hour check
     * fails. Otherwise it returns true as soon as the save is requested, and the outcome is
     * reported through the callback.
     */
    public Boolean onClickSave(View view) {
        Notification_subscriptionDTO dto = new Notification_subscriptionDTO();
        dto.realmSet$type(settingFor);
        dto.realmSet$mute_notification(true);

        Calendar fromDate = Calendar.getInstance();
        Calendar toDate = Calendar.getInstance();

        if (settingFor == Constants.ALERT_TYPE) {
            //Alert Settings
            dto.realmSet$selected_option(eventOptions.TOD);    //TOD
            dto.realmSet$show_notification(cb_alert_show_notification.isChecked());

            if (!validateTODDuration()) {
                showInfoAlert("Can not mute notifications for more than 12 hours.", null);
                return false;
            }

            // The window is stored on today's date with seconds and milliseconds zeroed. For an
            // overnight window such as 20:00–06:00, the stored end instant is earlier in the day
            // than the start; populateUI reads back only the time of day.
            fromDate.set(Calendar.HOUR_OF_DAY, startTime / 60);
            fromDate.set(Calendar.MINUTE, startTime % 60);
            fromDate.set(Calendar.SECOND, 0);
            fromDate.set(Calendar.MILLISECOND, 0);
            toDate.set(Calendar.HOUR_OF_DAY, endTime / 60);
            toDate.set(Calendar.MINUTE, endTime % 60);
            toDate.set(Calendar.SECOND, 0);
            toDate.set(Calendar.MILLISECOND, 0);

            dto.realmSet$start_date_time(fromDate.getTimeInMillis());
            dto.realmSet$end_date_time(toDate.getTimeInMillis());
        } else {
            //Event Settings
            dto.realmSet$show_notification(cb_event_show_notification.isChecked());
            // Period options start now and end now plus 1 day, 7 days or 1 year, keeping the
            // current time of day. Seconds are not zeroed here.
            if (rb_event_one_day.isChecked()) {
                dto.realmSet$selected_option(eventOptions.ONE_DAY);
                dto.realmSet$start_date_time(fromDate.getTimeInMillis());
                toDate.add(Calendar.DATE, 1);
                dto.realmSet$end_date_time(toDate.getTimeInMillis());
            } else if (rb_event_one_week.isChecked()) {
                dto.realmSet$selected_option(eventOptions.ONE_WEEK);
                dto.realmSet$start_date_time(fromDate.getTimeInMillis());
                toDate.add(Calendar.DATE, 7);
                dto.realmSet$end_date_time(toDate.getTimeInMillis());
            } else if (rb_event_one_year.isChecked()) {
                dto.realmSet$selected_option(eventOptions.ONE_YEAR);
                dto.realmSet$start_date_time(fromDate.getTimeInMillis());
                toDate.add(Calendar.YEAR, 1);
                dto.realmSet$end_date_time(toDate.getTimeInMillis());
            } else {
                // Reached when no period radio is checked, which is taken to mean the TOD option.
                // The TOD radio's own state is not consulted.
                if (!validateTODDuration()) {
                    showInfoAlert("Can not mute notifications for more than 12 hours.", null);
                    return false;
                }

                dto.realmSet$selected_option(eventOptions.TOD);
                fromDate.set(Calendar.HOUR_OF_DAY, startTime / 60);
                fromDate.set(Calendar.MINUTE, startTime % 60);
                fromDate.set(Calendar.SECOND, 0);
                fromDate.set(Calendar.MILLISECOND, 0);
                toDate.set(Calendar.HOUR_OF_DAY, endTime / 60);
                toDate.set(Calendar.MINUTE, endTime % 60);
                toDate.set(Calendar.SECOND, 0);
                toDate.set(Calendar.MILLISECOND, 0);

                dto.realmSet$start_date_time(fromDate.getTimeInMillis());
                dto.realmSet$end_date_time(toDate.getTimeInMillis());
            }
        }

        Notification_subscription subscription = new Notification_subscription();
        // On success an info dialog is shown and the activity closes when the dialog is dismissed.
        // On failure the message is shown and the screen stays open for another try.
        subscription.saveNotificationSubscriptionStatus(dto, new IActionCallback() {
            @Override
            public void onSuccess(Object data) {
                showInfoAlert("Setting saved", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            }

            @Override
            public void onFailure(String message) {
                showInfoAlert(message, null);
            }
        });
        return true;
    }

    /**
     * Measures the window in minutes, wrapping past midnight when end is before start. For
     * example, 1200 to 360 gives -840, plus 1440 = 600, which is within 720, so it is valid. 480
     * to 1260 gives 780, which is over 720, so it is rejected. Equal start and end count as 0 and
     * pass.
     */
    private boolean validateTODDuration() {
        if ((endTime - startTime) > (60 * 12))
            return false;
        else if (endTime - startTime < 0 && !(((endTime + 1440) - startTime) <= (60 * 12)))
            return false;

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown for this activity.
        return false;
    }
}
