/*
 * Robolectric tests of the Home tab, the CurrentStatus fragment, on a Dashboard built from the
 * launcher's intent. open signs in, builds the Dashboard, stores the fragment's root view in tab
 * and waits until the current temperature shows its " C" text; text and shown read from that
 * stored view. Changes from the gateway are injected with backend("publish"), and request counts
 * from UserScreens.sent show which cards reloaded in response. Calling open again replaces tab, so
 * later reads refer to the newer Dashboard.
 */
package com.lorbevan.alcarerapp.app.User.Fragments;

import static com.lorbevan.alcarerapp.BackendTestRunner.await;
import static com.lorbevan.alcarerapp.BackendTestRunner.backend;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.lorbevan.alcarerapp.BackendTestRunner;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Core.Helper.ALApplicationContext;
import com.lorbevan.alcarerapp.app.QualityCareAssured.View.attendanceReport;
import com.lorbevan.alcarerapp.app.User.UserScreens;
import com.lorbevan.alcarerapp.app.User.View.Dashboard;
import com.lorbevan.alcarerapp.app.User.ViewModel.CurrentStatusDTO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;


/** The Home tab: comfort, sleep, presence and carer-visit cards of the chosen installation, kept live over MQTT. */
@RunWith(BackendTestRunner.class)
public class CurrentStatusTest {

    /**
     * The root view of the Home tab of the Dashboard most recently built by open.
     */
    private View tab;

