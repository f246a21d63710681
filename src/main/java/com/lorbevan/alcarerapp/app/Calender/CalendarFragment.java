/*
 * Shows a carer's or manager's care visits as a five-day week calendar and keeps it current.
 * onResume starts GetFullSchedule, which fetches schedules through ScheduleController and stores
 * them through CarerSchedule. It then calls notifyDatasetChanged, so WeekView calls onMonthChange,
 * and getSchedulesForGivenDays reads the stored schedules day by day and turns them into
 * WeekViewEvents, splitting visits that cross midnight. MQTT topics, subscribed in onResume and
 * after each fetch and dropped in onPause, trigger refetches. The options menu sets the
 * installation filter used by both the fetch and the per-day lookup. Nearly every step branches on
 * whether roleId is "carer".
 */
package com.lorbevan.alcarerapp.app.Calender;

import static com.lorbevan.alcarerapp.app.Comfort.Helper.Constants.SCHEDULE_CARER;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import com.lorbevan.alcarerapp.app.Calender.ViewModel.TaskItems;
import com.lorbevan.alcarerapp.app.Core.Fragments.BaseFragment;
import com.lorbevan.alcarerapp.app.Core.Helper.ALApplicationContext;
import com.lorbevan.alcarerapp.app.Core.Helper.Constants;
import com.lorbevan.alcarerapp.app.Core.Helper.StringUtility;
import com.lorbevan.alcarerapp.app.Core.View.MqttReceiverBaseActivity;
import com.lorbevan.alcarerapp.app.Core.ViewModel.ServiceResponse;
import com.lorbevan.alcarerapp.app.Installation.ViewModel.Installation;
import com.lorbevan.alcarerapp.sdk.common.Helpers.IActionCallback;
import com.lorbevan.alcarerapp.sdk.common.Helpers.TokenHelper;
import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;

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

