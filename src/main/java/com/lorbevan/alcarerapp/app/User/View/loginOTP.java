/*
 * Completes a login that needs a one-time password, using the user name and password that
 * LoginActivity placed in the intent. The entered OTP is checked for emptiness and sent with the
 * user name to LoginController.loginwithOTP. On success the returned token is saved under that
 * user name and SplashActivity starts with isforceSync set, while failures are shown in an alert.
 * The resend link repeats the password login with the same stored credentials. The sign-in button
 * starts disabled and is handed, together with the OTP field, to a TextChangeHandler that watches
 * the field.
 */
package com.lorbevan.alcarerapp.app.User.View;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Core.View.BaseActivity;
import com.lorbevan.alcarerapp.app.Core.View.SplashActivity;
import com.lorbevan.alcarerapp.app.Core.View.TextChangeHandler;
import com.lorbevan.alcarerapp.app.Core.ViewModel.Token;
import com.lorbevan.alcarerapp.app.User.Controller.LoginController;
import com.lorbevan.alcarerapp.app.User.ViewModel.ContractInfo;
import com.lorbevan.alcarerapp.sdk.common.Helpers.IActionCallback;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A login screen that verifies the one-time password sent after the email/password login.
 */
public class loginOTP extends BaseActivity {


    private EditText etOPT;
    private TextView tvOTP;
    private TextView tvResendOTP;
    private TextInputLayout tilOTP;
    private ContractInfo contractInfo;

    private Button btnSignIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_otp);
        bindUIEvents();
    }

    private void bindUIEvents() {

        // Without a UserName extra, LoginActivity is started in place of this activity.
        if(getIntent().getExtras() == null || !getIntent().getExtras().containsKey("UserName")) {
            Intent loginScreen = new Intent(loginOTP.this,LoginActivity.class);
            startActivity(loginScreen);
            finish();
            return;
        }


        btnSignIn = (Button) findViewById(R.id.btnSignIn);
        // The button starts disabled; apart from its click listener, it is only passed to the
        // TextChangeHandler set up below, together with the OTP field.
        disableButton(btnSignIn);
        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signIn();
            }
        });


        tvResendOTP = (TextView) findViewById(R.id.tvResendOTP);
        tvResendOTP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resendOTP();
            }
        });
        etOPT = (EditText) findViewById(R.id.etOTP);
        tilOTP = (TextInputLayout) findViewById(R.id.tilOTP);
        tvOTP = (TextView) findViewById(R.id.tvOTP);
        tvOTP.setText("OTP is send to your registered mobile number");
        setTextChangedHandler();

    }

    private void setTextChangedHandler() {
        // TextChangeHandler takes parallel lists of fields, their TextInputLayout parents and the
        // buttons they govern; here each list holds a single entry.
        ArrayList<TextView> fields = new ArrayList<TextView>();
        fields.add(etOPT);

        ArrayList<TextInputLayout> fieldParent = new ArrayList<TextInputLayout>();
        fieldParent.add(tilOTP);

        ArrayList<View> buttons = new ArrayList<View>();
        buttons.add(btnSignIn);
        etOPT.addTextChangedListener(new TextChangeHandler(fields, buttons, getApplicationContext(), fieldParent));
    }

    private String getMobileNoToDisplay(String mobileNo) {
        char[] maskedMobileNo = new char[mobileNo.length()];;
        for(int i =0; i < mobileNo.length() -4; i++){
            maskedMobileNo[i] = 'X';
        }
        for(int i =mobileNo.length() -4; i < mobileNo.length(); i++){
            maskedMobileNo[i] = mobileNo.charAt(i);
        }
        return Arrays.toString(maskedMobileNo).replace(",", "").replace("[", "").replace("]", "");
    }

    private void signIn() {
        hideSoftKeypad();
        showProgress();

        // Store values at the time of the login attempt.
        final String otp = etOPT.getText().toString().trim();

        boolean cancel = false;
        View focusView = null;

        // Check that an OTP was entered.
        if (TextUtils.isEmpty(otp)) {
            tilOTP.setError(getString(R.string.ERROR_FIELD_REQUIRED));
            focusView = etOPT;
            cancel = true;
        } else {
            etOPT.setError(null);
            tilOTP.setError(null);
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
            hideProgress();
        } else {

            // The user name is read from the intent again rather than kept in a field, and the
            // stored password is not sent with the OTP.
            new LoginController(loginOTP.this).loginwithOTP(getIntent().getStringExtra("UserName"), otp, new IActionCallback() {
                @Override
                public void onSuccess(Object data) {
                    hideProgress();
                    Intent loginScreen = null;
                    Token token = (Token) data;
                        // The token is saved under the same user name that was sent with the OTP.
                        new LoginController(loginOTP.this).saveToken(getIntent().getStringExtra("UserName"),token);
                        loginScreen = new Intent(loginOTP.this, SplashActivity.class).putExtra("isforceSync",true);
                        startActivity(loginScreen);
                        finish();
                }

                @Override
                public void onFailure(String errorCode) {
                    hideProgress();
                    String errorMsg = errorCode;
                    // The failure text is compared with WRONG_CREDENTIAL ignoring case. When it
                    // matches, the OTP-specific invalid_otp message replaces it; any other text is
                    // shown unchanged.
                    if (errorCode.equalsIgnoreCase(getString(R.string.WRONG_CREDENTIAL))) {
                        errorMsg = loginOTP.this.getString(R.string.invalid_otp);
                    }

                    showInfoAlert(errorMsg, null);

                }
            });

        }
    }



    private void resendOTP() {
        hideSoftKeypad();
        showProgress();
        String userName = getIntent().getStringExtra("UserName");
        String password = getIntent().getStringExtra("password");
        // Logging in again with the stored credentials triggers a new OTP
        new LoginController(loginOTP.this).login(userName, password, new IActionCallback() {
            @Override
            public void onSuccess(Object data) {
                // The returned data is ignored; success only clears the progress indicator, and
                // the user stays on this screen to enter the new code.
                hideProgress();
            }

            @Override
            public void onFailure(String erroMsg) {
                hideProgress();
                showInfoAlert(erroMsg,null);
            }
        });
    }

}
