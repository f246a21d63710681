/*
 * Drives the alert detail screen through a whole alert: loading the comment thread, accepting,
 * rejecting with a reason, submitting comments with a status, and the server's answers. Each test
 * signs in, opens the screen with an alert id, and presses its buttons and dialogs. Commands the
 * screen publishes are read from AlertTestSupport.published as topic and payload pairs. answer
 * then plays the server's acknowledgement on the matching ack topic, built from the command, and
 * the test checks the thread rows, button visibility and the latest dialog's message. Looper
 * idling and await cover the work the screen posts or does in the background.
 */
package com.lorbevan.alcarerapp.app.Alert_Notifications.View;

import static com.lorbevan.alcarerapp.app.Alert_Notifications.AlertTestSupport.deliver;
import static com.lorbevan.alcarerapp.app.Alert_Notifications.AlertTestSupport.dialogMessage;
import static com.lorbevan.alcarerapp.app.Alert_Notifications.AlertTestSupport.published;
import static com.lorbevan.alcarerapp.app.Alert_Notifications.AlertTestSupport.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.lorbevan.alcarerapp.BackendTestRunner;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Alert_Notifications.AlertTestSupport;
import com.lorbevan.alcarerapp.app.Alert_Notifications.ViewModel.CommentsInfo;
import com.lorbevan.alcarerapp.app.User.View.Dashboard;
import com.lorbevan.alcarerapp.sdk.connection.Mqtt.MQTTService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

/** One alert: its comment thread, accept, reject, progress / close / false alarm comments, results, call. */
@RunWith(BackendTestRunner.class)
public class Alert_workflowTest {

    /**
     * Replaced on each call to open, so later helpers always act on the screen opened last.
     */
    private Alert_workflow screen;

    /** Opens an alert as a row of the Alerts list does, and waits for its details. */
    private void open(int alertId) {
        // setup carries the activity through create, start and resume. The thread is filled in the
        // background, so open waits until the list has at least one row.
        screen = Robolectric.buildActivity(Alert_workflow.class, new Intent(RuntimeEnvironment.getApplication(),
                Alert_workflow.class).putExtra("alertId", alertId)).setup().get();
        RecyclerView thread = screen.findViewById(R.id.rvRemarks);
        BackendTestRunner.await(() -> thread.getChildCount() > 0);
    }

    /**
     * The texts of the rows currently laid out in the comment list, top first.
     */
    private List<String> thread() {
        return texts(screen.findViewById(R.id.rvRemarks));
    }