public class CalendarFragment extends BaseFragment implements WeekView.EventClickListener,
        MonthLoader.MonthChangeListener, WeekView.EventLongPressListener, WeekView.EmptyViewLongPressListener,
        WeekView.DateChangeListener, WeekView.ScrollListener {
    private static final String LOG_TAG = CalendarFragment.class.getSimpleName();
    /**
     * Set by newInstance and handed out by getInstance, so it holds the most recently created
     * instance.
     */
    private static CalendarFragment fragment = null;
    List<ScheduleInfo> scheduleInfoList = new ArrayList<>();
    List<String> myStringArray = new ArrayList<>();
    private Activity currentActivity;
    private Menu menu;
    /**
     * Time-only format chosen in onCreateView from the device's 24-hour setting; used for the
     * "Last update on" subtitle.
     */
    private SimpleDateFormat sdf;
    /**
     * Login role read from TokenHelper in onCreateView; menu building, MQTT handling and
     * subscription all dereference it, so they rely on onCreateView having run first.
     */
    private String roleId;
    private int userId;
    private Calendar calendar;
    private String userName = "";
    private FloatingActionButton addnew;
    private WeekView mWeekView;
    private ProgressBar pbProgress;
    /**
     * Installation filter for non-carer roles; null means none is chosen. Its client id also forms
     * the schedule-updated MQTT topic.
     */
    Installation selectedInstallation_Menu;
    /**
     * Installation filter for carers; 0 means all service users and matches the id of the "All
     * Service Users" menu item.
     */
    private int selected_installation = 0;
    private String selected_installation_name = "All Service Users";
    /**
     * Last successful fetch result; onCreateOptionsMenu builds the carer's installation list from
     * it.
     */
    private ScheduleDTO scheduleDTO;


    public CalendarFragment() {
    }

    public static CalendarFragment newInstance() {

        // Kept in the static field so getInstance can return this same object later.
        fragment = new CalendarFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected would not
        // be invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for font assets, UI-thread posting and toasts; the MQTT calls cast it to
        // MqttReceiverBaseActivity, so the host must be one.
        this.currentActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_calendar, container, false);

        // For example 14:05 shows as "14:05" on a 24-hour device and as "02:05 PM" otherwise.
        sdf = DateFormat.is24HourFormat(getContext()) ? new SimpleDateFormat("HH:mm", Locale.getDefault())
                : new SimpleDateFormat("hh:mm a", Locale.getDefault());
        ALLogger.info(LOG_TAG, "onCreateView");

        addnew = (FloatingActionButton) view.findViewById(R.id.fab);
        addnew.setVisibility(View.GONE);
        pbProgress = (ProgressBar) view.findViewById(R.id.pb_progress);
        mWeekView = (WeekView) view.findViewById(R.id.weekView);
        roleId = new TokenHelper().retrieveLoginRole();
        userId = new TokenHelper().retrieveLoginUserID();
        userName = new TokenHelper().retrieveLoginUserFirstName();
        // Non-carer roles work per installation, so the host activity's current selection is
        // copied here and becomes the initial filter and MQTT topic source.
        if (!roleId.equals("carer")) {
            activity.getNameOfInstallation();
            selectedInstallation_Menu = activity.selectedInstallation_Menu;
        }

        mWeekView.setOnEventClickListener(this);
        mWeekView.setNowLineColor(this.getResources().getColor(R.color.text_color_heading));
        setupDateTimeInterpreter(false);
        mWeekView.setNumberOfVisibleDays(5);
        // Converts 8 dp to pixels for the current screen, for example 16 px at density 2; the text
        // sizes below use sp in the same way.
        mWeekView.setColumnGap((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, this.getResources().getDisplayMetrics()));
        mWeekView.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, this.getResources().getDisplayMetrics()));
        mWeekView.setEventTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, this.getResources().getDisplayMetrics()));

        Typeface typeface = Typeface.createFromAsset(currentActivity.getAssets(), "fonts/KohinoorDevanagari-Bold.otf");
        mWeekView.setTypeface(typeface);
        mWeekView.setMonthChangeListener(this);
        mWeekView.setScrollListener(this);
        mWeekView.setEventLongPressListener(this);
        mWeekView.setDateChangeListener(this);

        mWeekView.setNowLineColor(Color.BLACK);
        mWeekView.setShowNowLine(true);
        mWeekView.setNowLineThickness(2);

        // Scrolls the view so the current hour is visible on first show.
        moveToCurrentHour();
        return view;
    }

    @Override
    public void onMqttMessageReceived(String topic, String message) {
        ALLogger.info(LOG_TAG, "onMqttMessageReceived");
        // Carers refetch their own schedule when their per-user schedule topic or their
        // installation-updated topic arrives.
        if (roleId.equals("carer")) {
            if (topic.endsWith("/cmd/schedule/qca/" + userId) || topic.contains("cmd/user/installation/updated/" + new TokenHelper().retrieveLoginUserID())) {
                callingFullScheduleOnMQTTRecieved();
            }
        } else {

            // && binds tighter than ||, so the installation-updated topic triggers a refresh even
            // when no installation is selected; the null check guards only the schedule-updated
            // test.
            if (selectedInstallation_Menu != null && topic.contains(selectedInstallation_Menu.getClientId() + "/cmd/schedule/updated") || topic.contains("cmd/user/installation/updated/" + new TokenHelper().retrieveLoginUserID())) {
                // Non-carers reload the installation list first, because the message may have
                // changed which installations exist.
                updateTheActivity();
            }
        }
    }

    /**
     * Calling GetFullSchedule() at any mqtt change
     */
    public void callingFullScheduleOnMQTTRecieved() {
        // The spinner is hidden either in onMonthChange, once data reaches the view, or in a
        // failure callback.
        showProgressbar();
        GetFullSchedule();

    }

    @Override
    public void onMqttConnected() {
        ALLogger.info(LOG_TAG, "onMqttConnected");
        subcribeMQTT();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is only set when the fragment is on screen; onMonthChange replaces it with the
        // real subtitle after loading.
        if (isVisible()) {
            setTitle("Schedule", "Last update on ...");
        }
        ALLogger.info("Calendar Fragment", "Calendar is Visible " + isVisible());
        // Every resume refetches the whole schedule. GetFullSchedule drops the topics during the
        // fetch and subscribes again on success.
        showProgressbar();
        GetFullSchedule();
        subcribeMQTT();
    }

    @Override
    public void onPause() {
        // Paired with the subscription in onResume so no schedule messages are handled while the
        // fragment is paused.
        unsubcribeMQTT();
        super.onPause();
    }

    /**
     * Formats the month name for the date menu item and adds the year only when it differs from
     * today's year, e.g. "March" this year but "March" plus the year otherwise.
     */
    protected void updateMenuTitles(Calendar newCalendar) {
        String monthName = newCalendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
        Calendar today = Calendar.getInstance();
        if (newCalendar.get(Calendar.YEAR) != today.get(Calendar.YEAR)) {
            monthName += " " + newCalendar.get(Calendar.YEAR);
        }
        if (menu != null && menu.findItem(R.id.action_date) != null)
            menu.findItem(R.id.action_date).setTitle(monthName);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.menu = menu;
        // Carers get an "All Service Users" item with id 0 plus one item per distinct installation
        // found in the last fetch; item ids are installation ids.
        if (roleId.equals("carer")) {
            MenuItem allService = menu.add(R.id.installations_group, 0, 0, "All Service Users");
            if (selected_installation == 0) {
                allService.setChecked(true);
            }
            // Tracks installation ids already added, so schedules with ids 5, 7, 5 yield items 5
            // and 7 with orders 1 and 2.
            List<Integer> addedInstallationIds = new ArrayList<>();
            if (scheduleDTO != null && scheduleDTO.schedules != null && scheduleDTO.schedules.size() > 0) {
                int order = 1;
                for (ScheduleInfo scheduleInfo : scheduleDTO.schedules) {
                    if (!addedInstallationIds.contains(scheduleInfo.realmGet$installation_id())) {
                        MenuItem menuItem = menu.add(R.id.installations_group, scheduleInfo.realmGet$installation_id(), order++, scheduleInfo.realmGet$installation_name());
                        if (selected_installation == scheduleInfo.realmGet$installation_id()) {
                            menuItem.setChecked(true);
                        }
                        addedInstallationIds.add(scheduleInfo.realmGet$installation_id());
                    }
                }
            }
        } else {
            // Other roles list every installation known to the host activity and have no "all"
            // item.
            if (activity != null && activity.installationList != null && !activity.installationList.isEmpty()) {
                int order = 1;
                for (Installation installation : activity.installationList) {
                    MenuItem menuItem = menu.add(R.id.installations_group, installation.realmGet$id(), order++, installation.realmGet$name());
                    if (selectedInstallation_Menu != null && selectedInstallation_Menu.realmGet$id() == installation.realmGet$id()) {
                        menuItem.setChecked(true);
                    }
                }
            }
        }
        // Makes the installation group exclusive, so checking one item unchecks the others.
        menu.setGroupCheckable(R.id.installations_group, true, true);
        // Dashboard items are inflated after the installation items, so they appear after them in
        // the menu.
        inflater.inflate(R.menu.menu_dashboard, menu);

        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the installation items are filters; an item id other than 0 is an installation id.
        if (item.getGroupId() != R.id.installations_group)
            return super.onOptionsItemSelected(item);
        item.setChecked(true);
        if (item.getItemId() == 0) {
            // Id 0 clears both role filters, so the next lookup passes installation 0.
            selectedInstallation_Menu = null;
            selected_installation = 0;
            selected_installation_name = "";


        } else {
            if (!roleId.equals("carer")) {
                // The old installation's topic must be dropped while selectedInstallation_Menu
                // still points at it, since unsubcribeMQTT builds the topic from that field.
                unsubcribeMQTT();
                for (Installation installation : activity.installationList) {
                    if (item.getItemId() == installation.realmGet$id()) {
                        if (!roleId.equals("carer")) {
                            // Also records the choice application-wide through
                            // ALApplicationContext, not only in this fragment.
                            ALApplicationContext.getInstance().setInstallationId(installation.realmGet$id());
                        }
                        selectedInstallation_Menu = installation;
                        if (!roleId.equals("carer")) {
                            subcribeMQTT();
                        }
                        break;
                    }
                }
            } else {
                // Carers filter only locally, by id and title, without touching MQTT topics.
                selected_installation = item.getItemId();
                selected_installation_name = item.getTitle().toString();
            }
        }
        // The refetch completes asynchronously; the immediate notifyDatasetChanged redraws from
        // stored data under the new filter straight away.
        showProgressbar();
        GetFullSchedule();
        getWeekView().notifyDatasetChanged();
        return super.onOptionsItemSelected(item);
    }


    private void setupDateTimeInterpreter(final boolean shortDate) {
        // WeekView asks this interpreter for its column and hour labels.
        mWeekView.setDateTimeInterpreter(new DateTimeInterpreter() {
            @Override
            public String interpretDate(Calendar date) {
                String weekday;
                // A single visible day gets a label from the with-month helper; multi-day layouts
                // use the shorter helper.
                if (mWeekView.getNumberOfVisibleDays() == 1) {
                    weekday = StringUtility.getDateWithoutYearString(date, getContext());
                } else {
                    weekday = StringUtility.getDateWithoutMonthYearString(date, getContext());
                }
                return weekday;
            }

            @Override
            public String interpretTime(int hour) {
                return StringUtility.getFormmattedHourString(currentActivity, hour);
            }
        });
    }

    /**
     * Builds a label from a time, e.g. 09:05 on 7 March gives "Event of 09:05 3/7"; MONTH is
     * zero-based, hence the +1.
     */
    protected String getEventTitle(Calendar time) {
        return String.format("Event of %02d:%02d %s/%d", time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), time.get(Calendar.MONTH) + 1, time.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onEventClick(final WeekViewEvent event, RectF eventRect) {
        // Gathers display fields with empty-string fallbacks; phone and mobile can still be null
        // and are handled when the message is built.
        String address = "";
        if (getAddress(event.getScheduleInfo()) != null) {
            address = getAddress(event.getScheduleInfo());
        }
        String firstname = "";
        String lastname = "";
        String phone = "";
        String mobile = "";
        if (event.getScheduleInfo().realmGet$user_details() != null) {
            firstname = event.getScheduleInfo().realmGet$user_details().realmGet$firstname() != null ? event.getScheduleInfo().realmGet$user_details().realmGet$firstname() : "";
            lastname = event.getScheduleInfo().realmGet$user_details().realmGet$lastname() != null ? event.getScheduleInfo().realmGet$user_details().realmGet$lastname() : "";
            if (event.getScheduleInfo().realmGet$user_details().realmGet$address() != null) {
                phone = event.getScheduleInfo().realmGet$user_details().realmGet$address().realmGet$phone();
                mobile = event.getScheduleInfo().realmGet$user_details().realmGet$address().realmGet$mobile();

            }
        }
        // Without any name, the dialog heading falls back to "Carer visit".
        if (firstname.isEmpty() && lastname.isEmpty()) {
            firstname = "Carer visit";
        }
        StringBuilder stringBuilder = new StringBuilder();
        String packageName = "";
        int index = 1;
        // Numbers tasks as "1. name", "2. name", each on its own line; packageName ends up as
        // the package name of the last task.
        if (event.getScheduleInfo().getTaskList() != null) {
            for (TaskItems taskItems : event.getScheduleInfo().getTaskList()) {
                stringBuilder.append(Integer.toString(index) + ". " + taskItems.getName() + "\n");
                index++;
                packageName = taskItems.getPackageName();
            }
        }
        String taskName = stringBuilder.toString();
        if (roleId.equals("carer")) {
            // The carer message adds the address and only non-empty phone and mobile lines, then
            // the HH:mm range, e.g. "Schedule: 09:00 - 09:30".
            String message = (firstname == null ? "" : firstname) + " "
                    + (lastname == null ? "" : lastname) + "\n"
                    + (address == null ? "" : address)
                    + (phone == null ? "" : phone.isEmpty() ? "" : "\nPhone : " + phone)
                    + (mobile == null ? "" : mobile.isEmpty() ? "" : "\nMobile : " + mobile) + "\nSchedule: "
                    + String.format("%02d", event.getStartTime().get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", event.getStartTime().get(Calendar.MINUTE)) + " - "
                    + String.format("%02d", event.getEndTime().get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", event.getEndTime().get(Calendar.MINUTE)) + "\n\n"
                    + packageName + "\n" + taskName;
            // Sets this calendar to midnight of the next day in UTC, the upper bound for the
            // remark window.
            final Calendar calendar = Calendar.getInstance();
            final TimeZone defaultTimeZone = TimeZone.getDefault();
            calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.add(Calendar.DATE, 1);
            if (event.getStartTime().before(calendar)) {
                // Midnight of the previous day in UTC, the lower bound; only visits starting
                // inside this window get the "Absent remark" button.
                final Calendar oldcalendar = Calendar.getInstance();
                oldcalendar.add(Calendar.DATE, -1);
                oldcalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
                oldcalendar.set(Calendar.HOUR_OF_DAY, 0);
                oldcalendar.set(Calendar.MINUTE, 0);
                oldcalendar.set(Calendar.SECOND, 0);
                oldcalendar.set(Calendar.MILLISECOND, 0);
                if (event.getStartTime().after(oldcalendar)) {
                    showAlert("Visit details", message, "Absent remark", "Close", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The remark is sent for the visit's start date formatted as two-digit
                            // month/day/four-digit year.
                            final SimpleDateFormat dtFormat = new SimpleDateFormat("MM/dd/yyyy");
                            showAbsetRemarkPopup(event.getScheduleInfo().realmGet$installation_id(), event.getScheduleInfo().realmGet$id(), dtFormat.format(event.getStartTime().getTime()));


                        }
                    }, null, null, true);
                } else {
                    showInfoAlertWithClose(message);
                }
            } else {
                showInfoAlertWithClose(message);
            }
        } else {
            // Other roles see only the name, time range and tasks, without contact details.
            String message = (firstname == null ? "" : firstname) + " "
                    + (lastname == null ? "" : lastname) + "\nSchedule: "
                    + String.format("%02d", event.getStartTime().get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", event.getStartTime().get(Calendar.MINUTE)) + " - "
                    + String.format("%02d", event.getEndTime().get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", event.getEndTime().get(Calendar.MINUTE)) + "\n\n"
                    + packageName + "\n" + taskName;
            showInfoAlertWithClose(message);
        }
    }

    /**
     * Joins street, city and zip, e.g. "12 High St, Leeds LS1", and returns "" when any part of
     * the chain to the address is null.
     */
    private String getAddress(ScheduleInfo scheduleInfo) {
        String address = "";
        if (scheduleInfo != null && scheduleInfo.realmGet$user_details() != null && scheduleInfo.realmGet$user_details().realmGet$address() != null) {
            address = scheduleInfo.realmGet$user_details().realmGet$address().realmGet$address() + ", "
                    + scheduleInfo.realmGet$user_details().realmGet$address().realmGet$city() + " "
                    + scheduleInfo.realmGet$user_details().realmGet$address().realmGet$zip();
            // The ", " separator is always present, so charAt(0) cannot fail. An empty street
            // leaves a leading comma, and it is dropped here, leaving " Leeds LS1".
            char ch = address.charAt(0);
            if (ch == ',') {
                address = address.substring(1);
            }
        }
        return address;
    }

    @Override
    public void onEventLongPress(WeekViewEvent event, RectF eventRect) {
        Toast.makeText(currentActivity, "Long pressed event: " + event.getName(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onEmptyViewLongPress(Calendar time) {
        Toast.makeText(currentActivity, "Empty view long pressed: " + getEventTitle(time), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDateChanged(Calendar newCalendar) {
        // Keeps the newly shown date and reflects its month in the menu title.
        calendar = newCalendar;
        updateMenuTitles(newCalendar);
    }

    public void onClockMinuteChanged() {
    }


    @Override
    public void onFirstVisibleDayChanged(Calendar oldFirstVisibleDay, Calendar newFirstVisibleDay) {

    }

    public WeekView getWeekView() {
        return mWeekView;
    }

    /**
     * Called by WeekView for each month it needs; newMonth is one-based, hence newMonth - 1 for
     * GregorianCalendar.
     */
    @Override
    public List<? extends WeekViewEvent> onMonthChange(int newYear, int newMonth) {

        // Number of days in that month, e.g. 29 for a leap-year February, so every day from 1 to
        // that value is looked up.
        int daysInMonth = new GregorianCalendar(newYear, newMonth - 1, 1).getActualMaximum(GregorianCalendar.DAY_OF_MONTH);
        List<WeekViewEvent> events = new ArrayList<WeekViewEvent>();
        for (WeekViewEvent event : getSchedulesForGivenDays(1, newYear, newMonth, daysInMonth)) {
            events.add(event);
        }

        // The subtitle records when the view was last filled, using the current time.
        Calendar mCal = Calendar.getInstance();
        // The title names the selected installation when a filter is set, otherwise the logged-in
        // user, e.g. "<first name>'s schedule".
        if (!roleId.equals("carer")) {
            if (selectedInstallation_Menu != null) {
                if (isVisible()) {
                    setTitle(selectedInstallation_Menu.realmGet$name() + " schedule", "Last update on " + StringUtility.getDateToStringWithoutDayName(mCal, getContext()) + " " + sdf.format(mCal.getTime()));
                }
            } else {
                if (isVisible()) {
                    setTitle(userName + "'s schedule", "Last update on " + StringUtility.getDateToStringWithoutDayName(mCal, getContext()) + " " + sdf.format(mCal.getTime()));
                }
            }
        } else {
            if (selected_installation != 0) {
                if (isVisible()) {
                    setTitle(selected_installation_name + " schedule", "Last update on " + StringUtility.getDateToStringWithoutDayName(mCal, getContext()) + " " + sdf.format(mCal.getTime()));
                }
            } else {
                if (isVisible()) {
                    setTitle(userName + "'s schedule", "Last update on " + StringUtility.getDateToStringWithoutDayName(mCal, getContext()) + " " + sdf.format(mCal.getTime()));
                }
            }

        }
        // This is where loaded data reaches the view, so the spinner started before the fetch is
        // hidden here.
        hideProgressbar();
        return events;
    }

    public static CalendarFragment getInstance() {
        return fragment;
    }

    public void refreshFragment() {
        if (fragment != null && fragment.isAdded() && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                }
            });
        }
    }

    private void updateProgressStatus() {
        // The spinner stays visible until ALApplicationContext reports the gateway data as
        // synchronised.
        if (ALApplicationContext.currentGatewayDataSynchronised) {
            if (pbProgress != null)
                pbProgress.setVisibility(View.GONE);
        } else if (pbProgress != null)
            pbProgress.setVisibility(View.VISIBLE);
    }

    private void refreshSchedules() {
        // WeekView must be changed on the UI thread, so the redraw is posted there.
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (pbProgress != null)
                    pbProgress.setVisibility(View.VISIBLE);
                mWeekView.setVisibility(View.VISIBLE);
                mWeekView.notifyDatasetChanged();
                if (pbProgress != null) {
                    pbProgress.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Scrolls to three hours before now in the gateway's time zone, clamped at midnight: 10:00
     * scrolls to 7, 02:00 to 0.
     */
    private void moveToCurrentHour() {
        final TimeZone defaultTimeZone = ALApplicationContext.currentGatewayTimeZone();
        Calendar currentTime = Calendar.getInstance(defaultTimeZone);
        int hour = currentTime.get(Calendar.HOUR_OF_DAY);
        hour = hour < 3 ? 0 : hour - 3;
        mWeekView.goToHour(hour);
    }


    /**
     * GET Schedule when there is a change
     */
    private boolean GetFullSchedule() {
        // Fetches schedules from the server, saves them through CarerSchedule and redraws; the
        // boolean result is always false because the data arrives in the callbacks.
        ALLogger.info(LOG_TAG, "GetFullSchedule");
        scheduleInfoList.clear();
        myStringArray.clear();
        // Topics are dropped for the duration of the fetch and subscribed again only in the
        // success callback.
        unsubcribeMQTT();
        // Start of today in local time moved back three months; for carers and carer managers this
        // bounds the fetch, for other roles fromDate stays null.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.add(Calendar.MONTH, -3);
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String fromDate = null;
        if (roleId.equals("carer") || roleId.equals("carermanager"))
            fromDate = sdf.format(calendar.getTime());
        ScheduleController scheduleController = new ScheduleController(currentActivity);
        scheduleController.GetSchedule(Integer.toString(userId), getTheInstallationId_Carer(roleId), fromDate, new IActionCallback() {
            @Override
            public void onSuccess(Object data) {
                scheduleDTO = (ScheduleDTO) data;
                if (scheduleDTO != null && scheduleDTO.schedules != null && !scheduleDTO.schedules.isEmpty()) {
                    for (ScheduleInfo scheduleInfo : scheduleDTO.schedules) {
                        if (scheduleInfo.tasks != null && scheduleInfo.tasks.size() > 0)
                            scheduleInfo.setTasks(scheduleInfo.tasks);
                    }
                    // Saving is asynchronous too; its success callback redraws so onMonthChange
                    // reads the freshly stored visits.
                    new CarerSchedule().SaveScheduleList(scheduleDTO, getTheInstallationId_Carer(roleId), SCHEDULE_CARER, new IActionCallback() {
                        @Override
                        public void onSuccess(Object data) {
                            getWeekView().notifyDatasetChanged();
                        }

                        @Override
                        public void onFailure(String errorMessage) {
                            hideProgressbar();
                            showInfoAlert(errorMessage, null);
                            getWeekView().notifyDatasetChanged();
                        }
                    });
                } else {
                    // An empty response still goes to CarerSchedule's delete for this installation
                    // id and type 1, then the view is redrawn.
                    new CarerSchedule().deleteScheduleInfoOnInstallationIdAndScheduleType(getTheInstallationId_Carer(roleId), SCHEDULE_CARER, true);
                    getWeekView().notifyDatasetChanged();
                }
                subcribeMQTT();
                // Rebuilds the options menu, so a carer's installation list reflects the new
                // scheduleDTO.
                activity.invalidateOptionsMenu();
            }

            @Override
            public void onFailure(String errorMessage) {
                // Topics are not resubscribed on this path; they return on the next successful
                // fetch or onResume.
                hideProgressbar();
                showInfoAlert(errorMessage, null);
                getWeekView().notifyDatasetChanged();
                activity.invalidateOptionsMenu();
            }
        });
        return false;
    }


    /**
     * Builds the events for numOfdays consecutive days from startDate, e.g. 1 and 30 cover days 1
     * to 30, from the locally stored schedules. Any exception is shown as a toast and ends the
     * lookup, returning the events built up to that point.
     */
    public List<WeekViewEvent> getSchedulesForGivenDays(int startDate, int newYear, int newMonth, int numOfdays) {
        List<WeekViewEvent> events = new ArrayList<WeekViewEvent>();

        try {
            CarerSchedule carerSchedule = new CarerSchedule();
            TimeZone defaultTimeZone = TimeZone.getDefault();
            int mUserId = 0;
            // Only carers filter stored schedules by their own user id; other roles pass 0.
            if (roleId.equals("carer"))
                mUserId = userId;
            for (int i = startDate; i <= startDate + numOfdays - 1; i++) {
                Calendar tempCal = new GregorianCalendar(newYear, newMonth - 1, i);
                tempCal.setTimeZone(TimeZone.getTimeZone("UTC"));
                // DAY_OF_WEEK runs from 1 (Sunday) to 7, so dayOfWeek - 1 gives the 0–6 digit that
                // is searched for in the dow string.
                int dayOfWeek = tempCal.get(Calendar.DAY_OF_WEEK);
                int mInstallationId = 0;
                // The installation filter comes from the role's own selection field, 0 when none
                // is set.
                if (!roleId.equals("carer")) {
                    if (selectedInstallation_Menu != null)
                        mInstallationId = selectedInstallation_Menu.realmGet$id();
                } else {
                    if (selected_installation > 0) {
                        mInstallationId = selected_installation;
                    }
                }

                // The day's start is passed as epoch seconds, the unit also used by start_date and
                // end_date below.
                List<ScheduleInfo> scheduleInfoList = carerSchedule.GetScheduleList((tempCal.getTimeInMillis() / 1000), mInstallationId, mUserId);
                if (scheduleInfoList != null && scheduleInfoList.size() > 0) {
                    for (ScheduleInfo scheduleInfo : scheduleInfoList) {


                        // A schedule applies when the day falls within its start and end dates and
                        // the day's digit appears in dow, e.g. Monday needs "1".
                        if (tempCal.getTimeInMillis() / 1000 >= scheduleInfo.realmGet$start_date() && tempCal.getTimeInMillis() / 1000 <= scheduleInfo.realmGet$end_date() && scheduleInfo.realmGet$dow().contains(Integer.toString(dayOfWeek - 1))) {
                            // Hours of 24 or more are wrapped onto the same day, e.g. 25 becomes
                            // 1; realmSet$ changes the ScheduleInfo itself, so later days in this
                            // loop see the new value.
                            if (scheduleInfo.realmGet$hour() >= 24)
                                scheduleInfo.realmSet$hour(scheduleInfo.realmGet$hour() - 24);
                            long startScheuleLong = tempCal.getTimeInMillis() / 1000;
                            // Minutes from midnight to the visit end, e.g. hour 22, minute 30,
                            // duration 180 gives 1320 + 30 + 180 = 1530, past 1440. On the first
                            // scheduled day duration becomes 1440 - 1320 - 30 = 90.
                            final long totalInnCurDayTime = scheduleInfo.realmGet$duration() + (scheduleInfo.realmGet$hour() * 60) + scheduleInfo.realmGet$minute();
                            // A visit running past midnight is cut at the end of its first day
                            if (totalInnCurDayTime > 1440 && startScheuleLong == getScheduleStartDate(scheduleInfo.realmGet$start_date(), scheduleInfo.realmGet$dow()))
                                scheduleInfo.realmSet$duration((1440 - (scheduleInfo.realmGet$hour() * 60)) - scheduleInfo.realmGet$minute());
                            Calendar startTime = (Calendar) tempCal.clone();
                            // endTime is the last second of the day; it identifies the schedule's
                            // last day below and, plus one second, becomes the next midnight.
                            Calendar endTime = (Calendar) tempCal.clone();
                            endTime.add(Calendar.HOUR, 24);
                            endTime.add(Calendar.SECOND, -1);
                            // Start time is the day plus the schedule's hour and minute; the event
                            // end is that start plus the duration in minutes.
                            startTime.set(Calendar.HOUR_OF_DAY, scheduleInfo.realmGet$hour());
                            startTime.set(Calendar.MINUTE, scheduleInfo.realmGet$minute());
                            startTime.set(Calendar.MONTH, newMonth - 1);
                            startTime.set(Calendar.YEAR, newYear);
                            Calendar eventEndTime = (Calendar) startTime.clone();
                            eventEndTime.add(Calendar.MINUTE, scheduleInfo.realmGet$duration());
                            int type = scheduleInfo.realmGet$override_id();
                            Random r = new SecureRandom();
                            WeekViewEvent weekViewEvent = new WeekViewEvent(scheduleInfo, scheduleInfo.realmGet$id(), scheduleInfo.realmGet$user_details() != null ? scheduleInfo.realmGet$user_details().realmGet$firstname() : "", "", startTime, eventEndTime, false, R.drawable.ic_launcher, R.color.black, r.nextInt(2));
                            // Every event gets the same primary colour regardless of schedule.
                            int color = ResourcesCompat.getColor(getContext().getResources(), R.color.colorPrimary, null);

                            weekViewEvent.setColor(color);
                            events.add(weekViewEvent);
                            // The part past midnight is shown on the following day
                            if (((scheduleInfo.realmGet$hour() * 60) + scheduleInfo.realmGet$minute() + scheduleInfo.realmGet$duration() > 1440 && endTime.getTimeInMillis() / 1000 == getScheduleEndDate(scheduleInfo.realmGet$end_date(), scheduleInfo.realmGet$dow()))) {
                                endTime.add(Calendar.SECOND, 1);
                                Calendar nextDayEndTime = (Calendar) endTime.clone();
                                nextDayEndTime.add(Calendar.MINUTE, (scheduleInfo.realmGet$hour() * 60) + scheduleInfo.realmGet$minute() + scheduleInfo.realmGet$duration() - 1440);
                                scheduleInfo.realmSet$duration((scheduleInfo.realmGet$hour() * 60) + scheduleInfo.realmGet$minute() + scheduleInfo.realmGet$duration() - 1440);
                                scheduleInfo.realmSet$hour(0);
                                scheduleInfo.realmSet$minute(0);

                                WeekViewEvent nextDayEvent = new WeekViewEvent(scheduleInfo, scheduleInfo.realmGet$id(), scheduleInfo.realmGet$user_details() != null ? scheduleInfo.realmGet$user_details().realmGet$firstname() : "", "", endTime, nextDayEndTime, false, R.drawable.ic_launcher, R.color.black, r.nextInt(2));
                                nextDayEvent.setColor(color);
                                events.add(nextDayEvent);
                            }
                            tempCal = new GregorianCalendar(newYear, newMonth - 1, i);
                            tempCal.setTimeZone(TimeZone.getTimeZone("UTC"));
                        }

                    }
                }
            }
        } catch (Exception e) {
            Toast.makeText(currentActivity, e.toString(), Toast.LENGTH_LONG).show();

        }
        return events;
    }

    /**
     * Formats the UTC instant, parses that text back as UTC and reformats it in the device zone.
     * If parsing fails the UTC text is returned; null only if the first formatting step fails.
     */
    public String getDateFromUTCTimestamp(long seconds, String format) {
        String date = null;

        try {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.setTimeInMillis(seconds * 1000);
            date = DateFormat.format(format, calendar).toString();

            SimpleDateFormat sdf = new SimpleDateFormat(format);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date parsedDate = sdf.parse(date);
            SimpleDateFormat localSdf = new SimpleDateFormat(format);
            localSdf.setTimeZone(TimeZone.getDefault());
            date = localSdf.format(parsedDate);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Moves start_date forward to the first day, within seven days, whose weekday digit appears in
     * dow. For example a Wednesday start (digit 3) with dow "5" advances two days to Friday.
     * Values above 6 are reduced by 7 before the lookup.
     */
    public long getScheduleStartDate(long startDate, String dow) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(startDate * 1000);

        for (int i = 0; i < 7; i++) {
            int dayInWeek = (calendar.get(Calendar.DAY_OF_WEEK) + i) - 1;
            if (dayInWeek > 6) {
                dayInWeek = dayInWeek - 7;
            }
            if (dow.contains(Integer.toString(dayInWeek))) {
                calendar.add(Calendar.HOUR, 24 * i);
                break;
            }
        }
        return calendar.getTimeInMillis() / 1000;

    }

    /**
     * Mirror of getScheduleStartDate, moving end_date back to the latest day whose digit appears
     * in dow; negative digits are raised by 7. Its result is compared with a day's last second in
     * getSchedulesForGivenDays.
     */
    public long getScheduleEndDate(long endDate, String dow) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(endDate * 1000);

        for (int i = 0; i < 7; i++) {
            int dayInWeek = (calendar.get(Calendar.DAY_OF_WEEK) - i) - 1;
            if (dayInWeek < 0) {
                dayInWeek = dayInWeek + 7;
            }
            if (dow.contains(Integer.toString(dayInWeek))) {
                calendar.add(Calendar.HOUR, -24 * i);
                break;
            }
        }
        return calendar.getTimeInMillis() / 1000;

    }


    /**
     * Topics here match the contains tests in onMqttMessageReceived; the carer topic starts with
     * the "+" single-level wildcard so any sender prefix matches.
     */
    public void subcribeMQTT() {
        ALLogger.info(LOG_TAG, "subcribeMQTT");
        if (currentActivity != null) {
            if (roleId.equals("carer"))
                ((MqttReceiverBaseActivity) currentActivity).subscribeMqttMessage(new String[]{"+/cmd/schedule/qca/" + userId});
            else if (selectedInstallation_Menu != null) {
                if (selectedInstallation_Menu.getClientId() != null)
                    ((MqttReceiverBaseActivity) currentActivity).subscribeMqttMessage(new String[]{selectedInstallation_Menu.getClientId() + "/cmd/schedule/updated"});
            }
            // Stored on the host activity so unsubcribeMQTT can drop exactly the same topic string
            // later.
            activity.installation_Update_Topic = "+/cmd/user/installation/updated/" + new TokenHelper().retrieveLoginUserID();
            ((MqttReceiverBaseActivity) currentActivity).subscribeMqttMessage(new String[]{activity.installation_Update_Topic});
        }
    }

    public void unsubcribeMQTT() {
        ALLogger.info(LOG_TAG, "unsubcribeMQTT");
        if (currentActivity != null) {
            if (roleId.equals("carer"))
                ((MqttReceiverBaseActivity) currentActivity).unSubscribeMqttMessage(new String[]{"+/cmd/schedule/qca/" + userId});
            else if (selectedInstallation_Menu != null) {
                if (selectedInstallation_Menu.getClientId() != null)
                    ((MqttReceiverBaseActivity) currentActivity).unSubscribeMqttMessage(new String[]{selectedInstallation_Menu.getClientId() + "/cmd/schedule/updated"});
            }
            // Skips the installation-updated topic when nothing has been stored for it yet.
            if (activity.installation_Update_Topic != null && !activity.installation_Update_Topic.isEmpty())
                ((MqttReceiverBaseActivity) currentActivity).unSubscribeMqttMessage(new String[]{activity.installation_Update_Topic});
        }
    }

    public void showProgressbar() {
        // Guards against calls before onCreateView has found the progress bar.
        if (pbProgress != null)
            pbProgress.setVisibility(View.VISIBLE);
    }

    public void hideProgressbar() {
        if (pbProgress != null)
            pbProgress.setVisibility(View.GONE);
    }

    public void updateTheActivity() {

        // Reloads the installation list first, so getNameOfInstallation and the rebuilt menu see
        // current data; failures are ignored.
        activity.getUpdatedInstallation(new IActionCallback() {
            @Override
            public void onSuccess(Object data) {

                activity.getNameOfInstallation();
                activity.invalidateOptionsMenu();
                // Refetches only when an installation filter is active on either role's field.
                if (selectedInstallation_Menu != null || selected_installation > 0) {
                    showProgressbar();
                    GetFullSchedule();
                }
            }

            @Override
            public void onFailure(String errorMessage) {

            }
        });

    }

    /**
     * Shows a single-choice list of absence reasons and sends the chosen one for this
     * installation, schedule and date through ScheduleController.
     */
    public synchronized void showAbsetRemarkPopup(final int installation_id, final int schedule_id, final String date) {
        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
        alertBuilder.setTitle("Absent remark");
        final String[] remarks = {"Service user declined care input", "No response from service user", "Unable to gain entrance to property", "Service user not at home", "Forgot to clock in/out", "Network failure"};
        // The second reason is pre-checked, so the submit handler always finds a checked position
        // to index remarks with.
        alertBuilder.setSingleChoiceItems(remarks, 1, null);
        alertBuilder.setPositiveButton(R.string.action_submit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlertDialog trueDialog = (AlertDialog) dialog;
                int selectedPosition = trueDialog.getListView().getCheckedItemPosition();
                final String remark = remarks[selectedPosition];
                ScheduleController scheduleController = new ScheduleController(getContext());
                scheduleController.sendAbsentRemark(installation_id, schedule_id, date, remark, new IActionCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        ServiceResponse response = (ServiceResponse) data;
                        // A response whose type equals Constants.ERROR shows the server message;
                        // any other type confirms with "remark added".
                        if (!response.getType().equals(Constants.ERROR)) {
                            Toast.makeText(getContext(), "remark added", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getContext(), response.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(final String errorMessage) {
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                    }
                });
            }

        });
        alertBuilder.setNegativeButton(R.string.action_cancel, null);

        final AlertDialog alertDialog = alertBuilder.create();
        // Only the buttons close the dialog, so a stray outside tap cannot discard the chosen
        // reason.
        alertDialog.setCanceledOnTouchOutside(false);
        if (!alertDialog.isShowing()) {
            alertDialog.show();
        }
    }

}