    private Dashboard open(String[] user) {
        Intent next = UserScreens.signIn(user);
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class, next).setup().get();
        tab = UserScreens.tab(dashboard, CurrentStatus.class).getView();
        // The temperature arrives asynchronously, and the " C" suffix marks that a value is shown.
        await(() -> text(R.id.tvCurrentTemperature).endsWith(" C"));
        return dashboard;
    }

    private String text(int id) {
        return ((TextView) tab.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return tab.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String firstRow(ListView list, int id) {
        // Renders position 0 afresh, so it reflects the adapter's current data even before the
        // list lays out; it fails if the list has no adapter yet.
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(id)).getText().toString();
    }

    /** Publishes as the gateway would until the tab shows its effect (the subscription may still be settling). */
    private void publishUntil(String topic, String payload, BooleanSupplier shown) {
        // Publishes again on each poll, because a message sent before the subscription is in place
        // changes nothing; idling the looper lets the tab handle the message before the check.
        await(() -> {
            backend("publish", topic, payload);
            shadowOf(Looper.getMainLooper()).idle();
            return shown.getAsBoolean();
        });
    }

    @Test
    public void showsTheInstallationCardsChangesTheTargetTemperatureAndSwitchesInstallation() {
        Dashboard dashboard = open(UserScreens.MARK);
        assertEquals("20.5 C", text(R.id.tv_ActualTemp_value));
        // The mode arrives over MQTT after connecting, so it is awaited instead of asserted.
        await(() -> text(R.id.tvCurrentMode).equals("Day"));   // the mode the gateway keeps retained
        await(() -> shown(R.id.cl_sleep_quality) && ((ListView) tab.findViewById(R.id.lst_user_presence)).getAdapter() != null);
        // the last 30 nights, the latest shown; its arrow goes back a night
        ViewPager nights = tab.findViewById(R.id.view_pager);
        assertEquals(30, nights.getAdapter().getCount());
        // 30 nights load with the latest, at index 29, shown.
        assertEquals(29, nights.getCurrentItem());
        for (int i = 0; i < nights.getChildCount(); i++) {
            // Only the latest page hides its next arrow, so the loop finds that page among the
            // pager's children instead of relying on their index order.
            if (nights.getChildAt(i).findViewById(R.id.img_next).getVisibility() == View.GONE) {
                nights.getChildAt(i).findViewById(R.id.img_previous).performClick();
            }
        }
        // 29 − 1 = 28: one night back.
        assertEquals(28, nights.getCurrentItem());
        assertEquals("Alice Carer", firstRow(tab.findViewById(R.id.lst_carerVisit), R.id.tvCurrentQCALoggedInUser));
        // a manager may open the attendance report
        tab.findViewById(R.id.tv_more).performClick();
        assertEquals(attendanceReport.class.getName(), UserScreens.next(dashboard));

        // 22 degrees on the target temperature dialog: the gateway confirms it and its mode on the topics the card reads
        tab.findViewById(R.id.clTemperature).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.seek_mode_heating)).setProgress((22 - 10) * 2);
        assertEquals("22.0 C", ((TextView) dialog.findViewById(R.id.tv_target_temp_value)).getText().toString());
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming sends the target, and the card changes only once the gateway's confirmation
        // arrives, hence the wait.
        await(() -> text(R.id.tvCurrentTemperature).equals("22.0 C") && text(R.id.tvCurrentMode).equals("Day"));

        // the other installation from the menu: its own comfort values, and no sleep or presence service there
        shadowOf(dashboard).clickMenuItem(102);
        await(() -> text(R.id.tvCurrentTemperature).equals("19.5 C") && text(R.id.tvCurrentMode).equals("Night"));
        assertEquals(102, ALApplicationContext.getInstance().getInstallationId());
        // The second installation has neither service, so both cards are gone.
        assertEquals(View.GONE, tab.findViewById(R.id.cl_sleep_quality).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.userpresence).getVisibility());
        assertEquals("Ben Carer", firstRow(tab.findViewById(R.id.lst_carerVisit), R.id.tvCurrentQCALoggedInUser));
    }

    @Test
    public void liveUpdatesRefreshOnlyTheCardsTheyConcern() throws ReflectiveOperationException {
        Dashboard dashboard = open(UserScreens.RITA);
        await(() -> shown(R.id.cl_sleep_quality) && ((ListView) tab.findViewById(R.id.lst_user_presence)).getAdapter() != null);
        // Baseline counts of the two reload requests since sign-in, for comparison later.
        long occupancy = UserScreens.sent("/api/installationinfo/homeoccupancy"), sleep = UserScreens.sent("/api/sleep/sleepsummary");

        // A sensor reading only changes the displayed value, so neither reload count moves.
        publishUntil("100101/obj/sensor/air_temperature", "{\"value\":23.5}", () -> text(R.id.tv_ActualTemp_value).equals("23.5 C"));
        assertEquals(occupancy, UserScreens.sent("/api/installationinfo/homeoccupancy"));
        assertEquals(sleep, UserScreens.sent("/api/sleep/sleepsummary"));

        // the house empties: the presence card says so and reloads today's in/out times, once
        backend("publish", "100101/evt/system/house/occupied", "{\"value\":0}");
        await(() -> text(R.id.tv_user_status).equals("AWAY"));
        // Exactly one extra occupancy request; the sleep summary is not asked for again.
        await(() -> UserScreens.sent("/api/installationinfo/homeoccupancy") == occupancy + 1);
        assertEquals(sleep, UserScreens.sent("/api/sleep/sleepsummary"));

        // a carer punches in: the visit card names them as soon as their details arrive
        backend("publish", "100101/set/obj/house/hemma/pipo", "{\"timestamp\":" + System.currentTimeMillis() / 1000 + ",\"value\":1,\"user_id\":6}");
        // The name appears once user 6's details have been fetched; with only the punch-in, the
        // out time stays "-".
        await(() -> firstRow(tab.findViewById(R.id.lst_carerVisit), R.id.tvCurrentQCALoggedInUser).equals("Ben Carer"));
        assertEquals("-", firstRow(tab.findViewById(R.id.lst_carerVisit), R.id.tvCurrentQCAOutTime));
        // a carer punches out while no visit is listed (a home without visits yet): a row of its own
        Field status = CurrentStatus.class.getDeclaredField("statusList");
        status.setAccessible(true);
        ((CurrentStatusDTO) ((List<?>) status.get(UserScreens.tab(dashboard, CurrentStatus.class))).get(0)).qca.clear();
        backend("publish", "100101/set/obj/house/hemma/pipo", "{\"timestamp\":" + System.currentTimeMillis() / 1000 + ",\"value\":0,\"user_id\":1}");
        await(() -> firstRow(tab.findViewById(R.id.lst_carerVisit), R.id.tvCurrentQCALoggedInUser).equals("Alice Carer"));
        // With only a punch-out known, the new row has "-" as its in time.
        assertEquals("-", firstRow(tab.findViewById(R.id.lst_carerVisit), R.id.tvCurrentQCAInTime));

        // away mode set elsewhere shows a banner whose button ends it
        backend("publish", "100101/set/obj/comfort/mode", "{\"value\":1,\"userId\":2}");
        // A mode change published from another user shows the away banner and the Away mode text.
        await(() -> shown(R.id.AwayModeMessage) && text(R.id.tvCurrentMode).equals("Away"));
        tab.findViewById(R.id.AwayModeCancel).performClick();
        await(() -> !shown(R.id.AwayModeMessage) && text(R.id.tvCurrentMode).equals("Day"));
        // After the banner is cancelled, the counts show the mode changes reloaded neither card
        // and occupancy reloaded only once.
        assertEquals(sleep, UserScreens.sent("/api/sleep/sleepsummary"));
        assertEquals(occupancy + 1, UserScreens.sent("/api/installationinfo/homeoccupancy"));
    }

    @Test
    public void aLowTargetAsksFirstAndACarerWithoutHeatingControlCannotChangeIt() {
        open(UserScreens.RITA);
        tab.findViewById(R.id.clTemperature).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.seek_mode_heating)).setProgress((15 - 10) * 2);
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A low target raises a confirmation first; only answering it with the positive button
        // sends the value.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.LOW_TEMPERATURE_WARNING), UserScreens.alert());
        UserScreens.answer(DialogInterface.BUTTON_POSITIVE);
        await(() -> text(R.id.tvCurrentTemperature).equals("15.0 C"));

        // Opening as Alice replaces tab, so the checks below read her Dashboard.
        open(UserScreens.ALICE);
        int dialogs = ShadowDialog.getShownDialogs().size();
        tab.findViewById(R.id.clTemperature).performClick();
        // The dialog count is unchanged, so tapping the card opened nothing for this carer.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(View.GONE, tab.findViewById(R.id.tv_more).getVisibility());
        assertNull(UserScreens.alert());
    }
}
