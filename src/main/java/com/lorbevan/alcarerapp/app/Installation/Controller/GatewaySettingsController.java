/*
 * Records gateway identification in the shared application context, converting the hexadecimal MAC
 * id to a long first.
 */
package com.lorbevan.alcarerapp.app.Installation.Controller;

import android.content.Context;

import com.lorbevan.alcarerapp.app.Core.Controller.BaseController;
import com.lorbevan.alcarerapp.app.Core.Helper.ALApplicationContext;
import com.lorbevan.alcarerapp.app.Core.Helper.StringUtility;
import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;

public class GatewaySettingsController extends BaseController {
    /**
     * Tag used for this controller's debug log lines.
     */
    private static final String LOG_TAG = "GatewaySettingsController";

    public GatewaySettingsController(Context context) {
        super(context);
    }

    /*
    Stores the gw serial number and the gw mac id (given as hex) in the application context
     */
    public void addGatewayDetails(final String serialNumber, final String macId) {
        // The serial number is stored as given, with no conversion or check here.
        ALApplicationContext.getInstance().setGatewaySerialNumber(serialNumber);
        // The hex string is converted once for the log and again for storage, so the logged value
        // is the one that gets saved.
        ALLogger.debug(LOG_TAG, "Setting gw mac id to " + StringUtility.hexToLong(macId));
        ALApplicationContext.getInstance().setGatewayMacId(StringUtility.hexToLong(macId));
    }
}
