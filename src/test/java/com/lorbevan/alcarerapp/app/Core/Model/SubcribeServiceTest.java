/*
 * Saves lists of subscribed services through SubcribeService and reads them back by installation.
 * save() builds the DTO and collects whatever the callback reports, success data or a failure
 * message, into one list, so List.of(true) means exactly one successful callback. Each save
 * replaces every stored subscription, not only those of the installations it names.
 */
package com.lorbevan.alcarerapp.app.Core.Model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorbevan.alcarerapp.app.Core.ViewModel.SubscribedServiceDTO;
import com.lorbevan.alcarerapp.sdk.common.Helpers.IActionCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SubcribeServiceTest {

    /**
     * Builds one subscription record; the name comes from the service id only, so records can be
     * told apart.
     */
    static SubcribeServiceInfo service(int subscriptionId, int serviceId, int installationId) {
        SubcribeServiceInfo info = new SubcribeServiceInfo();
        info.subscription_id = subscriptionId;
        info.service_id = serviceId;
        info.installation_id = installationId;
        info.name = "service " + serviceId;
        return info;
    }

    static List<Object> save(SubcribeServiceInfo... services) {
        SubscribedServiceDTO dto = new SubscribedServiceDTO();
        dto.params = List.of(services);
        List<Object> results = new ArrayList<>();
        // The results are read as soon as this call returns, so the test relies on the callback
        // running before SaveSubcribeServiceList returns.
        new SubcribeService().SaveSubcribeServiceList(dto, new IActionCallback() {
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
    public void subscriptionsAreStoredPerInstallationAndReplacedOnEachSave() {
        assertEquals(List.of(true), save(service(1, 1, 101), service(2, 3, 101), service(3, 6, 102)));
        SubcribeService store = new SubcribeService();
        // Matches service id and installation together: service 3 is stored only for installation
        // 101.
        assertTrue(store.isServiceSubscribed(3, 101));
        assertFalse(store.isServiceSubscribed(3, 102));
        // Two of the three saved records belong to installation 101.
        assertEquals(2, store.GetSubcribeServicesList(101).size());

        assertEquals(List.of(true), save(service(4, 4, 102)));
        // Saving only installation 102's record drops 101's records too, because the whole store
        // is replaced.
        assertFalse(store.isServiceSubscribed(1, 101));
        assertEquals(1, store.GetAllSubcribeServicesList().size());

        // none at all: the store is emptied and the caller told so
        assertEquals(List.of(true), save());
        assertEquals(0, store.GetAllSubcribeServicesList().size());
    }
}
