/*
 * Hosts the signed-in user's five tabs in a ViewPager and keeps the toolbar title in step with the
 * selected tab. It also routes pushes, notification taps and MQTT traffic to the tab fragments.
 * onCreate builds the tabs and hooks up the title updates, then acts on the launching intent's
 * notification extras; onNewIntent does the same for later intents. While the screen is resumed, a
 * local broadcast receiver reloads the Messages or Alerts list on a push. MQTT connection and
 * message callbacks are passed on to every added BaseFragment, and the onClick methods at the end
 * start the screens behind the More tab's rows.
 */
package com.lorbevan.alcarerapp.app.User.View;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Alert_Notifications.Fragments.Alerts;
import com.lorbevan.alcarerapp.app.Alert_Notifications.Fragments.Notifications;
import com.lorbevan.alcarerapp.app.Alert_Notifications.View.Alert_workflow;
import com.lorbevan.alcarerapp.app.Calender.HeatScheduleActivity;
import com.lorbevan.alcarerapp.app.Calender.SleepScheduleActivity;
import com.lorbevan.alcarerapp.app.Core.Fragments.BaseFragment;
import com.lorbevan.alcarerapp.app.Core.Helper.ALApplicationContext;
import com.lorbevan.alcarerapp.app.Core.Helper.Constants;
import com.lorbevan.alcarerapp.app.Core.Helper.WebViewDataType;
import com.lorbevan.alcarerapp.app.Core.View.MqttReceiverBaseActivity;
import com.lorbevan.alcarerapp.app.QualityCareAssured.View.FeedbackActivity;
import com.lorbevan.alcarerapp.app.User.Fragments.CurrentStatus;
import com.lorbevan.alcarerapp.app.User.Helper.DashboardTabHelper;
import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;
import com.lorbevan.alcarerapp.sdk.connection.Mqtt.MQTTService;

import java.util.ArrayList;
import java.util.List;

/**
 * Home screen after log in: hosts the tabs and hands the MQTT messages and connection on to them
 */
public class Dashboard extends MqttReceiverBaseActivity {

    private static final String LOG_TAG = "Dashboard";

    // Tab positions; the "type" extra of a notification opens the messages (1) or alerts (2) tab
    private static final int TAB_HOME = 0;
    private static final int TAB_ALERTS = 1;
    private static final int TAB_NOTIFICATIONS = 2;

