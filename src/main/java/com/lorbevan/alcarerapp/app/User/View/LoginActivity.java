/*
 * Collects an email and password, checks them locally, and passes them to LoginController.login,
 * whose result decides the next screen. bindUIEvents wires the password visibility toggle and the
 * sign-in button. signIn runs validation and the login call, and the progress indicator stays up
 * until validation fails or the callback returns. A token with a non-empty nextstep sends the same
 * credentials on to loginOTP without saving anything, while any other token is saved and leads to
 * SplashActivity. The back button is swallowed, so this screen is left only through a successful
 * login.
 */
package com.lorbevan.alcarerapp.app.User.View;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Core.Helper.StringUtility;
import com.lorbevan.alcarerapp.app.Core.View.BaseActivity;
import com.lorbevan.alcarerapp.app.Core.View.SplashActivity;
import com.lorbevan.alcarerapp.app.Core.ViewModel.Token;
import com.lorbevan.alcarerapp.app.User.Controller.LoginController;
import com.lorbevan.alcarerapp.sdk.common.Helpers.IActionCallback;
import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends BaseActivity {

    private AutoCompleteTextView mEmailId;
    private EditText mPasswordView;
    private Button btnSignIn;
    private TextInputLayout tilEmailId, tilPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        bindUIEvents();
    }

    private void bindUIEvents() {

        mEmailId = (AutoCompleteTextView) findViewById(R.id.tvEmailId);
        mPasswordView = (EditText) findViewById(R.id.password);
        tilEmailId = (TextInputLayout) findViewById(R.id.tilEmailId);
        tilPassword = (TextInputLayout) findViewById(R.id.tilPassword);
        final TextView mShowPassword = (TextView) findViewById(R.id.tvShowPassword);
        mShowPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label doubles as state: if it reads the hide text, the password is currently
                // visible, so it is masked again and the label flips to show, and the reverse
                // otherwise.
                if (mShowPassword.getText().toString().equals(getString(R.string.action_hide_password))) {
                    mPasswordView.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    mShowPassword.setText(getString(R.string.action_show_password));
                } else {
                    mPasswordView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    mShowPassword.setText(getString(R.string.action_hide_password));
                }
                // Moves the caret back to the end of the text after the transformation method is
                // swapped.
                mPasswordView.setSelection(mPasswordView.length());
            }
        });
        btnSignIn = (Button) findViewById(R.id.btnLoginContinue);
        // The button is enabled from the start; empty fields are caught in signIn rather than by
        // disabling the button.
        enableButton(btnSignIn);
        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signIn();
            }
        });
    }


    @Override
    public void onBackPressed() {
        // disabled login back button
    }

    /**
     * Progress is shown before validation, so every early exit must call hideProgress, as the
     * cancel branch does.
     */
    private void signIn() {
        hideSoftKeypad();
        showProgress();

        // Store values at the time of the login attempt.
        final String email = mEmailId.getText().toString().trim();
        // Both values are trimmed, so a password made only of spaces counts as empty, and the
        // trimmed form is what gets sent.
        final String password = mPasswordView.getText().toString().trim();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password, if the user entered one.
        if (TextUtils.isEmpty(password)) {
            tilPassword.setError(getString(R.string.ERROR_FIELD_REQUIRED));
            focusView = mPasswordView;
            cancel = true;
        } else {
            mPasswordView.setError(null);
            tilPassword.setError(null);
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            tilEmailId.setError(getString(R.string.ERROR_FIELD_REQUIRED));
            focusView = mEmailId;
            cancel = true;
        } else if (!StringUtility.isEmailValid(email)) {
            tilEmailId.setError(getString(R.string.ERROR_INCORRECT_EMAILID));
            focusView = mEmailId;
            cancel = true;
        } else {
            mEmailId.setError(null);
            tilEmailId.setError(null);
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
            hideProgress();
        } else {

                // email and password are final because the callback uses them later, either for
                // the OTP hand-off or for saveToken.
                new LoginController(this).login(email, password, new IActionCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        hideProgress();
                        Intent loginScreen = null;
                        Token token = (Token) data;
                        // A pending next step means an OTP must be verified first
                        if((token.nextstep!=null && !token.nextstep.isEmpty() )) {
                            // The token is not saved on this path; loginOTP gets the credentials
                            // so it can finish the login or request a new code.
                            loginScreen = new Intent(LoginActivity.this,loginOTP.class).putExtra("UserName",email).putExtra("password",password);
                        }
                        else {
                            new LoginController(LoginActivity.this).saveToken(email,token);
                            ALLogger.info("Login","Login successfull");

                            // isforceSync is passed as true to SplashActivity, and finish below
                            // removes the login screen from the back stack.
                            loginScreen = new Intent(LoginActivity.this, SplashActivity.class).putExtra("isforceSync",true);
                        }
                        startActivity(loginScreen);
                        finish();
                    }

                    @Override
                    public void onFailure(String erroMsg) {
                        hideProgress();
                        showInfoAlert(erroMsg,null);
                    }
                });

        }
    }






    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }


}
