/*
 * Shows server notifications merged with missed calls from the last seven UTC days, newest first,
 * in a pull-to-refresh list. Swiping a row archives it, with an undo option. getNotifications
 * fetches request type 1 from AlertController and appends call rows read from VOIPDBManager. It
 * then sorts the merged list and either builds a NotificationAdaptor or hands the list to the
 * existing one. Topics per installation, including a missed-call topic, are subscribed through the
 * hosting Dashboard in onResume and onMqttConnected, unsubscribed in onPause, and a matching
 * message triggers a reload. A swiped row is deleted on the server only when its snackbar is
 * dismissed without undo.
 */
package com.lorbevan.alcarerapp.app.Alert_Notifications.Fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Alert_Notifications.Controller.AlertController;
import com.lorbevan.alcarerapp.app.Alert_Notifications.Helper.Constants;
import com.lorbevan.alcarerapp.app.Alert_Notifications.Helper.NotificationAdaptor;
import com.lorbevan.alcarerapp.app.Alert_Notifications.Helper.RecyclerItemTouchHelper;
import com.lorbevan.alcarerapp.app.Alert_Notifications.Model.VOIPDBManager;
import com.lorbevan.alcarerapp.app.Alert_Notifications.Model.VOIPDBObject;
import com.lorbevan.alcarerapp.app.Alert_Notifications.View.notification_subscribtion;
import com.lorbevan.alcarerapp.app.Alert_Notifications.ViewModel.AlertDTO;
import com.lorbevan.alcarerapp.app.Alert_Notifications.ViewModel.UserAlerts;
import com.lorbevan.alcarerapp.app.Core.Fragments.BaseFragment;
import com.lorbevan.alcarerapp.app.Installation.Model.InstallationManager;
import com.lorbevan.alcarerapp.app.Installation.ViewModel.Installation;
import com.lorbevan.alcarerapp.app.User.View.Dashboard;
import com.lorbevan.alcarerapp.sdk.common.Helpers.IActionCallback;
import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

public class Notifications extends BaseFragment implements RecyclerItemTouchHelper.RecyclerItemTouchHelperListener {