    private DashboardTabHelper dashboardTabHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        // The order of this list fixes the tab positions (Home 0, Alerts 1, Messages 2, Schedule
        // 3, More 4), so the TAB_ constants must change with it.
        List<DashboardTabHelper.TabFragmentHolder> tabs = new ArrayList<>();
        tabs.add(new DashboardTabHelper.TabFragmentHolder("Home", R.string.dashboard_tab_current_status));
        tabs.add(new DashboardTabHelper.TabFragmentHolder("Alerts", R.string.dashboard_tab_alerts));
        tabs.add(new DashboardTabHelper.TabFragmentHolder("Messages", R.string.dashboard_tab_notifications));
        tabs.add(new DashboardTabHelper.TabFragmentHolder("Schedule", R.string.dashboard_tab_calendar));
        tabs.add(new DashboardTabHelper.TabFragmentHolder("More", R.string.dashboard_tab_more));
        ViewPager viewPager = (ViewPager) findViewById(R.id.dashboard_view_pager);
        // The helper is kept for showTabTitle's page titles and for the pager that
        // handleNotificationExtras turns.
        dashboardTabHelper = new DashboardTabHelper(getSupportFragmentManager(), tabs, viewPager);
        ((TabLayout) findViewById(R.id.dashboard_tabs)).setupWithViewPager(viewPager);
        // Sets the title on every page change, whether from a swipe or a tab tap.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showTabTitle(position);
            }
        });
        // Each tab sets its title as it resumes, the pager's neighbours too: the selected one's is shown
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            // The false argument limits the callback to this manager's own fragments, not
            // fragments nested inside the tabs.
            @Override
            public void onFragmentResumed(FragmentManager fm, Fragment fragment) {
                showTabTitle(viewPager.getCurrentItem());
            }
        }, false);

        // Only on first creation: after a recreation the intent's extras are not acted on again,
        // so Alert_workflow isn't reopened for the same notification.
        if (savedInstanceState == null) {
            handleNotificationExtras(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls see it and not the one the activity was
        // first started with.
        setIntent(intent);
        handleNotificationExtras(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is only registered while resumed and is unregistered in onPause, so a push
        // that arrives in between reloads nothing.
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter(ALApplicationContext.PUSH_RECEIVED_INTENT));
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        super.onPause();
    }

    /**
     * The toolbar names the selected tab: Home its installation, the others as their tab reads
     */
    private void showTabTitle(int position) {
        // The pager's title for the position is set first; for Home, the CurrentStatus fragment is
        // then told to refresh its UI and title.
        setTitle(dashboardTabHelper.getPageTitle(position), "");
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (position == TAB_HOME && fragment instanceof CurrentStatus) {
                ((CurrentStatus) fragment).refreshUIandTitle();
            }
        }
    }

    /**
     * A push reloads the list of the tab it names (PUSH_TYPE 1 messages, 2 alerts)
     */
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing PUSH_TYPE reads as 0, which matches neither branch, so nothing reloads; a
            // type whose tab fragment isn't currently held by the manager is also skipped.
            int type = intent.getIntExtra(ALApplicationContext.PUSH_TYPE, 0);
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (type == 1 && fragment instanceof Notifications) {
                    ((Notifications) fragment).getNotifications(false);
                } else if (type == 2 && fragment instanceof Alerts) {
                    ((Alerts) fragment).getAlerts(false);
                }
            }
        }
    };

    /**
     * Opens the tab of a tapped notification ("type") and the alert it names ("alertId")
     */
    private void handleNotificationExtras(Intent intent) {
        // A plain launch with no extras does nothing; the check also guards the getExtras call
        // further down.
        if (intent == null || intent.getExtras() == null) {
            return;
        }
        // For example, type 1 turns to position 2 (Messages) and type 2 to position 1 (Alerts); 0
        // or any other value keeps the current tab.
        int type = intent.getIntExtra("type", 0);
        if (type == 1) {
            dashboardTabHelper.getViewPager().setCurrentItem(TAB_NOTIFICATIONS);
        } else if (type == 2) {
            dashboardTabHelper.getViewPager().setCurrentItem(TAB_ALERTS);
        }
        // alertId is checked apart from type, so the alert screen opens even when type is missing;
        // a missing receive time is passed as 0.
        if (intent.getExtras().containsKey("alertId")) {
            Intent alertIntent = new Intent(this, Alert_workflow.class);
            alertIntent.putExtra("alertId", intent.getIntExtra("alertId", 0));
            alertIntent.putExtra("notification_receive_time", intent.getLongExtra("notification_receive_time", 0));
            startActivity(alertIntent);
        }
    }

    /**
     * The tab fragments add their own menu items
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true lets the menu that the tab fragments fill be shown.
        return true;
    }

    @Override
    public void onMqttConnectionStatusReceived(MQTTService.MQTTConnectionStatus status, String statusMsg, String brokerHostName) {
        ALLogger.info(LOG_TAG, "MQTT status " + status);
        // Only CONNECTED is forwarded; every other status is just logged.
        if (status == MQTTService.MQTTConnectionStatus.CONNECTED) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                // The isAdded check keeps callbacks away from fragments the manager still lists
                // but that are no longer attached.
                if (fragment instanceof BaseFragment && fragment.isAdded()) {
                    ((BaseFragment) fragment).onMqttConnected();
                }
            }
        }
    }

    @Override
    public void onMqttMessageReceived(String msgTopic, String msgBody) {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BaseFragment && fragment.isAdded()) {
                ((BaseFragment) fragment).onMqttMessageReceived(msgTopic, msgBody);
            }
        }
    }

    /**
     * Publish and subscription results are not used on this screen.
     */
    @Override
    public void onMqttPublishedMessageStatusReceived(String msgTopic, MQTTService.PublishStatus status, String msgBody) {
    }

    @Override
    public void onMqttSubscriptionStatusReceived(String[] msgTopic, MQTTService.SubscribeStatus status, String msgBody) {
    }

    /*
        Rows of the More tab (android:onClick in fragment_more)
     */
    public void onClickHeatSchedule(View view) {
        startActivity(new Intent(this, HeatScheduleActivity.class));
    }

    public void onClickSleepSchedule(View view) {
        startActivity(new Intent(this, SleepScheduleActivity.class));
    }

    public void onClickAwayMode(View view) {
        startActivity(new Intent(this, AwayModeSettings.class));
    }

    public void onClickVoip(View view) {
        startActivity(new Intent(this, voip_list_activity.class));
    }

    public void onClickVisitLog(View view) {
        startActivity(new Intent(this, VisitLogActivity.class));
    }

    public void onClickFeedback(View view) {
        startActivity(new Intent(this, FeedbackActivity.class));
    }

    public void onClickMore(View view) {
        // Opens the web view in page-URL mode with the title "More"; no address is passed from
        // here.
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra(Constants.KEY_TITLE, "More");
        intent.putExtra(Constants.KEY_WEB_VIEW_DATA_TYPE, WebViewDataType.pageUrl);
        startActivity(intent);
    }

    public void onClickSignOut(View view) {
        logout(true);
    }
}
