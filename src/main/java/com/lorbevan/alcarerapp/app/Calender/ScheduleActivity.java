/*
 * Shows the logged-in carer's visit schedule in a scrollable calendar grid of 1, 3, 5 or 7 days.
 * onCreate fetches the schedule through ScheduleController and stores it in the local
 * CarerSchedule store, then tells the week view to reload. The week view then calls onMonthChange,
 * which reads that store back one day at a time and builds WeekViewEvents. An MQTT message on the
 * carer's schedule topic starts the same fetch again; the subscription is taken in onResume,
 * renewed on reconnect and dropped in onPause. The menu switches the day count, which TokenHelper
 * persists, and jumps to a picked date or to today, using the calendar field that onDateChanged
 * keeps current.
 */
package com.lorbevan.alcarerapp.app.Calender;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Calender.Controller.ScheduleController;
import com.lorbevan.alcarerapp.app.Calender.Model.CarerSchedule;
import com.lorbevan.alcarerapp.app.Calender.Model.ScheduleDTO;
import com.lorbevan.alcarerapp.app.Calender.Model.ScheduleInfo;
import com.lorbevan.alcarerapp.app.Calender.View.DateTimeInterpreter;
import com.lorbevan.alcarerapp.app.Calender.View.MonthLoader;
import com.lorbevan.alcarerapp.app.Calender.View.WeekView;
import com.lorbevan.alcarerapp.app.Calender.View.WeekViewEvent;
import com.lorbevan.alcarerapp.app.Comfort.Helper.Constants;
import com.lorbevan.alcarerapp.app.Core.Helper.ALApplicationContext;
import com.lorbevan.alcarerapp.app.Core.Helper.StringUtility;
import com.lorbevan.alcarerapp.app.Core.View.MqttReceiverBaseActivity;
import com.lorbevan.alcarerapp.sdk.common.ApplicationContext;
import com.lorbevan.alcarerapp.sdk.common.Helpers.IActionCallback;
import com.lorbevan.alcarerapp.sdk.common.Helpers.TokenHelper;
import com.lorbevan.alcarerapp.sdk.connection.Mqtt.MQTTService;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Acts as every listener the week view needs, so one instance answers taps, long presses, date
 * changes, scrolling and the per-month event requests.
 */