    public static final String TAG = Alerts.class.getSimpleName();
    NotificationAdaptor adapter;
    RecyclerView recView;
    TextView empty_view;
    /**
     * Filled in onResume by getSubscribedTopic and used for matching, subscribing and
     * unsubscribing.
     */
    private List<String> subscribedTopic = new ArrayList<>();
    /**
     * Values for removalStatus: TEMP_REMOVAL is set on swipe and RESTORED on undo. The snackbar
     * dismissal deletes only rows still marked TEMP_REMOVAL.
     */
    private static final int TEMP_REMOVAL = 1;
    private static final int RESTORED = 2;
    SwipeRefreshLayout notificationRefresh;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_alerts, container, false);
        recView = view.findViewById(R.id.rvAlerts);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        notificationRefresh = view.findViewById(R.id.AlertRefresh);
        notificationRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Creates the adapter only if none exists yet; later pulls reuse it through
                // addList.
                getNotifications(adapter == null);
            }
        });
        recView.setLayoutManager(layoutManager);
        // Registers this fragment as the listener, so a left or right swipe on a row arrives in
        // onSwiped; 0 is passed for drag directions.
        RecyclerItemTouchHelper itemTouchHelperCallback = new RecyclerItemTouchHelper(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, this);
        new ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(recView);
        empty_view = (TextView) view.findViewById(R.id.empty_view);
        // Uses the same fragment_alerts layout as Alerts, so only the empty-state text differs.
        empty_view.setText(getString(R.string.no_notification_available));
        return view;
    }

    public void getNotifications(final boolean isSetAdapter) {

        // The callback updates recView, empty_view and notificationRefresh, which are all set in
        // onCreateView.
        AlertController alertController = new AlertController(getActivity());
        // 1 requests notifications
        alertController.getAlerts(Constants.NOTIFICATION_TYPE, new IActionCallback() {
            @Override
            public void onSuccess(Object response) {

                UserAlerts alerts = (UserAlerts) response;
                // Unlike Alerts, an empty params array still continues here, so missed calls alone
                // can fill the list. Only a null params array shows the empty state.
                if (alerts.params != null) {
                    List<AlertDTO> list = new ArrayList<>(Arrays.asList(alerts.params));

                    // End of the current UTC day (start of tomorrow)
                    Calendar windowEnd = Calendar.getInstance();
                    // The second call overrides the first, so the midnight set below is UTC
                    // midnight.
                    windowEnd.setTimeZone(TimeZone.getDefault());
                    windowEnd.setTimeZone(TimeZone.getTimeZone("UTC"));
                    windowEnd.set(Calendar.HOUR_OF_DAY, 0);
                    windowEnd.set(Calendar.MINUTE, 0);
                    windowEnd.set(Calendar.SECOND, 0);
                    windowEnd.set(Calendar.MILLISECOND, 0);
                    // Example: at 14:30 UTC on day D, windowEnd becomes 00:00 UTC on day D+1.
                    windowEnd.add(Calendar.DATE, 1);

                    // Seven days before that
                    Calendar windowStart = Calendar.getInstance();
                    windowStart.setTimeZone(TimeZone.getTimeZone("UTC"));
                    // Starts from windowEnd's instant so both bounds share the same midnight.
                    windowStart.setTimeInMillis(windowEnd.getTimeInMillis());

                    // Continuing the example, windowStart becomes 00:00 UTC on D-6, so the window covers
                    // seven whole UTC days ending with today.
                    windowStart.add(Calendar.DATE, -7);
                    // Both bounds are passed to getCallList in seconds, divided down from the
                    // Calendar milliseconds.
                    VOIPDBManager voipdbManager = new VOIPDBManager();
                    // 1 selects missed calls
                    List<VOIPDBObject> voipdbObjectList = voipdbManager.getCallList(windowStart.getTimeInMillis() / 1000, windowEnd.getTimeInMillis() / 1000, Constants.VOIP_CALL_STATUS_MISSED_CALL);

                    if (voipdbObjectList != null && !voipdbObjectList.isEmpty()) {
                        for (VOIPDBObject vo : voipdbObjectList) {
                            AlertDTO alertDTO = new AlertDTO();
                            alertDTO.notify_time = vo.call_start_time;
                            alertDTO.message = vo.caller_name + " missed call";
                            // parameter_type -1 is set only on these call-derived rows, and the
                            // call's messageId is carried in followup_message.
                            alertDTO.parameter_type = Constants.VOIP_TYPE;
                            alertDTO.followup_message = vo.messageId;

                            list.add(alertDTO);
                        }
                    }

                    // Newest first
                    Collections.sort(list, new Comparator<AlertDTO>() {
                        @Override
                        public int compare(AlertDTO lhs, AlertDTO rhs) {
                            // The arguments are swapped to sort in descending order: times 300 and
                            // 100 put 300 first. Server times and call start times are compared
                            // directly, so both must use the same unit.
                            return Long.compare(rhs.notify_time, lhs.notify_time);
                        }
                    });

                    // true replaces the adapter. false passes the merged list to the current
                    // adapter, and the list is dropped if no adapter exists yet.
                    if (isSetAdapter) {
                        adapter = new NotificationAdaptor(list, getContext());
                        recView.setAdapter(adapter);
                    } else {
                        if (recView != null && adapter != null) {
                            adapter.addList(list);
                        }
                    }
                    // Shows the empty text only when an existing adapter reports zero items; a
                    // null adapter leaves recView visible.
                    if (adapter != null && adapter.getItemCount() <= 0) {
                        recView.setVisibility(View.GONE);
                        empty_view.setVisibility(View.VISIBLE);
                    } else {
                        recView.setVisibility(View.VISIBLE);
                        empty_view.setVisibility(View.GONE);
                    }

                } else {
                    recView.setVisibility(View.GONE);
                    empty_view.setVisibility(View.VISIBLE);
                }
                notificationRefresh.setRefreshing(false);
            }

            @Override
            public void onFailure(String message) {
                // Unlike onSuccess, this path tolerates a missing refresh view.
                if (notificationRefresh != null)
                    notificationRefresh.setRefreshing(false);
                ALLogger.error(TAG, message);
            }

        });


    }

    @Override
    public void onMqttMessageReceived(String topic, String message)
    {
        // Any of the three topics per installation triggers a reload into the existing adapter;
        // an arrived alarm_ack topic is turned back into its /# filter before the lookup.
        if(subscribedTopic != null && !subscribedTopic.isEmpty() && (subscribedTopic.contains(topic) || subscribedTopic.contains(topic.replaceFirst("/cmd/alarm_ack(/.*)?$", "/cmd/alarm_ack/#"))))
        {
            getNotifications(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isVisible())
        {
            setTitle("Messages");
        }
        ALLogger.info(TAG, "Events is Visible " + isVisible());
        // Rebuilds the adapter on every resume, before the topics are collected and subscribed.
        getNotifications(true);
        getSubscribedTopic();
        if(subscribedTopic != null && !subscribedTopic.isEmpty() && activity != null) {
            ((Dashboard) getActivity()).subscribeMqttMessage(subscribedTopic.toArray(new String[subscribedTopic.size()]));
        }
    }

    @Override
    public void onMqttConnected()
    {
        if(subscribedTopic != null && !subscribedTopic.isEmpty() && activity != null)
        {
            ((Dashboard) getActivity()).subscribeMqttMessage(subscribedTopic.toArray(new String[subscribedTopic.size()]));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    @Override
    public void onPause()
    {
        // Unsubscribes the topics from onResume before super.onPause; the cast requires the host
        // to be a Dashboard.
        if(subscribedTopic != null && !subscribedTopic.isEmpty() )
        {
            ((Dashboard) getActivity()).unSubscribeMqttMessage(subscribedTopic.toArray(new String[subscribedTopic.size()]));
        }
        super.onPause();
    }

    private void getSubscribedTopic()
    {
        subscribedTopic.clear();
        InstallationManager installationManager = new InstallationManager();
        List<Installation> installations = installationManager.GetInstallationList();
        if (installations != null && !installations.isEmpty())
        {
            for (Installation installation : installations)
            {
                subscribedTopic.add(installation.getClientId()+"/cmd/alarm");
                subscribedTopic.add(installation.getClientId()+"/cmd/alarm_ack/#");
                // A third topic per installation, so a missed call also triggers a reload; for
                // client id abc it is abc/VOIPCall/MISSED.
                subscribedTopic.add(installation.getClientId()+"/VOIPCall/MISSED");

            }
        }
    }

    @Override
    public void onSwiped(final RecyclerView.ViewHolder viewHolder, int direction, final int position) {
        // Only notification rows react; other holder types are left as they are.
        if (viewHolder instanceof NotificationAdaptor.Notification) {

            // The item and its index are captured before adapter.remove, so undo can put the same
            // object back in the same place; a swipe on row 3 restores to row 3.
            final AlertDTO deletedItem = adapter.getAlertData(viewHolder.getAdapterPosition());
            deletedItem.removalStatus = TEMP_REMOVAL;

            final int deletedIndex = viewHolder.getAdapterPosition();

            adapter.remove(viewHolder.getAdapterPosition());

            Snackbar snackbar = Snackbar
                    .make(getActivity().findViewById(R.id.viewForground), " notification archived!", Snackbar.LENGTH_LONG);
            snackbar.setAction("UNDO", new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    adapter.restoreItem(deletedItem, deletedIndex);
                    // Switching to RESTORED makes the dismissal callback skip the server delete,
                    // since Snackbar also reports a dismissal after the action is clicked.
                    deletedItem.removalStatus = RESTORED;
                }
            });

            // Delete on the server only if the removal was not undone
            snackbar.addCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar snackbar, int event) {

                    // Skips the delete once the fragment has no activity, because AlertController
                    // is built from it.
                    if(getActivity() != null) {
                        // Deletes by alarmdetail_id only while the row is still archived. Success
                        // needs no UI change because the row is already gone from the adapter.
                        // A missed-call row (parameter_type -1) has no alarmdetail_id; its call
                        // record is deleted locally by the messageId in followup_message.
                        if (deletedItem.removalStatus == TEMP_REMOVAL && deletedItem.parameter_type == Constants.VOIP_TYPE) {
                            new VOIPDBManager().deleteVOIPMessage(deletedItem.followup_message);
                        } else if (deletedItem.removalStatus == TEMP_REMOVAL) {
                            AlertController alertController = new AlertController(getActivity());
                            alertController.deleteNotification(deletedItem.alarmdetail_id, new IActionCallback() {
                                @Override
                                public void onSuccess(Object response) {

                                }

                                @Override
                                public void onFailure(String message) {
                                    // Server errors are shown to the user, and the row stays
                                    // removed from the list.
                                    showInfoAlert(message, null);
                                }
                            });
                        }
                    }

                }
            });
            snackbar.setActionTextColor(Color.YELLOW);
            snackbar.show();

        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_setting, menu);
        if (isVisible()) {
            setTitle("Messages");
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent = new Intent(getContext(), notification_subscribtion.class);
        // SettingFor 1 matches the notification request type used in getNotifications.
        intent.putExtra("SettingFor", Constants.NOTIFICATION_TYPE);
        startActivity(intent);
        return super.onOptionsItemSelected(item);
    }
}
