/*
 * Lets the user create a new schedule event or edit one passed in through the launching intent,
 * choosing a mode, start and end times in minutes since midnight, the days it repeats and an
 * all-day switch. Pickers, the all-day switch and results from child screens all write into shared
 * fields (startTime, endTime, days, modeId, scheduleType), and setTimeValue and setScheduleType
 * redraw the labels from those fields. Save validates the fields, copies them into a ScheduleInfo
 * and hands it to ScheduleController to create or edit. Delete removes the event, fetches the heat
 * schedule again, stores it, pushes the merged schedule lists and then finishes. Every path that
 * succeeds ends with RESULT_OK.
 */
package com.lorbevan.alcarerapp.app.Comfort.View;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Calender.Controller.ScheduleController;
import com.lorbevan.alcarerapp.app.Calender.Model.CarerSchedule;
import com.lorbevan.alcarerapp.app.Calender.Model.ScheduleDTO;
import com.lorbevan.alcarerapp.app.Calender.Model.ScheduleInfo;
import com.lorbevan.alcarerapp.app.Comfort.Helper.Constants;
import com.lorbevan.alcarerapp.app.Comfort.Helper.CustomTimePickerDialog;
import com.lorbevan.alcarerapp.app.Comfort.Model.CarerMode;
import com.lorbevan.alcarerapp.app.Comfort.Model.ModesInfo;
import com.lorbevan.alcarerapp.app.Core.Business.ModeID;
import com.lorbevan.alcarerapp.app.Core.Business.ModeSettings;
import com.lorbevan.alcarerapp.app.Core.Business.ScheduleRecurrenceType;
import com.lorbevan.alcarerapp.app.Core.Business.ScheduleType;
import com.lorbevan.alcarerapp.app.Core.Helper.StringUtility;
import com.lorbevan.alcarerapp.app.Core.View.BaseActivity;
import com.lorbevan.alcarerapp.sdk.common.Helpers.IActionCallback;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.TimeZone;

public class CreateEventActivity extends BaseActivity implements View.OnClickListener, Observer {
    private static final String LOG_TAG = "CreateEventActivity";

