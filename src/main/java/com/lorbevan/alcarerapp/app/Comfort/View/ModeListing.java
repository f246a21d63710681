/*
 * Lists the stored comfort modes of the installation (CarerMode) through ModeListingAdapter:
 * tapping a row returns its id as "mode_id", the info icon opens CreateMode (request 101). Started
 * by CreateEventActivity with the current "modeId" and "is_edited".
 */
package com.lorbevan.alcarerapp.app.Comfort.View;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.widget.ListView;

import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Comfort.Adapter.ModeListingAdapter;
import com.lorbevan.alcarerapp.app.Comfort.Controller.ModeController;
import com.lorbevan.alcarerapp.app.Comfort.Model.CarerMode;
import com.lorbevan.alcarerapp.app.Comfort.Model.ModeDTO;
import com.lorbevan.alcarerapp.app.Comfort.Model.ModesInfo;
import com.lorbevan.alcarerapp.app.Core.Helper.Constants;
import com.lorbevan.alcarerapp.app.Core.View.BaseActivity;
import com.lorbevan.alcarerapp.sdk.common.Helpers.IActionCallback;

import java.util.ArrayList;
import java.util.List;

public class ModeListing extends BaseActivity {
    private ListView lvModes;
    private int modeId;
    private boolean isEdited;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mode_listing);
        setupActionBar();
        setTitle(getString(R.string.select_mode));

        // A missing extra gives -1 and false; both values are only passed on to the adapter.
        modeId = getIntent().getIntExtra(Constants.MODE_ID_CONS, -1);
        isEdited = getIntent().getBooleanExtra(Constants.IS_EDITED, false);
        lvModes = (ListView) findViewById(R.id.lv_modes);
        bindModes();
    }

    private void bindModes() {
        List<ModesInfo> modes = new CarerMode().GetModesList();
        // A new adapter is built on each call, so rebinding after a reload shows the newly stored
        // list; a null list from CarerMode becomes an empty list, so the adapter always gets a
        // non-null ArrayList.
        lvModes.setAdapter(new ModeListingAdapter(this, modes != null ? new ArrayList<>(modes) : new ArrayList<ModesInfo>(), modeId, isEdited));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means this screen shows no options menu.
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A mode changed in CreateMode: the modes are fetched and stored again, then listed.
        if (requestCode == 101 && resultCode == RESULT_OK) {
            // Every success and failure path below calls hideProgress, so the progress indicator
            // never stays up.
            showProgress();
            new ModeController(this).GetModes(getTheInstallationId(), new IActionCallback() {
                @Override
                public void onSuccess(Object data) {
                    // The fetched modes are stored before bindModes runs, because bindModes reads
                    // the stored list; the cast assumes GetModes hands back a ModeDTO.
                    new CarerMode().SaveModeList((ModeDTO) data, new IActionCallback() {
                        @Override
                        public void onSuccess(Object data) {
                            hideProgress();
                            bindModes();
                        }

                        @Override
                        public void onFailure(String message) {
                            hideProgress();
                            // If saving fails, the message is shown and the list already on screen
                            // stays as it was.
                            showInfoAlert(message, null);
                        }
                    });
                }

                @Override
                public void onFailure(String message) {
                    hideProgress();
                    // If the fetch fails, nothing is saved, and the earlier list stays on screen
                    // beneath the alert.
                    showInfoAlert(message, null);
                }
            });
        }
    }
}
