/*
 * Activity that fetches the session's installations from InstallationController and replaces the
 * stored copy through InstallationManager. Once the save succeeds, it shows each stored
 * installation id as a row in a list. A fetch or save failure is shown as an info alert with the
 * reported message.
 */
package com.lorbevan.alcarerapp.app.Installation.View;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Core.View.BaseActivity;
import com.lorbevan.alcarerapp.app.Installation.Controller.InstallationController;
import com.lorbevan.alcarerapp.app.Installation.Model.InstallationManager;
import com.lorbevan.alcarerapp.app.Installation.ViewModel.Installation;
import com.lorbevan.alcarerapp.app.Installation.ViewModel.InstallationInfo;
import com.lorbevan.alcarerapp.sdk.common.Helpers.IActionCallback;
import com.lorbevan.alcarerapp.sdk.common.Helpers.TokenHelper;

import java.util.ArrayList;

public class InstallationList extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_installation_list);
        InstallationController installationController = new InstallationController(this);

        // The second argument is the session token from TokenHelper; the result arrives in
        // onSuccess as an InstallationInfo.
        installationController.getInstallation("app", new TokenHelper().retrieveSessionToken(), new IActionCallback() {
            @Override
            public void onSuccess(Object o) {
                InstallationManager installationManager = new InstallationManager();

                InstallationInfo installationInfo = (InstallationInfo) o;

                // The list is drawn only after the asynchronous save succeeds, so it reflects what
                // was written.
                installationManager.SaveInstallationList(installationInfo.getHouses(),
                        new IActionCallback() {
                            @Override
                            public void onSuccess(Object o) {
                                LoadInstallation(installationInfo.getHouses());
                            }

                            @Override
                            public void onFailure(String errorMsg) {
                                // On a save failure the message is the literal text false passed
                                // by SaveInstallationList.
                                showInfoAlert(errorMsg, null);
                            }
                        });
            }

            @Override
            public void onFailure(String errorMsg) {
                showInfoAlert(errorMsg, null);
            }
        });
    }

    //load installation list
    private void LoadInstallation(Installation[] installations) {
        // Rows come from the database rather than the installations argument. Each
        // GetInstallationList call runs its own query, and a null result leaves the list empty.
        InstallationManager installationManager = new InstallationManager();

        ArrayList<String> installationList = new ArrayList<>();

        if (installationManager.GetInstallationList() != null) {
            for (Installation installation : installationManager.GetInstallationList()) {
                installationList.add(String.valueOf(installation.getId()));
            }
        }
        // simple_list_item_1 shows one string per row, here an installation id as text.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                installationList);
        ListView lstInstallation = findViewById(R.id.lstInstllation);
        lstInstallation.setAdapter(arrayAdapter);
    }
}
