/*
 * Shows the sleep schedules of one installation in a scrollable multi-day calendar.
 * ScheduleController fetches the schedules asynchronously; the callback stores them in scheduleDTO
 * and rewrites each start date, then asks the WeekView to redraw. On redraw, the WeekView calls
 * onMonthChange, and getSchedulesForGivenDays expands every schedule into one event per matching
 * day of that month. The options menu changes the selected installation, which triggers a new
 * fetch. An MQTT acknowledgement on the installation's schedule topic, or a successful return from
 * the edit screen, also triggers a new fetch.
 */
package com.lorbevan.alcarerapp.app.Calender;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Calender.Controller.ScheduleController;
import com.lorbevan.alcarerapp.app.Calender.Model.ScheduleDTO;
import com.lorbevan.alcarerapp.app.Calender.Model.ScheduleInfo;
import com.lorbevan.alcarerapp.app.Calender.View.DateTimeInterpreter;
import com.lorbevan.alcarerapp.app.Calender.View.MonthLoader;
import com.lorbevan.alcarerapp.app.Calender.View.WeekView;
import com.lorbevan.alcarerapp.app.Calender.View.WeekViewEvent;
import com.lorbevan.alcarerapp.app.Comfort.Helper.Constants;
import com.lorbevan.alcarerapp.app.Core.Business.BBColors;
import com.lorbevan.alcarerapp.app.Core.Helper.ALApplicationContext;
import com.lorbevan.alcarerapp.app.Core.Helper.StringUtility;
import com.lorbevan.alcarerapp.app.Core.View.MqttReceiverBaseActivity;
import com.lorbevan.alcarerapp.app.Installation.ViewModel.Installation;
import com.lorbevan.alcarerapp.sdk.common.ApplicationContext;
import com.lorbevan.alcarerapp.sdk.common.Helpers.IActionCallback;
import com.lorbevan.alcarerapp.sdk.common.Helpers.TokenHelper;
import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;
import com.lorbevan.alcarerapp.sdk.connection.Mqtt.MQTTService;

import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

/**
 * The activity registers itself as the WeekView's click, long-press, month, date and scroll
 * listener in onCreate, so the view calls back into the overrides below.
 */
