/*
 * Shows one alert, fetched by the id passed in the launching intent, and lets the user respond to
 * it over MQTT. onCreate asks AlertController for the alert's details, and bindUI then fills the
 * comment list, sets up the action controls and subscribes to the installation's acknowledgement
 * topic. Accept and reject publish a JSON command, mark requestState as REQUEST_SEND and arm a
 * timeout message. onMqttMessageReceived matches the acknowledgement to this alert and the
 * logged-in user, then shows a result popup or reloads the details. The call menu item looks up
 * the installation's cared-for user and starts a VOIP call to them.
 */
package com.lorbevan.alcarerapp.app.Alert_Notifications.View;

import static com.lorbevan.alcarerapp.app.Alert_Notifications.Helper.Constants.ALERT_STATUS_CLOSE;
import static com.lorbevan.alcarerapp.app.Alert_Notifications.Helper.Constants.ALERT_STATUS_FALSE;
import static com.lorbevan.alcarerapp.app.Alert_Notifications.Helper.Constants.ALERT_STATUS_INPROGRESS;
import static com.lorbevan.alcarerapp.app.Alert_Notifications.Helper.Constants.ALERT_TYPE;
import static com.lorbevan.alcarerapp.app.Alert_Notifications.Helper.Constants.SYSTEM_USER_ID;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Alert_Notifications.Controller.AlertController;
import com.lorbevan.alcarerapp.app.Alert_Notifications.Helper.CommentAdaptor;
import com.lorbevan.alcarerapp.app.Alert_Notifications.Helper.Constants.AlertDetailStatus;
import com.lorbevan.alcarerapp.app.Alert_Notifications.Helper.Constants.AlertErrorCode;
import com.lorbevan.alcarerapp.app.Alert_Notifications.ViewModel.AlertAcknowledge;
import com.lorbevan.alcarerapp.app.Alert_Notifications.ViewModel.CommentsInfo;
import com.lorbevan.alcarerapp.app.Alert_Notifications.ViewModel.RejectionCodes;
import com.lorbevan.alcarerapp.app.Alert_Notifications.ViewModel.UserAlerts_Details;
import com.lorbevan.alcarerapp.app.Core.Helper.ALApplicationContext;
import com.lorbevan.alcarerapp.app.Core.Helper.Constants;
import com.lorbevan.alcarerapp.app.Core.Model.SubcribeService;
import com.lorbevan.alcarerapp.app.Core.View.MqttReceiverBaseActivity;
import com.lorbevan.alcarerapp.app.Installation.Model.InstallationManager;
import com.lorbevan.alcarerapp.app.Installation.ViewModel.Installation;
import com.lorbevan.alcarerapp.app.QualityCareAssured.ViewModel.UserOnInstallationRequest;
import com.lorbevan.alcarerapp.app.User.Controller.UserDetailController;
import com.lorbevan.alcarerapp.app.User.View.Dashboard;
import com.lorbevan.alcarerapp.app.User.ViewModel.UsersOnInstallation;
import com.lorbevan.alcarerapp.sdk.common.Helpers.IActionCallback;
import com.lorbevan.alcarerapp.sdk.common.Helpers.TokenHelper;
import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;
import com.lorbevan.alcarerapp.sdk.connection.Mqtt.MQTTService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Shows an alert with its comments and lets the user respond to it.
 */
public class Alert_workflow extends MqttReceiverBaseActivity {
    Button btnAccept, btnReject;
    RadioGroup rgAlertAction;
    RadioButton close, falseAlert, inProgress;
    EditText tvComment;
    int rejectionCode, alertId, status, installation_id, parameter_id, alertAckUserId;
    /**
     * Created by the first bindUI, so accept and reject can only arm their timeout after the
     * details have been bound once; onDestroy clears pending messages and nulls it.
     */
    private Handler timeoutHandler = null;
    /**
     * Moves to REQUEST_SEND when a command is published and to RESPONSE_RECEIVED when the matching
     * acknowledgement arrives; the timeout handler and the acknowledgement handler act only while
     * it is REQUEST_SEND.
     */
    private RequestState requestState = RequestState.NO_REQUEST;
    /**
     * Holds the clientId + "/cmd/alarm_ack/#" topics built in bindUI; it stays null until the
     * first successful detail load, so onResume and the connection callback subscribe only after
     * that.
     */
    private List<String> alert_ack_topic;
    /**
     * Set by the timeout so that an acknowledgement arriving late does not stack a second popup
     * over the timeout message; every new accept or reject resets it to false.
     */
    private boolean isPopupShown;
    CommentAdaptor commentAdaptor;
    RecyclerView commentView;
    /**
     * When true, the system message in the comment list is replaced by the "Received at" time
     * text; for alerts that are not closed, that text is empty.
     */
    boolean isFromEvents = false;
    /**
     * A non-zero value is appended both to the command topic as "/id" and to the JSON payload as
     * the "NI" field; null or 0 leaves both out.
     */
    Integer extern_id = null;

