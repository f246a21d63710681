/*
 * Shows the live status of one selected installation as a set of cards (comfort, home occupancy,
 * sleep quality, carer attendance), each drawn only when the installation subscribes to that
 * service id. On create and resume the selection is copied from the hosting Dashboard, fetchModes
 * stores the mode list and then calls bindUI, which loads the dashboard detail.
 * setInstallationDetail turns that detail into a CurrentStatusDTO and subscribes the MQTT topics
 * it needs, and populateUI_Adaptor draws the cards from it. Incoming MQTT messages update the DTO
 * held in statusList and redraw through the isNotifyChange flag. Mode and temperature changes are
 * published over MQTT and guarded by a ten-second timeout that the matching echo message cancels.
 */
package com.lorbevan.alcarerapp.app.User.Fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Comfort.Controller.ModeController;
import com.lorbevan.alcarerapp.app.Comfort.Model.CarerMode;
import com.lorbevan.alcarerapp.app.Comfort.Model.ModeChangeMessage;
import com.lorbevan.alcarerapp.app.Comfort.Model.ModeDTO;
import com.lorbevan.alcarerapp.app.Comfort.Model.ModesInfo;
import com.lorbevan.alcarerapp.app.Comfort.ViewModel.ComfortModes;
import com.lorbevan.alcarerapp.app.Comfort.ViewModel.TemperatureData;
import com.lorbevan.alcarerapp.app.Core.Fragments.BaseFragment;
import com.lorbevan.alcarerapp.app.Core.Helper.ALApplicationContext;
import com.lorbevan.alcarerapp.app.Core.Helper.Constants;
import com.lorbevan.alcarerapp.app.Core.Model.SubcribeService;
import com.lorbevan.alcarerapp.app.Core.Model.SubcribeServiceInfo;
import com.lorbevan.alcarerapp.app.Installation.Model.InstallationManager;
import com.lorbevan.alcarerapp.app.Installation.ViewModel.Installation;
import com.lorbevan.alcarerapp.app.QualityCareAssured.View.attendanceReport;
import com.lorbevan.alcarerapp.app.QualityCareAssured.ViewModel.CarerAttendance;
import com.lorbevan.alcarerapp.app.User.Adaptor.carer_visit_adaptor;
import com.lorbevan.alcarerapp.app.User.Controller.AwayModeController;
import com.lorbevan.alcarerapp.app.User.Controller.DashboardController;
import com.lorbevan.alcarerapp.app.User.Controller.UserDetailController;
import com.lorbevan.alcarerapp.app.User.Helper.SwipAdapter;
import com.lorbevan.alcarerapp.app.User.Helper.UserPresenceAdapter;
import com.lorbevan.alcarerapp.app.User.View.Dashboard;
import com.lorbevan.alcarerapp.app.User.View.HomeOccupancyReport;
import com.lorbevan.alcarerapp.app.User.ViewModel.CurrentStatusDTO;
import com.lorbevan.alcarerapp.app.User.ViewModel.DashboardDTO;
import com.lorbevan.alcarerapp.app.User.ViewModel.HomeOccupancyDTO;
import com.lorbevan.alcarerapp.app.User.ViewModel.QCADTO;
import com.lorbevan.alcarerapp.app.User.ViewModel.SleepStatusDTO;
import com.lorbevan.alcarerapp.app.User.ViewModel.SleepSummaryInfo;
import com.lorbevan.alcarerapp.app.User.ViewModel.UserDetails;
import com.lorbevan.alcarerapp.app.User.ViewModel.UserPresenceDTO;
import com.lorbevan.alcarerapp.app.ViewModel.InstallationDetails;
import com.lorbevan.alcarerapp.sdk.common.Helpers.IActionCallback;
import com.lorbevan.alcarerapp.sdk.common.Helpers.TokenHelper;
import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class CurrentStatus extends BaseFragment {
    /**
     * Tag passed to ALLogger.error when an MQTT message or a user lookup fails.
     */
    public static final String TAG = CurrentStatus.class.getSimpleName();
    /**
     * Every topic subscribed by setInstallationDetail is appended here, so onResume and
     * onMqttConnected can subscribe to them again and onDetach and onDestroy can unsubscribe them.
     * The list is created anew in onCreateView.
     */
    public List<String> mqttSubscribedTopic;
    /**
     * Holds at most one installation: every writer clears it before adding. Most code reads
     * get(0), so it must not be empty when the sleep, carer, mode or temperature paths run.
     */
    List<Installation> selectedInstallation;
    ListView lvCarerVisits = null;
    ListView listUserPresence = null;
    LinearLayout containerll;
    TextView empty_view;
    /**
     * The mode dialog first stores a list position here, and its Change button then overwrites it
     * with the chosen mode_id before publishing.
     */
    int selectedMode;
    /**
     * multiplier 2 gives the target temperature seek bar half-degree steps. For example, with a
     * range of 10 to 30 the bar has 40 steps, and progress 25 maps to 10 + 25 / 2 = 22.5.
     */
    float tempCurrent = 0, setPoint = 0, multiplier = 2;

    /**
     * Copied from the installation's access right in populateUI_Adaptor. The mode button and the
     * temperature area open their dialogs only while it is true.
     */
    Boolean isAccess = false;
    /**
     * MQTT handlers set this before a redraw. populateUI_Adaptor reads it and clears it, and skips
     * re-fetching occupancy and sleep data when it was set.
     */
    boolean isNotifyChange = false;

    TextView tv_more, tv_home_occupancy_report;

    TextView tvActualTemp_value, tvCurrentTemp;
    TextView tvCurrentMode, tvCarer, tvIntime, tvOutTime, tvUserStatus;

    ConstraintLayout CLComfort, CLQCA, CLComfortTemperature, CLUserPresence;
    ConstraintLayout clSleep;
    private ConstraintLayout awayModeMessage;
    ViewPager viewPager;
    SwipAdapter swipAdapter;
    private Button btnChangemode,awayModeCancel;
    private List<CurrentStatusDTO> statusList;
    private String installationName = "";
    /**
     * Created in onCreateView and set to null in onDetach. While it is null, startTimeoutHandler
     * and stopTimeoutHandler only toggle the progress indicator.
     */
    private Handler timeoutHandler = null;
    /**
     * 0 means no change is awaiting its echo, 1 means a mode change and 2 means a temperature
     * change. The timeout callback uses it to choose the error text.
     */
    private int pendingMsgId = 0;
    private SleepStatusDTO sleepSummaryDTO;
    TextView tvStartSleepDate;
    /**
     * Sorts sleep summaries by ascending sleep_date parsed as yyyy-MM-dd. It returns -1 when the
     * first date is on or before the second and 1 otherwise, and it also returns 1 when either
     * date cannot be parsed.
     */
    static final Comparator<SleepSummaryInfo> byDate = new Comparator<SleepSummaryInfo>() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        @Override
        public int compare(SleepSummaryInfo summary1, SleepSummaryInfo summary2) {
            Date date1 = null;
            Date date2 = null;
            try {
                date1 = sdf.parse(summary1.sleep_date);
                date2 = sdf.parse(summary2.sleep_date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return (date1 != null && date2 != null && date1.getTime() <= date2.getTime()) ? -1 : 1;
        }
    };

    /**
     * Turns on the options menu so the installation list can be shown. It builds the
     * installation-update topic and subscribes it before the view exists. getNameOfInstallation
     * runs first because refreshUIandTitle then reads activity.selectedInstallation_Menu.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        selectedInstallation = new ArrayList<>();
        statusList = new ArrayList<>();
        activity.getNameOfInstallation();
        // The leading "+" is the MQTT single-level wildcard, so update notices for this login user
        // arrive whatever the first segment of the topic is.
        activity.installation_Update_Topic = "+/cmd/user/installation/updated/" + new TokenHelper().retrieveLoginUserID();
        ((Dashboard) getActivity()).subscribeMqttMessage(new String[]{activity.installation_Update_Topic});
        refreshUIandTitle();
    }

    /**
     * Inflates the layout, resets the topic list and binds the views. It also builds the timeout
     * handler, which fires when message 5 is delivered ten seconds after a mode or temperature
     * publish.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_current_status, container, false);
        containerll = view.findViewById(R.id.llCurrentInstallationContainer);

        mqttSubscribedTopic = new ArrayList<>();
        bindUI_Adaptor(view);
        timeoutHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // A pendingMsgId above zero means no echo arrived in time: 1 reports that the
                // receiver did not confirm the mode, and any other value reports the temperature.
                // stopTimeoutHandler then clears the progress indicator and the pending id.
                if (pendingMsgId > 0) {
                    if (pendingMsgId == 1) {
                        showMessage(getString(R.string.RECEIVER_NOT_CONNECTED_ERROR,"mode"));
                    } else {
                        showMessage(getString(R.string.RECEIVER_NOT_CONNECTED_ERROR,"temperature"));
                    }
                    stopTimeoutHandler();
                }
                // Returning true marks the message as handled, so no handleMessage override runs
                // after this callback.
                return true;
            }
        });
        return view;
    }

    /**
     * Rebuilds the selection from the activity's menu choice. An installation with a null or empty
     * name leaves the list empty, which later makes bindUI show the empty view. The title changes
     * only while the fragment is visible.
     */
    public void refreshUIandTitle() {
        selectedInstallation.clear();
        if (activity.selectedInstallation_Menu != null && (activity.selectedInstallation_Menu.realmGet$name() != null && !activity.selectedInstallation_Menu.realmGet$name().isEmpty())) {
            selectedInstallation.add(activity.selectedInstallation_Menu);
            if (isVisible()) {
                setTitle(activity.selectedInstallation_Menu.realmGet$name());
            }
        }
    }

    /**
     * Only looks up the views and tints the two heat icons. Click listeners and adapters are
     * attached later in populateUI_Adaptor, which runs once dashboard data is present.
     */
    public void bindUI_Adaptor(View view) {
        empty_view = view.findViewById(R.id.empty_view);
        tvStartSleepDate = view.findViewById(R.id.tv_start_Sleep_Date);

        tvCurrentMode = view.findViewById(R.id.tvCurrentMode);
        tvCurrentTemp = view.findViewById(R.id.tvCurrentTemperature);

        CLComfort = view.findViewById(R.id.currentStatusComfort);
        CLQCA = view.findViewById(R.id.currentStatusQCA);
        btnChangemode = view.findViewById(R.id.btn_changeMode);

        CLComfortTemperature = view.findViewById(R.id.clTemperature);
        tvCarer = view.findViewById(R.id.tvCurrentQCALoggedInUser);
        tvIntime = view.findViewById(R.id.tvCurrentQCAInTime);
        tvOutTime = view.findViewById(R.id.tvCurrentQCAOutTime);
        clSleep = view.findViewById(R.id.cl_sleep_quality);
        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        awayModeMessage = view.findViewById(R.id.AwayModeMessage);
        awayModeCancel = view.findViewById(R.id.AwayModeCancel);

        tvActualTemp_value = view.findViewById(R.id.tv_ActualTemp_value);
        lvCarerVisits = (ListView) view.findViewById(R.id.lst_carerVisit);
        listUserPresence = (ListView) view.findViewById(R.id.lst_user_presence);

        ImageView imageView = view.findViewById(R.id.img_heatIcon);
        // Both heat icons are tinted with colorPrimaryDark at bind time, so the drawable resources
        // can keep any colour.
        imageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorPrimaryDark, null));
        ImageView imageView2 = view.findViewById(R.id.img_heatIcon_Target);
        imageView2.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorPrimaryDark, null));

        tv_more = view.findViewById(R.id.tv_more);
        tv_home_occupancy_report = view.findViewById(R.id.tv_home_occupancy_report);

        tvUserStatus = view.findViewById(R.id.tv_user_status);
        CLUserPresence = view.findViewById(R.id.userpresence);
    }

    /**
     * With no selection it shows the empty view and stops. Otherwise it requests the dashboard
     * detail and uses only params[0]. An error response, a null DTO or empty params leave the
     * current screen unchanged.
     */
    private void bindUI() {
        if (selectedInstallation == null || selectedInstallation.isEmpty()) {
            containerll.setVisibility(View.GONE);
            empty_view.setVisibility(View.VISIBLE);
            return;
        }
        DashboardController dashboardController = new DashboardController(getActivity());
        dashboardController.getDashboardDetail(selectedInstallation, new IActionCallback() {
            @Override
            public void onSuccess(Object object) {
                DashboardDTO dashboardDTO = (DashboardDTO) object;

                if (dashboardDTO == null || dashboardDTO.serviceResponse.getType().equalsIgnoreCase(Constants.ERROR) || dashboardDTO.params == null || dashboardDTO.params.length <= 0)
                    return;
                String installationName = "";
                String clientId = "";
                for (Installation installationInfo : selectedInstallation) {
                    // Finds the name and client id of the installation that matches the returned
                    // id. If none matches, both stay empty, and setInstallationDetail then prefers
                    // inst.client_id when it is present.
                    if (installationInfo.realmGet$id() == dashboardDTO.params[0].installation_id) {
                        installationName = installationInfo.realmGet$name();
                        clientId = installationInfo.getClientId();
                        break;
                    }
                }

                SubcribeService subcribeService = new SubcribeService();
                // The subscribed services come from SubcribeService for that installation id. A
                // null list aborts the redraw, while an empty list falls through to the empty-view
                // branch below.
                List<SubcribeServiceInfo> mSubcribeServiceList = subcribeService.GetSubcribeServicesList(dashboardDTO.params[0].installation_id);
                if (mSubcribeServiceList == null)
                    return;

                CurrentStatusDTO currentStatusDTO = setInstallationDetail(
                        dashboardDTO.params[0],
                        mSubcribeServiceList,
                        dashboardDTO.params[0].installation_id,
                        installationName,
                        clientId
                );

                // statusList always keeps just this one DTO, so MQTT messages are matched only
                // against the current installation.
                if (currentStatusDTO != null && mSubcribeServiceList.size() > 0) {
                    statusList.clear();
                    statusList.add(currentStatusDTO);

                    containerll.setVisibility(View.VISIBLE);
                    empty_view.setVisibility(View.GONE);
                    populateUI_Adaptor(currentStatusDTO, getContext());
                } else {
                    containerll.setVisibility(View.GONE);
                    empty_view.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(String error) {
                showInfoAlert(error, null);
            }
        });
    }

    /**
     * Re-reads the selection and calls fetchModes, which ends in bindUI. It then subscribes again
     * to the topics gathered so far and to the installation-update topic, because onDetach and
     * onDestroy may have unsubscribed them.
     */
    @Override
    public void onResume() {
        super.onResume();
        ALLogger.info("House","House is Visible "+this.isVisible());
        activity.getNameOfInstallation();
        refreshUIandTitle();
        fetchModes();
        if (mqttSubscribedTopic != null && !mqttSubscribedTopic.isEmpty() && activity != null) {
            ((Dashboard) getActivity()).subscribeMqttMessage(mqttSubscribedTopic.toArray(new String[mqttSubscribedTopic.size()]));
        }
        if (activity.installation_Update_Topic != null && !activity.installation_Update_Topic.isEmpty()) {
            ((Dashboard) getActivity()).subscribeMqttMessage(new String[]{activity.installation_Update_Topic});
        }
    }

    /**
     * Builds the status DTO for one dashboard detail and collects the MQTT topics for each
     * subscribed service: 1 comfort, 2 home occupancy, 4 carer attendance, and other ids add
     * nothing. It returns null when inst is null, and in that case nothing is subscribed.
     */
    public CurrentStatusDTO setInstallationDetail(DashboardDTO.DashboardDetail inst, List<SubcribeServiceInfo> mSubcribeServiceList, int installationId, String installationName, String clientId) {
        List<String> subscribedTopicList = new ArrayList<>();
        CurrentStatusDTO currentStatusDTO = new CurrentStatusDTO();
        currentStatusDTO.installation_id = installationId;
        if (inst == null)
            return null;
        currentStatusDTO.subscribedServices = mSubcribeServiceList;
        // The client id in the dashboard detail is preferred. The one taken from the local
        // installation is used only when that is null, and it becomes the first segment of every
        // topic built below.
        currentStatusDTO.client_id = inst.client_id != null ? inst.client_id : clientId;

        for (SubcribeServiceInfo serviceInfo : mSubcribeServiceList) {

            switch (serviceInfo.realmGet$service_id()) {
                case 1: // comfort

                    // Comfort values are filled only when the DTO already has a comfort object.
                    // With no temperature functions the comfort object is set to null, which hides
                    // the comfort card.
                    if (inst.temprature_functions != null && inst.temprature_functions.length > 0) {

                        for (InstallationDetails.InstallationInformation.Function function : inst.temprature_functions) {
                            if (currentStatusDTO.comfort != null) {
                                if (function.values != null) {
                                    for (InstallationDetails.InstallationInformation.Value value : function.values) {
                                        // Value ids are matched by case-insensitive substring, so
                                        // any id that contains air_temperature counts. Its read
                                        // topic, given by the server, is stored and subscribed.
                                        if (value.value_id.toLowerCase().contains("air_temperature")) {
                                            // An empty or missing value keeps the previous air
                                            // temperature. A non-numeric string throws from
                                            // Float.parseFloat.
                                            if (value.valuecontainer.value != null && !value.valuecontainer.value.isEmpty())
                                                currentStatusDTO.comfort.air_temperature = Float.parseFloat(value.valuecontainer.value);
                                            currentStatusDTO.comfort.air_temperature_read = value.read;
                                            currentStatusDTO.comfort.temperature_unit = value.format;
                                            subscribedTopicList.add(value.read);
                                        }
                                        if (value.value_id.toLowerCase().contains("heating_sp")) {
                                            if (value.valuecontainer.value != null && !value.valuecontainer.value.isEmpty())
                                                currentStatusDTO.comfort.set_point = Float.parseFloat(value.valuecontainer.value);
                                            // The set-point topics are built from the client id
                                            // rather than read from the value. For client id abc
                                            // this gives read abc/obj/comfort/sp and write
                                            // abc/set/obj/comfort/sp.
                                            subscribedTopicList.add(currentStatusDTO.client_id + "/obj/comfort/sp");
                                            currentStatusDTO.comfort.set_point_read = currentStatusDTO.client_id + "/obj/comfort/sp";
                                            currentStatusDTO.comfort.set_point_write = currentStatusDTO.client_id + "/set/obj/comfort/sp";
                                            subscribedTopicList.add(currentStatusDTO.client_id + "/obj/comfort/mode");
                                        }
                                    }
                                }
                                // The mode starts as "NA" with id 0 until a message on the mode
                                // topic supplies the real mode.
                                currentStatusDTO.comfort.mode_read = currentStatusDTO.client_id + "/obj/comfort/mode";
                                currentStatusDTO.comfort.mode = "NA";
                                currentStatusDTO.comfort.modeId = 0;
                            }
                        }
                    } else {
                        currentStatusDTO.comfort = null;
                    }
                    break;
                case 2: // home occupancy
                    // Without a client id, the "+" wildcard subscribes to the home status topic of
                    // every client, although onMqttMessageReceived only accepts topics that start
                    // with a non-null client id.
                    if (inst.client_id != null)
                        subscribedTopicList.add(inst.client_id + "/" + com.lorbevan.alcarerapp.sdk.common.Helpers.Constants.HOME_STATUS_TOPIC);
                    else
                        subscribedTopicList.add("+/" + com.lorbevan.alcarerapp.sdk.common.Helpers.Constants.HOME_STATUS_TOPIC);
                    break;

                case 4: // carer attendance
                    // The dashboard's carer attendance entries replace whatever the DTO's qca list
                    // held before.
                    if (inst.carer_attendance != null) {
                        currentStatusDTO.qca.clear();
                        currentStatusDTO.qca.addAll(Arrays.asList(inst.carer_attendance));
                    }
                    if (inst.client_id != null)
                        subscribedTopicList.add(inst.client_id + "/set/obj/house/hemma/pipo");
                    else
                        subscribedTopicList.add("+/set/obj/house/hemma/pipo");
                    break;

                default:
                    break;

            }
        }

        // Topics are recorded for later resubscription only when the subscribe call was made, that
        // is, when the fragment is attached to an activity.
        if (!subscribedTopicList.isEmpty() && getActivity() != null) {
            ((Dashboard) getActivity()).subscribeMqttMessage(subscribedTopicList.toArray(new String[subscribedTopicList.size()]));
            mqttSubscribedTopic.addAll(subscribedTopicList);
        }

        return currentStatusDTO;

    }

    /**
     * Loads sleep summaries for the current installation into the view pager, padded to one page
     * per day for the past 30 days. It depends on selectedInstallation being non-empty for the
     * timezone.
     */
    public void GetSleepSummary(){
        DashboardController dashboardController = new DashboardController(getContext());
        dashboardController.GetSleepSummary(getTheInstallationId(), new IActionCallback() {
            @Override
            public void onSuccess(Object object) {
                sleepSummaryDTO = (SleepStatusDTO) object;
                // updatesDates is the same list as params, so the placeholders are appended to the
                // DTO's own list.
                if(sleepSummaryDTO.params!=null && sleepSummaryDTO.params.size()>0){
                    List<SleepSummaryInfo> updatesDates = sleepSummaryDTO.params;
                    List<String> dates = new ArrayList<String>();
                    for (SleepSummaryInfo sleepSummary: sleepSummaryDTO.params) {
                        dates.add(sleepSummary.sleep_date);
                    }
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                    Calendar c= Calendar.getInstance();
                    c.add(Calendar.DAY_OF_MONTH, -31);
                    // fill in placeholder entries for the past days without a sleep summary
                    for(int i=1; i <31; i++){
                        // Each pass checks the day i days back, from yesterday to 30 days ago. If
                        // only yesterday has a summary, this adds 29 placeholder entries, for days
                        // 2 to 30 back.
                        Calendar cal = Calendar.getInstance();
                        cal.add(Calendar.DAY_OF_MONTH, -i);
                        String tempDateBinding = formatter.format(cal.getTime());
                        // Dates are compared as yyyy-MM-dd strings, so a summary whose date uses
                        // another format would not stop a placeholder being added for that day.
                        if( !dates.contains(tempDateBinding)) {
                            updatesDates.add(new SleepSummaryInfo(tempDateBinding, true));
                        }
                    }
                    // Sorting oldest first means the last page is the most recent day.
                    Collections.sort(updatesDates, byDate);

                    swipAdapter  = new SwipAdapter(getContext(), updatesDates, viewPager,selectedInstallation.get(0).realmGet$timezone());
                    viewPager.setAdapter(swipAdapter);
                    // Opens the pager on the newest day, which is the last index after the
                    // ascending sort.
                    viewPager.setCurrentItem(updatesDates.size() - 1);
                }else{
                    // With no summaries at all, the adapter gets a single placeholder for
                    // yesterday.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                    Calendar c= Calendar.getInstance();
                    c.add(Calendar.DAY_OF_MONTH, -1);
                    String tempDateBinding = formatter.format(c.getTime());
                    swipAdapter  = new SwipAdapter(getContext(), new SleepSummaryInfo(tempDateBinding, true), viewPager,selectedInstallation.get(0).realmGet$timezone());
                    viewPager.setAdapter(swipAdapter);
                }
                clSleep.setVisibility(View.VISIBLE);
            }
            @Override
            public void onFailure(String error) {
                showInfoAlert(error, null);
            }
        });
    }

    /**
     * Adds one checkable item per installation. Each item uses the installation id as its item id,
     * which onOptionsItemSelected matches later. The item for the installation held in
     * ALApplicationContext starts checked.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        if (activity.installationList != null && !activity.installationList.isEmpty()) {
            int order = 0;
            for (Installation installationInfo : activity.installationList) {
                MenuItem item = menu.add(R.id.installations_group, installationInfo.realmGet$id(), order, installationInfo.realmGet$name());
                if (ALApplicationContext.getInstance().getInstallationId() == installationInfo.realmGet$id())
                    item.setChecked(true);
                order++;
            }
        }
        // Exclusive checking makes the installation items behave as radio buttons, so checking one
        // clears the others.
        menu.setGroupCheckable(R.id.installations_group, true, true);
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_dashboard, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * An item whose id matches an installation id makes that installation current: it is stored in
     * ALApplicationContext, shown as the title, put in the selection and reloaded through
     * fetchModes. Any other item goes only to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        for (Installation installationInfo : activity.installationList) {
            if (item.getItemId() == installationInfo.realmGet$id()) {
                ALApplicationContext.getInstance().setInstallationId(installationInfo.realmGet$id());

                // A null name becomes an empty title instead of a null string.
                installationName = (installationInfo.realmGet$name() != null) ? installationInfo.realmGet$name() : "";
                if (isVisible()) setTitle(installationName);

                selectedInstallation.clear();
                selectedInstallation.add(installationInfo);
                item.setChecked(true);
                fetchModes();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Routes each message to the single status DTO when the first topic segment equals its client
     * id, ignoring case; abc/obj/comfort/sp matches client abc. Each subscribed service then
     * checks its own topic. A single redraw per DTO follows when any handler set isNotifyChange.
     */
    @Override
    public void onMqttMessageReceived(String topic, String message) {
        try {
            for (CurrentStatusDTO statusDTO : statusList) {
                if (statusDTO.client_id == null || !statusDTO.client_id.equalsIgnoreCase(topic.split("/")[0]))
                    continue;
                for (SubcribeServiceInfo serviceInfo : statusDTO.subscribedServices) {
                    switch (serviceInfo.realmGet$service_id()) {
                        case 1: // comfort
                            if (statusDTO.comfort != null) {
                                // The air temperature topic only updates the reading. It is not an
                                // echo, so the pending timeout is left running.
                                if (topic.equalsIgnoreCase(statusDTO.comfort.air_temperature_read)) {
                                    TemperatureData temperatureData = new Gson().fromJson(message, TemperatureData.class);
                                    statusDTO.comfort.air_temperature = temperatureData.value;
                                    isNotifyChange = true;
                                }
                                // A set-point message is taken as the device's echo of a
                                // temperature change, so it cancels the timeout and hides the
                                // progress indicator.
                                if (topic.equalsIgnoreCase(statusDTO.comfort.set_point_read)) {
                                    TemperatureData temperatureData = new Gson().fromJson(message, TemperatureData.class);
                                    statusDTO.comfort.set_point = temperatureData.value;
                                    stopTimeoutHandler();
                                    isNotifyChange = true;
                                }
                                // A mode message also ends any pending timeout. Its numeric value
                                // is turned into a mode name from the stored mode list for the
                                // selected installation, and the displayed mode is left as it was
                                // when no stored mode matches.
                                if (topic.equalsIgnoreCase(statusDTO.comfort.mode_read)) {
                                    ComfortModes comfortModes = new Gson().fromJson(message, ComfortModes.class);
                                    stopTimeoutHandler();
                                    isNotifyChange = true;
                                    if (selectedInstallation != null && !selectedInstallation.isEmpty() && selectedInstallation.size() > 0) {
                                        ModesInfo modesInfo = new CarerMode().GetModeBasedOnModeIdandInstallationid(comfortModes.value, selectedInstallation.get(0).realmGet$id());
                                        if (modesInfo != null) {
                                            statusDTO.comfort.mode = modesInfo.realmGet$mode();
                                            statusDTO.comfort.modeId = comfortModes.value;
                                        }
                                    }
                                }
                            }
                            break;
                        case 2: // home occupancy
                            // The expected topic is rebuilt from the client id. A message that
                            // reached the fragment through the wildcard subscription is ignored
                            // here.
                            String status_topic = statusDTO.client_id + "/" + com.lorbevan.alcarerapp.sdk.common.Helpers.Constants.HOME_STATUS_TOPIC;
                            if (status_topic.equalsIgnoreCase(topic)) {
                                UserPresenceDTO userPresence = new Gson().fromJson(message, UserPresenceDTO.class);
                                // HOME_STATUS_OCCUPIED gives IN HOME, and every other value gives
                                // AWAY.
                                if (userPresence.value == com.lorbevan.alcarerapp.sdk.common.Helpers.Constants.HOME_STATUS_OCCUPIED)
                                     tvUserStatus.setText("IN HOME");
                                else tvUserStatus.setText("AWAY");

                                isNotifyChange = true;
                                // Reloads the occupancy list now. The redraw that follows sees
                                // isNotifyChange and skips a second load.
                                bindUserOccupancy();
                            }
                            break;
                        case 4: // carer attendance
                            if (statusDTO.qca != null) {
                                String qcaTopic = statusDTO.client_id + "/set/obj/house/hemma/pipo";
                                if (qcaTopic.equalsIgnoreCase(topic)) {
                                    Gson gson = new Gson();
                                    // The attendance message carries the user id, an in or out
                                    // value and a timestamp. The carer's name needs an extra user
                                    // lookup, so the list is changed inside that callback.
                                    final CarerAttendance pipo = gson.fromJson(message, CarerAttendance.class);
                                    final UserDetailController userDetailController = new UserDetailController(getContext());
                                    // The callback runs after the outer redraw has already
                                    // happened, so it calls populateUI_Adaptor itself once the row
                                    // is updated.
                                    userDetailController.getUserDetails(new int[]{pipo.user_id}, new IActionCallback() {
                                        @Override
                                        public void onSuccess(Object object) {
                                            UserDetails userDetails = (UserDetails) object;
                                            // a check-out with no visit listed yet gets a row of its own
                                            if (pipo.value == 1 || statusDTO.qca.isEmpty()) {
                                                // A check-in, value 1, adds a new top row. From two
                                                // entries up the oldest is dropped: [A, B] becomes
                                                // [new, A, B] and then, after remove(2), [new, A]. A
                                                // one-entry list grows to two.
                                                if (statusDTO.qca.size() > 1) {
                                                    statusDTO.qca.add(0, new QCADTO());
                                                    statusDTO.qca.remove(2);
                                                } else {
                                                    statusDTO.qca.add(0, new QCADTO());
                                                }
                                            }
                                            // The row is filled only when the lookup returned a
                                            // user. Without a user, a row inserted above stays
                                            // blank.
                                            if (userDetails != null && userDetails.params != null && userDetails.params.length > 0) {
                                                statusDTO.qca.get(0).name = userDetails.params[0].firstname + " " + userDetails.params[0].lastname;
                                                // A check-in sets the in time and resets the out
                                                // time to 0. A check-out sets only the out time of
                                                // the top row.
                                                if (pipo.value == 1) {
                                                    statusDTO.qca.get(0).in_time = pipo.timestamp;
                                                    statusDTO.qca.get(0).out_time = 0;
                                                } else {
                                                    statusDTO.qca.get(0).out_time = pipo.timestamp;
                                                }
                                                isNotifyChange = true;
                                                populateUI_Adaptor(statusDTO, getContext());
                                            }
                                        }

                                        @Override
                                        public void onFailure(String error) {
                                            ALLogger.error(TAG, error);
                                        }
                                    });
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                // The flag is cleared inside populateUI_Adaptor, so a later DTO or message does
                // not redraw unless its own handler sets it again.
                if (isNotifyChange)
                    populateUI_Adaptor(statusDTO, getContext());
            }
            // Installation update notices are checked on every message, even when no status DTO
            // matched its client id.
            if (activity.installation_Update_Topic != null && topic.contains("cmd/user/installation/updated/" + new TokenHelper().retrieveLoginUserID())) {
                updateTheActivity();
            }
        } catch (Exception ex) {
            // Any failure, such as malformed JSON or a missing field, is only logged and the
            // message is dropped.
            ALLogger.error(TAG, ex.getMessage());
        }
    }

    /**
     * Subscribes again to the stored topics and the update topic after the MQTT client connects,
     * as long as the fragment is attached.
     */
    @Override
    public void onMqttConnected() {
        if (mqttSubscribedTopic != null && !mqttSubscribedTopic.isEmpty() && getActivity() != null) {
            ((Dashboard) getActivity()).subscribeMqttMessage(mqttSubscribedTopic.toArray(new String[mqttSubscribedTopic.size()]));
        }
        if (getActivity() != null && activity.installation_Update_Topic != null && !activity.installation_Update_Topic.isEmpty()) {
            ((Dashboard) getActivity()).subscribeMqttMessage(new String[]{activity.installation_Update_Topic});
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Unsubscribes while getActivity still returns the Dashboard, which is why super.onDetach runs
     * last. It removes any pending timeout message and drops the handler, so a late timeout cannot
     * show an error after detach.
     */
    @Override
    public void onDetach() {
        if (mqttSubscribedTopic != null && !mqttSubscribedTopic.isEmpty() && getActivity() != null) {
            ((Dashboard) getActivity()).unSubscribeMqttMessage(mqttSubscribedTopic.toArray(new String[mqttSubscribedTopic.size()]));
        }
        if (getActivity() != null && activity.installation_Update_Topic != null && !activity.installation_Update_Topic.isEmpty()) {
            ((Dashboard) getActivity()).unSubscribeMqttMessage(new String[]{activity.installation_Update_Topic});
        }
        if (timeoutHandler != null) {
            timeoutHandler.removeMessages(5);
            timeoutHandler = null;
        }
        super.onDetach();
    }

    /**
     * Unsubscribes the same topics again when the fragment is destroyed. This call checks the
     * topic list but not whether the fragment is still attached.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mqttSubscribedTopic != null && !mqttSubscribedTopic.isEmpty()) {
            ((Dashboard) getActivity()).unSubscribeMqttMessage(mqttSubscribedTopic.toArray(new String[mqttSubscribedTopic.size()]));
        }
        if (activity != null && activity.installation_Update_Topic != null && !activity.installation_Update_Topic.isEmpty()) {
            ((Dashboard) getActivity()).unSubscribeMqttMessage(new String[]{activity.installation_Update_Topic});
        }
    }

    /*
        Adaptor Specific Code Block
     */
    public void populateUI_Adaptor(CurrentStatusDTO statusDTO, Context mContext) {
        // Set only when an MQTT update redraws the cards: the occupancy and sleep requests are then not re-sent
        boolean isMqttUpdate = isNotifyChange;
        // Draws every card for the given DTO. It first hides all four cards, so only the services
        // subscribed now show again. Clearing the flag here makes the next call without an MQTT
        // update fetch occupancy and sleep data again.
        isNotifyChange = false;
        CLComfort.setVisibility(View.GONE);
        clSleep.setVisibility(View.GONE);
        CLQCA.setVisibility(View.GONE);
        CLUserPresence.setVisibility(View.GONE);
        // With no DTO or no services the cards stay hidden. Unlike bindUI, this does not switch to
        // the empty view.
        if (statusDTO == null || statusDTO.subscribedServices.size() <= 0) return;

        for (SubcribeServiceInfo serviceInfo : statusDTO.subscribedServices) {
            // The access right is read for each service from the installation with this DTO's id.
            // A missing installation keeps the previous isAccess value.
            List<Installation> installationList = new InstallationManager().GetInstallationList(new Integer[]{statusDTO.installation_id});
            if (installationList != null) {
                if (installationList.size() > 0) {
                    isAccess = installationList.get(0).getAccessRight();
                }
            }
            // Service ids match those in setInstallationDetail, plus id 3 for sleep quality, which
            // adds no MQTT topic.
            switch (serviceInfo.realmGet$service_id()) {
                case 1: // comfort
                    if (statusDTO.comfort != null) {
                        CLComfort.setVisibility(View.VISIBLE);
                        // A missing mode or "NA" shows NA. Any other name is shown in camel case.
                        tvCurrentMode.setText((statusDTO.comfort.mode != null && !statusDTO.comfort.mode.equalsIgnoreCase("NA")) ? toCamelCase(statusDTO.comfort.mode) : "NA".toUpperCase());
                        // Without a temperature unit both readings show "-", even when numbers
                        // have arrived.
                        tvActualTemp_value.setText(statusDTO.comfort.temperature_unit != null ? Float.toString(statusDTO.comfort.air_temperature) + " " + statusDTO.comfort.temperature_unit : "-");
                        tvCurrentTemp.setText(statusDTO.comfort.temperature_unit != null ? Float.toString(statusDTO.comfort.set_point) + " " + statusDTO.comfort.temperature_unit : "-");
                        // mode id 1 is the away mode
                        if (statusDTO.comfort.modeId == 1) {
                            // The away banner's cancel button reads the away schedules first. If
                            // the controller then holds a view model, the schedule is deleted
                            // before the mode message is published. Otherwise the message is
                            // published at once.
                            awayModeMessage.setVisibility(View.VISIBLE);
                            awayModeCancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showProgress();
                                    AwayModeController controller = new AwayModeController(mContext);
                                    controller.getAwaySchedules(statusDTO.installation_id, new IActionCallback() {
                                        @Override
                                        public void onSuccess(Object object) {
                                            hideProgress();
                                            if (controller.getViewModel() != null) {
                                                IActionCallback callback = new IActionCallback() {
                                                    @Override
                                                    public void onSuccess(Object object) {
                                                        // The mode change message carries status 0, value 1
                                                        // and the login user id, and goes to the client's
                                                        // set/obj/comfort/mode topic.
                                                        ModeChangeMessage message = new ModeChangeMessage();
                                                        message.status = 0;
                                                        message.userId = new TokenHelper().retrieveLoginUserID();
                                                        message.value = 1;
                                                        ((Dashboard) mContext).publishMqttMessage(statusDTO.client_id + "/set/obj/comfort/mode", new Gson().toJson(message, ModeChangeMessage.class), false, 2);
                                                    }

                                                    @Override
                                                    public void onFailure(String error) {
                                                        showInfoAlert(error, null);
                                                    }
                                                };
                                                controller.deleteSchedule(callback, selectedInstallation.get(0));
                                            } else {
                                                ModeChangeMessage message = new ModeChangeMessage();
                                                message.status = 0;
                                                message.userId = new TokenHelper().retrieveLoginUserID();
                                                message.value = 1;
                                                ((Dashboard) mContext).publishMqttMessage(statusDTO.client_id + "/set/obj/comfort/mode", new Gson().toJson(message, ModeChangeMessage.class), false, 2);
                                            }
                                        }

                                        @Override
                                        public void onFailure(String error) {
                                            showInfoAlert(error, null);
                                        }
                                    });

                                }
                            });
                        } else {
                            awayModeMessage.setVisibility(View.GONE);
                        }
                        // The listeners are set again on every redraw, so each click uses the
                        // latest DTO. A user without access gets no dialog.
                        btnChangemode.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(isAccess)
                                showModesPopup(mContext, statusDTO);
                            }
                        });

                        CLComfortTemperature.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(isAccess)
                                    showTemperatureChangePopup(mContext, statusDTO);
                            }
                        });
                    }
                    break;
                case 2: // home occupancy
                    // The report link opens the full occupancy report. The card's own list is
                    // loaded by bindUserOccupancy.
                    CLUserPresence.setVisibility(View.VISIBLE);
                    tv_home_occupancy_report.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent userPresenceIntent = new Intent(mContext, HomeOccupancyReport.class);
                            startActivity(userPresenceIntent);
                        }
                    });
                    // After an MQTT status message the occupancy list was already reloaded by the
                    // handler, so it is not requested twice.
                    if (!isMqttUpdate) bindUserOccupancy();
                    break;
                case 4: // carer attendance
                    final ArrayList<QCADTO> arrQCADTO = new ArrayList<>();
                    CLQCA.setVisibility(View.VISIBLE);
                    tv_more.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent in_attendancereport = new Intent(mContext, attendanceReport.class);
                            startActivity(in_attendancereport);
                        }
                    });
                    // Users with the carer role do not see the attendance report link.
                    String role = new TokenHelper().retrieveLoginRole();
                    if (role.equals("carer")) {
                        tv_more.setVisibility(View.GONE);
                    } else {
                        tv_more.setVisibility(View.VISIBLE);
                    }
                    // The visits are copied into a new list for the adapter. The list view's
                    // height is then set from its rows so that it can expand inside the page.
                    if (statusDTO.qca != null && statusDTO.qca.size() > 0) {
                        arrQCADTO.addAll(statusDTO.qca);
                        if (arrQCADTO.size() > 0) {
                            carer_visit_adaptor carer_visit_adaptor = new carer_visit_adaptor(getActivity(), arrQCADTO, selectedInstallation.get(0).realmGet$timezone());
                            lvCarerVisits.setAdapter(carer_visit_adaptor);
                        }
                        setListViewHeightBasedOnChildren(lvCarerVisits);
                    } else {
                        // With no visits the adapter gets one blank entry, which keeps the card
                        // showing a row.
                        arrQCADTO.add(new QCADTO());
                        carer_visit_adaptor carer_visit_adaptor = new carer_visit_adaptor(getActivity(), arrQCADTO, selectedInstallation.get(0).realmGet$timezone());
                        lvCarerVisits.setAdapter(carer_visit_adaptor);

                    }
                    break;
                case 3: // sleep quality

                    // A normal redraw always re-fetches sleep data. An MQTT redraw keeps the
                    // existing pager and only shows the card again, unless no adapter was ever
                    // created.
                    if (!isMqttUpdate || swipAdapter == null) GetSleepSummary();
                    else clSleep.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }

    }


    /**
     * Shows the stored modes as a single-choice list with the current mode preselected, and
     * publishes the chosen mode id to the client's mode set topic. It does nothing when the mode
     * is null or no modes are stored.
     */
    public synchronized void showModesPopup(Context mContext, CurrentStatusDTO statusDTO) {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Select mode");
        if (statusDTO.comfort.mode != null) {
            int iCurrentMode = statusDTO.comfort.modeId;
            CarerMode carerMode = new CarerMode();
            final List<ModesInfo> arrModesInfo = carerMode.GetModesList();
            if (arrModesInfo != null && !arrModesInfo.isEmpty()) {
                String[] modeNamesArray = new String[arrModesInfo.size()];
                // The preselected position is the current id minus the first listed id, which is
                // correct only when ids rise by one in list order. With ids 1, 2, 3 and current
                // mode 2, position 1 is checked. An unknown mode, id 0, selects the first mode.
                int firstMode = 1;
                for (int i = 0; i < arrModesInfo.size(); i++) {
                    modeNamesArray[i] = arrModesInfo.get(i).realmGet$mode();
                    if (i == 0) {
                        firstMode = arrModesInfo.get(i).realmGet$mode_id();
                        if (iCurrentMode == 0)
                            iCurrentMode = arrModesInfo.get(i).realmGet$mode_id();
                    }
                }
                builder.setSingleChoiceItems(modeNamesArray, iCurrentMode - firstMode, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                selectedMode = which;
                            }
                        }
                );
                builder.setPositiveButton(R.string.action_change, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AlertDialog alertDialog = (AlertDialog) dialog;
                                ListView list = alertDialog.getListView();
                                int checkedItemPosition = list.getCheckedItemPosition();
                                // The id is taken from the list's checked position, not from
                                // selectedMode. A position that is not in the list makes get throw
                                // here.
                                selectedMode = arrModesInfo.get(checkedItemPosition).realmGet$mode_id();
                                // The timeout is started before publishing, so an echo on the mode
                                // topic can always cancel it.
                                pendingMsgId = 1;
                                startTimeoutHandler();
                                ((Dashboard) mContext).publishMqttMessage(statusDTO.client_id + "/set/obj/comfort/mode", "{\"value\":" + selectedMode + ",\"userId\":" + new TokenHelper().retrieveLoginUserID() + "}", false, 2);
                            }
                        }
                );
                // Cancel only closes the dialog and nothing is published.
                builder.setNegativeButton(R.string.action_cancel, null);
                AlertDialog dialog = builder.create();
                // Touching outside the dialog does not close it, so it can only be left through
                // Change or Cancel.
                dialog.setCanceledOnTouchOutside(false);
                if (!dialog.isShowing())
                    dialog.show();
            }

        }
    }

    /**
     * Opens a seek-bar dialog for the target temperature limited to the installation's min and
     * max. It publishes the chosen value to the set-point write topic and awaits its echo through
     * the timeout.
     */
    public synchronized void showTemperatureChangePopup(Context mContext, CurrentStatusDTO statusDTO) {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        LayoutInflater inflater = ((Dashboard) mContext).getLayoutInflater();
        View v = inflater.inflate(R.layout.change_target_temperature, null);
        final SeekBar seekBar = (SeekBar) v.findViewById(R.id.seek_mode_heating);
        final TextView tvTargetTempValue = (TextView) v.findViewById(R.id.tv_target_temp_value);
        ImageView imageView = (ImageView) v.findViewById(R.id.image_heat_icon);
        imageView.setColorFilter(ResourcesCompat.getColor(mContext.getResources(), R.color.colorPrimary, null));
        imageView.invalidate();

        final int mintemp = selectedInstallation.get(0).realmGet$minTemp();
        final int maxTemp = selectedInstallation.get(0).realmGet$maxTemp();

        // The bar covers (max - min) * 2 half-degree steps. With min 10 and max 30 that is 40
        // steps.
        seekBar.setMax(((maxTemp - mintemp) * (int) multiplier));
        // A set point below the range puts the bar at 0 and shows the minimum.
        if (statusDTO.comfort.set_point < mintemp) {
            setPoint = 0;
            tvTargetTempValue.setText(mintemp + " " + statusDTO.comfort.temperature_unit);
        } else if (statusDTO.comfort.set_point > maxTemp) {
            // A set point above the range puts the bar at the end and shows the maximum. With min
            // 10 and max 30, a set point of 35 gives progress 40 and shows 30.
            setPoint = (maxTemp - mintemp);
            tvTargetTempValue.setText(maxTemp + " " + statusDTO.comfort.temperature_unit);
        } else {
            // A set point inside the range is stored as its offset from min. With min 10, a set
            // point of 21.5 gives offset 11.5 and progress 23.
            setPoint = statusDTO.comfort.set_point - mintemp;
            tvTargetTempValue.setText(Float.toString(statusDTO.comfort.set_point) + " " + statusDTO.comfort.temperature_unit);
        }
        seekBar.setProgress((int) (setPoint * multiplier));
        // tempCurrent starts at the shown value, so pressing OK without moving the bar resends the
        // current or clamped set point.
        tempCurrent = setPoint + mintemp;
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                synchronized (CurrentStatus.this) {
                    // Progress is turned back into degrees as min + progress / 2. The float
                    // division keeps the half degrees, so progress 23 gives 21.5 when min is 10.
                    tempCurrent = mintemp + progressValue / multiplier;
                    tvTargetTempValue.setText(Float.toString(tempCurrent) + " " + statusDTO.comfort.temperature_unit);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        builder.setView(v);
        builder.setTitle("Change target temperature");
        // The positive button needs a listener so that it is created. Its real handler is attached
        // after show(), so a click no longer closes the dialog by itself.
        builder.setPositiveButton(mContext.getString(R.string.action_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
            }
        });
        builder.setNegativeButton(mContext.getString(R.string.action_cancel), null);
        final AlertDialog temperatureChangeDialog = builder.create();
        // The dialog is shown only when a temperature unit is known. Otherwise the method returns
        // without any UI.
        if (!temperatureChangeDialog.isShowing() && statusDTO.comfort.temperature_unit != null) {
            temperatureChangeDialog.show();
            temperatureChangeDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A target below 17 degrees asks for confirmation first. Yes publishes and
                    // closes the dialog, while No leaves it open for another choice.
                    if (tempCurrent < 17.0) {
                        showAlert(getString(R.string.WARNING), getString(R.string.LOW_TEMPERATURE_WARNING),"Yes", "No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // pendingMsgId 2 makes a timeout report the temperature error
                                // text.
                                pendingMsgId = 2;
                                startTimeoutHandler();
                                ((Dashboard) mContext).publishMqttMessage(statusDTO.comfort.set_point_write, "{\"value\":" + tempCurrent + ",\"userId\":" + new TokenHelper().retrieveLoginUserID() + "}", false, 2);
                                temperatureChangeDialog.dismiss();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }, null, false);
                    } else {
                        // Targets of 17 degrees or more are published straight away with the login
                        // user id, and the dialog is closed.
                        pendingMsgId = 2;
                        startTimeoutHandler();
                        ((Dashboard) mContext).publishMqttMessage(statusDTO.comfort.set_point_write, "{\"value\":" + tempCurrent + ",\"userId\":" + new TokenHelper().retrieveLoginUserID() + "}", false, 2);
                        temperatureChangeDialog.dismiss();
                    }
                }
            });
        }
    }

    /*
        Helper method Block
     */

    private void fetchModes() {
        // Needs a selection. It fetches the modes for the selected installation, stores them
        // through CarerMode and only then calls bindUI, so the mode lookups in the MQTT handler
        // and the mode dialog find the new list.
        if (selectedInstallation == null || selectedInstallation.size() <= 0) return;
        ModeController modeController = new ModeController(getContext());
        modeController.GetModes(selectedInstallation.get(0).realmGet$id(), new IActionCallback() {
            @Override
            public void onSuccess(Object object) {
                ModeDTO modeDTO = (ModeDTO) object;
                // bindUI runs only after the save succeeds. A failed save shows the error and
                // leaves the cards as they were.
                new CarerMode().SaveModeList(modeDTO, new IActionCallback() {
                    @Override
                    public void onSuccess(Object object) {
                        bindUI();
                    }

                    @Override
                    public void onFailure(String error) {
                        showInfoAlert(error, null);
                    }
                });
            }

            @Override
            public void onFailure(String error) {
                showInfoAlert(error, null);
            }
        });
    }

    /**
     * Called when an installation-update notice arrives. It reloads the installations, rebuilds
     * the selection and title, rebuilds the options menu and then fetches the modes, which redraws
     * the cards.
     */
    public void updateTheActivity() {
        activity.getUpdatedInstallation(new IActionCallback() {
            @Override
            public void onSuccess(Object object) {
                activity.getNameOfInstallation();
                selectedInstallation.clear();
                if (activity.selectedInstallation_Menu != null && (activity.selectedInstallation_Menu.realmGet$name() != null && !activity.selectedInstallation_Menu.realmGet$name().isEmpty())) {
                    selectedInstallation.add(activity.selectedInstallation_Menu);
                    if (isVisible())
                        setTitle(activity.selectedInstallation_Menu.realmGet$name());
                }
                // Invalidating the menu makes onCreateOptionsMenu run again, so renamed, added or
                // removed installations appear in the list.
                activity.invalidateOptionsMenu();
                fetchModes();
            }

            @Override
            public void onFailure(String error) {
                showInfoAlert(error, null);
            }
        });
    }

    /**
     * Shows progress and schedules message 5 for ten seconds later. Any earlier pending message is
     * removed first, so only the latest publish can time out.
     */
    private void startTimeoutHandler() {
        showProgress();
        if (timeoutHandler != null) {
            if (timeoutHandler.hasMessages(5))
                timeoutHandler.removeMessages(5);
            // The message is obtained from this handler, so its target is set and it is delivered
            // to this handler's callback.
            Message message = timeoutHandler.obtainMessage(5);
            timeoutHandler.sendMessageDelayed(message, 10000L);
        }
    }

    /**
     * Hides progress and clears pendingMsgId. Even a message already delivered then finds nothing
     * pending and shows no error.
     */
    private void stopTimeoutHandler() {
        hideProgress();
        pendingMsgId = 0;
        if (timeoutHandler != null) {
            if (timeoutHandler.hasMessages(5))
                timeoutHandler.removeMessages(5);
        }
    }

    /**
     * Loads occupancy records from now to the same time tomorrow for the current installation and
     * shows them as pairs in the presence list.
     */
    private void bindUserOccupancy() {
        Calendar minCal = Calendar.getInstance();
        Calendar maxCal = Calendar.getInstance();
        maxCal.add(Calendar.DATE,1);
        DashboardController dashboardController = new DashboardController(getContext());
        dashboardController.GetUserHomeOccupancyDetails(getTheInstallationId(),minCal.getTime(),maxCal.getTime(),new IActionCallback() {
            @Override
            public void onSuccess(Object object) {
                HomeOccupancyDTO homeOccupancyDTO = (HomeOccupancyDTO) object;
                List<Map.Entry<HomeOccupancyDTO.HomeOccupancyRecord, HomeOccupancyDTO.HomeOccupancyRecord>> consolidatedList = new ArrayList<>();
                if (homeOccupancyDTO.params != null && homeOccupancyDTO.params.size() > 0) {
                    // Records are paired by HomeOccupancyRecord.Sort before the adapter gets them.
                    consolidatedList = HomeOccupancyDTO.HomeOccupancyRecord.Sort(homeOccupancyDTO.params, 2);
                    UserPresenceAdapter userPresenceAdapter = new UserPresenceAdapter(getActivity(), consolidatedList);
                    listUserPresence.setAdapter(userPresenceAdapter);
                    listUserPresence.setDivider(null);
                    setListViewHeightBasedOnChildren(listUserPresence);
                } else {
                    // With no records the adapter gets one entry whose key and value are both
                    // null, so the card still shows a row.
                    consolidatedList.add(new AbstractMap.SimpleEntry(null, null));
                    UserPresenceAdapter userPresenceAdapter = new UserPresenceAdapter(getActivity(), consolidatedList);
                    listUserPresence.setAdapter(userPresenceAdapter);
                    setListViewHeightBasedOnChildren(listUserPresence);
                }
            }

            @Override
            public void onFailure(String error) {
                showInfoAlert(error,null);
            }
        });
    }


}