public class SleepScheduleActivity extends MqttReceiverBaseActivity implements WeekView.EventClickListener, MonthLoader.MonthChangeListener,
        WeekView.EventLongPressListener, WeekView.EmptyViewLongPressListener, WeekView.DateChangeListener,WeekView.ScrollListener {

    private static final String LOG_TAG=SleepScheduleActivity.class.getSimpleName();
    /**
     * View-type codes for mWeekViewType; onCreate assigns TYPE_WEEK_VIEW after the stored default
     * has been read.
     */
    private static final int TYPE_DAY_VIEW = 1;
    private static final int TYPE_THREE_DAY_VIEW = 2;
    private static final int TYPE_FIVE_VIEW = 3;
    private static final int TYPE_WEEK_VIEW = 4;
    private FloatingActionButton addnew;
    private WeekView mWeekView;
    boolean calledNetwork=false;
    private int mWeekViewType = new TokenHelper().retrieveDefaultWeekViewType();
    private ProgressBar pbProgress;
    private List<Installation> installationAll;
    private Menu menu;
    /**
     * Null means the carer's "All visits" entry is chosen; GetSleepSchedule then clears the data
     * instead of fetching.
     */
    Installation selectedInstallation;
    private String roleId;
    /**
     * calendar holds the last date reported by onDateChanged; cal is a clock snapshot used for log
     * and subtitle timestamps, and is replaced only when a fetch succeeds.
     */
    private Calendar calendar,cal;
    /**
     * Filled only by the fetch callback and read by getSchedulesForGivenDays; while it is null the
     * calendar shows no events.
     */
    private ScheduleDTO scheduleDTO;
    /**
     * Client id plus "/cmd/schedule/updated", e.g. client "abc" gives "abc/cmd/schedule/updated";
     * it stays null when there is no installation or its client id is empty.
     */
    private String schedule_update_ack_topic;
    private String currentTime;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cal=Calendar.getInstance();
        // Minutes and hours are not zero-padded, so 09:05 is written as "9:5" after the date text.
        currentTime= StringUtility.getDateToStringWithoutDayName(cal,ApplicationContext.getContext())+" "+cal.get(Calendar.HOUR_OF_DAY)+":"+cal.get(Calendar.MINUTE);
        ALLogger.info(LOG_TAG,"on create method is called"+currentTime);
        setContentView(R.layout.fragment_heat_calendar);
        roleId=new TokenHelper().retrieveLoginRole();
        // The first installation in the list becomes the default selection, and its schedules are
        // fetched before the view is set up.
        this.installationAll=getInstallationList();
        if(this.installationAll!=null && !this.installationAll.isEmpty()){
            this.selectedInstallation=this.installationAll.get(0);
            // Without a client id no topic is stored, so onMqttMessageReceived ignores every
            // message for this installation.
            if(this.selectedInstallation.getClientId()!=null && !this.selectedInstallation.getClientId().isEmpty()){
                schedule_update_ack_topic=this.selectedInstallation.getClientId()+"/cmd/schedule/updated";
                subscribeMqttMessage(new String[]{this.selectedInstallation.getClientId()+"/cmd/schedule/updated"});
            }
            GetSleepSchedule();
        }
        pbProgress=findViewById(R.id.pb_progress);
        // Get a reference for the week view in the layout.
        mWeekView = (WeekView) findViewById(R.id.weekView);

        // Set an action when any event is clicked.
        mWeekView.setOnEventClickListener(this);

        // Set up a date time interpreter to interpret how the date and time will be formatted in
        // the week view.
        mWeekView.setNowLineColor(getResources().getColor(R.color.text_color_heading));
        setupDateTimeInterpreter(false);
        // applyDimension scales by screen density, e.g. 8 dp becomes 16 px at density 2.0; the two
        // text sizes below use the scaled (font) density instead.
        mWeekView.setColumnGap(
                (int)TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 8, this.getResources().getDisplayMetrics()));
        mWeekView.setTextSize(
                (int)TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_SP, 12, this.getResources().getDisplayMetrics()));

        mWeekView.setEventTextSize(
                (int)TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_SP, 15, this.getResources().getDisplayMetrics()));

        Typeface tf= Typeface.createFromAsset(getAssets(), "fonts/KohinoorDevanagari-Bold.otf");
        mWeekView.setTypeface(tf);

        // Set change month loader
        mWeekView.setMonthChangeListener(this);
        // Set scroll Listener

        mWeekView.setScrollListener(this);

        // Set Event long press listener
        mWeekView.setEventLongPressListener(this);
        // Set date change listener
        mWeekView.setDateChangeListener(this);

        // Set Now line color
        mWeekView.setNowLineColor(Color.BLACK);
        // The black colour set just above replaces the heading colour set earlier in this method,
        // because the later call wins.
        mWeekView.setShowNowLine(true);
        mWeekView.setNowLineThickness(2);

        mWeekViewType = SleepScheduleActivity.TYPE_WEEK_VIEW;

        // Five days are shown even though the type code says week view; the interpreter below
        // switches its date format only for a single visible day.
        mWeekView.setNumberOfVisibleDays(5);
        moveToCurrentHour();

    }

    //------On mqtt message Recieved
    @Override
    public void onMqttMessageReceived(String topic, String messge) {

        ALLogger.info(LOG_TAG,"mqtt message recieved on add event");
        // Only the acknowledgement topic of the current installation counts, matched
        // case-insensitively; messages on any other topic are ignored.
        if(this.schedule_update_ack_topic!=null && topic.equalsIgnoreCase(this.schedule_update_ack_topic)){
            updateProgressStatus();
            GetSleepSchedule();

        }
    }

    @Override
    public void onMqttPublishedMessageStatusReceived(String topic, MQTTService.PublishStatus publishStatus, String message) {

    }

    @Override
    public void onMqttSubscriptionStatusReceived(String[] topics, MQTTService.SubscribeStatus subscribeStatus, String topic) {

    }

    @Override
    public void onMqttConnectionStatusReceived(MQTTService.MQTTConnectionStatus mqttConnectionStatus, String statusMsg, String brokerHostName) {

        // Subscribing again on every CONNECTED status restores the acknowledgement subscription
        // after a reconnect.
        if(mqttConnectionStatus== MQTTService.MQTTConnectionStatus.CONNECTED) {

            if(this.schedule_update_ack_topic!=null && !this.schedule_update_ack_topic.isEmpty()) {
                subscribeMqttMessage(new String[]{this.schedule_update_ack_topic});
            }
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        // The subtitle is a placeholder until a fetch succeeds and writes the real update time.
        setTitle("Sleep Schedule","Last update on ...");
        updateProgressStatus();
        // This only redraws from the data already held; it does not fetch again.
        refreshSchedules();

    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // The same topic string used to subscribe is used to unsubscribe, so the current
        // installation's topic is the one released.
        if(this.schedule_update_ack_topic!=null && !this.schedule_update_ack_topic.isEmpty()) {
            unSubscribeMqttMessage(new String[]{this.schedule_update_ack_topic});
        }
    }

    protected void updateMenuTitles(Calendar newWeekViewMonth) {

        // The month name follows the default locale; for a month in another year, the year is
        // appended, e.g. "March" followed by a space and the year.
        String monthName = newWeekViewMonth.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
        Calendar now = Calendar.getInstance();
        if (newWeekViewMonth.get(Calendar.YEAR) != now.get(Calendar.YEAR)) {
            monthName += " " + newWeekViewMonth.get(Calendar.YEAR);
        }
        // The menu is null until onCreateOptionsMenu has run, so early date changes leave the
        // title alone.
        if (this.menu != null) {
            MenuItem item = this.menu.findItem(R.id.action_date);
            if (item != null) {
                item.setTitle(monthName);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the installation items select an installation; other items go to the base class.
        if(item.getGroupId()!=R.id.installations_group)
            return super.onOptionsItemSelected(item);
        // The group is exclusive-checkable, so checking this item unchecks the other installation
        // entries.
        item.setChecked(true);
        Installation changedInstallation=null;
        // Item id 0 is the carer-only "All visits" entry; any other id is an installation id.
        if(item.getItemId()!=0){
            if(!roleId.equals("carer")){
                unSubscribeMqttMessage(new String[]{this.selectedInstallation.getClientId() + "/cmd/schedule/updated"});
            }
            // Linear search by installation id; if nothing matches, the previous selection and
            // topic are kept and that installation is fetched again.
            for(Installation installation:this.installationAll){
                if(item.getItemId()==installation.realmGet$id()){
                    changedInstallation=installation;
                    // The chosen installation id is also stored application-wide, so other screens
                    // see the same selection.
                    ALApplicationContext.getInstance().setInstallationId(installation.realmGet$id());
                    this.selectedInstallation=changedInstallation;
                    if(!roleId.equals("carer")){
                        this.schedule_update_ack_topic=this.selectedInstallation.getClientId()+"/cmd/schedule/updated";
                        subscribeMqttMessage(new String[]{this.selectedInstallation.getClientId()+"/cmd/schedule/updated"});
                    }
                    break;
                }
            }
        }else{
            this.selectedInstallation=null;
        }
        // Runs for every installation entry: it fetches for the new selection, or clears the view
        // when "All visits" was chosen.
        GetSleepSchedule();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        this.menu=menu;

        // Only carers get the extra "All visits" entry, with id 0 and order 0 so it sorts first.
        if(roleId.equals("carer")){
            menu.add(R.id.installations_group,0,0,"All visits");
        }
        if(this.installationAll!=null && !this.installationAll.isEmpty()) {
            // One menu entry per installation, ordered after "All visits".
            int id = 1;
            for (Installation installation : this.installationAll) {
                // The item id is the installation's own id, which lets onOptionsItemSelected map a
                // tapped item back to its installation.
                menu.add(R.id.installations_group, installation.realmGet$id(), id, installation.realmGet$name());
                id++;
            }
            // Item 0 is whichever entry was added first: "All visits" for carers, otherwise the
            // first installation.
            menu.getItem(0).setChecked(true);
        }
        menu.setGroupCheckable(R.id.installations_group,true,true);
        // The dashboard menu items are inflated into the same menu after the installation group.
        getMenuInflater().inflate(R.menu.menu_dashboard, menu);
        return true;
    }

    /**
     * With one visible day the header shows the date without the year; with more days it shows it
     * without month and year. Hour labels come from StringUtility.
     */
    private void setupDateTimeInterpreter(final boolean shortDate) {
        mWeekView.setDateTimeInterpreter(new DateTimeInterpreter() {
            @Override
            public String interpretDate(Calendar date) {

                if(mWeekView.getNumberOfVisibleDays() ==1){
                    return StringUtility.getDateWithoutYearString(date, ApplicationContext.getContext());
                }
                return StringUtility.getDateWithoutMonthYearString(date, ApplicationContext.getContext());
            }

            @Override
            public String interpretTime(int hour) {

                return StringUtility.getFormmattedHourString(getApplicationContext(),hour);
            }
        });
    }



    protected String getEventTitle(Calendar time) {
        // Calendar.MONTH is zero-based, so one is added; 09:05 on day 4 of July gives "Event of
        // 09:05 7/4".
        return String.format("Event of %02d:%02d %s/%d", time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), time.get(Calendar.MONTH)+1, time.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Any request code counts; RESULT_OK from the edit screen (request 19) causes a fresh
        // fetch.
        if(resultCode==RESULT_OK){
            updateProgressStatus();
            GetSleepSchedule();
        }
    }

    @Override
    public void onEventClick(WeekViewEvent event, RectF eventRect) {

        // Schedules can be opened for editing only when the installation grants access rights;
        // otherwise the tap does nothing.
        if(selectedInstallation.getAccessRight()) {
            Bundle bundle = new Bundle();
            // The event carries its source ScheduleInfo, which is passed serialized to the edit
            // screen.
            bundle.putSerializable("edited_schedule", event.getScheduleInfo());
            startActivityForResult(new Intent(SleepScheduleActivity.this, EditSleepScheduleActivity.class).putExtras(bundle), 19);
        }
    }

    @Override
    public void onEventLongPress(WeekViewEvent event, RectF eventRect) {
        Toast.makeText(this, "Long pressed event: "+ event.getName(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onEmptyViewLongPress(Calendar time) {

        Toast.makeText(this, "Empty view long pressed: " + getEventTitle(time), Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onDateChanged(Calendar time) {

        this.calendar=time;

        // update titles
        updateMenuTitles(time);
    }

    public WeekView getWeekView() {
        return mWeekView;
    }

    @Override
    public List<? extends WeekViewEvent> onMonthChange(int newYear, int newMonth) {
        // Populate the week view with the schedules of the whole month.
        Calendar calendar = new GregorianCalendar(newYear, newMonth - 1, 1);
        // The month arrives 1-based and was shifted to 0-based above; getActualMaximum then gives
        // the month's length, from 28 to 31.
        int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        List<WeekViewEvent> events=new ArrayList<WeekViewEvent>();

        // The whole month is requested, from day 1 through its last day.
        for(WeekViewEvent scheduleEvent:getSchedulesForGivenDays(1,newYear,newMonth,days)){
            events.add(scheduleEvent);
        }

        return events;
    }

    @Override
    public void onFirstVisibleDayChanged(Calendar oldFirstVisibleDay, Calendar newFirstVisibleDay) {


    }

    private void updateProgressStatus(){
        // The spinner stays visible until the gateway data is flagged as synchronised.
        if(ALApplicationContext.currentGatewayDataSynchronised){
            if(pbProgress!=null) {
                pbProgress.setVisibility(View.GONE);
            }
        }else {
            if(pbProgress!=null) {
                pbProgress.setVisibility(View.VISIBLE);
            }
        }
    }

    private void refreshSchedules(){
        // notifyDatasetChanged makes the WeekView request its months again through onMonthChange,
        // which rebuilds events from the current scheduleDTO.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(pbProgress!=null) {
                    pbProgress.setVisibility(View.VISIBLE);
                }
                mWeekView.setVisibility(View.VISIBLE);
                mWeekView.notifyDatasetChanged();
                if(pbProgress!=null) {
                    pbProgress.setVisibility(View.GONE);
                }
            }
        });


    }

    private void moveToCurrentHour(){
        // The current hour is taken in the gateway's time zone, not the device's.
        Calendar gatewayCalendar = Calendar.getInstance(ALApplicationContext.currentGatewayTimeZone());
        int currentHour=gatewayCalendar.get(Calendar.HOUR_OF_DAY);
        // The view scrolls three hours before now, e.g. hour 14 goes to 11; hours 0 to 2 go to 0
        // rather than a negative hour.
        if(currentHour < 3) {
            currentHour=0;
        }else{
            currentHour=currentHour-3;
        }
        mWeekView.goToHour(currentHour);
    }
    private boolean GetSleepSchedule()
    {
        // "All visits" (item 0) selects no installation: nothing is fetched and nothing is shown.
        if(selectedInstallation==null){
            // With the DTO cleared, the redraw gets no events from onMonthChange.
            scheduleDTO=null;
            getWeekView().notifyDatasetChanged();
            return false;
        }
        // cal is not refreshed here, so this log shows the time of the last snapshot, not the
        // current time.
        currentTime= StringUtility.getDateToStringWithoutDayName(cal,ApplicationContext.getContext())+" "+cal.get(Calendar.HOUR_OF_DAY)+":"+cal.get(Calendar.MINUTE);
        ALLogger.info(LOG_TAG,"on GetSleepSchedule"+currentTime);
        // The request is asynchronous: the method returns false before the result arrives, and all
        // updates happen in the callback.
        new ScheduleController(this).GetSleepSchedule(selectedInstallation.realmGet$id(),new IActionCallback() {
            @Override
            public void onSuccess(Object result) {

                cal=Calendar.getInstance();
                currentTime= StringUtility.getDateToStringWithoutDayName(cal,ApplicationContext.getContext())+" "+cal.get(Calendar.HOUR_OF_DAY)+":"+cal.get(Calendar.MINUTE);
                ALLogger.info(LOG_TAG,"on GetSleepSchedule success"+currentTime);

                // The controller's result must be a ScheduleDTO; the cast fails for any other
                // type.
                scheduleDTO = (ScheduleDTO) result;
                if(scheduleDTO.schedules!=null && scheduleDTO.schedules.size()>0)
                {
                    for (ScheduleInfo scheduleInfo:scheduleDTO.schedules) {
                        // Convert start_date (UTC epoch in secs) to local time
                        long start_date=scheduleInfo.realmGet$start_date();
                        // The UTC seconds are formatted as text and then parsed back with the
                        // device's default time zone and locale, so the stored start_date becomes
                        // the epoch seconds of that wall-clock time; seconds are dropped because
                        // the pattern stops at minutes.
                        String eDate = getDateFromUTCTimestamp(start_date,"dd-MM-yyyy - hh:mm a");
                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy - hh:mm a");
                        Date mDate = null;
                        try {
                            mDate = sdf.parse(eDate);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        // If parsing fails, the schedule keeps its original UTC value.
                        if(mDate!=null) {
                            scheduleInfo.realmSet$start_date(mDate.getTime() / 1000);
                        }
                    }
                }
                currentTime= StringUtility.getDateToStringWithoutDayName(cal,ApplicationContext.getContext())+" "+cal.get(Calendar.HOUR_OF_DAY)+":"+cal.get(Calendar.MINUTE);
                // The subtitle shows the time of the successful fetch, using the snapshot taken at
                // the start of the callback.
                setTitle("Sleep Schedule","Last update on "+ StringUtility.getDateToStringWithoutDayName(cal,ApplicationContext.getContext())+" "+cal.get(Calendar.HOUR_OF_DAY)+":"+cal.get(Calendar.MINUTE));
                getWeekView().notifyDatasetChanged();

            }

            @Override
            public void onFailure(String message) {
                // On failure, the previous scheduleDTO stays in place and only an alert is shown.
                showInfoAlert(message,null);
            }
        });

        return false;
    }
    /**
     * For each day in the range, every schedule is tested against that day. Each match becomes an
     * event at the schedule's hour and minute, lasting its duration in minutes.
     */
    public List<WeekViewEvent> getSchedulesForGivenDays(int startDay, int startYear, int startMonth,int noOfDays){

        WeekViewEvent event;
        Calendar startCalendar;
        Calendar endCalendar;
        List<WeekViewEvent> events=new ArrayList<WeekViewEvent>();
        try {

            TimeZone.getDefault();
            // Days run from startDay to startDay + noOfDays - 1, e.g. 1 and 30 cover days 1 to 30.
            for (int i = startDay; i <= (startDay+noOfDays-1); i++) {
                // Day boundaries are compared in UTC
                startCalendar = new GregorianCalendar(startYear, startMonth - 1, i);
                startCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
                // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday); after subtracting one, 0 to 6
                // is matched as text inside the schedule's dow string.
                int dayofWeek = startCalendar.get(Calendar.DAY_OF_WEEK);
                if (scheduleDTO != null && scheduleDTO.schedules != null && scheduleDTO.schedules.size() > 0) {
                    for (ScheduleInfo scheduleInfo : scheduleDTO.schedules) {
                        // The day must lie within the schedule's date range and on one of its days of week
                        if (!(startCalendar.getTimeInMillis() / 1000 < scheduleInfo.realmGet$start_date()) && !(startCalendar.getTimeInMillis() / 1000 > scheduleInfo.realmGet$end_date())) {
                            if (scheduleInfo.realmGet$dow().contains(Integer.toString(dayofWeek - 1))) {
                                startCalendar.set(Calendar.HOUR_OF_DAY, scheduleInfo.realmGet$hour());
                                startCalendar.set(Calendar.MINUTE, scheduleInfo.realmGet$minute());
                                startCalendar.set(Calendar.MONTH, startMonth - 1);
                                startCalendar.set(Calendar.YEAR, startYear);
                                // The end is the start plus the duration, so it can pass midnight,
                                // e.g. 22:00 plus 480 minutes ends at 06:00 the next day.
                                endCalendar = (Calendar) startCalendar.clone();
                                endCalendar.add(Calendar.MINUTE, scheduleInfo.realmGet$duration());

                                Random rand = new SecureRandom();
                                // A random 0 or 1 is passed as the event's last argument.
                                int randomNum = rand.nextInt(2);
                                // The title is the user's first and last name separated by a
                                // space, or empty when the schedule has no user details.
                                event = new WeekViewEvent(scheduleInfo, scheduleInfo.realmGet$id(), (scheduleInfo.realmGet$user_details()!=null)?scheduleInfo.realmGet$user_details().realmGet$firstname()+" "+
                                        scheduleInfo.realmGet$user_details().realmGet$lastname():"", "", startCalendar, endCalendar, false, R.drawable.ic_launcher, R.color.black, randomNum);

                                // Sleep schedules are drawn orange; every other type is drawn
                                // steel blue.
                                if (scheduleInfo.realmGet$schedule_type() == Constants.SCHEDULE_SLEEP)
                                    event.setColor(Color.parseColor(BBColors.Orange.getColorValue()));
                                else
                                    event.setColor(Color.parseColor(BBColors.SteelBlue.getColorValue()));
                                events.add(event);
                                // The calendar just used now belongs to the event, so a fresh
                                // midnight calendar is built for the next schedule instead of
                                // mutating the stored one.
                                startCalendar = new GregorianCalendar(startYear, startMonth - 1, i);
                                startCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
                            }
                        }
                    }
                }
            }
        }catch (Exception e)
        {
            // Any exception shows its text in a toast, and the events collected before it are
            // still returned.
            Toast.makeText(getApplicationContext(), e.toString(),
                    Toast.LENGTH_LONG).show();
        }
        return events;
    }


}