    /**
     * The same button reads Accept before the alert is accepted and Submit after it.
     */
    private Button acceptButton() {
        return screen.findViewById(R.id.btnAccept);
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    private String text(int id) {
        return screen.getString(id);
    }

    /** Types a comment, picks a status and presses Submit; returns the command published. */
    private String[] submit(String comment, int statusId) {
        ((EditText) screen.findViewById(R.id.tvAlertComment)).setText(comment);
        ((RadioButton) screen.findViewById(statusId)).setChecked(true);
        // The click posts its work to the main looper, and idling runs it, so the command is
        // already published when the last entry is read.
        acceptButton().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return published.get(published.size() - 1);
    }

    /** Plays the server's answer to a command arriving on the installation's ack topic. */
    private static void answer(String[] command, int alarmStatus, int detailStatus, int userId, int returnCode) {
        // The topic swaps its /cmd/alarm/ segment for /cmd/alarm_ack/. The regex keeps only the
        // leading "I" value of the payload, so a command starting {"I":502,... gives
        // {"I":502,"AS":2,"D":{"AS":2,"DUI":1,"RC":200}} for answer(command, 2, 2, 1, 200).
        deliver(command[0].replace("/cmd/alarm/", "/cmd/alarm_ack/"), "{\"I\":" + command[1].replaceAll("^\\{\"I\":(\\d+).*", "$1")
                + ",\"AS\":" + alarmStatus + ",\"D\":{\"AS\":" + detailStatus + ",\"DUI\":" + userId + ",\"RC\":" + returnCode + "}}");
    }

    /**
     * Dismisses the latest dialog with its positive button and expects the screen to start the
     * dashboard and finish itself.
     */
    private void clickOkAndExpectDashboard() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Dashboard.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void acceptThenCloseWithACommentThroughTheBroker() {
        // Only this test waits for the MQTT service to connect, and its finally block destroys
        // that service so a failed assertion still stops it.
        AlertTestSupport.signIn(true);
        try {
            open(501);
            assertEquals("Fall detected", screen.getTitle().toString());
            assertEquals("A fall was detected in the living room", thread().get(0));
            assertEquals("Accept", acceptButton().getText().toString());
            assertEquals(View.VISIBLE, visibility(R.id.btnReject));
            // The status choices stay hidden until the alert is accepted.
            assertEquals(View.GONE, visibility(R.id.rgAlertStatus));
            BackendTestRunner.await(() -> AlertTestSupport.mqtt.getConnectionStatus() == MQTTService.MQTTConnectionStatus.CONNECTED);

            // Accepting goes through the broker, so the test waits for the Accepted row instead of
            // playing an ack itself.
            acceptButton().performClick();
            BackendTestRunner.await(() -> thread().contains("Accepted"));
            // Pins the exact topic and JSON, including an empty "R" and "C" 0, that the accept
            // press publishes.
            assertArrayEquals(new String[]{"100101/cmd/alarm/11",
                    "{\"I\":501,\"II\":101,\"PI\":11,\"AS\":2,\"D\":{\"AT\":2,\"C\":0,\"R\":\"\",\"DUI\":1}}"}, published.get(0));
            assertEquals("Thank you. Please add comments any time.", thread().get(1));
            // After acceptance the button becomes Submit, the status choices appear and Reject is
            // hidden.
            assertEquals(text(R.string.action_submit), acceptButton().getText().toString());
            assertEquals(View.VISIBLE, visibility(R.id.rgAlertStatus));
            assertEquals(View.GONE, visibility(R.id.btnReject));

            submit("Edith is fine, the sensor fell off the wall", R.id.rbAlertClose);
            BackendTestRunner.await(() -> thread().contains("Edith is fine, the sensor fell off the wall"));
            // Exactly one command more than the accept, so the submit published once.
            assertEquals(2, published.size());
            assertTrue(published.get(1)[1], published.get(1)[1].contains(
                    "\"AS\":3,\"D\":{\"AT\":2,\"R\":\"Edith is fine, the sensor fell off the wall\",\"DUI\":1}"));
            // Closing puts an "Alert closed at" row right under the alert's own text.
            assertTrue(thread().get(1), thread().get(1).startsWith("Alert closed at "));
            assertEquals(View.GONE, visibility(R.id.cl_bottom_Buttons));
        } finally {
            AlertTestSupport.mqtt.onDestroy();
        }
    }

    @Test
    public void progressCommentThenFalseAlarmLeavesForTheDashboard() {
        // No MQTT connection is awaited here; the test delivers each acknowledgement itself with
        // backend publish and answer.
        AlertTestSupport.signIn(false);
        open(502);
        // Alert 502 is already accepted, so it opens on Submit with its comments loaded.
        assertEquals(text(R.string.action_submit), acceptButton().getText().toString());
        assertTrue(thread().toString(), thread().contains("On my way"));

        String[] command = submit("Door closed again", R.id.rbAlertInProgress);
        // Unlike alert 501, this alert's topic ends in an extra /7 and its payload carries "NI":7.
        assertArrayEquals(new String[]{"100101/cmd/alarm/12/7",
                "{\"I\":502,\"II\":101,\"PI\":12,\"AS\":2,\"D\":{\"AT\":2,\"R\":\"Door closed again\",\"DUI\":1},\"NI\":7}"}, command);
        // Stores the command on the backend before the ack arrives, so the thread reload that
        // follows includes the new comment.
        BackendTestRunner.backend("publish", command[0], command[1]);
        answer(command, 2, 2, 1, 200);
        BackendTestRunner.await(() -> thread().contains("Door closed again"));
        // An acknowledged comment clears the input box.
        assertEquals("", ((EditText) screen.findViewById(R.id.tvAlertComment)).getText().toString());

        // a comment of another carer arriving on the ack topic only reloads the thread
        BackendTestRunner.backend("publish", "100101/cmd/alarm/12/7",
                "{\"I\":502,\"II\":101,\"PI\":12,\"AS\":2,\"D\":{\"AT\":1,\"R\":\"I can help too\",\"DUI\":2},\"NI\":7}");
        // An ack whose DUI is another user's id makes the screen reload the thread and raise no
        // dialog, as checked two steps below.
        answer(command, 2, 2, 2, 200);
        BackendTestRunner.await(() -> thread().contains("I can help too"));
        assertTrue(thread().stream().anyMatch(t -> t.startsWith("Mark Manager at ")));
        assertNull(dialogMessage());

        command = submit("Sensor fault", R.id.rbAlertFalse);
        assertTrue(command[1], command[1].contains("\"AS\":4,\"D\":{\"AT\":2,\"R\":\"Sensor fault\""));
        BackendTestRunner.backend("publish", command[0], command[1]);
        answer(command, 4, 4, 1, 200);
        // An ack with "AS" 4 shows the false-alarm message, and pressing OK leads back to the
        // dashboard.
        assertEquals(text(R.string.ERROR_BO_ALERT_FALSE_ERROR), dialogMessage());
        clickOkAndExpectDashboard();
    }

    @Test
    public void rejectWithAReason() {
        AlertTestSupport.signIn(false);
        open(501);
        screen.findViewById(R.id.btnReject).performClick();
        BackendTestRunner.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView reasons = dialog.getListView();
        // Four reasons are offered with the second preselected. Picking the third and pressing OK
        // publishes "C":3, with "AS" 1 and "AT" 3.
        assertEquals(4, reasons.getCount());
        assertEquals(1, reasons.getCheckedItemPosition());
        assertEquals("Not on duty", reasons.getItemAtPosition(2));
        reasons.performItemClick(reasons.getAdapter().getView(2, null, reasons), 2, 2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        String[] command = published.get(0);
        assertArrayEquals(new String[]{"100101/cmd/alarm/11",
                "{\"I\":501,\"II\":101,\"PI\":11,\"AS\":1,\"D\":{\"AT\":3,\"C\":3,\"R\":\"\",\"DUI\":1}}"}, command);
        BackendTestRunner.backend("publish", command[0], command[1]);
        // A detail status of 7 in the ack raises the rejection message instead of updating the
        // thread.
        answer(command, 1, 7, 1, 200);
        assertEquals(text(R.string.ERROR_BO_ALERT_REJECTION_ERROR_1), dialogMessage());
        clickOkAndExpectDashboard();

        // Reopening the rejected alert shows the rejection in the thread and no action buttons.
        open(501);
        assertTrue(thread().toString(), thread().contains("You were not able to help."));
        assertTrue(thread().contains("Rejected: Not on duty"));
        assertEquals(View.GONE, visibility(R.id.cl_bottom_Buttons));
    }

    @Test
    public void rejectWithTheOnlyReasonOffered() {
        AlertTestSupport.signIn(false);
        List<Object> codes = AlertTestSupport.backendData("rejection_codes");
        // Clearing the sublist empties the backend's own list down to its first entry. Pressing OK
        // on the preselected reason then sends "C":1.
        codes.subList(1, codes.size()).clear();
        open(501);
        screen.findViewById(R.id.btnReject).performClick();
        BackendTestRunner.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(published.get(0)[1], published.get(0)[1].contains("\"AT\":3,\"C\":1,"));
    }

    @Test
    public void rejectWithoutAReasonSendsNothing() {
        AlertTestSupport.signIn(false);
        open(501);
        screen.findViewById(R.id.btnReject).performClick();
        BackendTestRunner.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(published.isEmpty());
        assertEquals(View.VISIBLE, visibility(R.id.btnReject));

        // the server offers no reasons: nothing to choose, nothing sent
        AlertTestSupport.backendData("rejection_codes").clear();
        screen.findViewById(R.id.btnReject).performClick();
        BackendTestRunner.await(() -> text(R.string.ERROR_BO_SERVER_WITHOUT_CODE).equals(dialogMessage()));
        assertTrue(published.isEmpty());
    }

    @Test
    public void emptyCommentAndErrorCodesShowTheirMessages() {
        AlertTestSupport.signIn(false);
        open(502);
        // Codes traced on one screen: "RC" 2 with an empty comment shows the comment error. "RC" 2
        // with text shows the generic server message, 839 the restore error, 842 the rejection
        // error, and 403, which is unmatched, the generic message again.
        String[] command = submit("", R.id.rbAlertInProgress);
        assertTrue(command[1], command[1].contains("\"R\":\"\""));
        answer(command, 2, 2, 1, 2);
        assertEquals(text(R.string.ERROR_BO_COMMENT_ERROR), dialogMessage());

        answer(submit("Checked", R.id.rbAlertInProgress), 2, 2, 1, 2);
        assertEquals(text(R.string.ERROR_BO_SERVER_WITHOUT_CODE), dialogMessage());
        answer(submit("Checked", R.id.rbAlertClose), 2, 2, 1, 839);
        assertEquals(text(R.string.ERROR_BO_ALERT_RESTORE_ERROR), dialogMessage());
        answer(submit("Checked", R.id.rbAlertInProgress), 2, 2, 1, 842);
        assertEquals(text(R.string.ERROR_BO_ALERT_REJECTION_ERROR), dialogMessage());
        answer(submit("Checked", R.id.rbAlertInProgress), 2, 2, 1, 403);
        assertEquals(text(R.string.ERROR_BO_SERVER_WITHOUT_CODE), dialogMessage());

        // no answer within a minute; a late one stacks no second popup
        command = submit("Checked", R.id.rbAlertInProgress);
        // Sixty-one seconds without an ack passes the one-minute wait and shows the timeout
        // message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(text(R.string.ALERT_TIMEOUT_ERROR), dialogMessage());
        // The late ack arrives after the timeout, and the latest dialog still shows the timeout
        // message.
        answer(command, 2, 2, 1, 839);
        assertEquals(text(R.string.ALERT_TIMEOUT_ERROR), dialogMessage());
    }

    @Test
    public void aCommentAddedOnTopIsDrawnInItsOwnStyleInEveryRow() {
        AlertTestSupport.signIn(false);
        open(503);
        // A comment by user 1 with state 2 is added through the adapter, as the screen adds new
        // comments, and every row is then redrawn.
        CommentsInfo mine = new CommentsInfo();
        mine.user_id = 1;
        mine.comment = "Called Harold";
        mine.state = 2;
        screen.commentAdaptor.add(mine);
        RecyclerView rows = screen.findViewById(R.id.rvRemarks);
        BackendTestRunner.await(() -> thread().contains("Called Harold"));
        // Rows differ by position: the first hides the alert title block, the second hides the
        // commenter block, and the third has a plain colour background.
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.clAlertTitle).getVisibility());
        assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.clCommentorContainor).getVisibility());
        assertTrue(rows.getChildAt(2).findViewById(R.id.clCommentorInnerContainer).getBackground() instanceof ColorDrawable);
    }

    @Test
    public void callTheCaredForPersonFromAnOpenAlert() {
        AlertTestSupport.signIn(false);
        open(503);
        // A closed alert offers no action buttons and no call item in the options menu.
        assertTrue(thread().get(1), thread().get(1).startsWith("Alert closed at "));
        assertTrue(thread().stream().anyMatch(t -> t.startsWith("Ben Carer at ")));
        assertTrue(thread().contains("Closed: pressed by mistake"));
        assertEquals(View.GONE, visibility(R.id.cl_bottom_Buttons));
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.id.action_call));

        open(501);
        menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        // For an open alert the call item starts an audio VOIP call to the installation's client,
        // passing user id 3 and the caller name.
        shadowOf(screen).clickMenuItem(menu.findItem(R.id.action_call).getItemId());
        BackendTestRunner.await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(VOIPCall.class.getName(), call.getComponent().getClassName());
        assertEquals("100101", call.getStringExtra("VOIPClientId"));
        assertEquals(3, call.getIntExtra("VOIPUserId", 0));
        assertEquals("Edith Brown", call.getStringExtra("callingname"));
        assertTrue(call.getBooleanExtra("isAudioCall", false) && call.getBooleanExtra("callflag", false));
    }
}
