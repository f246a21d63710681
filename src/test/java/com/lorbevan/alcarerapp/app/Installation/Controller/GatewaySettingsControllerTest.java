/*
 * Stores a gateway's serial and MAC through GatewaySettingsController and checks where they end
 * up: the application context, a derived service name, and the default shared preferences. The MAC
 * text is read from colon-separated hex into a long. The service name is BB_ followed by the
 * twelve hex digits in upper case.
 */
package com.lorbevan.alcarerapp.app.Installation.Controller;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import com.lorbevan.alcarerapp.app.Core.Helper.ALApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GatewaySettingsControllerTest {

    @Test
    public void theGatewaysSerialAndHexMacAreKeptAndNameItsService() {
        new GatewaySettingsController(RuntimeEnvironment.getApplication()).addGatewayDetails("GW-2041", "00:1A:2B:3C:4D:5E");
        ALApplicationContext context = (ALApplicationContext) ALApplicationContext.getInstance();
        assertEquals("GW-2041", context.getGatewaySerialNumber());
        assertEquals(0x001A2B3C4D5EL, context.getGatewayMacId());
        assertEquals("BB_001A2B3C4D5E", context.getGatewayServiceName());
        // The MAC is persisted under gateway_mac_id as the same long; the default 0 would show if
        // nothing had been written.
        assertEquals(0x001A2B3C4D5EL, PreferenceManager.getDefaultSharedPreferences(context).getLong("gateway_mac_id", 0));
    }
}
