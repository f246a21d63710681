/*
 * Shows the user's alerts in a pull-to-refresh list and reloads it whenever a matching MQTT
 * message arrives. getAlerts asks AlertController for request type 2. On success it either builds
 * a new AlertAdaptor or hands the list to the existing one, then switches between the list and the
 * empty-state text. onResume loads the list, collects topics from the installations and subscribes
 * to them through the hosting Dashboard. onPause unsubscribes the same topics, and onMqttConnected
 * repeats the subscription. The host activity must be a Dashboard, since every subscribe call
 * casts to it.
 */
package com.lorbevan.alcarerapp.app.Alert_Notifications.Fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Alert_Notifications.Controller.AlertController;
import com.lorbevan.alcarerapp.app.Alert_Notifications.Helper.AlertAdaptor;
import com.lorbevan.alcarerapp.app.Alert_Notifications.Helper.Constants;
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
import java.util.List;

public class Alerts extends BaseFragment
{
    private static final int MAX_CLICK_DURATION = 200;
    private long startClickTime;
    AlertAdaptor adapter;
    RecyclerView recView;
    SwipeRefreshLayout alertRefresh;
    TextView empty_view;
    private static String fragmentTag;
    public static final String TAG = "Alerts";
    /**
     * Topics for every installation. getSubscribedTopic fills the list in onResume, and it is read
     * by onMqttMessageReceived, onMqttConnected and onPause.
     */
    private List<String> subscribedTopic = new ArrayList<>();

    //region Life Cycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the framework calls onCreateOptionsMenu, which adds the settings menu.
        setHasOptionsMenu(true);
        fragmentTag = getTag();
        getArguments();
        ALLogger.info(TAG , "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                      Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_alerts, container, false);
        recView = view.findViewById(R.id.rvAlerts);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        alertRefresh = view.findViewById(R.id.AlertRefresh);
        alertRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Passes true only when no adapter exists yet, for example a pull before the first
                // response arrives; once an adapter is built, a refresh reuses it.
                getAlerts(adapter == null);
            }
        });
        recView.setLayoutManager(layoutManager);
        empty_view = (TextView) view.findViewById(R.id.empty_view);
        ALLogger.info(TAG , "onCreateView");
        return view;
    }
    //endregion Life Cycle

    public void getAlerts(boolean isSetAdapter)
    {

        // A new controller is made per call. Its callback updates recView, empty_view and
        // alertRefresh, so onCreateView must have run before this is called.
        AlertController alertController = new AlertController(getActivity());

        // 2 requests alerts
        alertController.getAlerts(Constants.ALERT_TYPE , new IActionCallback() {
            @Override
            public void onSuccess(Object response) {

                UserAlerts alerts = (UserAlerts) response;
                // A null or empty params array goes straight to the empty-state branch without
                // touching the adapter, so any earlier rows stay in it but are hidden.
                if(alerts.params != null && alerts.params.length > 0)
                {
                    ArrayList<AlertDTO> list = new ArrayList<>(Arrays.asList(alerts.params));
                    if(isSetAdapter)
                    {
                        adapter = new AlertAdaptor(list , getContext());
                        recView.setAdapter(adapter);
                    }
                    else
                    {
                        // With no adapter yet, the fetched list is not shown anywhere. Because
                        // adapter is null, the check below takes the else branch and makes recView
                        // visible.
                        if(recView != null && adapter != null)
                        {
                            adapter.addList(list);
                        }
                    }

                    // The empty state is shown here only when an adapter exists and reports zero
                    // items. A null adapter falls through to the visible branch.
                    if (adapter != null && adapter.getItemCount() <= 0)
                    {
                        recView.setVisibility(View.GONE);
                        empty_view.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        recView.setVisibility(View.VISIBLE);
                        empty_view.setVisibility(View.GONE);
                    }
                }
                else
                {
                    recView.setVisibility(View.GONE);
                    empty_view.setVisibility(View.VISIBLE);
                }
                // Stops the pull-to-refresh spinner on both success branches; onFailure stops it
                // on the error path.
                alertRefresh.setRefreshing(false);
            }

            @Override
            public void onFailure(String message) {
                alertRefresh.setRefreshing(false);
                ALLogger.error(TAG,message);
            }
        });
    }

    @Override
    public void onMqttMessageReceived(String topic, String message)
    {
        // Reloads only for topics collected in getSubscribedTopic. An arrived alarm_ack topic is
        // turned back into its /# filter before the lookup. Passing false
        // keeps the current adapter and hands it the new list.
        if(subscribedTopic != null && !subscribedTopic.isEmpty() && (subscribedTopic.contains(topic) || subscribedTopic.contains(topic.replaceFirst("/cmd/alarm_ack(/.*)?$", "/cmd/alarm_ack/#"))))
        {
            getAlerts(false);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        ALLogger.info(TAG , "onResume");
        ALLogger.info(TAG , "Alerts is Visible " + isVisible());
        if (isVisible()) {
            setTitle("Alerts");
        }
        // true builds a fresh adapter on every resume, replacing whatever list was shown before
        // the pause.
        getAlerts(true);
        getSubscribedTopic();
        // activity comes from BaseFragment; the cast requires the host to be a Dashboard.
        if(subscribedTopic != null && !subscribedTopic.isEmpty() && activity != null)
        {
            ((Dashboard) getActivity()).subscribeMqttMessage(subscribedTopic.toArray(new String[subscribedTopic.size()]));
        }

    }

    @Override
    public void onMqttConnected()
    {
        // Repeats the onResume subscription when a connection is reported. Before topics are
        // collected the list is empty, so nothing is sent.
        if(subscribedTopic != null && !subscribedTopic.isEmpty() && activity != null)
        {
            ((Dashboard) getActivity()).subscribeMqttMessage(subscribedTopic.toArray(new String[subscribedTopic.size()]));
        }
    }

    @Override
    public void onAttach(Context context)
    {
        ALLogger.info(TAG , "onAttach");
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        ALLogger.info(TAG , "onDetach");
        super.onDetach();
    }

    @Override
    public void onPause()
    {
        ALLogger.info(TAG , "onPause");
        // Unsubscribes the same topic array that onResume subscribed, and does so before
        // super.onPause runs.
        if(subscribedTopic != null && !subscribedTopic.isEmpty())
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
                // Two topics per installation: for client id abc these are abc/cmd/alarm and
                // abc/cmd/alarm_ack/#.
                subscribedTopic.add(installation.getClientId()+"/cmd/alarm");
                subscribedTopic.add(installation.getClientId()+"/cmd/alarm_ack/#");
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_setting, menu);
        if (isVisible()) {
            setTitle("Alerts");
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = new Intent(getContext(), notification_subscribtion.class);
        // Every menu item opens the subscription screen. SettingFor 2 matches the request type
        // passed to getAlerts, while Notifications passes 1.
        intent.putExtra("SettingFor", Constants.ALERT_TYPE);
        startActivity(intent);
        return super.onOptionsItemSelected(item);
    }
}
