/*
 * Edits one sleep schedule ("edited_schedule", from SleepScheduleActivity): its start and end
 * time in 5-minute steps (an end before the start is on the next day) and its week days, then
 * sends it as an update through ScheduleController.UpdateSchedule (/api/schedule/modify); a saved
 * change returns RESULT_OK.
 */
package com.lorbevan.alcarerapp.app.Calender;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Calender.Controller.ScheduleController;
import com.lorbevan.alcarerapp.app.Calender.Model.ScheduleBO;
import com.lorbevan.alcarerapp.app.Calender.Model.ScheduleInfo;
import com.lorbevan.alcarerapp.app.Comfort.Helper.CustomTimePickerDialog;
import com.lorbevan.alcarerapp.app.Comfort.View.ScheduleOccurrenceSelectionActivity;
import com.lorbevan.alcarerapp.app.Core.Business.ScheduleType;
import com.lorbevan.alcarerapp.app.Core.Helper.StringUtility;
import com.lorbevan.alcarerapp.app.Core.View.BaseActivity;
import com.lorbevan.alcarerapp.sdk.common.Helpers.IActionCallback;

import java.util.ArrayList;

/**
 * One onClick serves the three setting rows and the save button, telling them apart by view id.
 */
public class EditSleepScheduleActivity extends BaseActivity implements View.OnClickListener {
    private ScheduleInfo schedule;
    /**
     * Minutes since midnight.
     */
    private int startTime, endTime;
    /**
     * One flag per week day, in the order ScheduleController uses to turn them into and out of the
     * stored dow string.
     */
    private boolean[] days;
    private TextView tvStartValue, tvEndValue, tvRepeatValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_sleep_schedule);
        setupActionBar();
        setTitle("Sleep Schedule");

        schedule = (ScheduleInfo) getIntent().getSerializableExtra("edited_schedule");
        // Folds the rollover time into one day, 0 to 1439; a start of 1470 becomes 30, that is
        // 00:30.
        startTime = (int) schedule.getStartTimeWithRollOver() % 1440;
        endTime = (int) schedule.getEndTimeWithRollOver() % 1440;
        days = new ScheduleController(this).getScheduleOccurrenceValueInString(schedule.realmGet$dow());

        tvStartValue = (TextView) findViewById(R.id.tv_sleep_start_value);
        tvEndValue = (TextView) findViewById(R.id.tv_sleep_end_value);
        tvRepeatValue = (TextView) findViewById(R.id.tv_sleep_repeat_value);
        findViewById(R.id.rl_sleep_start).setOnClickListener(this);
        findViewById(R.id.rl_sleep_end).setOnClickListener(this);
        findViewById(R.id.rl_sleep_repeat).setOnClickListener(this);
        findViewById(R.id.tv_sleep_save).setOnClickListener(this);
        // Fills the labels once the fields above are set, so the screen opens with the stored
        // values.
        setValues();
    }

    /**
     * Redraws all three labels from the fields; each change below calls it, so the labels never
     * lag behind the fields.
     */
    private void setValues() {
        tvStartValue.setText(StringUtility.getFormattedTimeString(this, startTime));
        tvEndValue.setText(StringUtility.getFormattedTimeString(this, endTime));
        tvRepeatValue.setText(getRepeatValue(days));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false shows no options menu on this screen.
        return false;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.rl_sleep_start) {
            new CustomTimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                    // Stored as minutes since midnight; 22:30 gives 22 * 60 + 30 = 1350.
                    startTime = selectedHour * 60 + selectedMinute;
                    setValues();
                }
            }, startTime / 60, startTime % 60, DateFormat.is24HourFormat(this), 5).show();
        } else if (view.getId() == R.id.rl_sleep_end) {
            new CustomTimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                    endTime = selectedHour * 60 + selectedMinute;
                    setValues();
                }
            }, endTime / 60, endTime % 60, DateFormat.is24HourFormat(this), 5).show();
        } else if (view.getId() == R.id.rl_sleep_repeat) {
            // The current days go out under "occurrence_value", and the picker's answer comes back
            // under the same key; the WeekDay ordinal identifies the reply.
            startActivityForResult(new Intent(this, ScheduleOccurrenceSelectionActivity.class).putExtra("occurrence_value", days),
                    ScheduleType.WeekDay.ordinal());
        } else if (view.getId() == R.id.tv_sleep_save) {
            save();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or any other request code leaves days unchanged.
        if (requestCode == ScheduleType.WeekDay.ordinal() && resultCode == RESULT_OK) {
            days = data.getBooleanArrayExtra("occurrence_value");
            setValues();
        }
    }

    private void save() {
        ScheduleController controller = new ScheduleController(this);
        // An occurrence value of 0 means no day is set; the check runs before the schedule is
        // touched.
        if (controller.getScheduleOccurrenceValue(days) == 0) {
            showInfoAlert(getString(R.string.ERROR_WEEK_DAYS_REQUIRED), null);
            return;
        }
        // With a start of 1350 (22:30) and an end of 420 (07:00): hour 22, minute 30, and since
        // 420 is not after 1350 the duration is 420 + 1440 - 1350 = 510 minutes. An end equal to
        // the start gives 1440.
        schedule.realmSet$hour(startTime / 60);
        schedule.realmSet$minute(startTime % 60);
        // An end at or before the start lies on the next day.
        schedule.realmSet$duration(endTime > startTime ? endTime - startTime : endTime + 1440 - startTime);
        // The edits go into schedule before the request, so after a failure it still holds them
        // and another save sends them again.
        schedule.realmSet$dow(controller.getScheduleOccurrenceValueInString(days));

        // An update carries this one schedule; the add and delete lists are sent empty rather than
        // null.
        ScheduleBO scheduleBO = new ScheduleBO();
        scheduleBO.client_id = schedule.realmGet$client_id();
        scheduleBO.installation_id = schedule.realmGet$installation_id();
        scheduleBO.add_schedule = new ArrayList<>();
        scheduleBO.update_schedule = new ArrayList<>();
        scheduleBO.update_schedule.add(schedule);
        scheduleBO.delete_schedule = new ArrayList<>();

        // The progress indicator stays until either callback hides it.
        showProgress();
        controller.UpdateSchedule(scheduleBO, new IActionCallback() {
            @Override
            public void onSuccess(Object obj) {
                hideProgress();
                // The empty Intent carries no data; only RESULT_OK tells the caller a change was
                // saved.
                setResult(RESULT_OK, new Intent());
                finish();
            }

            @Override
            public void onFailure(String message) {
                hideProgress();
                // On failure the screen stays open with the edits kept, so the user can retry.
                showInfoAlert(message, null);
            }
        });
    }
}
