/*
 * Shows the heating schedule of one installation as colored events on a week calendar, and lets
 * the user switch installations and open the event editor. At startup it keeps only the
 * installations that hold a subscription with service id 1, picks the current one, wires the
 * WeekView and subscribes to MQTT topics. A refresh runs fetchModes, which fills the mode-to-color
 * map and saves the modes, then GetHeatSchedule, which fetches, converts and stores the schedules
 * and calls notifyDatasetChanged. WeekView then calls onMonthChange, which reads the stored
 * schedules back and expands them into one event per matching day. selectedInstallation and
 * modeIdWithColor are the state shared by all of these steps.
 */
package com.lorbevan.alcarerapp.app.Calender;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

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
import com.lorbevan.alcarerapp.app.Comfort.Controller.ModeController;
import com.lorbevan.alcarerapp.app.Comfort.Helper.Constants;
import com.lorbevan.alcarerapp.app.Comfort.Model.CarerMode;
import com.lorbevan.alcarerapp.app.Comfort.Model.ModeDTO;
import com.lorbevan.alcarerapp.app.Comfort.Model.ModesInfo;
import com.lorbevan.alcarerapp.app.Comfort.View.CreateEventActivity;
import com.lorbevan.alcarerapp.app.Core.Helper.ALApplicationContext;
import com.lorbevan.alcarerapp.app.Core.Helper.StringUtility;
import com.lorbevan.alcarerapp.app.Core.Model.SubcribeService;
import com.lorbevan.alcarerapp.app.Core.Model.SubcribeServiceInfo;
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
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public class HeatScheduleActivity extends MqttReceiverBaseActivity implements WeekView.EventClickListener,MonthLoader.MonthChangeListener, WeekView.EventLongPressListener, WeekView.EmptyViewLongPressListener, WeekView.DateChangeListener, WeekView.ScrollListener {

    /**
     * Tag used by every ALLogger call in this class.
     */
    private static final String LOG_TAG = HeatScheduleActivity.class.getSimpleName();
    /**
     * View-type constants; setDefaultBehaviour overwrites the stored default with TYPE_WEEK_VIEW.
     */
    private static final int TYPE_DAY_VIEW = 1;
    private static final int TYPE_THREE_DAY_VIEW = 2;
    private static final int TYPE_FIVE_VIEW = 3;
    private static final int TYPE_WEEK_VIEW = 4;
    /**
     * Starts from the stored default but is reassigned to TYPE_WEEK_VIEW in setDefaultBehaviour
     * before any use in this class.
     */
    private int mWeekViewType = new TokenHelper().retrieveDefaultWeekViewType();
    private WeekView mWeekView;
    /**
     * Last date reported by onDateChanged; setDefaultBehaviour passes it to goToDate, falling back
     * to today when it is null.
     */
    private Calendar calendar;

    /**
     * Captured once in onCreate, so every currentTime string built from it repeats that same
     * moment.
     */
    private Calendar cal ;
    /**
     * Time pattern for the "Last updated on" subtitle, chosen in onCreate to follow the device's
     * 12/24-hour setting.
     */
    private SimpleDateFormat sdf ;

    /**
     * Checked for null in updateMenuTitles, so month titles are written only when this field holds
     * a menu.
     */
    private Menu menu;
    private ProgressBar pbProgress;
    private FloatingActionButton addnew;
    /**
     * Installation whose modes and schedules are shown; a null value turns fetchModes and
     * GetHeatSchedule into no-ops apart from resetting the title.
     */
    Installation selectedInstallation;
    boolean calledNetwork = false;
    /**
     * Per-installation acknowledgement topic, "<clientId>/cmd/schedule/updated"; it stays null
     * until an installation with a client id is selected.
     */
    private String schedule_update_ack_topic;
    private String heatingScheduletitle;
    private String installationName ="";
    private String roleId;

    private ScheduleDTO scheduleDTO;
    private ModeDTO modeDTO;
    private String currentTime;
    /**
     * Installations filtered to the subscribed service; the options menu and the selection logic
     * read only this list.
     */
    private List<Installation> installationAll = new ArrayList<>();
    /**
     * Installation ids gathered from the service subscriptions in getinstallationBasedOnService.
     */
    private List<Integer> subscribedInstallationIds=new ArrayList<>();
       /**
        * Maps a mode id to its color string from the last fetchModes call;
        * getSchedulesForGivenDays colors events from it, so it must be filled before the week view
        * reloads.
        */
       final HashMap<Integer,String> modeIdWithColor = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_heat_calendar);

        heatingScheduletitle = "Heating schedule";
        this.setTitle(heatingScheduletitle,"Last updated on...");
        roleId = new TokenHelper().retrieveLoginRole();

        this.setupActionBar();

     cal = Calendar.getInstance();
     // Example: on a 24-hour device a time of 14:05 is shown as "14:05"; otherwise it is shown as
     // "02:05 PM" in the default locale.
     sdf = DateFormat.is24HourFormat(ApplicationContext.getContext()) ? new SimpleDateFormat("HH:mm", Locale.getDefault()) : new SimpleDateFormat("hh:mm a", Locale.getDefault());

        // Built only for the log line below, as the date text, a space, then hour and minute
        // without zero padding, for example "... 9:5".
        currentTime = (StringUtility.getDateToStringWithoutDayName(cal,ApplicationContext.getContext()) + " " + cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE));

        ALLogger.info(LOG_TAG, "on create method is called"+currentTime);

        // All further setup, including the WeekView wiring, happens inside this call and only when
        // there are filtered installations.
        this.getinstallationBasedOnService();

    }

    /**
     * Call and Handle Default Behaviours
     */
    public void setDefaultBehaviour() {

        addnew = (FloatingActionButton) this.findViewById(R.id.fab);

        if(installationAll!=null && !installationAll.isEmpty()){

            // A stored id greater than zero means an installation was chosen earlier; it is kept
            // only if it is still in the filtered list.
            if (ALApplicationContext.getInstance().getInstallationId() > 0) {
                boolean isExist = false;

                for (Installation installation : installationAll) {
                    if (installation.realmGet$id() == ALApplicationContext.getInstance().getInstallationId()) {
                        selectedInstallation = installation;
                        isExist = true;
                        break;

                    }
                }
                // The stored installation is no longer available: after the alert is confirmed,
                // the first installation becomes the default and the activity closes.
                if (!isExist) {

                    this.showInfoAlert("Your access right from this installation is revoked", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            //Change default object
                            ALApplicationContext.getInstance().setInstallationId(installationAll.get(0).realmGet$id());
                            selectedInstallation = installationAll.get(0);

                            finish();
                        }
                    });
                }
            } else {

                //Change default object
                ALApplicationContext.getInstance().setInstallationId(installationAll.get(0).realmGet$id());
                selectedInstallation = installationAll.get(0);
            }

        }

            if (selectedInstallation != null && selectedInstallation.realmGet$name()!=null) {
                installationName = " -"+selectedInstallation.realmGet$name();

              setTitle(heatingScheduletitle+installationName);

                // Without access rights the add button is hidden, so no new schedule can be
                // created from here.
                if (selectedInstallation!=null && !selectedInstallation.getAccessRight()) {
                    addnew.setVisibility(View.GONE);
                }

                if (selectedInstallation!=null && selectedInstallation.getClientId()!=null && !selectedInstallation.getClientId().isEmpty()) {

                    // Both topics are kept in fields so that reconnects can resubscribe them and
                    // onDestroy can unsubscribe them.
                    schedule_update_ack_topic = selectedInstallation.getClientId() + "/cmd/schedule/updated";

                    // The leading "+" is an MQTT single-level wildcard, so an installation update
                    // published under any first segment for this user arrives here.
                    installation_Update_Topic = "+/cmd/user/installation/updated/" + new TokenHelper().retrieveLoginUserID();

                    subscribeMqttMessage(new String[]{selectedInstallation.getClientId() + "/cmd/schedule/updated",installation_Update_Topic});
                }

        }

        pbProgress = (ProgressBar) findViewById(R.id.pb_progress);

        // Get a reference for the week view in the layout.
        mWeekView = (WeekView) findViewById(R.id.weekView);

        // Tapping an event opens the editor through onEventClick.
        mWeekView.setOnEventClickListener(this);

        // Set the color of the NowLine
        mWeekView.setNowLineColor(getResources().getColor(R.color.text_color_heading));

        // The date labels depend on the number of visible days: a single day shows the date
        // without the year, and more days show it without month and year.
        setupDateTimeInterpreter(false);

        // This gap is overridden by the 0.05dp value set a few lines below, which is the one that
        // stays in effect.
        mWeekView.setColumnGap((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
        mWeekView.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        mWeekView.setEventTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, getResources().getDisplayMetrics()));

        Typeface typeface = Typeface.createFromAsset(getAssets(),"fonts/KohinoorDevanagari-Bold.otf");
        mWeekView.setTypeface(typeface);

        // The WeekView pulls its events through onMonthChange each time a month needs loading or
        // notifyDatasetChanged is called.
        mWeekView.setMonthChangeListener(this);

        // Set the scroll listener
        mWeekView.setScrollListener(this);

        // Set the event to track long presses
        mWeekView.setEventLongPressListener(this);

        mWeekView.setDateChangeListener(this);

        // Overrides the heading color set earlier, so the now-line is drawn in black.
        mWeekView.setNowLineColor(Color.BLACK);

        mWeekView.setShowNowLine(true);

        mWeekView.setNowLineThickness(2);

        mWeekViewType = TYPE_WEEK_VIEW;

        mWeekView.setColumnGap((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.05f, getResources().getDisplayMetrics()));

        // Navigate to the given start date.
        mWeekView.goToDate(this.calendar==null?Calendar.getInstance():this.calendar);

        moveToCurrentHour();

        addnew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Request code 17 is shared with onEventClick; onActivityResult refetches on
                // RESULT_OK without checking the code.
                startActivityForResult(new Intent(HeatScheduleActivity.this,CreateEventActivity.class),17);

            }
        });

        // The progress indicator is shown here and is hidden later by the schedule callbacks or by
        // onMonthChange.
        if(installationAll!=null && !installationAll.isEmpty()){
            this.showProgressbar();
            fetchModes();
        }

    }

    /**
     * Called on mqtt message received
     *
     * @param topic   the topic
     * @param message the message
     */
    @Override
    public void onMqttMessageReceived(String topic,String message) {
        ALLogger.info(LOG_TAG,"mqtt message recieved on add event");

        // The schedule acknowledgement triggers a full refetch of modes and schedules, because
        // event colors depend on the modes.
        if (schedule_update_ack_topic != null && topic.equalsIgnoreCase(schedule_update_ack_topic)) {
            this.setTitle(heatingScheduletitle+installationName,"Last updated on ...");

             showProgressbar();
             fetchModes();

        }

        // The topic is matched by substring because the subscription uses a wildcard first
        // segment.
        if (installation_Update_Topic != null && topic.contains("cmd/user/installation/updated/"+new TokenHelper().retrieveLoginUserID())) {

            this.updateTheActivity();
        }
    }

    /**
     * Called on mqtt connection status received
     *
     * @param connectionStatus the connection status
     */
    @Override
    public void onMqttConnectionStatusReceived(MQTTService.MQTTConnectionStatus connectionStatus, String topic, String message) {
        // After a reconnect both topics are subscribed again, but only when setDefaultBehaviour
        // has set both of them.
        if (connectionStatus == MQTTService.MQTTConnectionStatus.CONNECTED) {
            if (schedule_update_ack_topic != null && !schedule_update_ack_topic.isEmpty() && installation_Update_Topic != null && !installation_Update_Topic.isEmpty()) {
                subscribeMqttMessage(new String[]{schedule_update_ack_topic, installation_Update_Topic});
            }
        }
    }

    /**
     * Called on mqtt message published status received
     *
     * @param message the message
     * @param status  the status
     */
    @Override
    public void onMqttPublishedMessageStatusReceived(String message, MQTTService.PublishStatus status, String errorMessage) {

    }

    /**
     * Called on mqtt subscription status received
     *
     * @param topics the topics
     * @param status the status
     */
    @Override
    public void onMqttSubscriptionStatusReceived(String[] topics, MQTTService.SubscribeStatus status, String errorMessage) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Does not refetch: it makes the inline progress bar visible and hides it again in the
        // same UI-thread run, so the bar ends up hidden.
        refreshSchedules();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.hideProgressbar();

        // Unsubscribes only when both topics were set, mirroring the condition used for
        // resubscribing.
        if (schedule_update_ack_topic != null && !schedule_update_ack_topic.isEmpty() && installation_Update_Topic != null && !installation_Update_Topic.isEmpty()) {
            this.unSubscribeMqttMessage(new String[]{schedule_update_ack_topic, installation_Update_Topic});
        }
    }

    /**
     * Builds the month title in the default locale and appends the year only when it differs from
     * the current year, for example "March" or "March" plus a year.
     */
    protected void updateMenuTitles(Calendar date) {
        String title = date.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
        Calendar today = Calendar.getInstance();

        // Show year if other than the current year
        if (date.get(Calendar.YEAR) != today.get(Calendar.YEAR)) {
            title += " " + date.get(Calendar.YEAR);
        }

        if(menu!=null) {

            MenuItem action_date = menu.findItem(R.id.action_date);

            if(action_date!=null)
                action_date.setTitle(title);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;


        // Each installation becomes a menu item whose item id is the installation id, so
        // onOptionsItemSelected can map a tap back to an installation.
        if(installationAll!=null && !installationAll.isEmpty()){

            int counter = 0;
            for(Installation installation:installationAll){

                MenuItem item = menu.add(R.id.installations_group,installation.realmGet$id(),counter, installation.realmGet$name());

                if(ALApplicationContext.getInstance().getInstallationId()==installation.realmGet$id()){
                    item.setChecked(true);
                }

                counter++;
            }
        }
        // Exclusive checking means that checking one installation unchecks the others in the
        // group.
        menu.setGroupCheckable(R.id.installations_group, true, true);

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_dashboard, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow finishes the activity and returns early, so no refetch happens.
        if (item.getItemId() == android.R.id.home) {

            // finish active activity
            finish();

            return false;
        }
        // Only the installation items select an installation; other items go to the base class.
        if (item.getGroupId() != R.id.installations_group)
            return super.onOptionsItemSelected(item);

        item.setChecked(true);

        // A nonzero item id is treated as an installation id; an id of 0 clears the selection, and
        // fetchModes then does nothing.
        if(item.getItemId()!=0) {

            // For roles other than "carer", the old installation's acknowledgement topic is
            // dropped before switching; carers keep their existing subscriptions.
            if(!roleId.equals("carer")) {
                unSubscribeMqttMessage(new String[]{selectedInstallation.getClientId() + "/cmd/schedule/updated"});
            }

            for (Installation installation : installationAll) {
                if (item.getItemId() == installation.realmGet$id()) {

                    ALApplicationContext.getInstance().setInstallationId(installation.realmGet$id());

                    installationName = " - "+installation.realmGet$name();

                    if(installationName!=null) {
                        setTitle(heatingScheduletitle + installationName,"Last updated on ...");
                    }

                    selectedInstallation = installation;

                    if(!roleId.equals("carer")) {
                        schedule_update_ack_topic = selectedInstallation.getClientId() + "/cmd/schedule/updated";
                        subscribeMqttMessage(new String[]{selectedInstallation.getClientId() + "/cmd/schedule/updated"});
                    }

                    // The add button's visibility is recomputed for every switch, because a
                    // previous installation may have hidden it.
                    if(!selectedInstallation.getAccessRight()){
                        addnew.setVisibility(View.GONE);
                    }else{
                        addnew.setVisibility(View.VISIBLE);
                    }
                    break;
                }
            }
        }else {

            selectedInstallation =null;
        }

        // Every installation selection reaches this point and refetches the modes and then the
        // schedule of the current selection.
        this.showProgressbar();

        fetchModes();



        return super.onOptionsItemSelected(item);
    }

    private void setupDateTimeInterpreter(final boolean shortDate) {
        mWeekView.setDateTimeInterpreter(new DateTimeInterpreter() {
            @Override
            public String interpretDate(Calendar date) {
                // Example: a one-day view passes the date to getDateWithoutYearString, while a
                // three-day or week view uses getDateWithoutMonthYearString.
                if(mWeekView.getNumberOfVisibleDays()==1){
                    return StringUtility.getDateWithoutYearString(date,ApplicationContext.getContext());
                }else{
                    return  StringUtility.getDateWithoutMonthYearString(date,ApplicationContext.getContext());
                }
            }

            @Override
            public String interpretTime(int hour) {
                return StringUtility.getFormmattedHourString(getApplicationContext(),hour);
            }
        });
    }

    /**
     * Example: 09:05 on the 7th day of month index 2 gives "Event of 09:05 3/7", because the month
     * is shifted from 0-based to 1-based.
     */
    protected String getEventTitle(Calendar time) {
        return String.format("Event of %02d:%02d %s/%d", time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), time.get(Calendar.MONTH) + 1, time.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Any successful result from the editor, whether a new or an edited event, triggers a full
        // refetch.
        if(resultCode == RESULT_OK){
            showProgressbar();

            fetchModes();

        }
    }

    @Override
    public void onEventClick(WeekViewEvent event, RectF eventRect) {

        // Only installations with access rights open the editor; the tapped event's ScheduleInfo
        // is passed under "edited_schedule".
        if (selectedInstallation.getAccessRight()) {
            Bundle args = new Bundle();

            args.putParcelable("edited_schedule", event.getScheduleInfo());
            startActivityForResult(new Intent(this, CreateEventActivity.class).putExtras(args), 17);
        }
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
        // Stored so that a later setDefaultBehaviour call returns to the same date.
        this.calendar = date;
        updateMenuTitles(date);
    }

    public WeekView getWeekView() {
        return mWeekView;
    }

    @Override
    public void onFirstVisibleDayChanged(Calendar newFirstVisibleDay, Calendar oldFirstVisibleDay) {
    }

    /**
     * Called by WeekView with a 1-based month; it reads the locally stored heat schedules of the
     * selected installation and expands them over every day of that month.
     */
    @Override
    public List<? extends WeekViewEvent> onMonthChange(int newYear, int newMonth) {

        // The month is shifted to 0-based for GregorianCalendar; for example newMonth 2 becomes
        // index 1, and getActualMaximum gives that month's day count in that year.
        GregorianCalendar time = new GregorianCalendar(newYear,newMonth-1, 1);
        int totalDays =  time.getActualMaximum(Calendar.DAY_OF_MONTH);


        ALLogger.info(LOG_TAG,"On Month Change is called");
        // Populate the week view with some events.
        List<WeekViewEvent> events = new ArrayList<WeekViewEvent>();


        if (selectedInstallation != null) {
            // Reads only local storage, so it shows whatever GetHeatSchedule last saved for this
            // installation id.
            List<ScheduleInfo> scheduleList = new CarerSchedule().GetHeatScheduleList(selectedInstallation.realmGet$id());

            if(scheduleList!=null && scheduleList.size()>0) {
               // Starts at day 1 and covers totalDays, so every day of the month is checked.
               events =  getSchedulesForGivenDays(1, newYear, newMonth, totalDays, scheduleList);
            }
        }


        // Posted to the UI thread because the progress views may only be touched there.
        runOnUiThread(new Runnable() {
            public void run() {
                hideProgressbar();
            }
        });

        return events;
    }

    private void refreshSchedules() {

        runOnUiThread(new Runnable() {
            public void run() {


                if (pbProgress != null)
                    pbProgress.setVisibility(View.VISIBLE);

                if (pbProgress != null)
                    pbProgress.setVisibility(View.GONE);
            }
        });

    }


    /**
     * Scrolls the grid so that the current hour in the gateway time zone is near the top, with
     * three hours of context above it; for example hour 14 starts at 11, and hours 0 to 2 start at
     * 0.
     */
    private void moveToCurrentHour() {

        int startHourToShow = 0;
        Calendar calendarObj = Calendar.getInstance(ALApplicationContext.currentGatewayTimeZone());
        int hour = calendarObj.get(Calendar.HOUR_OF_DAY);
        if(hour<3){
            startHourToShow = 0;
        }else{
            startHourToShow= hour-3;
        }
        mWeekView.goToHour(startHourToShow);
    }

    /**
     * Fetches the heat schedule of the selected installation and stores it locally
     *
     */
    private boolean GetHeatSchedule() {

        if (selectedInstallation != null) {

                currentTime = (StringUtility.getDateToStringWithoutDayName(cal,ApplicationContext.getContext()) + " " + cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE));

                ALLogger.info(LOG_TAG, "on GetHeatSchedule"+currentTime);
            new ScheduleController(this).GetHeatSchedule(selectedInstallation.realmGet$id(), new IActionCallback() {
                @Override
                public void onSuccess(Object response) {

                    currentTime = (StringUtility.getDateToStringWithoutDayName(cal,ApplicationContext.getContext()) + " " + cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE));

                    ALLogger.info(LOG_TAG, "on GetHeatSchedule success"+currentTime);

                    scheduleDTO = (ScheduleDTO) response;

                    if(scheduleDTO.schedules!=null && scheduleDTO.schedules.size()>0) {

                        // Convert each UTC start date into a local-time timestamp
                        for(ScheduleInfo scheduleInfo: scheduleDTO.schedules){

                            // start_date is rewritten in place: it is formatted with
                            // getDateFromUTCTimestamp, parsed back in the device's default zone
                            // and stored as epoch seconds.
                            long timestamp = scheduleInfo.realmGet$start_date();

                            String stringDate = getDateFromUTCTimestamp(timestamp,"dd-MM-yyyy - hh:mm a");

                            // The pattern has no seconds field, so the stored value is cut to
                            // whole minutes; if parsing fails, date stays null and the original
                            // value is kept.
                            SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy - hh:mm a");

                            Date date = null;
                            try {
                                date = formatter.parse(stringDate);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            if(date!=null){
                                scheduleInfo.realmSet$start_date(date.getTime()/1000);
                            }
                        }
                    }
                    currentTime = (StringUtility.getDateToStringWithoutDayName(cal,ApplicationContext.getContext()) + " " + cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE));

                    ALLogger.info(LOG_TAG, "before saving heat schedule"+currentTime);

                    // An empty or null schedule list removes the stored rows of this installation,
                    // then the view is shown and reloaded.
                    if(scheduleDTO.schedules!=null && scheduleDTO.schedules.size()>0) {
                        new CarerSchedule().SaveScheduleList(scheduleDTO, selectedInstallation.realmGet$id(), Constants.SCHEDULE_HEAT, new IActionCallback() {
                            @Override
                            public void onSuccess(Object response) {


                                currentTime = (StringUtility.getDateToStringWithoutDayName(cal,ApplicationContext.getContext()) + " " + cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE));

                                ALLogger.info(LOG_TAG, "on saved HeatSchedule success"+currentTime);

                                Calendar now = Calendar.getInstance();

                                // Only the save-success path updates "Last updated on", using the
                                // date text and the sdf time pattern chosen in onCreate.
                                setTitle(heatingScheduletitle+installationName,"Last updated on  " + StringUtility.getDateToStringWithoutDayName(now,ApplicationContext.getContext()) + " " + sdf.format(now.getTime()));

                                mWeekView.setVisibility(View.VISIBLE);
                                if (pbProgress != null)
                                    pbProgress.setVisibility(View.GONE);

                                ALLogger.info(LOG_TAG, "on week view visible is enable");

                                // Makes the WeekView call onMonthChange again, which reads the
                                // list saved just above.
                                getWeekView().notifyDatasetChanged();

                            }

                            @Override
                            public void onFailure(String errorMessage) {

                                showInfoAlert(errorMessage, null);

                            }
                        });
                    }else {
                        new CarerSchedule().deleteScheduleInfoOnInstallationIdAndScheduleType(selectedInstallation.realmGet$id(), Constants.SCHEDULE_HEAT, true);
                        mWeekView.setVisibility(View.VISIBLE);
                        if (pbProgress != null)
                            pbProgress.setVisibility(View.GONE);

                        ALLogger.info(LOG_TAG, "on week view visible is enable without schedule");

                        getWeekView().notifyDatasetChanged();
                    }


                }

                @Override
                public void onFailure(String errorMessage) {

                    hideProgressbar();

                    showInfoAlert(errorMessage, null);
                }
            });


        }else {
            this.setTitle("Heating schedule","Last updated on...");
        }
        return false;
    }

    /**
     * Expands repeating schedules into concrete events for each day from startDay through startDay
     * + totalDays - 1 of a 1-based month. A schedule matches a day when its dow string contains
     * the digit DAY_OF_WEEK - 1, so Sunday is "0" and Saturday is "6". Any exception ends the loop
     * and returns the events built so far.
     */
    public List<WeekViewEvent> getSchedulesForGivenDays(int startDay,int year,int month,int totalDays,List<ScheduleInfo> scheduleInfos) {

        List<WeekViewEvent> events = new ArrayList<WeekViewEvent>();

        try {
            TimeZone currentTimeZone = TimeZone.getDefault();

            for (int day = startDay; day <= (startDay + totalDays - 1); day++) {
                Calendar currentTempTime = new GregorianCalendar(year, month - 1, day );

                // No field has been computed yet, so the switch to UTC makes this the UTC midnight
                // of that day; DAY_OF_WEEK and the hour and minute set below are UTC fields.
                currentTempTime.setTimeZone(TimeZone.getTimeZone("UTC"));

                Integer dayofWeek = currentTempTime.get(Calendar.DAY_OF_WEEK);

                if (scheduleInfos != null && scheduleInfos.size() > 0) {

                    for (ScheduleInfo schedule : scheduleInfos) {

                        // The match uses substring containment, so a dow such as "135" matches
                        // Monday, Wednesday and Friday.
                        if (schedule.realmGet$dow().contains(Integer.toString(dayofWeek-1))) {

                            currentTempTime.set(Calendar.HOUR_OF_DAY, schedule.realmGet$hour());
                            currentTempTime.set(Calendar.MINUTE, schedule.realmGet$minute());
                            currentTempTime.set(Calendar.MONTH,month-1);
                            currentTempTime.set(Calendar.YEAR,year);

                            // The end is the start plus duration minutes; for example 06:30 with a
                            // duration of 90 gives 08:00, and add rolls over into the next day
                            // when needed.
                            Calendar endDate = (Calendar) currentTempTime.clone();

                            endDate.add(GregorianCalendar.MINUTE, schedule.realmGet$duration());

                            Random rand = new SecureRandom();

                            // Each event carries its ScheduleInfo, which onEventClick passes to
                            // the editor; the last argument is a random 0 or 1.
                            WeekViewEvent event = new WeekViewEvent(schedule,schedule.realmGet$id(),
                                    "",
                                    "",
                                    currentTempTime,
                                    endDate,
                                    false,
                                    R.drawable.ic_launcher,R.color.black,rand.nextInt(2));

                            int defaultColor = ResourcesCompat.getColor(ApplicationContext.getContext().getResources(), R.color.colorPrimary, null);
                            // The color comes from the mode id inside the schedule's message; an
                            // unknown mode or a string that Color.parseColor rejects falls back to
                            // colorPrimary.
                            if(modeIdWithColor.containsKey(schedule.getModeIdFromMessage(schedule.realmGet$message()))){

                                try {
                                    int color = Color.parseColor(modeIdWithColor.get(schedule.getModeIdFromMessage(schedule.realmGet$message())));
                                    event.setColor(color);
                                }catch (Exception e){
                                    e.printStackTrace();
                                    event.setColor(defaultColor);
                                }
                            }else {
                                event.setColor(defaultColor);
                            }

                            events.add(event);

                            // Rebuilt at midnight because the fields above were changed, so the
                            // next schedule on the same day starts from a clean calendar.
                            currentTempTime = new GregorianCalendar(year, month - 1, day );
                            currentTempTime.setTimeZone(TimeZone.getTimeZone("UTC"));


                        }
                    }

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


        return events;
    }

    /**
     * Starts every full refresh: it clears the color map, fetches the modes, records each mode's
     * color, saves the mode list and only then calls GetHeatSchedule, so events are colored from
     * fresh data. Without a selection it does nothing.
     */
    private void fetchModes(){

        if(selectedInstallation!=null){

            if(modeIdWithColor.size()>0){
                modeIdWithColor.clear();
            }
            new ModeController(this).GetModes(selectedInstallation.realmGet$id(), new IActionCallback() {
                @Override
                public void onSuccess(Object response) {

                    modeDTO = (ModeDTO)response;

                    // Only a non-null DTO with parameters fills the map; the save call below still
                    // runs either way.
                    if(modeDTO!=null && modeDTO.params!=null && modeDTO.params.size()>0){

                        for(ModesInfo modesInfo : modeDTO.params){

                            modeIdWithColor.put(modesInfo.realmGet$mode_id(),modesInfo.realmGet$mode_color());
                        }


                    }
                    new CarerMode().SaveModeList(modeDTO, new IActionCallback() {
                        @Override
                        public void onSuccess(Object response) {
                            // The schedule fetch is chained after the mode save, so a failed mode
                            // save leaves the schedule unchanged.
                            GetHeatSchedule();
                        }

                        @Override
                        public void onFailure(String errorMessage) {

                            hideProgressbar();

                            showInfoAlert(errorMessage, null);
                        }
                    });


                }

                @Override
                public void onFailure(String errorMessage) {

                    hideProgressbar();

                    showInfoAlert(errorMessage, null);
                }
            });

        }
    }


    /**
     * Handles Update Mqtt update of the particular installaton
     *
     */
    public void updateTheActivity(){

        this.getUpdatedInstallation(new IActionCallback() {
            @Override
            public void onSuccess(Object response) {

                //  Update the installation after refresh
                getNameOfInstallation();

                // The selection is taken from the inherited selectedInstallation_Menu after
                // getNameOfInstallation has run.
                selectedInstallation = selectedInstallation_Menu;

                // Rebuilds the options menu through onCreateOptionsMenu, so renamed or changed
                // installations appear in it.
                invalidateOptionsMenu();

                installationName = " - "+selectedInstallation.realmGet$name();

                if(installationName!=null) {
                    setTitle(heatingScheduletitle + installationName,"Last updated on...");
                }

                if(selectedInstallation!=null) {
                    showProgressbar();
                    GetHeatSchedule();
                }

            }

            @Override
            public void onFailure(String errorMessage) {

            }
        });

    }

    /**
     * Shows the inherited progress dialog; cancelling it only posts an empty task, so the running
     * fetch is not stopped.
     */
    public void showProgressbar(){

        showProgress(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                runOnUiThread(new Runnable() {
                    public void run() {

                    }
                });
            }
        });
    }

    /**
     * Hides both the inherited progress dialog and the inline bar, because either one may be
     * visible.
     */
    public void hideProgressbar(){
        hideProgress();
        if (pbProgress != null) {
            pbProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Restricts the installations to those with a subscription whose service_id is 1 and then sets
     * up the screen. setDefaultBehaviour runs only when both the installation list and the
     * subscription list are non-empty.
     */
    public void getinstallationBasedOnService() {

      if(installationAll!=null)
          installationAll.clear();


      List<SubcribeServiceInfo> servicelist = new SubcribeService().GetAllSubcribeServicesList();

      List<Installation> allInstallation = getInstallationList();

      if (allInstallation != null && !allInstallation.isEmpty()) {

          if(servicelist != null && servicelist.size()>0) {
              for (SubcribeServiceInfo subcribeServiceInfo: servicelist) {
                  if(subcribeServiceInfo.realmGet$service_id()==1){
                      // The ids are appended to the list field without clearing it first, so ids
                      // from earlier calls stay in it.
                      subscribedInstallationIds.add(subcribeServiceInfo.realmGet$installation_id());
                  }

              }

              for (Installation installations:allInstallation){

                  if( subscribedInstallationIds.contains(installations.realmGet$id()) ){
                      installationAll.add(installations);
                  }
              }
              // Refreshes the installation entries in the options menu before the selection logic
              // runs.
              invalidateOptionsMenu();

              /// Set Default behavior
              this.setDefaultBehaviour();
          }
      }
  }


}