public class ScheduleActivity extends MqttReceiverBaseActivity implements WeekView.EventClickListener, MonthLoader.MonthChangeListener, WeekView.EventLongPressListener, WeekView.EmptyViewLongPressListener,
        WeekView.DateChangeListener, WeekView.ScrollListener {
    private static final String LOG_TAG = CalendarFragment.class.getSimpleName();
    private static final int TYPE_DAY_VIEW = 1;
    private static final int TYPE_THREE_DAY_VIEW = 2;
    private static final int TYPE_FIVE_VIEW = 3;
    private static final int TYPE_WEEK_VIEW = 4;
    private FloatingActionButton addnew;
    private WeekView mWeekView;
    /**
     * Restored from the value TokenHelper saved when the user last changed view type, so the
     * chosen layout survives restarts; must match one of the TYPE_ constants for selectItem to
     * apply it.
     */
    private int mWeekViewType = new TokenHelper().retrieveDefaultWeekViewType();
    private Menu menu;
    /**
     * Last date reported by onDateChanged; stays null until the view reports one or
     * onPrepareOptionsMenu fills it with now, and it seeds both the date picker and the view-type
     * switches.
     */
    private Calendar calendar;
    private ProgressBar pbProgress;
    boolean calledNetwork = false;
    /**
     * Holds the most recent backend response; it is replaced on every successful fetch.
     */
    private ScheduleDTO scheduleDTO;
    /**
     * Sent with every schedule request and used as the key when the result is saved locally, so it
     * must be set before GetFullSchedule runs.
     */
    private int installationId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_calendar);

        //update title of View
        setTitle("Carer Schedule", "Last update on ...");

        addnew = (FloatingActionButton) findViewById(R.id.fab);
        addnew.setVisibility(View.GONE);
        pbProgress = (ProgressBar) findViewById(R.id.pb_progress);

        // Get a reference for the week view in the layout.
        mWeekView = (WeekView) findViewById(R.id.weekView);

        //Get Installation ID
        installationId = getTheInstallationId();

        //Now get the schedule item from the backend for current session.
        //Save it in CarerSchedule object which is local realm DB.
        GetFullSchedule();


        // Set an action when any event is clicked.
        mWeekView.setOnEventClickListener(this);

        mWeekView.setNowLineColor(getResources().getColor(R.color.text_color_heading));

        setupDateTimeInterpreter(false);

        // 8 dp converted to pixels for the current screen density, e.g. 24 px at density 3.
        int colGap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        mWeekView.setColumnGap(colGap);

        int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
        mWeekView.setTextSize(textSize);

        int evtTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, getResources().getDisplayMetrics());
        mWeekView.setEventTextSize(evtTextSize);

        // Loaded from the app's assets folder; Typeface.createFromAsset throws if the font file is
        // not packaged.
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/KohinoorDevanagari-Bold.otf");
        mWeekView.setTypeface(tf);

        // The week view has infinite scrolling horizontally. We have to provide the events of a
        // month every time the month changes on the week view.
        mWeekView.setMonthChangeListener(this);
        mWeekView.setScrollListener(this);
        mWeekView.setEventLongPressListener(this);
        mWeekView.setDateChangeListener(this);

        // Replaces the colour set a few lines above, so the now line is drawn black.
        mWeekView.setNowLineColor(Color.BLACK);
        mWeekView.setShowNowLine(true);
        mWeekView.setNowLineThickness(2);

        // Done last so the grid opens scrolled near the current hour rather than at midnight.
        moveToCurrentHour();
    }

    @Override
    public void onMqttMessageReceived(final String topic, final String message) {
        // The topic is built from the login user ID; contains() is used, so any received topic
        // that includes this string triggers a refetch.
        String carerScheduleTopic = "/cmd/schedule/qca/" + new TokenHelper().retrieveLoginUserID();
        if (topic.contains(carerScheduleTopic)) {
            updateProgressStatus();
            //Now get the schedule item from the backend for the current installation
            //and Save it in CarerSchedule object which is local realm DB.
            GetFullSchedule();
        }
    }

    @Override
    public void onMqttConnectionStatusReceived(final MQTTService.MQTTConnectionStatus status, final String clientHandle, final String error) {
        // Subscribes again on every (re)connect, because a new MQTT session does not carry the
        // earlier subscription over.
        if (status == MQTTService.MQTTConnectionStatus.CONNECTED) {
            String carerScheduleTopic = "+/cmd/schedule/qca/" + new TokenHelper().retrieveLoginUserID();
            String[] topics = new String[]{carerScheduleTopic};
            subscribeMqttMessage(topics);
        }
    }

    @Override
    public void onMqttPublishedMessageStatusReceived(final String clientHandle, final MQTTService.PublishStatus status, final String error) {

    }

    @Override
    public void onMqttSubscriptionStatusReceived(final String[] clientHandle, final MQTTService.SubscribeStatus status, final String error) {

    }

    public void onClockMinuteChanged() {
    }

    @Override
    public void onResume() {
        super.onResume();

        // Shows the progress bar while ALApplicationContext reports the gateway data as not yet
        // synchronised.
        updateProgressStatus();
        refreshSchedules();
        String carerScheduleTopic = "+/cmd/schedule/qca/" + new TokenHelper().retrieveLoginUserID();
        String[] topicsToSub = new String[]{carerScheduleTopic};
        subscribeMqttMessage(topicsToSub);
    }

    @Override
    public void onPause() {
        // Unsubscribes from the same topic onResume subscribed to, so messages only arrive while
        // the screen is in front.
        String carerScheduleTopic = "+/cmd/schedule/qca/" + new TokenHelper().retrieveLoginUserID();
        String[] topicsToSub = new String[]{carerScheduleTopic};
        unSubscribeMqttMessage(topicsToSub);
        super.onPause();
    }

    /**
     * Show the month, and the year when it is not the current one, as the date menu title
     *
     * @param newMonth
     */
    protected void updateMenuTitles(Calendar newMonth) {

        // Short month name in the device locale; the year is appended only when it differs from
        // the current year, e.g. "Mar" this year but "Mar 2023" otherwise.
        String month = newMonth.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
        Calendar aCal;
        aCal = Calendar.getInstance();
        if (newMonth.get(Calendar.YEAR) != aCal.get(Calendar.YEAR))
            month = month + " " + newMonth.get(Calendar.YEAR);

        if (menu != null) {
            MenuItem dm = menu.findItem(R.id.action_date);
            if (dm != null)
                dm.setTitle(month);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu reference is kept so updateMenuTitles and selectItem can reach items outside
        // menu callbacks.
        this.menu = menu;
        selectItem(null, mWeekViewType);
        if (calendar == null)
            calendar = Calendar.getInstance();

        updateMenuTitles(calendar);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_date:
                // Not null here, because onPrepareOptionsMenu has filled calendar before any item
                // can be tapped.
                final Calendar aCal = this.calendar;

                new DatePickerDialog(ScheduleActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datepicker, int selectedYear, int selectedMonth, int selectedDay) {
                                Calendar mCal = Calendar.getInstance();
                                // Only year, month and day are changed, so mCal keeps the current
                                // time of day; selectedMonth is 0-based, as Calendar expects.
                                mCal.set(selectedYear, selectedMonth, selectedDay);
                                mWeekView.goToDate(mCal);
                            }
                        }, aCal.get(Calendar.YEAR), aCal.get(Calendar.MONTH),
                        aCal.get(Calendar.DAY_OF_MONTH)).show();
                // Falls through to the superclass call after showing the dialog, unlike the other
                // cases which return true.
                break;

            // Scrolls to the hour first, then moves the visible range to today's date.
            case R.id.action_today:
                moveToCurrentHour();
                Calendar today = Calendar.getInstance();
                mWeekView.goToDate(today);
                return true;

            case R.id.action_day_view:
                // Acts only when the type really changes; the new type is saved so the field
                // initialiser restores it next time.
                if (mWeekViewType != TYPE_DAY_VIEW) {
                    item.setChecked(!item.isChecked());
                    mWeekViewType = TYPE_DAY_VIEW;
                    new TokenHelper().saveDefaultWeekViewType(mWeekViewType);
                    // The column gap of 0.05 dp is truncated to an int, so it becomes 0 px at any
                    // density below 20.
                    mWeekView.setNumberOfVisibleDays(1);

                    // Lets change some dimensions to best fit the view.
                    mWeekView.setColumnGap((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) 0.05, getResources().getDisplayMetrics()));
                    mWeekView.goToDate(calendar == null ? Calendar.getInstance() : calendar);
                }
                return true;

            case R.id.action_three_day_view:
                if (mWeekViewType != TYPE_THREE_DAY_VIEW) {
                    item.setChecked(!item.isChecked());
                    mWeekViewType = TYPE_THREE_DAY_VIEW;
                    new TokenHelper().saveDefaultWeekViewType(mWeekViewType);
                    mWeekView.setNumberOfVisibleDays(3);

                    // Lets change some dimensions to best fit the view.
                    mWeekView.setColumnGap((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) 0.05, getResources().getDisplayMetrics()));
                    mWeekView.goToDate(calendar == null ? Calendar.getInstance() : calendar);
                }
                return true;

            case R.id.action_five_day_view:
                if (mWeekViewType != TYPE_FIVE_VIEW) {
                    item.setChecked(!item.isChecked());
                    mWeekViewType = TYPE_FIVE_VIEW;
                    new TokenHelper().saveDefaultWeekViewType(mWeekViewType);
                    mWeekView.setNumberOfVisibleDays(5);

                    // Lets change some dimensions to best fit the view.
                    mWeekView.setColumnGap((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) 0.05, getResources().getDisplayMetrics()));
                    mWeekView.goToDate(calendar == null ? Calendar.getInstance() : calendar);
                }
                return true;

            case R.id.action_week_day_view:
                if (mWeekViewType != TYPE_WEEK_VIEW) {
                    item.setChecked(!item.isChecked());
                    mWeekViewType = TYPE_WEEK_VIEW;
                    new TokenHelper().saveDefaultWeekViewType(mWeekViewType);
                    mWeekView.setNumberOfVisibleDays(7);

                    // Lets change some dimensions to best fit the view.
                    mWeekView.setColumnGap((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) 0.05, getResources().getDisplayMetrics()));
                    mWeekView.goToDate(calendar == null ? Calendar.getInstance() : calendar);
                }
                return true;
        }

        // Items not handled above, including the date item, go to the activity's default handling.
        return super.onOptionsItemSelected(item);
    }


    /**
     * Checks the menu item matching the given type and applies its day count
     * (5, 3, 1 or 7); an unknown type changes nothing. Needs menu to be set, so it is only called
     * from onPrepareOptionsMenu.
     */
    private void selectItem(MenuItem item, int mWeekViewType) {
        switch (mWeekViewType) {
            case TYPE_FIVE_VIEW: {
                MenuItem dm = this.menu.findItem(R.id.action_five_day_view);
                dm.setChecked(true);
                mWeekView.setNumberOfVisibleDays(5);
            }
            break;
            case TYPE_THREE_DAY_VIEW: {
                MenuItem dm = this.menu.findItem(R.id.action_three_day_view);
                dm.setChecked(true);
                mWeekView.setNumberOfVisibleDays(3);
            }
            break;
            case TYPE_DAY_VIEW: {
                MenuItem dm = this.menu.findItem(R.id.action_day_view);
                dm.setChecked(true);
                mWeekView.setNumberOfVisibleDays(1);
            }
            break;
            case TYPE_WEEK_VIEW: {
                MenuItem dm = this.menu.findItem(R.id.action_week_day_view);
                dm.setChecked(true);
                mWeekView.setNumberOfVisibleDays(7);
            }
            break;
        }
    }

    /**
     * Installs the header and hour-axis formatting; the shortDate flag is not read by the
     * interpreter.
     */
    private void setupDateTimeInterpreter(final boolean shortDate) {
        mWeekView.setDateTimeInterpreter(new DateTimeInterpreter() {
            @Override
            public String interpretDate(Calendar date) {
                String day = "";

                // A single-day column has room for day and month, while multi-day columns show the
                // date without month and year.
                if (mWeekView.getNumberOfVisibleDays() == 1)
                    day = StringUtility.getDateWithoutYearString(date, ApplicationContext.getContext());
                else
                    day = StringUtility.getDateWithoutMonthYearString(date, ApplicationContext.getContext());

                return day;
            }

            @Override
            public String interpretTime(int hour) {
                return StringUtility.getFormmattedHourString(getApplicationContext(), hour);
            }
        });
    }

    /**
     * Builds the text shown on an empty-slot long press, e.g. 9:05 on 4 March gives "Event of
     * 09:05 3/4"; MONTH is 0-based, hence the +1.
     */
    protected String getEventTitle(Calendar time) {

        return String.format("Event of %02d:%02d %s/%d",
                time.get(Calendar.HOUR_OF_DAY),
                time.get(Calendar.MINUTE),
                time.get(Calendar.MONTH) + 1,
                time.get(Calendar.DAY_OF_MONTH)
        );
    }

    @Override
    public void onEventClick(WeekViewEvent event, RectF eventRect) {

        // Falls back to "Carer visit" when the event has no name; the stored duration is in
        // minutes and is shown as hh:mm, e.g. 95 becomes "01:35".
        String eventMessage =
                "Name: " + (event.getName() != null ? event.getName() : "Carer visit")
                        + "\nAddress: " + getAddress(event.getScheduleInfo())
                        + "\nStart Time: " + StringUtility.getDateToString(event.getStartTime(), ApplicationContext.getContext()) + " " + String.format("%02d", event.getStartTime().get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", event.getStartTime().get(Calendar.MINUTE))
                        + "\nEnd Time: " + StringUtility.getDateToString(event.getEndTime(), ApplicationContext.getContext()) + " " + String.format("%02d", event.getEndTime().get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", event.getEndTime().get(Calendar.MINUTE))
                        + "\nDuration: " + String.format("%02d", event.getScheduleInfo().realmGet$duration() / 60) + ":" + String.format("%02d", event.getScheduleInfo().realmGet$duration() % 60);
        showInfoAlertWithClose(eventMessage, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    }

    /**
     * Returns an empty string unless the schedule, its user details and the address are all
     * present; otherwise the result is "address, city zip".
     */
    private String getAddress(ScheduleInfo scheduleInfo) {
        String address = "";

        if (scheduleInfo != null && scheduleInfo.realmGet$user_details() != null && scheduleInfo.realmGet$user_details().realmGet$address() != null)
            address = scheduleInfo.realmGet$user_details().realmGet$address().realmGet$address() + ", " + scheduleInfo.realmGet$user_details().realmGet$address().realmGet$city() + " " + scheduleInfo.realmGet$user_details().realmGet$address().realmGet$zip();

        return address;
    }

    @Override
    public void onEventLongPress(WeekViewEvent event, RectF eventRect) {
        Toast.makeText(this, "Long pressed event: " + event.getName(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onEmptyViewLongPress(Calendar time) {
        Toast.makeText(this, "Empty view long pressed: " + getEventTitle(time), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDateChanged(Calendar date) {
        // Stored so the date picker and view-type switches start from the date the user is looking
        // at.
        calendar = date;
        updateMenuTitles(calendar);
    }

    //get the week view
    public WeekView getWeekView() {
        return mWeekView;
    }

    @Override
    public List<? extends WeekViewEvent> onMonthChange(int newYear, int newMonth) {
        // Populate the week view with immutable events for the visible month.
        int lastDay = new GregorianCalendar(newYear, newMonth - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
        // newMonth is 1-based, as the -1 passed to GregorianCalendar shows; for February 2024
        // lastDay is 29, so days 1 to 29 are collected.
        List<WeekViewEvent> events = new ArrayList<WeekViewEvent>();
        for (WeekViewEvent event : getSchedulesForGivenDays(1, newYear, newMonth, lastDay))
            events.add(event);

        return events;          // Functions must return as typed collection.
    }

    @Override
    public void onFirstVisibleDayChanged(Calendar newFirstVisibleDay, Calendar oldFirstVisibleDay) {

    }

    /**
     * Bar visibility follows the global gateway sync flag and is skipped when the layout has no
     * progress bar.
     */
    private void updateProgressStatus() {
        if (ALApplicationContext.currentGatewayDataSynchronised) {
            if (pbProgress != null)
                pbProgress.setVisibility(View.GONE);

        } else {
            if (pbProgress != null)
                pbProgress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posted to the UI thread because it touches views; it makes the week view visible and asks it
     * to reload its events.
     */
    private void refreshSchedules() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (pbProgress != null)
                    pbProgress.setVisibility(View.VISIBLE);
                mWeekView.setVisibility(View.VISIBLE);
                mWeekView.notifyDatasetChanged();
                if (pbProgress != null)
                    pbProgress.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Uses the gateway's time zone, not the device's, and scrolls to three hours before now,
     * clamped at midnight: hour 14 goes to 11, hour 2 goes to 0.
     */
    private void moveToCurrentHour() {
        // Scroll to three hours before the current gateway hour
        int hourToGoTo = Calendar.getInstance(ALApplicationContext.currentGatewayTimeZone()).get(Calendar.HOUR_OF_DAY);
        if (hourToGoTo < 3)
            hourToGoTo = 0;
        else
            hourToGoTo -= 3;

        mWeekView.goToHour(hourToGoTo);
    }

    /**
     * Starts the backend fetch and always returns false; the result only arrives through the
     * callbacks below.
     */
    private boolean GetFullSchedule() {
        //Now get the schedule item from the backend for current session.
        //Save it in CarerSchedule object which is local realm DB.
        ScheduleController scheduleController = new ScheduleController(this);
        // Arguments are the login user ID as text, the installation ID and null; failures are
        // shown in an info alert.
        scheduleController.GetSchedule(Integer.toString(new TokenHelper().retrieveLoginUserID()), installationId, null, new IActionCallback() {
            @Override
            public void onFailure(String errorMessage) {
                showInfoAlert(errorMessage, null);
            }

            @Override
            public void onSuccess(Object object) {
                // The success object is cast straight to ScheduleDTO, so the controller must
                // deliver that type.
                scheduleDTO = (ScheduleDTO) object;

                //Save schedule
                CarerSchedule carerSchedule = new CarerSchedule();
                // Saves the list locally under this installation; the week view reads it back
                // later through GetScheduleList.
                carerSchedule.SaveScheduleList(scheduleDTO, installationId, Constants.SCHEDULE_CARER, new IActionCallback() {
                    @Override
                    public void onFailure(String errorMessage) {
                        showInfoAlert(errorMessage, null);
                    }

                    @Override
                    public void onSuccess(Object object) {

                    }
                });

                // The subtitle shows when this fetch succeeded; hour and minute are printed
                // without zero padding.
                Calendar now = Calendar.getInstance();

                //update title of View
                setTitle("Carer Schedule", "Last update on " + StringUtility.getDateToStringWithoutDayName(now, ApplicationContext.getContext()) + " " + now.get(Calendar.HOUR_OF_DAY) + ":" + now.get(Calendar.MINUTE));

                //Request Load UI screen to refresh schedule
                getWeekView().notifyDatasetChanged();
            }
        });
        return false;
    }

    /**
     * For each day from visibleFromDayOfMonth through visibleFromDayOfMonth + lastDay - 1 it asks
     * the local store for schedules, keeps those whose date range covers that day and whose
     * day-of-week list includes it, and turns each into a WeekViewEvent.
     */
    public List<WeekViewEvent> getSchedulesForGivenDays(int visibleFromDayOfMonth, int newYear, int newMonth, int lastDay) {
        List<WeekViewEvent> events = new ArrayList<WeekViewEvent>();
        try {
            // Inclusive end day, e.g. start 1 and lastDay 31 give day 31.
            int visibleTillDayOfMonth = visibleFromDayOfMonth + lastDay - 1;
            CarerSchedule carerSchedule = new CarerSchedule();
            TimeZone tz = TimeZone.getDefault();
            //Get all events for the display days of current month in a display view
            for (int dayOfMonth = visibleFromDayOfMonth; dayOfMonth <= visibleTillDayOfMonth; dayOfMonth++) {
                //Copies current DOM values to temp calendar object
                Calendar startCal = new GregorianCalendar(newYear, newMonth - 1, dayOfMonth);
                // No field has been computed yet, so the zone change makes this the UTC midnight of
                // that day; unixDate below is that midnight in seconds.
                startCal.setTimeZone(TimeZone.getTimeZone("UTC"));
                // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7; the dow - 1 test below maps
                // this to "0" for Sunday through "6" for Saturday.
                int dow = startCal.get(Calendar.DAY_OF_WEEK);//get day of week

                long unixDate = startCal.getTimeInMillis() / 1000;

                List<ScheduleInfo> scheduleList = carerSchedule.GetScheduleList(unixDate, 0, 0);
                if (scheduleList != null && scheduleList.size() > 0) {
                    for (ScheduleInfo scheduleInfo : scheduleList) {
                        unixDate = startCal.getTimeInMillis() / 1000;
                        // Both bounds are inclusive and in seconds, so a schedule whose end_date
                        // equals this midnight still shows on that day.
                        if (unixDate >= scheduleInfo.realmGet$start_date() && unixDate <= scheduleInfo.realmGet$end_date()) {
                            // dow is searched as text with contains(), so a Monday ("1") matches a
                            // stored value such as "1,3,5".
                            if (scheduleInfo.realmGet$dow().contains(Integer.toString(dow - 1))) {
                                int offsetInMinutes = (int) (TimeUnit.HOURS.convert(tz.getRawOffset(), TimeUnit.MINUTES) / 1000);
                                // Converts the stored time to minutes, adds the offset and writes
                                // the new hour and minute back into scheduleInfo, e.g. 9:30 with
                                // offset 0 stays 570 minutes, i.e. 9 and 30.
                                int startMinutes = scheduleInfo.realmGet$hour() * 60 + scheduleInfo.realmGet$minute();
                                startMinutes = startMinutes + offsetInMinutes;
                                scheduleInfo.realmSet$hour(startMinutes / 60);
                                scheduleInfo.realmSet$minute(startMinutes % 60);

                                if (scheduleInfo.realmGet$hour() >= 24)
                                    scheduleInfo.realmSet$hour(scheduleInfo.realmGet$hour() - 24);

                                //Initialize the start dates to given by start calendar
                                startCal.set(Calendar.HOUR_OF_DAY, scheduleInfo.realmGet$hour());
                                startCal.set(Calendar.MINUTE, scheduleInfo.realmGet$minute());

                                // Month and year are set again after the hour change so the event
                                // stays in the month that was requested.
                                startCal.set(Calendar.MONTH, newMonth - 1);
                                startCal.set(Calendar.YEAR, newYear);

                                //Initialize the end dates to be start dates + transformation/duration/threshold added
                                Calendar endCal = (Calendar) startCal.clone();
                                endCal.set(Calendar.MONTH, newMonth - 1);
                                endCal.set(Calendar.YEAR, newYear);

                                // End is start plus the stored duration in minutes, e.g. 09:30
                                // plus 90 gives 11:00, and add() rolls into the next day (and
                                // month) when needed.
                                endCal.add(Calendar.MINUTE, scheduleInfo.realmGet$duration());//add minutes to endDate

                                scheduleInfo.realmGet$override_id();
                                Random random = new SecureRandom();

                                // The schedule's own ID is used as the event ID.
                                long eventID = scheduleInfo.realmGet$id();
                                String name = "";
                                if (scheduleInfo.realmGet$user_details() != null && scheduleInfo.realmGet$user_details().realmGet$firstname() != null)
                                    name = scheduleInfo.realmGet$user_details().realmGet$firstname() + " " + scheduleInfo.realmGet$user_details().realmGet$lastname();
                                // The last argument is 0 or 1, chosen at random for each event.
                                WeekViewEvent event = new WeekViewEvent(scheduleInfo, eventID, name, "", startCal, endCal, false, R.drawable.ic_launcher, R.color.black, random.nextInt(2));
                                events.add(event);

                                // startCal has been changed to this event's time and handed to the
                                // event, so a fresh midnight calendar is needed for the next
                                // schedule on the same day.
                                startCal = new GregorianCalendar(newYear, newMonth - 1, dayOfMonth);//Next time frame
                                startCal.setTimeZone(TimeZone.getTimeZone("UTC"));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception stops the loop and is shown as a toast; the events collected up to
            // that point are still returned.
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
        }

        return events;
    }

    /**
     * Takes a timestamp in seconds, formats it in UTC, parses that text back as UTC and formats
     * the result again in the device's default zone.
     */
    @Override
    public String getDateFromUTCTimestamp(long date, String format) {
        String weekDay = null;
        try {
            Calendar startCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));//UTC timezone
            // The timestamp is in seconds, so it is multiplied by 1000 for milliseconds.
            startCal.setTimeInMillis(date * 1000);//UTC Absolute datetime

            weekDay = DateFormat.format(format, startCal).toString();

            //Convert the String to date
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            // If the pattern cannot be parsed back, the catch leaves weekDay holding the
            // UTC-formatted text.
            Date dtlcl = sdf.parse(weekDay);

            //Now back to the SimpledateFormat object with the default TimeZone
            sdf = new SimpleDateFormat(format);
            sdf.setTimeZone(TimeZone.getDefault());
            //Get the week day of the original date
            weekDay = sdf.format(dtlcl);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // Returns null only when formatting fails before weekDay is first assigned.
        return weekDay;
    }
}
