/*
 * Manages an installation's away period as a pair of schedules on the server: one whose message
 * has status 1 at the start and one with status 0 at the end. getAwaySchedules loads the current
 * pair into awayModeSchedules and rebuilds the view model from it. addSchedules and deleteSchedule
 * remove the cached ids in the same update request and then call getAwaySchedules again, so the
 * cache and view model follow each change. Because deletion uses only the cached list,
 * getAwaySchedules must have run before either change, or earlier schedules stay on the server.
 */
package com.lorbevan.alcarerapp.app.User.Controller;

import static com.lorbevan.alcarerapp.app.Comfort.Helper.Constants.SCHEDULE_AWAY;

import android.content.Context;

import com.google.gson.Gson;
import com.lorbevan.alcarerapp.app.Calender.Controller.ScheduleController;
import com.lorbevan.alcarerapp.app.Calender.Model.ScheduleBO;
import com.lorbevan.alcarerapp.app.Calender.Model.ScheduleDTO;
import com.lorbevan.alcarerapp.app.Calender.Model.ScheduleInfo;
import com.lorbevan.alcarerapp.app.Comfort.Model.ModeChangeMessage;
import com.lorbevan.alcarerapp.app.Core.Controller.BaseController;
import com.lorbevan.alcarerapp.app.Core.Helper.Constants;
import com.lorbevan.alcarerapp.app.Core.Helper.StringUtility;
import com.lorbevan.alcarerapp.app.Installation.ViewModel.Installation;
import com.lorbevan.alcarerapp.app.User.Model.AwayModeViewModel;
import com.lorbevan.alcarerapp.app.User.View.AwayModeSettings;
import com.lorbevan.alcarerapp.sdk.common.Helpers.IActionCallback;
import com.lorbevan.alcarerapp.sdk.common.Helpers.TokenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class AwayModeController extends BaseController {

    private ScheduleController scheduleController;
    /**
     * Null until getAwaySchedules succeeds with a non-empty list, and set back to null when a
     * later load returns none.
     */
    private AwayModeViewModel awayModeViewModel = null;
    private String modeChangeTopic="/set/obj/comfort/mode";
    /**
     * Schedules from the last successful load; their ids are what addSchedules and deleteSchedule
     * remove.
     */
    List<ScheduleInfo> awayModeSchedules = null;
    private static final String DATE_FORMAT = "dd MMMM yyyy";
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    public AwayModeController(Context context) {
        super(context);
        scheduleController = new ScheduleController(context);
        simpleDateFormat.setTimeZone(TimeZone.getDefault());
    }

    public AwayModeViewModel getViewModel() {
        return awayModeViewModel;
    }

    /**
     * Adds schedules to away mode
     *
     * @param startDate     Date time start
     * @param starthour    Hour start
     * @param startMin    Minute start
     * @param startDuration Duration time start
     * @param endDate       Date time end
     * @param endHour      Hour end
     * @param endMin      Minute end
     * @param endDuration   Duration time end
     * @param installation  Installation info
     * @param iCallback     callback
     */
    public void addSchedules(final long startDate, final int starthour, final int startMin, final int startDuration,
                             final long endDate, int endHour, int endMin, int endDuration,
                             final IActionCallback iCallback,final Installation installation) {
        // parseInt throws NumberFormatException if the client id is not numeric, before any
        // request is sent.
        final ScheduleBO scheduleBO = new ScheduleBO();
        scheduleBO.installation_id = installation.realmGet$id();
        scheduleBO.client_id = Integer.parseInt(installation.getClientId());

        scheduleBO.add_schedule = new ArrayList<>();
         /*Add start Date object*/
        ScheduleInfo startschedule = getSchedule(installation, 1,startDate,starthour,startMin,startDuration);
        scheduleBO.add_schedule.add(startschedule);

         /*Add end Date object*/
        ScheduleInfo endschedule = getSchedule(installation, 0,endDate,endHour,endMin,endDuration);

        scheduleBO.add_schedule.add(endschedule);

        /*Delete existing away mode schedules*/
        if (awayModeSchedules != null && !awayModeSchedules.isEmpty()) {
            scheduleBO.delete_schedule = new ArrayList<>();
            for (ScheduleInfo schedule : awayModeSchedules) {
                scheduleBO.delete_schedule.add(schedule.realmGet$id());
            }
        }

        scheduleController.UpdateSchedule(scheduleBO, new IActionCallback() {
            @Override
            public void onSuccess(Object result) {
                if (awayModeSchedules != null && !awayModeSchedules.isEmpty()) {
                    // The start moment is the start date plus the start time; for 9:30 that adds 9
                    // × 3,600,000 + 30 × 60,000 = 34,200,000 ms. A status 0 message is published
                    // only when an earlier period existed and the new one starts in the future.
                    // mContext must be an AwayModeSettings, or this cast throws
                    // ClassCastException.
                    if(((startDate + TimeUnit.HOURS.toMillis(starthour) + TimeUnit.MINUTES.toMillis(startMin))) > Calendar.getInstance().getTimeInMillis()) {

                        ModeChangeMessage message = new ModeChangeMessage();
                        message.status = 0;
                        message.userId = new TokenHelper().retrieveLoginUserID();
                        message.value = 1;

                        ((AwayModeSettings) mContext).publishMqttMessage(installation.getClientId() + modeChangeTopic,
                                new Gson().toJson(message, ModeChangeMessage.class), false, 2);
                    }
                }
                // Reloading refreshes awayModeSchedules and the view model. iCallback gets its
                // result from this reload, not from the update.
                getAwaySchedules(installation.realmGet$id(), iCallback);
            }

            @Override
            public void onFailure(String message) {
                iCallback.onFailure(message);
            }
        });

    }


    /**
     * Delete schedule for away mode
     *
     * @param iCallback    callback
     * @param installation installation
     */
    public void deleteSchedule(final IActionCallback iCallback, final Installation installation) {

        final ScheduleBO scheduleBO = new ScheduleBO();
        scheduleBO.installation_id = installation.realmGet$id();
        scheduleBO.client_id = Integer.parseInt(installation.getClientId());


        /*Delete existing away mode schedules*/
        if (awayModeSchedules != null && !awayModeSchedules.isEmpty()) {
            scheduleBO.delete_schedule = new ArrayList<>();
            for (ScheduleInfo schedule : awayModeSchedules) {
                scheduleBO.delete_schedule.add(schedule.realmGet$id());
            }


            scheduleController.UpdateSchedule(scheduleBO, new IActionCallback() {
                @Override
                public void onSuccess(Object result) {
                    getAwaySchedules(installation.realmGet$id(), iCallback);
                }

                @Override
                public void onFailure(String message) {
                    iCallback.onFailure(message);
                }
            });
        } else {
            iCallback.onFailure("Away mode is not set.");
        }

    }

    /**
     * Get schedules for away mode
     */
    public void getAwaySchedules(int intallationId, final IActionCallback iCallback) {
        scheduleController.GetAwaySchedule(intallationId, new IActionCallback() {
            @Override
            public void onSuccess(Object result) {
                ScheduleDTO scheduleDTO = ((ScheduleDTO) result);
                // An error-type response reports failure and leaves the cached schedules and view
                // model unchanged.
                if (!scheduleDTO.serviceResponse.getType().equalsIgnoreCase(Constants.ERROR)) {
                    awayModeSchedules = scheduleDTO.schedules;
                    setAwayModeModel();
                    iCallback.onSuccess(result);
                } else {
                    iCallback.onFailure("Away mode not set");
                }
            }

            @Override
            public void onFailure(String message) {
                iCallback.onFailure(message);
            }
        });
    }

    /**
     * Builds one schedule row that matches every day of the week, day of month, month and year,
     * with runcount 1. Its message is a JSON ModeChangeMessage carrying the given status, and its
     * topic is the client's mode topic.
     */
    private ScheduleInfo getSchedule(Installation installation, int status,long date,int hour,int min,int duration) {
        ScheduleInfo schedule = new ScheduleInfo();
        schedule.realmSet$schedule_type(SCHEDULE_AWAY);
        schedule.realmSet$dom("*");
        schedule.realmSet$dow("0,1,2,3,4,5,6");
        schedule.realmSet$duration(duration);
        // Dates are stored in seconds, so the millisecond date is divided by 1000. end_date is 24
        // hours later, which is 86,400 seconds after start_date.
        schedule.realmSet$start_date(date / 1000);
        schedule.realmSet$hour(hour);
        schedule.realmSet$installation_id(installation.realmGet$id());
        schedule.realmSet$minute(min);

        schedule.realmSet$month("*");
        schedule.realmSet$end_date((date + TimeUnit.HOURS.toMillis(24)) / 1000);
        schedule.realmSet$user_id(0);
        schedule.realmSet$year("*");
        schedule.realmSet$override_id(0);
        schedule.realmSet$topic(installation.getClientId() + modeChangeTopic);

        ModeChangeMessage message = new ModeChangeMessage();
        message.status = status;
        message.userId = new TokenHelper().retrieveLoginUserID();
        message.value = 1;
        schedule.realmSet$message(new Gson().toJson(message, ModeChangeMessage.class));

        schedule.realmSet$function_id(0);
        schedule.realmSet$active(1);
        schedule.realmSet$runcount(1);
        return schedule;
    }

    /**
     * Each schedule's message is parsed to read its status. Status 1 fills the start fields and
     * any other status fills the end fields, so when several schedules share a status, the last
     * one in the list wins.
     */
    private void setAwayModeModel() {
        if (awayModeSchedules != null && !awayModeSchedules.isEmpty()) {
            awayModeViewModel = new AwayModeViewModel();
            for (ScheduleInfo schedule : awayModeSchedules) {
                ModeChangeMessage message = new Gson().fromJson(schedule.realmGet$message(), ModeChangeMessage.class);
                if (message.status == 1) {
                    awayModeViewModel.viewModel.startTimeInMills = schedule.realmGet$start_date() * 1000;
                    awayModeViewModel.viewModel.startHour = schedule.realmGet$hour();
                    awayModeViewModel.viewModel.startMin = schedule.realmGet$minute();
                    // The calendar is set to GMT, so the formatted day is the GMT day of the
                    // stored value.
                    Calendar c=Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                    c.setTimeInMillis(schedule.realmGet$start_date() * 1000);
                    awayModeViewModel.viewModel.startDate = StringUtility.getDateToString(c,mContext);
                } else {
                    awayModeViewModel.viewModel.endTimeInMIlls =schedule.realmGet$start_date() * 1000;
                    awayModeViewModel.viewModel.endHour = schedule.realmGet$hour();
                    awayModeViewModel.viewModel.endMin = schedule.realmGet$minute();
                    Calendar  c= Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                    c.setTimeInMillis(schedule.realmGet$start_date() * 1000);
                    awayModeViewModel.viewModel.endDate = StringUtility.getDateToString(c,mContext);

                }
            }
        } else {
            awayModeViewModel = null;
        }

    }
}
