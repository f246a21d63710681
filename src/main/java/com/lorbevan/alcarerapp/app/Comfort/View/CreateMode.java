/*
 * Shows one comfort mode ("mode_id", from ModeListingAdapter) with its name and set value, and
 * sends changed values through ModeController.UpdateMode (/api/comfortmodes/update); a saved
 * change returns RESULT_OK.
 */
package com.lorbevan.alcarerapp.app.Comfort.View;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Comfort.Controller.ModeController;
import com.lorbevan.alcarerapp.app.Comfort.Model.CarerMode;
import com.lorbevan.alcarerapp.app.Comfort.Model.ModesInfo;
import com.lorbevan.alcarerapp.app.Core.Helper.Constants;
import com.lorbevan.alcarerapp.app.Core.View.BaseActivity;
import com.lorbevan.alcarerapp.app.Core.ViewModel.ServiceResponse;
import com.lorbevan.alcarerapp.sdk.common.Helpers.IActionCallback;

/**
 * Only the save button is given this listener, so every onClick is a save.
 */
public class CreateMode extends BaseActivity implements View.OnClickListener {
    private ModesInfo mode;
    private EditText etModeName, etModeValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_mode);
        setupActionBar();

        // A missing extra gives -1. The mode is a detached copy, so the setters in onClick change
        // only this object until the server update succeeds.
        mode = new CarerMode().GetModeBasedOnModeId(getIntent().getIntExtra("mode_id", -1));
        setTitle(toCamelCase(mode.realmGet$mode()));
        etModeName = (EditText) findViewById(R.id.et_mode_name);
        etModeValue = (EditText) findViewById(R.id.et_mode_value);
        etModeName.setText(mode.realmGet$mode());
        // A double shows with its decimal part, so 21 reads as "21.0".
        etModeValue.setText(String.valueOf(mode.realmGet$mode_value()));
        findViewById(R.id.tv_mode_save).setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public void onClick(View view) {
        try {
            // Parsed before the name is set, so text that is not a number leaves both fields
            // unchanged and sends nothing.
            mode.realmSet$mode_value(Double.parseDouble(etModeValue.getText().toString().trim()));
        } catch (NumberFormatException e) {
            showInfoAlert("Please enter a number for the value.", null);
            return;
        }
        mode.realmSet$mode(etModeName.getText().toString().trim());

        showProgress();
        // The update takes an array; this screen always sends the one mode it shows.
        new ModeController(this).UpdateMode(new ModesInfo[]{mode}, new IActionCallback() {
            @Override
            public void onSuccess(Object data) {
                hideProgress();
                ServiceResponse response = (ServiceResponse) data;
                // An ERROR reply arrives through onSuccess but is treated as a failure: its
                // message is shown and the screen stays open.
                if (response != null && Constants.ERROR.equals(response.getType())) {
                    showInfoAlert(response.getMessage(), null);
                } else {
                    // Only a reply not typed ERROR closes the screen with RESULT_OK; the empty
                    // Intent carries no data.
                    setResult(RESULT_OK, new Intent());
                    finish();
                }
            }

            @Override
            public void onFailure(String message) {
                hideProgress();
                showInfoAlert(message, null);
            }
        });
    }
}
