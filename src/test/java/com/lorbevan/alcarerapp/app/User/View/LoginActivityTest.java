/*
 * Drives LoginActivity and loginOTP with real form input against a reset backend and an emptied
 * session. signIn fills the two fields, presses continue, and waits until either an activity has
 * started or an alert is showing. It then returns the started intent, or null, so one helper
 * serves both success and refusal. latestAlert scans the shown dialogs for one that is still
 * showing and has the standard message view. The tests cover field validation, a wrong password,
 * password login leading to SplashActivity with a forced sync, and SMS code login with a resend.
 */
package com.lorbevan.alcarerapp.app.User.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.lorbevan.alcarerapp.BackendTestRunner;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Core.View.SplashActivity;
import com.lorbevan.alcarerapp.sdk.common.Helpers.TokenHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Log in by e-mail and password, and by SMS code when the server asks for one. */
@RunWith(BackendTestRunner.class)
public class LoginActivityTest {

    @Before
    public void noSession() {
        BackendTestRunner.backend("reset");
        // Empty strings and user id 0 overwrite any stored session, which the wrong-password test
        // later reads back as an empty token.
        new TokenHelper().saveSessionToken("", "", "", 0, "", "");
    }

    /** The message of the alert on screen, if any (the progress dialog has none). */
    public static String latestAlert() {
        // Dialogs are scanned in getShownDialogs order; the first showing one with
        // android.R.id.message wins, and a dialog without that view is passed over.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.isShowing() ? dialog.findViewById(android.R.id.message) : null;
            if (message != null) {
                return message.getText().toString();
            }
        }
        return null;
    }

    static Intent signIn(Activity login, String email, String password) {
        ((EditText) login.findViewById(R.id.tvEmailId)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.btnLoginContinue).performClick();
        // peekNextStartedActivity leaves the intent queued so the line below can still take it;
        // either outcome ends the wait.
        BackendTestRunner.await(() -> shadowOf(login).peekNextStartedActivity() != null || latestAlert() != null);
        // Returns null when only an alert appeared and no activity was started.
        return shadowOf(login).getNextStartedActivity();
    }

    @Test
    public void passwordLoginStoresTheSessionAndRestartsTheLauncher() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent next = signIn(login, "alice.carer@example.com", "carer123");
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isforceSync", false));
        TokenHelper session = new TokenHelper();
        assertTrue(!session.retrieveSessionToken().isEmpty());
        assertEquals("carer", session.retrieveLoginRole());
        assertEquals(1, session.retrieveLoginUserID());
    }

    @Test
    public void fieldErrorsAndWrongCredentialsKeepTheUserOnTheForm() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // An empty submit sets the required-field error on both layouts.
        login.findViewById(R.id.btnLoginContinue).performClick();
        assertEquals(login.getString(R.string.ERROR_FIELD_REQUIRED), ((TextInputLayout) login.findViewById(R.id.tilEmailId)).getError());
        assertEquals(login.getString(R.string.ERROR_FIELD_REQUIRED), ((TextInputLayout) login.findViewById(R.id.tilPassword)).getError());

        ((EditText) login.findViewById(R.id.tvEmailId)).setText("alice.carer");
        ((EditText) login.findViewById(R.id.password)).setText("carer123");
        // A value with no domain fails the e-mail format check, so the error is shown and no
        // activity is started.
        login.findViewById(R.id.btnLoginContinue).performClick();
        assertEquals(login.getString(R.string.ERROR_INCORRECT_EMAILID), ((TextInputLayout) login.findViewById(R.id.tilEmailId)).getError());
        assertNull(shadowOf(login).getNextStartedActivity());

        // The format is valid but the password is wrong: the WRONG_CREDENTIAL alert shows and the
        // session token stays empty.
        assertNull(signIn(login, "alice.carer@example.com", "wrong-password"));
        assertEquals(login.getString(R.string.WRONG_CREDENTIAL), latestAlert());
        assertEquals("", new TokenHelper().retrieveSessionToken());
    }

    @Test
    public void smsCodeLoginVerifiesTheCodeAndCanResendIt() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // For this account the login goes to loginOTP, and the OTP screen is then built from the
        // returned intent so it gets the extras login passed.
        Intent toOtp = signIn(login, "rita.brown@example.com", "relative123");
        assertEquals(loginOTP.class.getName(), toOtp.getComponent().getClassName());

        Activity otp = Robolectric.buildActivity(loginOTP.class, toOtp).setup().get();
        EditText code = otp.findViewById(R.id.etOTP);
        // A rejected code shows the invalid_otp alert and leaves the OTP screen open.
        code.setText("111111");
        otp.findViewById(R.id.btnSignIn).performClick();
        BackendTestRunner.await(() -> latestAlert() != null);
        assertEquals(otp.getString(R.string.invalid_otp), latestAlert());

        // After a resend, the code entered is accepted, Splash starts, and the stored role is the
        // one returned for this account.
        otp.findViewById(R.id.tvResendOTP).performClick();
        code.setText("246810");
        otp.findViewById(R.id.btnSignIn).performClick();
        BackendTestRunner.await(() -> shadowOf(otp).peekNextStartedActivity() != null);
        assertEquals(SplashActivity.class.getName(), shadowOf(otp).getNextStartedActivity().getComponent().getClassName());
        assertEquals("primaryResponder", new TokenHelper().retrieveLoginRole());
    }
}
