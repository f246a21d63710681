/*
 * Runs the installation screen and InstallationController against the test backend, with a carer's
 * session saved through TokenHelper. The first test stores an outdated house and opens
 * InstallationList. It waits for the list's adapter, then checks the listed ids and the fields
 * stored for one house. The second test asks the controller for two houses' details in turn and
 * collects each reply's message in order.
 */
package com.lorbevan.alcarerapp.app.Installation.View;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import com.lorbevan.alcarerapp.BackendTestRunner;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Installation.Controller.InstallationController;
import com.lorbevan.alcarerapp.app.Installation.Model.InstallationManager;
import com.lorbevan.alcarerapp.app.Installation.ViewModel.Installation;
import com.lorbevan.alcarerapp.app.ViewModel.InstallationDetails;
import com.lorbevan.alcarerapp.sdk.common.Helpers.IActionCallback;
import com.lorbevan.alcarerapp.sdk.common.Helpers.TokenHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The installation list: the user's houses fetched from /api/installationinfo, stored, and listed by id. */
@RunWith(BackendTestRunner.class)
public class InstallationListTest {

    @Test
    public void theUsersHousesAreFetchedStoredInPlaceOfOldOnesAndListed() {
        // Resetting the backend gives each test the same users and houses, whatever an earlier
        // test changed.
        BackendTestRunner.backend("reset");
        new TokenHelper().saveSessionToken("alice.carer@example.com", "tok-alice-0001", "carer", 1, "Alice", "Carer");
        Installation old = new Installation();
        old.id = 7;
        // A house with id 7 is saved first. The final list holds only 101 and 102, which shows the
        // fetched houses replaced it instead of joining it.
        new InstallationManager().SaveInstallationList(new Installation[]{old}, new IActionCallback() {
            @Override
            public void onSuccess(Object data) {
            }

            @Override
            public void onFailure(String message) {
                throw new AssertionError(message);
            }
        });

        InstallationList screen = Robolectric.buildActivity(InstallationList.class,
                new Intent(RuntimeEnvironment.getApplication(), InstallationList.class)).setup().get();
        ListView list = screen.findViewById(R.id.lstInstllation);
        // The fetch runs in the background, so a non-null adapter is taken as the sign that the
        // list has been filled.
        BackendTestRunner.await(() -> list.getAdapter() != null);
        List<Object> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.add(list.getAdapter().getItem(i));
        }
        // The adapter's items are the ids as strings, not Installation objects.
        assertEquals(List.of("101", "102"), shown);

        Installation brown = new InstallationManager().GetInstallationList(new Integer[]{101}).get(0);
        assertEquals("Brown residence", brown.realmGet$name());
        assertEquals("100101", brown.getClientId());
        assertEquals("carer", brown.getInstallation_role());
        assertEquals(150f, brown.getRadius(), 0f);
        assertEquals(53.8008f, brown.getLatitude(), 0f);
    }

    @Test
    public void aHousesDetailIsFetchedByItsId() {
        BackendTestRunner.backend("reset");
        new TokenHelper().saveSessionToken("ben.carer@example.com", "tok-ben-0006", "carer", 6, "Ben", "Carer");
        List<String> answers = new ArrayList<>();
        for (int id : new int[]{102, 101}) { // Ben cares for the Smith residence (102) alone
            new InstallationController(RuntimeEnvironment.getApplication()).getInstallationDetail(new IActionCallback() {
                @Override
                public void onSuccess(Object details) {
                    answers.add(((InstallationDetails) details).serviceResponse.getMessage());
                }

                @Override
                public void onFailure(String message) {
                    throw new AssertionError(message);
                }
            }, id);
            // Each request is awaited before the next one is sent, so the replies arrive in
            // request order: one answer after 102, two after 101.
            BackendTestRunner.await(() -> answers.size() == (id == 102 ? 1 : 2));
        }
        // The refusal for 101 still comes through onSuccess as a details object carrying a
        // message; onFailure would throw and fail the test.
        assertEquals(List.of("Installation", "No access to installation 101"), answers);
    }
}