    /**
     * schedule is the event being edited, or the one built on the first save of a new event;
     * preEditSchedule is its copy taken at load for change detection; editSchedule is a copy taken
     * at the first save of an edit and passed to the controller alongside the changed schedule.
     */
    private ScheduleInfo schedule, preEditSchedule, editSchedule;
    private Menu menu;
    private TextView tvModeName, tvSettingValue, tvStartTime, tvEndTime, tvRepeatValue, tvStartDate, tvEndDate, tvStartTimeValue, tvEndTimeValue;
    private Calendar calender;
    private ModesInfo mode_Edited;
    private View viewMode;
    private View viewSetting;
    /**
     * Both hold minutes since midnight; endTime uses 0 and 1440 for an end at midnight, and the
     * all-day state is startTime 0 with endTime 0.
     */
    private int startTime, endTime;//this will be zero by default
    private String startDate;
    /**
     * -1 means no mode chosen yet; save and the repeat screen both refuse to go on while it stays
     * -1.
     */
    private int modeId = -1;
    private int settingId = -1;
    /**
     * Per-day repeat flags built by ScheduleController from a day-index string; an all-false array
     * is rejected on save.
     */
    private boolean[] days = null;
    private Bundle bundle = null;
    private boolean isContinue = true;
    private boolean isEdited = false;
    private Switch switchDayEvent = null;
    /**
     * Today's midnight as a millisecond value, set in setDefaultBehaviour and used as the lower
     * bound in isValidEvents.
     */
    private long timeInMills;
    private boolean isProcessStarted = false;
    private SimpleDateFormat dateFormat = null;
    private int scheduleType = ScheduleRecurrenceType.Weekly.getValue();
    private final String[] actions = {ModeID.Night.toString(), ModeID.Away.toString()};
    private ScheduleDTO scheduleDTO;
    /**
     * Mode that fills the gap when an edited event changes; ModifiedExistingSchedule picks it from
     * modeId just before the edit call.
     */
    private ModeID fillerId= ModeID.Day; /*Need to initialized with day id, then based on user interation, we are updating*/
    /**
     * Read once in onCreate and reused for new schedules, the heat schedule fetch and the
     * contiguous schedule preparation.
     */
    private int installationId=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_event);
        bundle = getIntent().getExtras();
        setupActionBar();
        // Used only to format the date labels for one-time events in onActivityResult.
        dateFormat = new SimpleDateFormat("E, dd MMM yyyy");

        if (bundle != null) {
            // The presence of this extra is what switches the screen into edit mode, because
            // setDefaultBehaviour tests schedule for null.
            schedule = bundle.getParcelable("edited_schedule");

            if (schedule != null) {
                try {
                    // The copy is taken before any field changes so that isScheduleModified can
                    // later tell whether saving would change anything.
                    preEditSchedule = (ScheduleInfo) schedule.clone();
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
        }
        installationId=getTheInstallationId();
        // Has to run after schedule and installationId are set, since it branches on the first and
        // the save path needs the second.
        setDefaultBehaviour();
    }

    /**
     * Binds the views, installs the click handlers and the all-day switch listener, and fills the
     * fields from the edited schedule or from defaults for a new event.
     */
    private void setDefaultBehaviour() {
        viewMode = findViewById(R.id.rl_add_event_mode);
        viewSetting = findViewById(R.id.rl_add_event_setting);
        tvModeName = (TextView) findViewById(R.id.tv_mode_value);
        tvRepeatValue = (TextView) findViewById(R.id.tv_repeat_value);
        tvSettingValue = (TextView) findViewById(R.id.tv_settings_value);
        tvStartTimeValue = (TextView) findViewById(R.id.tv_start_time_value);
        tvEndTimeValue = (TextView) findViewById(R.id.tv_end_time_value);
        tvStartDate = (TextView) findViewById(R.id.tv_start_date);
        tvEndDate = (TextView) findViewById(R.id.tv_end_date);
        tvStartTime = (TextView) findViewById(R.id.tv_start_time);
        tvEndTime = (TextView) findViewById(R.id.tv_end_time);
        switchDayEvent = (Switch) findViewById(R.id.switch_day_event);

        findViewById(R.id.rl_add_event_end_date).setOnClickListener(this);
        findViewById(R.id.rl_add_event_start_date).setOnClickListener(this);
        findViewById(R.id.rl_repeat).setOnClickListener(this);
        findViewById(R.id.tv_delete_event).setOnClickListener(this);
        findViewById(R.id.tv_save_event).setOnClickListener(this);

        findViewById(R.id.cl_schedule_add).setOnClickListener(this); //covers done action

        setTitle(getString(R.string.add_schedule));

        // Any change of the switch resets both times to 0 and redraws them. The start and end rows
        // are hidden only when the switch is on and the schedule repeats weekly; a one-time
        // schedule, or the switch off, shows them.
        switchDayEvent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isChecked is true if the switch is in the On position
                startTime = 0;
                endTime = 0;

                setTimeValue();

                if (isChecked) {
                    if (scheduleType == ScheduleRecurrenceType.Weekly.getValue()) {
                        findViewById(R.id.rl_add_event_start_date).setVisibility(View.GONE);

                        findViewById(R.id.rl_add_event_end_date).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.rl_add_event_start_date).setVisibility(View.VISIBLE);

                        findViewById(R.id.rl_add_event_end_date).setVisibility(View.VISIBLE);
                    }
                } else {
                    findViewById(R.id.rl_add_event_start_date).setVisibility(View.VISIBLE);

                    findViewById(R.id.rl_add_event_end_date).setVisibility(View.VISIBLE);
                }
            }
        });

        // The calendar starts in GMT so the midnight truncation below lines up with day boundaries
        // counted from the epoch.
        calender = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

        TimeZone timeZone = TimeZone.getDefault();
        //today's midnight, adjusted for the gateway time zone
        timeInMills = StringUtility.adjustTimeForGatewayTimeZone(calender.getTimeInMillis(), true);
        // Removing the remainder of one day (86,400,000 ms) cuts the value back to the start of
        // its day, so 90,000,000 ms (one day plus one hour) becomes 86,400,000.
        timeInMills = timeInMills - timeInMills % (1000 * 60 * 60 * 24);
        calender.setTimeInMillis(timeInMills);

        if (schedule != null) {
            isEdited = true;
            setTitle(R.string.filler_event);

            findViewById(R.id.schedule_delete).setVisibility(View.VISIBLE);

            // The modulo turns an end at 1440 into 0, so a stored event from 00:00 to 24:00 loads
            // as 0 and 0 and then turns on the all-day switch below.
            startTime = (int) schedule.getStartTimeWithRollOver();
            endTime = (int) schedule.getEndTimeWithRollOver()%1440;

            setTimeValue();

            // The mode id is read back out of the JSON message that save writes, so an event's
            // mode comes from its message text rather than a separate field.
            if (schedule.getModeIdFromMessage(schedule.realmGet$message()) > 0) {
                modeId = schedule.getModeIdFromMessage(schedule.realmGet$message());
                mode_Edited = new CarerMode().GetModeBasedOnModeId(modeId);

                if (mode_Edited != null)
                    tvModeName.setText(toCamelCase(mode_Edited.realmGet$mode()));
            }

            // Turns the stored day string into per-day flags; setScheduleType on the next line
            // needs these flags to fill the repeat label.
            days = new ScheduleController(CreateEventActivity.this).getScheduleOccurrenceValueInString(schedule.realmGet$dow());
            setScheduleType(ScheduleRecurrenceType.Weekly);

            // setScheduleType must run first: turning the switch on fires its listener, which
            // hides the rows only when the type is Weekly.
            if (startTime == 0 && endTime == 0) {
                findViewById(R.id.rl_add_event_start_date).setVisibility(View.GONE);

                findViewById(R.id.rl_add_event_end_date).setVisibility(View.GONE);

                switchDayEvent.setChecked(true);
            }

        } else {
            findViewById(R.id.cl_schedule_add).setVisibility(View.VISIBLE);

            // New events repeat on every day by default.
            days = new ScheduleController(CreateEventActivity.this).getScheduleOccurrenceValueInString("0,1,2,3,4,5,6");
            //start at the current time rounded up to 5 minutes, ending one hour later
            Calendar c = Calendar.getInstance(TimeZone.getDefault());
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int min = c.get(Calendar.MINUTE);

            // Rounds the minute up to the next multiple of five, for example 37 becomes 40; 58
            // becomes 60, which still gives the right total once multiplied in below (14:58 gives
            // 900).
            if(min % 5 != 0)
                min += (5 - min % 5);

            startTime = hour * 60 + min;
            // The end is one hour after the start and wraps past midnight; if the wrap puts it
            // before the start, it is pinned to 1440 instead. For example, 23:30 gives start 1410
            // and (1470 % 1440) = 30, which is less than 1410, so the end becomes 1440.
            endTime = (startTime+60)%1440;
            if(startTime>endTime)
                endTime = 1440;
            setTimeValue();
            setScheduleType(ScheduleRecurrenceType.Weekly);
        }

        if (modeId != -1)
            setSettingValue();

        viewMode.setOnClickListener(this);
        viewSetting.setOnClickListener(this);
    }

    /**
     * The setting row is shown only when settingId is positive; otherwise it is hidden.
     */
    private void setSettingValue() {
        if (settingId > 0) {
            viewSetting.setVisibility(View.VISIBLE);

            //need to change this
            tvSettingValue.setText("24 C");
        } else
            viewSetting.setVisibility(View.GONE);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the activity from showing an options menu.
        return false;
    }

    /**
     * Sends each tapped view to its action: the mode list, the start or end time pickers, the
     * repeat screen, delete, or save.
     */
    public void onClick(View view) {
        if (view.getId() == R.id.tv_start_date) {
            new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    calender.set(Calendar.YEAR, year);
                    calender.set(Calendar.MONTH, monthOfYear);
                    calender.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    calender.set(Calendar.HOUR_OF_DAY, 0);
                    calender.set(Calendar.MINUTE, 0);
                    calender.set(Calendar.SECOND, 0);
                    calender.set(Calendar.MILLISECOND, 0);

                    startDate = StringUtility.getDateToString(calender, getApplicationContext());

                    tvStartDate.setText(startDate);

                    if (endTime == 0) {
                        Calendar c = (Calendar) calender.clone();
                        c.add(Calendar.DATE, 1);

                        tvEndDate.setText(StringUtility.getDateToString(c, getApplicationContext()));
                    } else {
                        tvEndDate.setText(startDate);
                    }
                }//end of onDateSet();
            }, calender.get(Calendar.YEAR), calender.get(Calendar.MONTH), calender.get(Calendar.DAY_OF_MONTH)).show();
        }
        else if (view.getId() == R.id.rl_add_event_mode) {
            // Request code 13 is the one onActivityResult checks to read back the chosen mode.
            Intent intent = new Intent(this, ModeListing.class);
            intent.putExtra("modeId", modeId);
            intent.putExtra("is_edited", isEdited);
            startActivityForResult(intent, 13);
        }
        else if (view.getId() == R.id.tv_start_time_value) {
            CustomTimePickerDialog mTimePicker = new CustomTimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                    startTime = selectedHour * 60 + selectedMinute;

                    switchDayEvent.setChecked(startTime == 0 && endTime == 0);

                    setTimeValue();
                }//end of onTimeSet();
            }, startTime / 60, startTime % 60, DateFormat.is24HourFormat(this), 5);
            mTimePicker.setTitle("");
            mTimePicker.show();
        }
        else if (view.getId() == R.id.rl_add_event_start_date) {
            // This row opens a time picker for the start time, starting at the current startTime;
            // the last argument 5 is passed to CustomTimePickerDialog as given.
            CustomTimePickerDialog mTimePicker = new CustomTimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                    startTime = selectedHour * 60 + selectedMinute;

                    // The switch follows the picked times, so it is on only when both times are
                    // 00:00; a change of its state runs its listener.
                    switchDayEvent.setChecked(startTime == 0 && endTime == 0);

                    setTimeValue();
                }//end of onTimeSet();
            }, startTime / 60, startTime % 60, DateFormat.is24HourFormat(this), 5);
            mTimePicker.setTitle("");
            mTimePicker.show();

        }
        else if (view.getId() == R.id.rl_add_event_end_date) {
            // Picking an end time does nothing while the event is all-day.
            if (switchDayEvent.isChecked())
                return;

            CustomTimePickerDialog mTimePicker = new CustomTimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                    endTime = selectedHour * 60 + selectedMinute;

                    switchDayEvent.setChecked(startTime == 0 && endTime == 0);

                    setTimeValue();
                }//end of onTimeSet();
            }, endTime / 60, endTime % 60, DateFormat.is24HourFormat(this), 5);
            mTimePicker.setTitle("");
            mTimePicker.show();
        }
        //occurances
        else if (view.getId() == R.id.rl_repeat) {
            // The repeat screen needs a mode, so it is blocked until one has been chosen.
            if (modeId < 0) {
                showInfoAlert(getString(R.string.select_mode), null);

                return;
            }

            Intent intent = new Intent(CreateEventActivity.this, ScheduleOccurrenceSelectionActivity.class);
            intent.putExtra("mode_id", modeId);

            if (days != null)
                intent.putExtra("occurrence_value", days);
            intent.putExtra("occurrence_type", scheduleType);
            // The request code is the WeekDay ordinal, which onActivityResult matches to read back
            // the type and the day flags.
            startActivityForResult(intent, ScheduleType.WeekDay.ordinal());
        }
        //Delete
        else if (view.getId() == R.id.tv_delete_event) {
            // Deleting a Day event offers Night as the replacement mode; deleting any other mode
            // offers Day. The choice goes to callDeleteSchedule as the filler mode.
            if (modeId == ModeID.Day.getValue()) {
                showAlert(R.string.delete_event, R.string.delete_event_and_replace, R.string.night_mode, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showProgress(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                deleteObserver();

                                runOnUiThread(new Runnable() {
                                    public void run() {
                                    }
                                });
                            }
                        });
                        callDeleteSchedule(ModeID.Night.getValue());
                    }
                }, android.R.drawable.ic_dialog_info, true);
            }else{
                showAlert(R.string.delete_event, R.string.delete_event_and_replace, R.string.day_mode, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showProgress(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                deleteObserver();

                                runOnUiThread(new Runnable() {
                                    public void run() {
                                    }
                                });
                            }
                        });
                        callDeleteSchedule(ModeID.Day.getValue());
                    }
                }, android.R.drawable.ic_dialog_info, true);
            }
        } else if (view.getId() == R.id.cl_schedule_add || view.getId() == R.id.tv_save_event) {
            scheduleSaveOrDoneAction();
        }
    }

    /**
     * Deletes the event with the filler mode; on success it starts the fetch, store and push chain
     * in GetHeatSchedule, and on failure it hides progress and shows the message.
     */
    public void callDeleteSchedule(int modeId) {
        ScheduleController controller = new ScheduleController(CreateEventActivity.this);
        controller.deleteBaselineEvent(schedule, modeId, new IActionCallback() {
            @Override
            public void onSuccess(Object obj) {
                GetHeatSchedule(CreateEventActivity.this.installationId);
            }

            @Override
            public void onFailure(String message) {
                hideProgress();
                showInfoAlert(message,null);
            }
        });
    }

    /**
     * Fetches the heat schedule, stores it, and then calls callUpdateScheduleAfterMerged to push
     * the merged lists. With an installation id of 0 it only sets the title and hides progress. It
     * always returns false.
     */
    private boolean GetHeatSchedule(int installationId) {
        if (installationId != 0) {
            ScheduleController scheduleController = new ScheduleController(this);
            scheduleController.GetHeatSchedule(installationId, new IActionCallback() {
                @Override
                public void onSuccess(Object obj) {
                    scheduleDTO = (ScheduleDTO) obj;
                    if (scheduleDTO.schedules != null && scheduleDTO.schedules.size() > 0) {
                        for (ScheduleInfo schedule : scheduleDTO.schedules) {
                            // Each start_date goes through the "dd-MM-yyyy - hh:mm a" pattern and
                            // back, so seconds are dropped and parsing uses the device's default
                            // time zone; if parsing fails, the original value is kept.
                            long dateInSec = schedule.realmGet$start_date();
                            String tempDatetime = getDateFromUTCTimestamp(dateInSec, "dd-MM-yyyy - hh:mm a");
                            Date mDate = null;
                            SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy - hh:mm a");
                            try {
                                mDate = df.parse(tempDatetime);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            if (mDate != null)
                                schedule.realmSet$start_date(mDate.getTime() / 1000);

                        }
                    }

                    if (scheduleDTO.schedules != null && scheduleDTO.schedules.size() > 0) {
                        CarerSchedule carerSchedule = new CarerSchedule();
                        // Storing the fetched list must finish before the update runs, because
                        // callUpdateScheduleAfterMerged builds its lists from the stored data.
                        carerSchedule.SaveScheduleList(scheduleDTO, getTheInstallationId(), Constants.SCHEDULE_HEAT, new IActionCallback() {
                            @Override
                            public void onSuccess(Object obj) {
                                //once saved the baseline, call update schedule
                                callUpdateScheduleAfterMerged();
                            }

                            @Override
                            public void onFailure(String message) {
                                hideProgress();
                                showInfoAlert(message, null);
                            }
                        });
                    } else {
                        // Nothing is left on the server: the stored rows go too, and with nothing
                        // to merge the screen finishes with RESULT_OK.
                        new CarerSchedule().deleteScheduleInfoOnInstallationIdAndScheduleType(getTheInstallationId(), Constants.SCHEDULE_HEAT, true);
                        callUpdateScheduleAfterMerged();
                    }
                }

                @Override
                public void onFailure(final String message) {
                    hideProgress();
                    showInfoAlert(message, null);
                }

            });
        } else {
            setTitle("Heating schedule", "Last updated on...");
            hideProgress();
        }
        return false;
    }


    /**
     * Builds the contiguous schedule lists for this installation and sends them; the result sets
     * RESULT_OK and finishes the screen.
     */
    public void callUpdateScheduleAfterMerged() {

        ScheduleController controller = new ScheduleController(CreateEventActivity.this);
        HashMap<Integer, ArrayList> scheduleHashMap = controller.prepareContiguousSchedule(installationId);

        // The lists at keys 1, 2 and 3 must all exist; when all three are empty there is nothing
        // to send, so the screen finishes with RESULT_OK straight away.
        if (scheduleHashMap.get(1).size() == 0 && scheduleHashMap.get(2).size() == 0 && scheduleHashMap.get(3).size() == 0) {
            hideProgress();
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            finish();

            return;
        }

        //now, send all of them
        controller = new ScheduleController(CreateEventActivity.this);
        controller.updateSchedule(scheduleHashMap.get(1), scheduleHashMap.get(2), scheduleHashMap.get(3), new IActionCallback() {
            @Override
            public void onSuccess(Object obj) {
                hideProgress();
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void onFailure(String message) {
                hideProgress();
                showInfoAlert(message, null);
            }
        });
    }

    /**
     * Validates the fields, builds or updates schedule from them, and either finishes without a
     * change or starts the create or edit call. It returns true only when a call was started.
     */
    private boolean scheduleSaveOrDoneAction() {
        // An all-day event is saved as 0 to 1440, a full day.
        if (switchDayEvent.isChecked()) {
            startTime = 0;
            endTime = 24 * 60;

            setTimeValue();
        }

        if (modeId == -1) {
            showInfoAlert(getString(R.string.ERROR_MODE_REQUIRED), null);
            return false;
        }

        // The repeat label still showing its placeholder text means no weekday has been chosen.
        if (tvRepeatValue.getText().toString().equals(getString(R.string.week_days_selected))) {
            showInfoAlert(getString(R.string.ERROR_WEEK_DAYS_REQUIRED), null);
            return false;
        }

        // An end of 0 means midnight and is accepted; any other end must come after the start, so
        // start 600 with end 540 is rejected.
        if (endTime != 0 && endTime <= startTime) {
            showInfoAlert(getString(R.string.SCHEDULE_MIDNIGHT_ONLY), null);
            return false;
        }

        TimeZone timeZone = TimeZone.getDefault();

        //create the schedule if needed
        if (schedule == null) {
            // The start date is today's month and day in the year 2010 at UTC midnight, and the
            // end date is today at UTC midnight plus 20 years, both in seconds. The calender field
            // is replaced here, so later date labels use this calendar.
            schedule = new ScheduleInfo();

            // Get calendar instance for the UTC time zone
            calender = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calender.set(Calendar.YEAR, 2010);
            calender.set(Calendar.HOUR_OF_DAY, 0);
            calender.set(Calendar.MINUTE, 0);
            calender.set(Calendar.SECOND, 0);
            calender.set(Calendar.MILLISECOND, 0);

            long lUTCTimestamp = calender.getTimeInMillis() / 1000;
            schedule.realmSet$start_date(lUTCTimestamp);

            Calendar calender1 = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calender1.set(Calendar.HOUR_OF_DAY, 0);
            calender1.set(Calendar.MINUTE, 0);
            calender1.set(Calendar.SECOND, 0);
            calender1.set(Calendar.MILLISECOND, 0);
            calender1.add(Calendar.YEAR, 20);

            long lUTCTimestamp1 = calender1.getTimeInMillis();
            schedule.realmSet$end_date(lUTCTimestamp1 / 1000);

            schedule.realmSet$installation_id(installationId);
            schedule.realmSet$function_id(0);
            schedule.realmSet$active(1);
        } else {
            // The copy is taken only once, so a save retried after a failed check keeps the values
            // from before the first save changed schedule.
            if (editSchedule == null) {
                try {
                    editSchedule = (ScheduleInfo) schedule.clone();
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
            // Get calendar instance for the UTC time zone
            calender = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calender.set(Calendar.YEAR, 2010);
            calender.set(Calendar.HOUR_OF_DAY, 0);
            calender.set(Calendar.MINUTE, 0);
            calender.set(Calendar.SECOND, 0);
            calender.set(Calendar.MILLISECOND, 0);

            long lUTCTimestamp = calender.getTimeInMillis() / 1000;
            schedule.realmSet$start_date(lUTCTimestamp);

            Calendar calender1 = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calender1.set(Calendar.HOUR_OF_DAY, 0);
            calender1.set(Calendar.MINUTE, 0);
            calender1.set(Calendar.SECOND, 0);
            calender1.set(Calendar.MILLISECOND, 0);
            calender1.add(Calendar.YEAR, 20);

            long lUTCTimestamp1 = calender1.getTimeInMillis();
            schedule.realmSet$end_date(lUTCTimestamp1 / 1000);
        }

        // Turns the day flags back into the dow string form stored on the schedule.
        schedule.realmSet$dow(new ScheduleController(CreateEventActivity.this).getScheduleOccurrenceValueInString(days));

        // Midnight is stored as 1440 so that the duration is right: start 1320 (22:00) with end 0
        // gives duration 120.
        if (endTime == 0)
            endTime = 24 * 60;

        schedule.realmSet$duration(endTime - startTime);

        // Hour and minute are the start time split up, for example 570 gives 9 and 30; the checks
        // that follow adjust an hour at or above 24 and a minute below zero.
        schedule.realmSet$hour(startTime / 60);
        if (schedule.realmGet$hour() >= 24)
            schedule.realmSet$hour(schedule.realmGet$hour() - 24);
        else if (schedule.realmGet$hour() < 0)
            schedule.realmSet$hour(schedule.realmGet$hour() + 24);

        schedule.realmSet$minute(startTime % 60);
        if (schedule.realmGet$minute() == 60) {
            schedule.realmSet$hour(schedule.realmGet$hour() + 1);
            schedule.realmSet$minute((schedule.realmGet$minute() % 60));
        }
        if (schedule.realmGet$minute() < 0)
            schedule.realmSet$minute(schedule.realmGet$minute() + 60);

        schedule.realmSet$runcount(-1);

        // Integer.parseInt throws NumberFormatException if the client id is not a decimal number.
        schedule.realmSet$client_id(Integer.parseInt(getTheClientId(installationId)));

        // The topic and message tell the device which mode to switch to; the mode id in the
        // message is what getModeIdFromMessage reads back when the event is edited.
        schedule.realmSet$topic(getTheClientId(installationId) + "/set/obj/comfort/mode");
        schedule.realmSet$message("{\"value\":" + modeId + ",\"userId\":" + -1 + "}");
        schedule.realmSet$schedule_type(Constants.SCHEDULE_HEAT);

        // An empty set of days gives 0 and stops the save; this runs after the schedule fields
        // above have already been written.
        if (new ScheduleController(CreateEventActivity.this).getScheduleOccurrenceValue(days) == 0) {
            showInfoAlert(getString(R.string.ERROR_OCCURRENCE_REQUIRED), null);
            return false;
        }

        // preEditSchedule exists only for edits, so an edit with no change finishes without
        // calling setResult, and the caller gets RESULT_CANCELED.
        if (schedule != null && preEditSchedule != null && !isScheduleModified(schedule, preEditSchedule)) {
            finish();
            return false;
        } else {
            showProgress(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    deleteObserver();

                    runOnUiThread(new Runnable() {
                        public void run() {
                        }
                    });
                }
            });

            // isEdited was set at load from the passed schedule, so an edit goes to the
            // controller's edit call even though schedule is also set for new events at this
            // point.
            if (isEdited)
                ModifiedExistingSchedule();
            else
                createNewSchedule();
        }

        return true;
    }// end of scheduleSaveOrDoneAction()

    /**
     * Sends the new schedule; success clears schedule, returns RESULT_OK and finishes, and failure
     * leaves the screen open with the message shown.
     */
    private void createNewSchedule() {
        ScheduleController controller = new ScheduleController(CreateEventActivity.this);
        controller.createNewScheduleList(schedule, new IActionCallback() {
            @Override
            public void onSuccess(Object obj) {
                schedule = null;
                hideProgress();

                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();

            }

            @Override
            public void onFailure(String message) {
                hideProgress();
                showInfoAlert(message, null);
            }
        });

    }//end of createNewSchedule();

    /**
     * Night fills in for an edited Day event and Day fills in for any other mode; both the copy
     * taken at save and the changed schedule go to the controller.
     */
    private void ModifiedExistingSchedule() {
        if (modeId == ModeID.Day.getValue())
            fillerId = ModeID.Night;
        else
            fillerId = ModeID.Day;
        ScheduleController controller = new ScheduleController(CreateEventActivity.this);
        controller.editExistingSchedule(editSchedule, schedule, fillerId, new IActionCallback() {
            @Override
            public void onSuccess(Object obj) {
                schedule = null;
                hideProgress();

                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void onFailure(String message) {
                hideProgress();
                showInfoAlert(message, null);
            }
        });
    }//end of ModifiedExistingSchedule();

    private void deleteObserver() {
    }

    public void update(Observable observable, Object data) {
    }// end of update()

    /**
     * Compares hour, minute, duration, type and mode in turn, stopping at the first difference;
     * the day string is compared only when the earlier type is 2. The start date is not compared,
     * because save always sets it anew.
     */
    private boolean isScheduleModified(ScheduleInfo updScheduleDTO, ScheduleInfo preScheduleDTO) {
        boolean isChanged = false;

        if (!isChanged && preScheduleDTO.realmGet$hour() != updScheduleDTO.realmGet$hour())
            isChanged = true;
        else if (!isChanged && preScheduleDTO.realmGet$minute() != updScheduleDTO.realmGet$minute())
            isChanged = true;
        else if (!isChanged && preScheduleDTO.realmGet$duration() != updScheduleDTO.realmGet$duration())
            isChanged = true;
        else if (!isChanged && preScheduleDTO.realmGet$schedule_type() != updScheduleDTO.realmGet$schedule_type())
            isChanged = true;
        else if (!isChanged && preScheduleDTO.getModeIdFromMessage(preScheduleDTO.realmGet$message()) != updScheduleDTO.getModeIdFromMessage(updScheduleDTO.realmGet$message()))
            isChanged = true;
        else if (!isChanged && preScheduleDTO.realmGet$schedule_type() == Constants.SCHEDULE_HEAT && !preScheduleDTO.realmGet$dow().equalsIgnoreCase(updScheduleDTO.realmGet$dow()))
            isChanged = true;

        return isChanged;
    }//end of isScheduleModified();

    /**
     * Handles three results: the mode list (code 13), comfort settings, and the repeat screen,
     * each writing into the shared fields and redrawing the labels.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == 13) {
                modeId = data.getExtras().getInt("mode_id");
                setSettingValue();

                // A new event goes back to Weekly when the chosen mode id is at most 3 or no start
                // date is set; an edited event keeps its type.
                if (!isEdited && (modeId <= 3 || startDate == null))
                    setScheduleType(ScheduleRecurrenceType.Weekly);

                ModesInfo modeInfo = new CarerMode().GetModeBasedOnModeId(modeId);

                if (modeInfo != null)
                    tvModeName.setText(toCamelCase(modeInfo.realmGet$mode()));
            }
            //comfort(Settings)
            else if (requestCode == ModeSettings.Comfort.getValue()) {
                settingId = data.getExtras().getInt("setting_id");

                setSettingValue();
            }
            //occurrence selection
            else if (requestCode == ScheduleType.WeekDay.ordinal()) {
                // A Weekly result brings new day flags and clears startDate; any other type is
                // treated as one-time, showing today's date as the start when none is set.
                scheduleType = data.getExtras().getInt("occurrence_type");


                if (scheduleType == ScheduleRecurrenceType.Weekly.getValue()) {
                    days = data.getExtras().getBooleanArray("occurrence_value");
                    tvRepeatValue.setText(getRepeatValue(days));

                    setScheduleType(ScheduleRecurrenceType.Weekly);

                    startDate = null;
                } else {
                    setScheduleType(ScheduleRecurrenceType.OneTime);

                    if (startDate == null) {
                        startDate = dateFormat.format(new Date());
                    }

                    tvStartDate.setText(startDate);

                    // An end at midnight (0 or 1440) falls on the next day, so the end label shows
                    // the day after the start.
                    if (endTime == 0 || endTime == 24 * 60) {
                        Calendar c = (Calendar) calender.clone();
                        c.add(Calendar.DATE, 1);

                        tvEndDate.setText(dateFormat.format(c.getTime()));
                    } else {
                        tvEndDate.setText(startDate);
                    }


                    tvRepeatValue.setText(getString(R.string.schedule_never));
                }

                // Applies the same row visibility rule as the all-day switch listener, since the
                // schedule type may have just changed.
                if (switchDayEvent.isChecked()) {
                    if (scheduleType == ScheduleRecurrenceType.Weekly.getValue()) {
                        findViewById(R.id.rl_add_event_start_date).setVisibility(View.GONE);

                        findViewById(R.id.rl_add_event_end_date).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.rl_add_event_start_date).setVisibility(View.VISIBLE);

                        findViewById(R.id.rl_add_event_end_date).setVisibility(View.VISIBLE);
                    }
                } else {
                    findViewById(R.id.rl_add_event_start_date).setVisibility(View.VISIBLE);

                    findViewById(R.id.rl_add_event_end_date).setVisibility(View.VISIBLE);
                }

            }
        }
    }

    /**
     * Redraws both time labels and rebuilds startDate from calender each time, with the end date
     * on the next day when the event ends at midnight.
     */
    private void setTimeValue() {

        tvStartTimeValue.setText(StringUtility.getFormattedTimeString(CreateEventActivity.this, startTime));
        tvEndTimeValue.setText(StringUtility.getFormattedTimeString(CreateEventActivity.this, endTime));

        startDate = StringUtility.getDateToString(calender, getApplicationContext());
        tvStartDate.setText(startDate);

        if (endTime == 0 || endTime == 24 * 60) {
            Calendar c = (Calendar) calender.clone();
            c.add(Calendar.DATE, 1);

            tvEndDate.setText(StringUtility.getDateToString(c, getApplicationContext()));
        } else {
            tvEndDate.setText(startDate);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while isProcessStarted is true.
        if (!isProcessStarted)
            super.onBackPressed();
    }

    /**
     * Weekly shows the time labels and the repeat days; OneTime shows the date labels and the
     * "never" repeat text. Other types change only the stored value.
     */
    private void setScheduleType(ScheduleRecurrenceType scheduleType) {
        this.scheduleType = scheduleType.getValue();

        if (scheduleType == ScheduleRecurrenceType.Weekly) {
            tvStartTime.setVisibility(View.VISIBLE);
            tvEndTime.setVisibility(View.VISIBLE);

            tvStartDate.setVisibility(View.GONE);
            tvEndDate.setVisibility(View.GONE);

            tvRepeatValue.setText(getRepeatValue(days));
        } else if (scheduleType == ScheduleRecurrenceType.OneTime) {
            tvStartTime.setVisibility(View.GONE);
            tvEndTime.setVisibility(View.GONE);

            tvStartDate.setVisibility(View.VISIBLE);
            tvEndDate.setVisibility(View.VISIBLE);
            tvRepeatValue.setText(getString(R.string.schedule_never));
        }

    }


    /*
    *   Check if the given date is not before today's date.
    * */


    public boolean isValidEvents(Calendar selectedDate) {


        // timeInMills is today's midnight, so any time today or later counts as valid, and
        // yesterday at 23:59 does not.
        return selectedDate.getTimeInMillis() >= timeInMills;
    }

}
