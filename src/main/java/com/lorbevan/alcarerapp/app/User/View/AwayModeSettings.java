/*
 * Lets a user view, create or cancel an away schedule for the selected installation. At start it
 * loads any stored schedule through AwayModeController and fills in the switch, dates and times.
 * Turning the switch on fills in defaults, and turning it off deletes the schedule and publishes a
 * mode change over MQTT. Dates are kept as midnight GMT milliseconds, with hour and minute held
 * apart, and Done validates them before handing them to the controller. It also listens on an
 * installation update topic and reloads when a message arrives there.
 */
package com.lorbevan.alcarerapp.app.User.View;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.Gson;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Comfort.Helper.CustomTimePickerDialog;
import com.lorbevan.alcarerapp.app.Comfort.Model.ModeChangeMessage;
import com.lorbevan.alcarerapp.app.Core.Helper.ALApplicationContext;
import com.lorbevan.alcarerapp.app.Core.Helper.StringUtility;
import com.lorbevan.alcarerapp.app.Core.View.MqttReceiverBaseActivity;
import com.lorbevan.alcarerapp.app.Installation.ViewModel.Installation;
import com.lorbevan.alcarerapp.app.User.Controller.AwayModeController;
import com.lorbevan.alcarerapp.app.User.Model.AwayModeViewModel;
import com.lorbevan.alcarerapp.sdk.common.Helpers.IActionCallback;
import com.lorbevan.alcarerapp.sdk.common.Helpers.TokenHelper;
import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;
import com.lorbevan.alcarerapp.sdk.connection.Mqtt.MQTTService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class AwayModeSettings extends MqttReceiverBaseActivity implements View.OnClickListener {

    private static final String DATE_FORMAT = "dd MMMM yyyy";
    private SimpleDateFormat dateFormat = null;

    private LinearLayout liAwayStartDate;
    private LinearLayout liAwayEndDate;
    Installation selectedInstallation = null;
    private TextView tvStartDate;
    private TextView tvStartTime;
    private TextView tvEndDate;
    private TextView tvEndTime;
    private TextView tvEndTimeValue;
    private TextView tvStartTimeValue;
    /**
     * Instant one minute ahead of now, set by setDefaultAwaySettings.
     */
    private long timeInMills;
    private int endMin;
    private int startHour;
    private Button btnDone;
    private int startMin;
    private int endHour;
    private String startDate;
    private String endDate;
    private Switch awayActiveSwitch;
    private CompoundButton.OnCheckedChangeListener toggleButtonChangeListener;
    /**
     * Midnight GMT, in epoch milliseconds, of the chosen start date; the start time of day lives
     * only in startHour and startMin.
     */
    private long utcStartDate;
    private long endDateInMillis;
    private int duration;
    private String handlerIdMode = "";
    /**
     * Midnight GMT of the chosen end date, paired with endHour and endMin in the same way as
     * utcStartDate.
     */
    private long utcEndDate;
    private long startDateInMillis;
    private AwayModeController awayModeController;
    private Menu menu;
    private String awayTitle = "";

    private static final String LOG_TAG = "AwayModeSettings";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_away_mode_settings);
        // Title kept until an installation name replaces it.
        awayTitle = "Away setting";
        awayModeController = new AwayModeController(this);
        dateFormat = new SimpleDateFormat(DATE_FORMAT);

        // Order matters: refreshUIandTitle picks selectedInstallation, InitializeAndBindData finds
        // the views, and bindEventHandlers then wires those views and calls checkDataFromDB, which
        // reads selectedInstallation's id.
        getNameOfInstallation();
        refreshUIandTitle();

        InitializeAndBindData();
        bindEventHandlers();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home closes the screen; any other item is treated as an installation choice and marked
        // checked.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            item.setChecked(true);
            // Items with id 0 are skipped; other ids are matched against installation ids, and the
            // match becomes both the selection and the app-wide installation id.
            if (item.getItemId() != 0) {
                for (Installation installation : installationList) {
                    if (item.getItemId() == installation.realmGet$id()) {
                        selectedInstallation = installation;
                        ALApplicationContext.getInstance().setInstallationId(installation.realmGet$id());
                        // A null name keeps the previous title.
                        if (installation.realmGet$name() != null)
                            awayTitle = installation.realmGet$name();
                        break;
                    }
                }
                setTitle(awayTitle);
                // Reloads the schedule for the newly chosen installation.
                checkDataFromDB();
            }
        }
        return super.onOptionsItemSelected(item);

    }

    /**
     * Clears the selection, then adopts selectedInstallation_Menu only when it has a non-empty
     * name; only in that case are the title set and the update topic subscribed.
     */
    public void refreshUIandTitle() {
        selectedInstallation = null;
        if (selectedInstallation_Menu != null && selectedInstallation_Menu.realmGet$name() != null && !selectedInstallation_Menu.realmGet$name().isEmpty()) {
            selectedInstallation = selectedInstallation_Menu;
            awayTitle = selectedInstallation_Menu.realmGet$name();

            setTitle(awayTitle);

            // MQTT Related Code
            installation_Update_Topic = "+/cmd/user/installation/updated/" + new TokenHelper().retrieveLoginUserID();
            // The leading + is the MQTT single-level wildcard, so updates for the logged-in user
            // arrive whatever the first topic level is.
            subscribeMqttMessage(new String[]{installation_Update_Topic});
        }
    }

    @Override
    public void onClick(View v) {

        // Pickers open only while Done is visible, so a hidden Done (switch off, or no access
        // right in enableDisableUI) makes these fields read-only.
        if (btnDone.getVisibility() == View.VISIBLE) {
            if (v.getId() == R.id.tv_start_date) {
                final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                // The picker is seeded by reading the stored GMT midnight in GMT; the chosen date
                // is stored back as GMT midnight, and setTime redraws the time labels.
                calendar.setTimeInMillis(utcStartDate);
                DatePickerDialog datePickerDialog = new DatePickerDialog(AwayModeSettings.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        calendar.set(year, monthOfYear, dayOfMonth);
                        utcStartDate = prepareUTCDate(year, monthOfYear, dayOfMonth);
                        tvStartDate.setText(StringUtility.getDateToString(calendar, getApplicationContext()));
                        setTime();


                    }
                }, calendar
                        .get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            } else if (v.getId() == R.id.tv_end_date) {
                final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                calendar.setTimeInMillis(utcEndDate);
                DatePickerDialog datePickerDialog = new DatePickerDialog(AwayModeSettings.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                        calendar.set(year, monthOfYear, dayOfMonth);
                        utcEndDate = prepareUTCDate(year, monthOfYear, dayOfMonth);
                        tvEndDate.setText(StringUtility.getDateToString(calendar, getApplicationContext()));
                        setTime();

                    }
                }, calendar
                        .get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            } else if (v.getId() == R.id.tv_start_time_value) {
                CustomTimePickerDialog timePicker = new CustomTimePickerDialog(AwayModeSettings.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
                        // The chosen time replaces the start hour and minute directly; the date
                        // stays in utcStartDate.
                        startHour = selectedHour;
                        startMin = selectedMinute;
                        setTime();
                    }
                }, startHour, startMin, android.text.format.DateFormat.is24HourFormat(this), 5);
                timePicker.setTitle("");
                timePicker.show();

            } else if (v.getId() == R.id.tv_end_time_value) {
                CustomTimePickerDialog timePicker = new CustomTimePickerDialog(AwayModeSettings.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
                        // The chosen time replaces the end hour and minute directly; the date
                        // stays in utcEndDate.
                        endHour = selectedHour;
                        endMin = selectedMinute;
                        setTime();

                    }
                }, endHour, endMin, android.text.format.DateFormat.is24HourFormat(this), 5);
                timePicker.setTitle("");
                timePicker.show();
            }
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Redraws both time labels each time the activity resumes.
        setTime();

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    /**
     * Works at minute resolution. It checks that the start lies after now, or, when a schedule is
     * already stored, that the start is not moved into the past before the stored start. It then
     * checks that the end follows the start and lies no later than one year minus one day from
     * now. It shows an alert and returns false on the first failed check.
     */
    private boolean validateDates() {


        if (tvStartDate.getText().toString().equals("")) {

            showInfoAlert(getString(R.string.selectAwayStartDate), null);
            return false;

        } else if (tvEndDate.getText().toString().equals("")) {
            showInfoAlert(getString(R.string.selectAwayEndDate), null);
            return false;

        }
        // Start as seconds on a wall-clock-as-GMT line: GMT midnight plus hour and minute, so
        // 14:35 adds (14*60+35)*60*1000 = 52,500,000 ms. The int product peaks at 86,340,000 for
        // 23:59, so it does not overflow.
        long schStartTime = utcStartDate + ((startHour * 60 + startMin) * 60 * 1000);
        schStartTime = schStartTime / 1000;
        long schEndTime = utcEndDate + ((endHour * 60 + endMin) * 60 * 1000);
        schEndTime = schEndTime / 1000;

        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        // Adds the zone's raw offset so that now sits on the same wall-clock-as-GMT line as
        // schStartTime; getRawOffset leaves out any daylight-saving shift.
        long timeNow = calendar.getTimeInMillis() + TimeZone.getDefault().getRawOffset();
        timeNow = timeNow / 1000;
        AwayModeViewModel model = awayModeController.getViewModel();
        if (model != null) {
            Calendar storedStart = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            // Rebuilds the stored schedule's start on the same line: the stored millis are read as
            // a GMT date, reduced to GMT midnight, and given the stored hour and minute.
            storedStart.setTimeInMillis(model.viewModel.startTimeInMills);
            long schGMTStartTime = prepareUTCDate(storedStart.get(Calendar.YEAR),
                    storedStart.get(Calendar.MONTH),
                    storedStart.get(Calendar.DAY_OF_MONTH));
            schGMTStartTime = schGMTStartTime + ((model.viewModel.startHour * 60 + model.viewModel.startMin) * 60 * 1000);
            schGMTStartTime = schGMTStartTime / 1000;
            long timeNowStage = timeNow / 60;
            long schGMTStartTimeStage = schGMTStartTime / 60;

            // With a stored schedule, a start at or before now is refused only when it is also
            // earlier than the stored start. Resubmitting a running schedule with its start
            // unchanged therefore passes.
            if ((schStartTime / 60) <= timeNowStage && (schStartTime / 60) < schGMTStartTimeStage) {
                showInfoAlert(getString(R.string.Away_start_date_error), null);
                return false;
            }
        } else {
            long schStartTimeStage = schStartTime / 60;
            long timeNowStage = timeNow / 60;
            if (schStartTimeStage <= timeNowStage) {
                showInfoAlert(getString(R.string.Away_start_date_error), null);
                return false;
            }
        }
        // Compared in seconds, so an end equal to the start is refused as well.
        if (schStartTime >= schEndTime) {
            showInfoAlert(getString(R.string.Away_end_date_same), null);
            return false;
        }
        // Upper bound is now plus one year minus one day, rounded up to the next 5-minute mark. At
        // minute 42, un5Interval is 2 and 3 minutes are added, giving minute 45. Unlike timeNow,
        // this bound carries no zone offset.
        calendar.add(Calendar.YEAR, 1);
        calendar.add(Calendar.DATE, -1);
        int minInt = calendar.get(Calendar.MINUTE);
        int un5Interval = minInt % 5;

        long oneYearOneDay = calendar.getTimeInMillis();
        if (un5Interval != 0) {
            oneYearOneDay = oneYearOneDay + ((5 - un5Interval) * 60 * 1000);
        }

        oneYearOneDay = oneYearOneDay / 1000;
        if (schEndTime > oneYearOneDay) {
            showInfoAlert(getString(R.string.Away_invalid_duration), null);
            return false;
        }

        return true;
    }

    /**
     * Finds the views, sets Done's visibility from the switch's initial state, and wires Done to
     * validate, show progress and send the schedule.
     */
    private void InitializeAndBindData() {

        TextView tvTitle = findViewById(R.id.tv_Away_mode_setting_desc);
        tvTitle.setText(R.string.Away_desc_heat_hotwater);

        tvStartDate = findViewById(R.id.tv_start_date);
        tvStartTimeValue = findViewById(R.id.tv_start_time_value);
        tvEndDate = findViewById(R.id.tv_end_date);
        tvEndTimeValue = findViewById(R.id.tv_end_time_value);
        btnDone = findViewById(R.id.btn_Done);
        liAwayEndDate = findViewById(R.id.ll_Away_end_date);
        liAwayStartDate = findViewById(R.id.ll_Away_start_date);
        awayActiveSwitch = findViewById(R.id.switch_Away_mode);
        if (awayActiveSwitch.isChecked())
            btnDone.setVisibility(View.VISIBLE);
        else
            btnDone.setVisibility(View.GONE);
        setupActionBar();

        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (validateDates()) {
                    // Cancelling the progress dialog is treated as a server timeout and reported
                    // as a connection error.
                    showProgress(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            ALLogger.trace(LOG_TAG, "Time out no response from server");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    showInfoAlert(getString(R.string.ERROR_NO_INTERNET), null);
                                }
                            });
                        }
                    });
                    handlerIdMode = "createHolidaySchedule";

                    // Seconds are sent as 0 for both ends; on success, the alert's button closes
                    // the activity.
                    awayModeController.addSchedules(utcStartDate, startHour, startMin, 0, utcEndDate, endHour, endMin, 0, new IActionCallback() {

                        @Override
                        public void onSuccess(Object result) {

                            showInfoAlert("Away mode schedule added successfully", new DialogInterface.OnClickListener() {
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
                    }, selectedInstallation);
                }

            }

        });

    }

    /**
     * The switch listener passes isAddSettings true to mark the change as the user's, so
     * enableDisableUI fills in defaults when switched on and deletes the schedule when switched
     * off. The four pickers share onClick, and the stored schedule is loaded last, once the views
     * are wired.
     */
    private void bindEventHandlers() {

        toggleButtonChangeListener = new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                if (isChecked) {
                    enableDisableUI(true, true);
                } else {
                    enableDisableUI(false, true);
                }
            }
        };
        awayActiveSwitch.setOnCheckedChangeListener(toggleButtonChangeListener);


        tvStartDate.setOnClickListener(this);
        tvEndDate.setOnClickListener(this);
        tvStartTimeValue.setOnClickListener(this);
        tvEndTimeValue.setOnClickListener(this);

        checkDataFromDB();

    }

    /**
     * Asks the controller for the selected installation's schedules, then reads the controller's
     * view model. A non-null model fills in dates, times and switch, while null turns everything
     * off. Progress is hidden only on the success path.
     */
    private void checkDataFromDB() {
        // No installation chosen (e.g. a user without installations): nothing to read
        if (selectedInstallation == null) return;

        awayModeController.getAwaySchedules(selectedInstallation.realmGet$id(), new IActionCallback() {
            @Override
            public void onSuccess(Object ob) {

                AwayModeViewModel model = awayModeController.getViewModel();
                if (model != null) {
                    Calendar startDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                    // Stored millis are GMT midnight of the chosen date, as the date pickers
                    // store it, so they are read in GMT (in the device zone west of GMT they
                    // would fall on the day before).
                    startDate.setTimeInMillis(model.viewModel.startTimeInMills);
                    utcStartDate = prepareUTCDate(startDate.get(Calendar.YEAR),
                            startDate.get(Calendar.MONTH),
                            startDate.get(Calendar.DAY_OF_MONTH));

                    Calendar endDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                    endDate.setTimeInMillis(model.viewModel.endTimeInMIlls);
                    utcEndDate = prepareUTCDate(endDate.get(Calendar.YEAR),
                            endDate.get(Calendar.MONTH),
                            endDate.get(Calendar.DAY_OF_MONTH));

                    startHour = model.viewModel.startHour;
                    startMin = model.viewModel.startMin;
                    endHour = model.viewModel.endHour;
                    endMin = model.viewModel.endMin;

                    tvStartDate.setText(model.viewModel.startDate);
                    tvEndDate.setText(model.viewModel.endDate);
                    // The listener is detached while the switch is set in code. Otherwise the
                    // change would reach enableDisableUI with isAddSettings true and replace the
                    // loaded values with defaults or delete the schedule.
                    awayActiveSwitch.setOnCheckedChangeListener(null);
                    enableDisableUI(true, false);
                    awayActiveSwitch.setChecked(true);
                    awayActiveSwitch.setOnCheckedChangeListener(toggleButtonChangeListener);
                    setTime();

                } else {

                    awayActiveSwitch.setOnCheckedChangeListener(null);
                    enableDisableUI(false, false);
                    awayActiveSwitch.setChecked(false);
                    awayActiveSwitch.setOnCheckedChangeListener(toggleButtonChangeListener);
                }

                hideProgress();
            }

            @Override
            public void onFailure(String message) {

                showInfoAlert(message, null);
            }
        });
    }

    /**
     * Returns epoch millis of 00:00:00.000 GMT on the given day, with a zero-based month as in
     * Calendar. All fields are set before getTimeInMillis recomputes, so the order of the set
     * calls does not change the result.
     */
    private long prepareUTCDate(int year, int month, int day) {

        Calendar utcDateCal = Calendar.getInstance(TimeZone
                .getTimeZone("GMT"));
        utcDateCal.set(Calendar.DAY_OF_MONTH, day);
        utcDateCal.set(Calendar.YEAR, year);
        utcDateCal.set(Calendar.MONTH, month);
        utcDateCal.set(Calendar.HOUR_OF_DAY, 0);
        utcDateCal.set(Calendar.MINUTE, 0);
        utcDateCal.set(Calendar.SECOND, 0);
        utcDateCal.set(Calendar.MILLISECOND, 0);


        return utcDateCal.getTimeInMillis();
    }

    /**
     * Proposes a week-long schedule starting one minute from now, with the minute rounded up to a
     * multiple of 5. For example, 14:57 becomes 14:58, rounds to 14:60, and setTime turns that
     * into 15:00. The end uses the same time seven days later.
     */
    private void setDefaultAwaySettings() {

        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.add(Calendar.MINUTE, 1);

        timeInMills = calendar.getTimeInMillis();
        startHour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        startMin = (min % 5 == 0) ? min : min + (5 - (min % 5));

        startDate = StringUtility.getDateToString(calendar, getApplicationContext());
        utcStartDate = prepareUTCDate(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        calendar.add(Calendar.DATE, 7);
        endDate = StringUtility.getDateToString(calendar, getApplicationContext());
        endHour = startHour;
        endMin = startMin;
        utcEndDate = prepareUTCDate(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        tvStartDate.setText(startDate);
        tvEndDate.setText(endDate);


        setTime();
    }


    /**
     * Enabling shows the date rows, while Done and the defaults also need an access right.
     * Disabling hides everything, and deletes the stored schedule only when the change was
     * user-initiated and an access right is present.
     */
    private void enableDisableUI(boolean enable, boolean isAddSettings) {


        if (enable) {
            liAwayStartDate.setVisibility(View.VISIBLE);
            liAwayEndDate.setVisibility(View.VISIBLE);
            btnDone.setVisibility(selectedInstallation != null && selectedInstallation.getAccessRight() ? View.VISIBLE : View.GONE);
            if (isAddSettings) {
                if (selectedInstallation != null && selectedInstallation.getAccessRight())
                    setDefaultAwaySettings();
            }
        } else {
            liAwayStartDate.setVisibility(View.GONE);
            liAwayEndDate.setVisibility(View.GONE);
            btnDone.setVisibility(View.GONE);
            if (isAddSettings) {
                if (selectedInstallation != null && selectedInstallation.getAccessRight()) {
                    showProgress();
                    awayModeController.deleteSchedule(new IActionCallback() {
                        @Override
                        public void onSuccess(Object ob) {
                            hideProgress();
                            // After deletion, publishes a ModeChangeMessage as JSON, carrying the
                            // logged-in user id, to the installation's comfort mode topic.
                            ModeChangeMessage model = new ModeChangeMessage();
                            model.status = 0;
                            model.userId = new TokenHelper().retrieveLoginUserID();
                            model.value = 1;
                            publishMqttMessage(selectedInstallation.getClientId() + "/set/obj/comfort/mode", new Gson().toJson(model, ModeChangeMessage.class), false, 2);

                        }

                        @Override
                        public void onFailure(String message) {
                            showInfoAlert(message, null);

                        }
                    }, selectedInstallation);
                }
            }
        }

    }


    /**
     * Carries a minute of 60 or more into the hour once, as produced by the rounding in
     * setDefaultAwaySettings, then formats both labels; the hour itself is not wrapped.
     */
    private void setTime() {

        if (this.startMin >= 60) {
            this.startMin = this.startMin % 60;
            startHour++;
        }
        if (this.endMin >= 60) {
            this.endMin = endMin % 60;
            endHour++;
        }

        tvStartTimeValue.setText(StringUtility.getFormattedTimeString(this, startHour, startMin));
        tvEndTimeValue.setText(StringUtility.getFormattedTimeString(this, endHour, endMin));
    }

    /**
     * Unsubscribes the update topic only if refreshUIandTitle set one.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // MQTT Related Code
        if (installation_Update_Topic != null && !installation_Update_Topic.isEmpty())
            unSubscribeMqttMessage(new String[]{installation_Update_Topic});
    }


    /**
     * Refreshes installations through the base activity and rebuilds the options menu. When a
     * selection is present, it retitles and reloads the schedule; failures are ignored.
     */
    public void updateTheActivity() {

        getUpdatedInstallation(new IActionCallback() {
            @Override
            public void onSuccess(Object object) {
                getNameOfInstallation();
                invalidateOptionsMenu();
                if (selectedInstallation_Menu != null) {
                    selectedInstallation = selectedInstallation_Menu;
                    setTitle(selectedInstallation.realmGet$name());
                    checkDataFromDB();
                }
            }

            @Override
            public void onFailure(String message) {

            }
        });
    }

    @Override
    public void onMqttPublishedMessageStatusReceived(String topic, MQTTService.PublishStatus status, String message) {

    }

    @Override
    public void onMqttMessageReceived(String topic, String message) {
        if (installation_Update_Topic != null) {
            // Matched with contains because the subscription begins with the + wildcard, so the
            // first topic level varies.
            if (topic.contains("cmd/user/installation/updated/" + new TokenHelper().retrieveLoginUserID())){
                updateTheActivity();
            }
        }
    }


    @Override
    public void onMqttConnectionStatusReceived(MQTTService.MQTTConnectionStatus connectionStatus, String connectionStatusString, String message) {
        // Subscriptions are renewed on every reconnect.
        if (connectionStatus == MQTTService.MQTTConnectionStatus.CONNECTED) {

            if (installation_Update_Topic != null && !installation_Update_Topic.isEmpty())
                subscribeMqttMessage(new String[]{installation_Update_Topic});
        }

    }

    @Override
    public void onMqttSubscriptionStatusReceived(String[] topic, MQTTService.SubscribeStatus status, String message) {

    }
}
