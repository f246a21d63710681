/*
 * Checks that InstallationManager keeps one stored list of installations, which each save replaces
 * as a whole, and that its lookups by id, by client id and over all ids return what the latest
 * save stored. The helpers build installations and run a save, collecting whatever its callback
 * delivers so each test can compare it with the expected outcomes.
 */
package com.lorbevan.alcarerapp.app.Installation.Model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorbevan.alcarerapp.app.Installation.ViewModel.Installation;
import com.lorbevan.alcarerapp.sdk.common.Helpers.IActionCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InstallationManagerTest {

    static Installation house(int id, String name, String clientId) {
        Installation installation = new Installation();
        installation.id = id;
        installation.name = name;
        installation.setClientId(clientId);
        return installation;
    }

    /**
     * Success values and failure messages are kept in call order. The tests compare this list
     * straight after the call, so they expect the callback to fire before SaveInstallationList
     * returns.
     */
    static List<Object> save(Installation... houses) {
        List<Object> results = new ArrayList<>();
        new InstallationManager().SaveInstallationList(houses, new IActionCallback() {
            @Override
            public void onSuccess(Object data) {
                results.add(data);
            }

            @Override
            public void onFailure(String message) {
                results.add(message);
            }
        });
        return results;
    }

    @Test
    public void savedListReplacesTheStoredOneAndIsFoundByIdAndClientId() {
        assertEquals(List.of(true), save(house(1, "Old", "c1"), house(2, "Gone", "c2")));
        // The first save stored ids 1 and 2. The checks below find only 101 and 102, which shows
        // this save replaced the stored list instead of adding to it.
        assertEquals(List.of(true), save(house(101, "Brown residence", "100101"), house(102, "Smith residence", "100102")));

        InstallationManager manager = new InstallationManager();
        List<Installation> all = manager.GetInstallationList();
        assertEquals(2, all.size());
        assertEquals("Brown residence", all.get(0).realmGet$name());
        assertArrayEquals(new int[]{101, 102}, manager.GetAllInstallationIds());
        // A client id that no stored house has, such as 999 here, is dropped without failing, so
        // only 102 comes back.
        assertArrayEquals(new int[]{102}, manager.GetAllInstallationIds(new String[]{"100102", "999"}));
        assertEquals("Smith residence", manager.GetInstallationListByClientId(new String[]{"100102"}).get(0).realmGet$name());
        assertEquals(101, manager.GetInstallationList(new Integer[]{101}).get(0).getId());
    }

    @Test
    public void emptyListClearsTheStore() {
        save(house(101, "Brown residence", "100101"));
        assertEquals(List.of(true), save());
        assertTrue(new InstallationManager().GetInstallationList().isEmpty());
    }
}
