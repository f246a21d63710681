/*
 * Shows a carer attendance report for the current installation over a span of UTC days ending
 * today: seven days by default, or one, seven or thirty days chosen from the options menu. Each
 * load first fetches the logged-in user's schedules through ScheduleController and saves them
 * through CarerSchedule. bindUI then asks PIPOController for attendance in that range and walks it
 * day by day, pairing each schedule that falls on a day with a clock-in record by schedule id and
 * UTC date. start_date and end_date are shared state, and setDay must run on them before
 * GetFullSchedule. The progress indicator shown in GetFullSchedule is hidden on every failure path
 * and once attendance arrives.
 */
package com.lorbevan.alcarerapp.app.QualityCareAssured.View;

import static com.lorbevan.alcarerapp.app.Comfort.Helper.Constants.SCHEDULE_CARER;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Calender.Controller.ScheduleController;
import com.lorbevan.alcarerapp.app.Calender.Model.CarerSchedule;
import com.lorbevan.alcarerapp.app.Calender.Model.ScheduleDTO;
import com.lorbevan.alcarerapp.app.Calender.Model.ScheduleInfo;
import com.lorbevan.alcarerapp.app.Core.Helper.Constants;
import com.lorbevan.alcarerapp.app.Core.View.BaseActivity;
import com.lorbevan.alcarerapp.app.QualityCareAssured.Controller.PIPOController;
import com.lorbevan.alcarerapp.app.QualityCareAssured.Model.CarerAttendanceReportAdaptor;
import com.lorbevan.alcarerapp.app.QualityCareAssured.ViewModel.AttendanceReport;
import com.lorbevan.alcarerapp.app.QualityCareAssured.ViewModel.AttendanceReportDTO;
import com.lorbevan.alcarerapp.app.QualityCareAssured.ViewModel.CarerAttendanceDTO;
import com.lorbevan.alcarerapp.sdk.common.Helpers.IActionCallback;
import com.lorbevan.alcarerapp.sdk.common.Helpers.TokenHelper;
import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class attendanceReport extends BaseActivity {

    private static final String LOG_TAG = attendanceReport.class.getSimpleName();

    ListView lv_attendance_report;
    TextView tv_no_data_found;
    /**
     * Inclusive first and last report days; after setDay both sit at 00:00 UTC, which the day
     * matching in bindUI depends on.
     */
    Calendar start_date, end_date;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendance_report);
        lv_attendance_report = (ListView) findViewById(R.id.attendance_view);
        tv_no_data_found = (TextView) findViewById(R.id.tv_no_data_found);

        start_date = Calendar.getInstance();
        // Today plus the six days before it gives seven days inclusive.
        start_date.add(Calendar.DAY_OF_MONTH, -6);
        end_date = Calendar.getInstance();
        // Get Actionbar
        setupActionBar();
        setDay();

        GetFullSchedule();

        setTitle(getCurrentInstallationName());
    }

    private void bindUI() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The request's end is the day after end_date, so a week ending on day D is sent as D-6
        // and D+1 in yyyy-MM-dd UTC.
        Calendar tempCal = (Calendar) end_date.clone();
        tempCal.add(Calendar.DATE, 1);
        new PIPOController(this).getAttendance(sdf.format(start_date.getTime()), sdf.format(tempCal.getTime()), getTheInstallationId(), new IActionCallback() {
            @Override
            public void onSuccess(Object obj) {
                hideProgress();
                CarerAttendanceDTO attendances = (CarerAttendanceDTO) obj;
                // An error response only raises an alert and leaves the list and empty-text views
                // as they were.
                if (attendances.serviceResponse.getType().equals(Constants.ERROR)) {
                    showInfoAlert(attendances.serviceResponse.getMessage(), null);
                } else {
                    // In 24-hour mode both formats are HH:mm; in 12-hour mode the start time omits
                    // the AM/PM marker and the end time carries it. Neither format sets a zone, so
                    // times show in the device's zone.
                    SimpleDateFormat sdfShort = android.text.format.DateFormat.is24HourFormat(attendanceReport.this) ? new SimpleDateFormat("HH:mm", Locale.getDefault()) : new SimpleDateFormat("hh:mm", Locale.getDefault());
                    SimpleDateFormat sdfFull = android.text.format.DateFormat.is24HourFormat(attendanceReport.this) ? new SimpleDateFormat("HH:mm", Locale.getDefault()) : new SimpleDateFormat("hh:mm a", Locale.getDefault());
                    CarerSchedule carerSchedule = new CarerSchedule();
                    List<AttendanceReportDTO> attendanceReports = new ArrayList<>();
                    SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    // calendar is the same object as start_date, not a copy, so the loop moves
                    // start_date forward one day per pass.
                    Calendar calendar = start_date;
                    while (calendar.compareTo(end_date) <= 0) {
                        int day_of_week = calendar.get(Calendar.DAY_OF_WEEK);
                        // The day is passed as its UTC midnight in epoch seconds.
                        List<ScheduleInfo> schedules = carerSchedule.GetScheduleList(calendar.getTimeInMillis() / 1000, getTheInstallationId(), 0);
                        if (schedules != null && schedules.size() > 0) {
                            AttendanceReportDTO report = new AttendanceReportDTO();
                            report.date = (Calendar) calendar.clone();
                            for (ScheduleInfo schedule : schedules) {
                                // A schedule applies when the day's second lies within its start
                                // and end dates inclusive and dow contains the day index.
                                // DAY_OF_WEEK runs 1 for Sunday to 7 for Saturday, so minus one
                                // gives 0 to 6; a Wednesday (4) looks for "3". contains is a
                                // substring test on the string.
                                if (calendar.getTimeInMillis() / 1000 >= schedule.realmGet$start_date() && calendar.getTimeInMillis() / 1000 <= schedule.realmGet$end_date() &&
                                        schedule.realmGet$dow().contains(Integer.toString(day_of_week - 1))) {
                                    AttendanceReport attendanceReport = new AttendanceReport();
                                    Calendar cal = (Calendar) calendar.clone(); // the day in UTC, as the schedule's hour
                                    // Hour and minute are set in the UTC calendar; hour 9, minute
                                    // 30 and duration 90 give 09:30 to 11:00 UTC, then shown in
                                    // the device zone.
                                    cal.set(Calendar.HOUR_OF_DAY, schedule.realmGet$hour());
                                    cal.set(Calendar.MINUTE, schedule.realmGet$minute());
                                    attendanceReport.schedule_start_time = sdfShort.format(cal.getTime());
                                    cal.add(Calendar.MINUTE, schedule.realmGet$duration());
                                    attendanceReport.schedule_end_time = sdfFull.format(cal.getTime());
                                    // The inner loop stops at the first record whose schedule id
                                    // and UTC intime date both match, so later duplicates are
                                    // ignored.
                                    if (attendances.attendance != null && attendances.attendance.size() > 0) {
                                        for (CarerAttendanceDTO.carer_attendance carerAttendance : attendances.attendance) {
                                            Calendar tempCal = Calendar.getInstance();
                                            tempCal.setTimeZone(TimeZone.getTimeZone("UTC"));
                                            try {
                                                tempCal.setTime(utcFormat.parse(carerAttendance.intime));
                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                            }
                                            // Truncating intime to UTC midnight lets compareTo
                                            // match it against the day, which setDay also left at
                                            // midnight.
                                            tempCal.set(Calendar.MILLISECOND, 0);
                                            tempCal.set(Calendar.SECOND, 0);
                                            tempCal.set(Calendar.MINUTE, 0);
                                            tempCal.set(Calendar.HOUR_OF_DAY, 0);
                                            if (carerAttendance.schedule_id == schedule.realmGet$id() && tempCal.compareTo(calendar) == 0) {
                                                try {
                                                    tempCal.setTime(utcFormat.parse(carerAttendance.intime));
                                                    attendanceReport.user_name = carerAttendance.user_name;
                                                    // With no outtime the start uses the full format and
                                                    // no end time is set; with one, the start is short
                                                    // and the end is full.
                                                    attendanceReport.actual_start_time = sdfFull.format(tempCal.getTime());
                                                    if (carerAttendance.outtime != null && !carerAttendance.outtime.isEmpty()) {
                                                        attendanceReport.actual_start_time = sdfShort.format(tempCal.getTime());
                                                        tempCal.setTime(utcFormat.parse(carerAttendance.outtime));
                                                        attendanceReport.actual_end_time = sdfFull.format(tempCal.getTime());
                                                    }
                                                } catch (ParseException e) {
                                                    e.printStackTrace();
                                                }
                                                break;
                                            }
                                        }
                                    }
                                    // The row is added even when no attendance matched, leaving
                                    // user_name and the actual times null.
                                    report.carerAttendances.add(attendanceReport);
                                }
                            }
                            // A day is listed only if at least one schedule applied to it.
                            if (report.carerAttendances != null && report.carerAttendances.size() > 0) {
                                attendanceReports.add(report);
                            }
                        }
                        calendar.add(Calendar.DATE, 1);
                    }
                    // An empty result shows the no-data text instead of the list.
                    if (attendanceReports.size() > 0) {
                        lv_attendance_report.setVisibility(View.VISIBLE);
                        tv_no_data_found.setVisibility(View.GONE);
                        lv_attendance_report.setAdapter(new CarerAttendanceReportAdaptor(attendanceReport.this, attendanceReports));
                    } else {
                        lv_attendance_report.setVisibility(View.GONE);
                        tv_no_data_found.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onFailure(String error) {
                hideProgress();
                showInfoAlert(error, null);
            }
        });
    }

    private void setDay() {
        start_date.setTimeZone(TimeZone.getTimeZone("UTC"));
        start_date.setTimeInMillis(start_date.getTimeInMillis()); // its fields anew in UTC, so the day is the UTC day
        start_date.set(Calendar.MILLISECOND, 0);
        start_date.set(Calendar.SECOND, 0);
        start_date.set(Calendar.MINUTE, 0);
        start_date.set(Calendar.HOUR_OF_DAY, 0);

        end_date.setTimeZone(TimeZone.getTimeZone("UTC"));
        end_date.setTimeInMillis(end_date.getTimeInMillis()); // its fields anew in UTC, so the day is the UTC day
        end_date.set(Calendar.MILLISECOND, 0);
        end_date.set(Calendar.SECOND, 0);
        end_date.set(Calendar.MINUTE, 0);
        end_date.set(Calendar.HOUR_OF_DAY, 0);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.report_menu, menu);
        // Index 1 is the second item of report_menu; it is checked when the menu is built.
        MenuItem item = menu.getItem(1);
        item.setChecked(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            // After finish the home id matches no case below and returns false through the default
            // branch.
            finish();
        }

        int id = item.getItemId();

        // Each range choice builds fresh Calendars, truncates them with setDay, then reloads.
        item.setChecked(true);
        switch (id) {
            case R.id.day:
                start_date = Calendar.getInstance();
                end_date = Calendar.getInstance();
                setDay();
                GetFullSchedule();
                break;
            case R.id.week:
                start_date = Calendar.getInstance();
                start_date.add(Calendar.DAY_OF_MONTH, -6);
                end_date = Calendar.getInstance();

                setDay();
                GetFullSchedule();
                break;
            case R.id.month:
                start_date = Calendar.getInstance();
                // Today plus the 29 days before it gives thirty days inclusive.
                start_date.add(Calendar.DAY_OF_MONTH, -29);
                end_date = Calendar.getInstance();

                setDay();
                GetFullSchedule();
                break;
            default:
                // Unhandled ids return false without reaching the superclass.
                return false;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts the load chain and always returns false; the report itself arrives through callbacks.
     */
    private boolean GetFullSchedule() {
        ALLogger.info(LOG_TAG, "GetFullSchedule");
        showProgress();
        // The user id comes from TokenHelper; the third argument is passed as null.
        new ScheduleController(this).GetSchedule(Integer.toString(new TokenHelper().retrieveLoginUserID()), this.getTheInstallationId(), null, new IActionCallback() {
            @Override
            public void onSuccess(Object object) {

                ScheduleDTO result = (ScheduleDTO) object;

                // With no schedules the no-data view shows and no attendance is requested.
                if (result != null && result.schedules != null && !result.schedules.isEmpty()) {
                    new CarerSchedule().SaveScheduleList(result, attendanceReport.this.getTheInstallationId(), SCHEDULE_CARER, new IActionCallback() {
                        @Override
                        public void onSuccess(Object obj) {

                            // bindUI runs only after the save succeeds, since its day loop reads
                            // schedules back through CarerSchedule rather than from result.
                            bindUI();

                        }

                        @Override
                        public void onFailure(String error) {
                            hideProgress();
                            showInfoAlert(error, null);

                        }
                    });
                } else {
                    hideProgress();
                    lv_attendance_report.setVisibility(View.GONE);
                    tv_no_data_found.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(String error) {
                hideProgress();
                showInfoAlert(error, null);
            }
        });

        return false;
    }

}