    /**
     * State of the pending alert request
     */
    private enum RequestState {
        //No Request send
        NO_REQUEST,
        //request send
        REQUEST_SEND,
        //Response Received
        RESPONSE_RECEIVED
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_workflow);
        setupActionBar();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        commentView = (RecyclerView) findViewById(R.id.rvRemarks);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        commentView.setLayoutManager(layoutManager);

        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("alertId")) {
                alertId = getIntent().getIntExtra("alertId", 0);
                isFromEvents = getIntent().getBooleanExtra("isFromEvents", false);
                showProgress();

                // The extra is read as epoch milliseconds, and 0 means the extra is absent, so the
                // details are loaded at once.
                long notficationTime = getIntent().getLongExtra("notification_receive_time", 0);
                if (notficationTime != 0) {
                    // The first load waits until 10 seconds after the notification arrived. For
                    // example, if the activity opens 4 s after the notification, the delay is 10
                    // 000 − 4 000 = 6 000 ms; at 12 s it loads immediately.
                    notficationTime = notficationTime + 1000 * 10;
                    if (notficationTime > Calendar.getInstance().getTimeInMillis()) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!isDestroyed())
                                    getAlertsDetail(alertId, false);
                            }
                        }, notficationTime - Calendar.getInstance().getTimeInMillis());
                    } else {
                        getAlertsDetail(alertId, false);
                    }
                } else
                    getAlertsDetail(alertId, false);

            }
        }
    }

    /**
     * Starts the MQTT service and subscribes to alert acknowledgements.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Setup the MQTT Service.
        Intent mqttServiceIntent = new Intent(getBaseContext(), MQTTService.class);
        // The broker host and port come from string resources; the port must parse as an int or
        // this throws. The device id and the stored session token are passed as credentials.
        mqttServiceIntent.putExtra("brokerHostName", getString(R.string.mqtt_broker_ip))
                .putExtra("brokerPortNumber", Integer.parseInt(getString(R.string.mqtt_broker_port)))
                .putExtra("username", ALApplicationContext.getInstance().getDeviceId_2())
                .putExtra("password", new TokenHelper().retrieveSessionToken());
        startService(mqttServiceIntent);

        // Re-subscribes when the activity returns to the foreground. On the first resume the list
        // is still null because bindUI has not run yet.
        if (alert_ack_topic != null && !alert_ack_topic.isEmpty()) {
            subscribeMqttMessage(alert_ack_topic.toArray(new String[alert_ack_topic.size()]));
        }
    }

    /**
     * Initialize the contents of the Activity's standard options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // installation_id and status are 0 until bindUI runs, so getAlertsDetail calls
        // invalidateOptionsMenu to rebuild the menu with the real values. The call item is hidden
        // for status 3 or 4.
        if (new SubcribeService().isServiceSubscribed(6, installation_id)) {
            if (status != ALERT_STATUS_CLOSE && status != ALERT_STATUS_FALSE)
                getMenuInflater().inflate(R.menu.menu_call, menu);
        }
        return true;
    }

    /**
     * This hook is called whenever an item in your options menu is selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_call:

                GetUserdetailonInstallation();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMqttMessageReceived(String topic, String message) {
        if (alert_ack_topic != null) {
            // After the replace, the test is a plain substring check for "/cmd/alarm_ack", so any
            // acknowledgement topic of any installation passes and the alarm id check below does
            // the filtering.
            if (topic.contains("/cmd/alarm_ack/#".replace("/#", ""))) {
                Gson gson = new Gson();
                AlertAcknowledge alarmAcknowledge = gson.fromJson(message, AlertAcknowledge.class);
                // Several alarms share one installation topic, so acknowledgements for other alarm
                // ids are ignored.
                if(alarmAcknowledge.AlarmId == alertId)
                {
                    if (alarmAcknowledge.AlarmDetail != null) {
                        // Only an acknowledgement for this user's own pending request is treated
                        // as the reply. Anything else, including a second acknowledgement after
                        // RESPONSE_RECEIVED, falls to the else branch and reloads the details.
                        if (requestState == RequestState.REQUEST_SEND && (alarmAcknowledge.AlarmDetail.AlarmDetailUserId == new TokenHelper().retrieveLoginUserID())) {
                            hideProgress();
                            // Setting the state here makes the timeout message, which is still
                            // queued, do nothing when it fires.
                            requestState = RequestState.RESPONSE_RECEIVED;
                            // Show only if not shown previously.
                            if (!isPopupShown) {
                                //Alert acknowledge
                                if (alarmAcknowledge.AlarmDetail.ReturnCode == AlertErrorCode.SUCCESS) {
                                    // Even with a successful return code, detail status 7 or alarm
                                    // status 4 gets a popup whose OK button leaves to the
                                    // dashboard through onClickClose instead of refreshing the
                                    // screen.
                                    if (alarmAcknowledge.AlarmDetail.AlarmDetailStatus == AlertDetailStatus.Rejected) {

                                        showInfoAlert(getString(R.string.ERROR_BO_ALERT_REJECTION_ERROR_1), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                onClickClose(null);
                                            }
                                        });
                                    } else if (alarmAcknowledge.AlarmStatus == ALERT_STATUS_FALSE) {
                                        showInfoAlert(getString(R.string.ERROR_BO_ALERT_FALSE_ERROR), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                onClickClose(null);
                                            }
                                        });
                                    } else {
                                        // The comment box is cleared before the reload so the sent
                                        // remark is not submitted again. The reload passes true,
                                        // so bindUI plays the alert sound.
                                        tvComment.setText("");
                                        getAlertsDetail(alertId, true);
                                    }

                                } else {

                                    // Return code 2 maps to the comment-required message only when
                                    // the comment box is empty; with text present, code 2 falls
                                    // through to the generic server error.
                                    if (alarmAcknowledge.AlarmDetail.ReturnCode == AlertErrorCode.INVALID_REQUEST && tvComment.getText().toString().isEmpty()) {
                                        showInfoAlert(getString(R.string.ERROR_BO_COMMENT_ERROR), null);
                                    } else if (alarmAcknowledge.AlarmDetail.ReturnCode == AlertErrorCode.NO_ALERT_FOUND) {
                                        showInfoAlert(getString(R.string.ERROR_BO_ALERT_RESTORE_ERROR), null);
                                    } else if (alarmAcknowledge.AlarmDetail.ReturnCode == AlertErrorCode.ALERT_REJECTION_NOT_ALLOWED) {
                                        showInfoAlert(getString(R.string.ERROR_BO_ALERT_REJECTION_ERROR), null);
                                    } else {
                                        showInfoAlert(getString(R.string.ERROR_BO_SERVER_WITHOUT_CODE), null);
                                    }
                                }
                            }
                        } else {
                            // An acknowledgement from another user, or one that is not a reply to
                            // a pending request, only refreshes the screen and plays the sound.
                            getAlertsDetail(alertId, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Mqtt message publish status
     */
    @Override
    public void onMqttPublishedMessageStatusReceived(String topic, MQTTService.PublishStatus status, String message) {

    }

    /**
     * Mqtt message subscription status
     */
    @Override
    public void onMqttSubscriptionStatusReceived(String[] topic, MQTTService.SubscribeStatus subscriptionStatus, String serviceStatusMsg) {

    }

    @Override
    public void onMqttConnectionStatusReceived(MQTTService.MQTTConnectionStatus mqttConnectionStatus, String clientConnectionStatus, String serviceStatusMsg) {
        // The broker can connect after onResume has already tried to subscribe, so the
        // subscription is repeated on every CONNECTED event once the topics are known.
        if (mqttConnectionStatus == MQTTService.MQTTConnectionStatus.CONNECTED) {
            if (alert_ack_topic != null && !alert_ack_topic.isEmpty()) {
                subscribeMqttMessage(alert_ack_topic.toArray(new String[alert_ack_topic.size()]));
            }
        }
    }

    /**
     * This is used to bind alert and comments in ui
     */
    private void bindUI(UserAlerts_Details.AlertDetailDTO alert_details, boolean isAcknowledge) {
        // Views are looked up on every bind because this method is called again after each
        // acknowledgement; the fields assigned here are the ones later read by the click handlers.
        TextView txtAlertStatus = (TextView) findViewById(R.id.txtAlertStatus);
        TextView txtAlertStatusMsg = (TextView) findViewById(R.id.txtAlertStatusMsg);
        btnAccept = (Button) findViewById(R.id.btnAccept);
        btnReject = (Button) findViewById(R.id.btnReject);
        rgAlertAction = (RadioGroup) findViewById(R.id.rgAlertStatus);
        close = (RadioButton) findViewById(R.id.rbAlertClose);
        falseAlert = (RadioButton) findViewById(R.id.rbAlertFalse);
        inProgress = (RadioButton) findViewById(R.id.rbAlertInProgress);
        tvComment = (EditText) findViewById(R.id.tvAlertComment);
        ConstraintLayout bottom_button_layout = (ConstraintLayout) findViewById(R.id.cl_bottom_Buttons);

        List<CommentsInfo> comment_list = new ArrayList<>();
        setTitle(alert_details.name);
        extern_id = alert_details.extern_id;
        String action_taken_by = alert_details.ack_user;
        // alertAckUserId is compared with the login user id both in the status text below and in
        // the "AT" value that onClickAccept sends.
        alertAckUserId = alert_details.ack_user_id;
        int ack_status = alert_details.alarmdetail_status;
        String msg = alert_details.followup_message;
        // status, installation_id and parameter_id are stored in fields because the options menu,
        // the command topics and the payloads are all built from them later.
        status = alert_details.status;
        installation_id = alert_details.installation_id;
        parameter_id = alert_details.parameter_id;
        int param_type = alert_details.parameter_type;
        boolean canUserRestore = alert_details.can_user_restore;
        // restoration_time and notify_time are multiplied by 1000 below, so they are treated as
        // epoch seconds; 0 for restoration_time means no close time.
        long close_time = alert_details.restoration_time;
        long receive_notification_time = alert_details.notify_time;

        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("alertId")) {
                if (DateFormat.is24HourFormat(Alert_workflow.this))
                    new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.getDefault());
                else
                    new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.getDefault());
                // The status line is built only when someone has acknowledged; otherwise msg
                // becomes null and the system entry carries no status text.
                if (action_taken_by != null && !action_taken_by.trim().isEmpty()) {

                    // Keep the follow-up message only for statuses 9 and 10
                    if (!(((ack_status == AlertDetailStatus.Followup) || ack_status == AlertDetailStatus.FollowupResponded) && msg != null && !msg.isEmpty())) {
                        if (alertAckUserId == new TokenHelper().retrieveLoginUserID()) {
                            msg = "Thank you. Please add comments any time.";
                        } else {
                            msg = action_taken_by + " has responded";
                        }
                    }

                } else {
                    msg = null;
                }
                String notice_time_msg_timeZone = "";
                // The response controls appear only for parameter_type 2 while the alert is
                // neither status 3 or 4 nor has detail status 7. In-progress is preselected, so
                // the default "AS" sent by onClickAccept is 2.
                if (param_type == ALERT_TYPE && status != ALERT_STATUS_CLOSE && status != ALERT_STATUS_FALSE && ack_status != AlertDetailStatus.Rejected) {
                    tvComment.setVisibility(View.VISIBLE);
                    bottom_button_layout.setVisibility(View.VISIBLE);
                    inProgress.setChecked(true);
                    btnAccept.setVisibility(View.VISIBLE);
                    // Without can_user_restore only the close option is disabled; in-progress and
                    // false alert stay available in both cases.
                    if (canUserRestore) {
                        close.setEnabled(true);
                        inProgress.setEnabled(true);
                        falseAlert.setEnabled(true);
                    } else {
                        close.setEnabled(false);
                        inProgress.setEnabled(true);
                        falseAlert.setEnabled(true);
                    }

                    // Status 2 turns the accept button into a submit button that onClickAccept
                    // recognises by its text, and shows the status radio group in place of the
                    // reject button.
                    if (status == ALERT_STATUS_INPROGRESS) {
                        btnAccept.setText(R.string.action_submit);
                        btnReject.setVisibility(View.GONE);
                        rgAlertAction.setVisibility(View.VISIBLE);
                        txtAlertStatus.setVisibility(View.VISIBLE);
                        txtAlertStatusMsg.setVisibility(View.VISIBLE);
                    } else {
                        rgAlertAction.setVisibility(View.GONE);
                        txtAlertStatus.setVisibility(View.GONE);
                        txtAlertStatusMsg.setVisibility(View.GONE);
                        btnReject.setVisibility(View.VISIBLE);
                    }

                } else {
                    // Read-only mode: the inputs and buttons are hidden, and only the comment list
                    // and the checked radio state below are left to show.
                    btnAccept.setVisibility(View.GONE);
                    btnReject.setVisibility(View.GONE);
                    rgAlertAction.setVisibility(View.GONE);
                    close.setVisibility(View.GONE);
                    tvComment.setVisibility(View.GONE);
                    falseAlert.setVisibility(View.GONE);
                    txtAlertStatus.setVisibility(View.GONE);
                    txtAlertStatusMsg.setVisibility(View.GONE);
                    tvComment.setVisibility(View.GONE);
                    bottom_button_layout.setVisibility(View.GONE);

                    //Alert_workflow closed
                    if (status == ALERT_STATUS_CLOSE || status == ALERT_STATUS_FALSE) {
                        if (close_time > 0) {
                            Calendar current = Calendar.getInstance();
                            // Midnight of today in local time; a close time after it is shown as a
                            // clock time, and an earlier one as "MMM dd".
                            current.set(Calendar.HOUR_OF_DAY, 0);
                            current.set(Calendar.MINUTE, 0);
                            current.set(Calendar.SECOND, 0);
                            current.set(Calendar.MILLISECOND, 0);
                            Date date = new Date(close_time * 1000);
                            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd");
                            dateFormat.setTimeZone(TimeZone.getDefault());
                            if (date.after(current.getTime())) {
                                if (DateFormat.is24HourFormat(getBaseContext()))
                                    dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                                else
                                    dateFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
                            }
                            msg = "Alert closed at " + dateFormat.format(date);

                            if(isFromEvents) {
                                // The received time uses the same rule: hours and minutes if it is
                                // after today's midnight, otherwise month and day.
                                Date date_notification_rcd = new Date(receive_notification_time * 1000);
                                dateFormat = new SimpleDateFormat("MMM dd");
                                dateFormat.setTimeZone(TimeZone.getDefault());
                                if (date_notification_rcd.after(current.getTime())) {
                                    if (DateFormat.is24HourFormat(getBaseContext()))
                                        dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                                    else
                                        dateFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
                                }
                                notice_time_msg_timeZone = "Received at " + dateFormat.format(date_notification_rcd);
                            }
                        } else {
                            msg = "Alert closed";
                        }
                    } else {
                        // Alert was rejected.
                        if (ack_status == AlertDetailStatus.Rejected) {
                            msg = "You were not able to help.";
                        }
                    }
                    // Any status other than 3, including a rejected alert, checks the false-alert
                    // option; both radios are already hidden in this branch.
                    if (status == ALERT_STATUS_CLOSE)
                        close.setChecked(true);
                    else
                        falseAlert.setChecked(true);
                }
                /*
                Bind the data of alert_details of Alert_workflow_Details list
                */
                comment_list.clear();
                // For alerts opened from events, the time text replaces msg entirely, so the
                // acknowledgement text built above is dropped.
                if(isFromEvents)
                    msg = notice_time_msg_timeZone;

                // The alert message always becomes the first list entry, so the list is never
                // empty and the scroll index below is at least 0.
                comment_list.add(createSystemMsg(alert_details.message, msg ));
                if (alert_details.comments != null)
                    comment_list.addAll(Arrays.asList(alert_details.comments));

                // The adapter is created once; later reloads hand it the rebuilt list through
                // addList.
                if (commentAdaptor == null) {
                    commentAdaptor = new CommentAdaptor(comment_list, Alert_workflow.this);
                    commentView.setAdapter(commentAdaptor);
                } else {
                    commentAdaptor.addList(comment_list);
                }
                commentView.smoothScrollToPosition(comment_list.size() - 1);

            }
        }

        // The delayed message carries no data. When it fires with a request still pending, the
        // progress indicator is removed and the timeout popup is shown, and isPopupShown blocks
        // the popup of a late reply. The handler is made on the first bind only, so a reload
        // keeps the queued timeout where onDestroy removes it.
        timeoutHandler = timeoutHandler != null ? timeoutHandler : new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (requestState == RequestState.REQUEST_SEND) {
                    isPopupShown = true;
                    hideProgress();
                    showInfoAlert(getString(R.string.ALERT_TIMEOUT_ERROR), null);
                }
                return true;
            }
        });

        // The installation must still be known locally; the same lookup in the click handlers is
        // what reports that the user is no longer authorized.
        List<Installation> installation_details = new InstallationManager().GetInstallationList(new Integer[]{installation_id});
        if (installation_details != null && installation_details.size() > 0) {
            alert_ack_topic = new ArrayList<>();
            //used to subscribe alert ack for installation id
            for (Installation installation : installation_details) {
                alert_ack_topic.add(installation_details.get(0).getClientId() + "/cmd/alarm_ack/#");
            }
            // The "#" wildcard takes in every acknowledgement sub-topic of the installation,
            // including the ones carrying an extern id.
            subscribeMqttMessage(new String[]{installation_details.get(0).getClientId() + "/cmd/alarm_ack/#"});
        }
        // The sound plays only on reloads triggered by acknowledgements, never on the first load.
        // Failures to load or play the tone are printed and otherwise ignored.
        if (isAcknowledge)
            try {
                Uri notification = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.alert);
                Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                r.play();
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * This method is called when Accept button is clicked.
     */
    public void onClickAccept(View view) {
        // The topic and payload below repeat the reject format; only "AS" and the "D" contents
        // differ.
        isPopupShown = false;
        List<Installation> installation_details = new InstallationManager().GetInstallationList(new Integer[]{installation_id});
        if (installation_details != null && installation_details.size() > 0) {
            String jsonData = "";
            String Topic = "";
            String extern_id_topic = "";
            // For example, with client id "X", parameter 5 and extern_id 12, the topic is
            // "X/cmd/alarm/5/12" and the payload ends with ,"NI":12.
            if (extern_id != null && extern_id != 0) {
                extern_id_topic = ",\"NI\":" + Integer.toString(extern_id);
                Topic = "/" + Integer.toString(extern_id);
            }

            // The mode is chosen by the button text, which bindUI sets to action_submit only when
            // status is 2.
            if (btnAccept.getText().toString().equalsIgnoreCase(getString(R.string.action_submit))) {
                Topic = installation_details.get(0).getClientId() + "/cmd/alarm/" + parameter_id + Topic;
                // "AS" is 3 for close, 4 for false alert and 2 otherwise. "AT" is 2 when the
                // current user is the one who acknowledged and 1 otherwise. Gson writes the
                // comment as a quoted, escaped JSON string.
                jsonData = "{\"I\":" + alertId + ",\"II\":" + installation_id + ",\"PI\":" + parameter_id +
                        ",\"AS\":" + (close.isChecked() ? ALERT_STATUS_CLOSE : (falseAlert.isChecked() ? ALERT_STATUS_FALSE : ALERT_STATUS_INPROGRESS)) + ",\"D\":{\"AT\":" +
                        (alertAckUserId == new TokenHelper().retrieveLoginUserID() ? "2" : "1") + ",\"R\":" + new Gson().toJson(tvComment.getText().toString()) + "," + "\"DUI\":" + new TokenHelper().retrieveLoginUserID() + "}" + extern_id_topic + "}";
                publishMqttMessage(Topic, jsonData, false, 2);
            } else {
                Topic = installation_details.get(0).getClientId() + "/cmd/alarm/" + parameter_id + Topic;
                // Outside submit mode "AT" is always 2 and "C" is 0; reject sends "C" as the
                // chosen rejection code instead.
                jsonData = "{\"I\":" + alertId + ",\"II\":" + installation_id + ",\"PI\":" + parameter_id +
                        ",\"AS\":" + (close.isChecked() ? ALERT_STATUS_CLOSE : (falseAlert.isChecked() ? ALERT_STATUS_FALSE : ALERT_STATUS_INPROGRESS)) + ",\"D\":{\"AT\":" +
                        2 + ",\"C\":" + 0 + ",\"R\":" + new Gson().toJson(tvComment.getText().toString()) + "," + "\"DUI\":" + new TokenHelper().retrieveLoginUserID() + "}" + extern_id_topic + "}";
                publishMqttMessage(Topic, jsonData, false, 2);
            }

            showProgress();
            requestState = RequestState.REQUEST_SEND;
            //Message used to show alert timeout_Error
            Message msg = timeoutHandler.obtainMessage();
            // If the matching acknowledgement arrives first, requestState has changed and the
            // handler ignores this message when it fires after 60 s.
            timeoutHandler.sendMessageDelayed(msg, 60000); // 1 min delay
        } else {
            showInfoAlert("You are no longer authorized to modify this alert.", null);
        }
    }

    /**
     * This method is called when Reject button is clicked.
     */
    public void onClickReject(View view) {
        isPopupShown = false;
        // The rejection codes are fetched for every reject click. A response of type ERROR shows
        // the server's message, and an empty code list shows the generic server error.
        new AlertController(this).getRejectionCode(new IActionCallback() {
            @Override
            public void onSuccess(Object responseObject) {
                RejectionCodes rejectionCodes = (RejectionCodes) responseObject;
                if (rejectionCodes != null && rejectionCodes.serviceResponse != null) {
                    if (!rejectionCodes.serviceResponse.getType().equalsIgnoreCase(Constants.ERROR)) {
                        if (rejectionCodes.params != null && rejectionCodes.params.length > 0) {
                            showRejectionPopup(rejectionCodes.params);
                        } else {
                            showInfoAlert(getString(R.string.ERROR_BO_SERVER_WITHOUT_CODE), null);
                        }
                    } else {
                        showInfoAlert(rejectionCodes.serviceResponse.getMessage(), null);
                    }
                } else {
                    showInfoAlert(getString(R.string.ERROR_BO_SERVER_WITHOUT_CODE), null);
                }
            }

            @Override
            public void onFailure(String message) {
                showInfoAlert(getString(R.string.ERROR_BO_SERVER_WITHOUT_CODE), null);
            }
        });
    }

    /**
     * This method is called when close button is clicked.
     */
    public void onClickClose(View view) {
        // Leaving always goes through a new Dashboard activity, so the popups' OK buttons and the
        // close button lead to the same place.
        Intent intent = new Intent(Alert_workflow.this, Dashboard.class);
        startActivity(intent);
        finish();
    }

    /**
     * This method is called when call button is clicked.
     */
    public void onClickCall(View view) {
        GetUserdetailonInstallation();
    }

    /**
     * This method gets user details on installation
     */
    private void GetUserdetailonInstallation() {

        // The request is for users with the "caredfor" role on this installation only.
        UserOnInstallationRequest userdetailonInstallation = new UserOnInstallationRequest();
        userdetailonInstallation.installation_id = new int[]{installation_id};
        userdetailonInstallation.role_name = new String[]{"caredfor"};
        showProgress();
        new UserDetailController(this).getUserDetailsOnInstallation_Skypeid(userdetailonInstallation, new IActionCallback() {
            @Override
            public void onSuccess(Object responseObject) {
                hideProgress();
                UsersOnInstallation user_On_Installation = (UsersOnInstallation) responseObject;
                if (user_On_Installation != null) {
                    // An ERROR response is only logged; the call still starts if params holds any
                    // users.
                    if (user_On_Installation.serviceResponse.getType().equalsIgnoreCase(Constants.ERROR)) {
                        ALLogger.error("Alert Workflow", "Unable to Get User detail on Installation :" + user_On_Installation.serviceResponse.getMessage());
                    }
                    /* initiates the Voip call*/
                    if (user_On_Installation.params != null && user_On_Installation.params.length > 0) {
                        List<Installation> installation_details = new InstallationManager().GetInstallationList(new Integer[]{installation_id});
                        if (installation_details != null && installation_details.size() > 0) {
                            Intent voipIntent = new Intent(Alert_workflow.this, VOIPCall.class);
                            ((ALApplicationContext) ALApplicationContext.getInstance()).setVOIPCallerImage(user_On_Installation.params[0].realmGet$image());
                            voipIntent.putExtra("VOIPClientId", installation_details.get(0).getClientId());
                            voipIntent.putExtra("isAudioCall", true);
                            voipIntent.putExtra("callType", 1);
                            voipIntent.putExtra("VOIPUserId", user_On_Installation.params[0].realmGet$user_id());
                            voipIntent.putExtra("callflag", true);
                            String name = null;
                            // The name is first name plus a space and the last name when both
                            // exist; a missing first name gives an empty calling name even if a
                            // last name is present.
                            if (user_On_Installation.params[0].realmGet$firstname() != null)
                                name = user_On_Installation.params[0].realmGet$firstname() + ((user_On_Installation.params[0].realmGet$lastname() != null) ? " " + user_On_Installation.params[0].realmGet$lastname() : "");
                            voipIntent.putExtra("callingname", name != null ? name : "");
                            startActivity(voipIntent);
                        } else {
                            showInfoAlert("You are no longer authorized to modify this alert.", null);
                        }

                    }

                }
            }

            @Override
            public void onFailure(String message) {
                hideProgress();
                showInfoAlert(message, null);
                ALLogger.error("Alert Workflow", "Unable to get user detail on installation :" + message);
            }
        });
    }

    /**
     * Opens the URI with the package's Main component set explicitly. When isSkypeClientInstalled
     * is false, goToMarket is called instead.
     */
    private void openSkype(Context context, String path) {
        boolean is_installed = isSkypeClientInstalled(context);
        if (!is_installed) {
            goToMarket(context);
        } else {
            Uri uri = Uri.parse("skype:" + path + "?call&video=true");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setComponent(new ComponentName("com.skype.raider", "com.skype.raider.Main"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Check skype app is install or not
    public boolean isSkypeClientInstalled(Context context) {
        // Returns true when getPackageInfo finds the package and false on NameNotFoundException.
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo("com.skype.raider", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void goToMarket(Context context) {
    }

    /**
     * This method is used to show rejection popup
     */
    public synchronized void showRejectionPopup(final RejectionCodes.Codes[] rejectionCodes) {
        // Preselects the item at index 1, so the second code is checked when the dialog opens;
        // with a single code, that one.
        int chosen_position = Math.min(1, rejectionCodes.length - 1);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Rejection reason");

        final String[] items = new String[rejectionCodes.length];
        for (int i = 0; i < rejectionCodes.length; i++) {
            items[i] = rejectionCodes[i].name;
        }
        // List of rejection reasons
        builder.setSingleChoiceItems(items, chosen_position, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                rejectionCode = which;
            }
        });
        // Click the submit button.
        builder.setPositiveButton(R.string.action_submit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The checked position is read back from the dialog's ListView, and that code's id
                // string must parse as an int.
                ListView lv = ((AlertDialog) dialog).getListView();
                int pos = lv.getCheckedItemPosition();
                rejectionCode = Integer.parseInt(rejectionCodes[pos].id);

                List<Installation> installation_details = new InstallationManager().GetInstallationList(new Integer[]{installation_id});
                if (installation_details != null && installation_details.size() > 0) {
                    Integer loginUserId = new TokenHelper().retrieveLoginUserID();
                    String Topic, rawData;
                    Topic = "";
                    String extern_id_topic = "";
                    if (extern_id != null && extern_id != 0) {
                        extern_id_topic = ",\"NI\":" + Integer.toString(extern_id);
                        Topic = "/" + Integer.toString(extern_id);
                    }
                    Topic = installation_details.get(0).getClientId() + "/cmd/alarm/" + parameter_id + Topic;
                    // A rejection sends "AS" 1, "AT" 3 and the chosen code as "C", together with
                    // the current comment and the login user id as "DUI".
                    rawData = "{\"I\":" + alertId + ",\"II\":" + installation_id + ",\"PI\":" + parameter_id + ",\"AS\":1,\"D\":{\"AT\":" + 3 + ",\"C\":" + rejectionCode + ",\"R\":" + new Gson().toJson(tvComment.getText().toString()) + "," + "\"DUI\":" + loginUserId + "}" + extern_id_topic + "}";
                    publishMqttMessage(Topic, rawData, false, 2);
                    showProgress();
                    requestState = RequestState.REQUEST_SEND;
                    Message msg = timeoutHandler.obtainMessage();
                    // Rejection waits 3 minutes, compared with 1 minute for accept, before the
                    // timeout popup is shown.
                    timeoutHandler.sendMessageDelayed(msg, 180000); // 3 min delay
                } else {
                    showInfoAlert("You are no longer authorized to modify this alert.", null);
                }
            }
        });
        // Click the cancel button.
        builder.setNegativeButton(R.string.action_cancel, null);

        // Setting if you can cancel when you click cancel around.
        AlertDialog rejectionDialog = builder.create();
        // Touches outside do not dismiss the dialog, so it closes through submit or cancel.
        rejectionDialog.setCanceledOnTouchOutside(false);
        if (!rejectionDialog.isShowing()) {
            rejectionDialog.show();
        }
    }

    /**
     * once the view destroyed
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the queued timeout so it cannot fire and show a dialog after the activity is
        // gone.
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler = null;
        }
        // Unsubscribes the same topics that bindUI subscribed to, if any were ever built.
        if (alert_ack_topic != null && !alert_ack_topic.isEmpty()) {
            unSubscribeMqttMessage(alert_ack_topic.toArray(new String[alert_ack_topic.size()]));
        }
    }

    @Override
    public void onBackPressed() {
        // Back only finishes this screen, unlike onClickClose, which opens the Dashboard first.
        finish();
    }

    /**
     * Used to get the Alert details based on alarmId
     */
    public void getAlertsDetail(int alarm_id, final boolean isSoundPlay) {

        AlertController alert_controller = new AlertController(Alert_workflow.this);
        alert_controller.getAlertsDetailBasedOnAlarmId(alarm_id, new IActionCallback() {
            @Override
            public void onSuccess(Object responseObject) {
                hideProgress();
                UserAlerts_Details user_alert_detail = (UserAlerts_Details) responseObject;
                // bindUI runs only when params is present; a null params leaves the screen with no
                // alert bound and no popup. invalidateOptionsMenu then re-checks the call item
                // against the new status and installation.
                if (user_alert_detail.params != null) {
                    bindUI(user_alert_detail.params, isSoundPlay);
                    invalidateOptionsMenu();
                }
            }

            @Override
            public void onFailure(String message) {
                hideProgress();
                ALLogger.info("Get Alert service error", message);
                showInfoAlert(message, null);
            }
        });
    }

    /**
     * Builds the comment entry used for the alert's own message, with user_id 0 and the status or
     * time text placed in user_name.
     */
    private CommentsInfo createSystemMsg(String message, String date) {
        CommentsInfo info = new CommentsInfo();
        info.user_id = SYSTEM_USER_ID;
        info.comment = message;
        info.user_name = date;
        return info;
    }
}
