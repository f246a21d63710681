/*
 * Android service with no behaviour of its own beyond the defaults; any attempt to bind to it
 * throws UnsupportedOperationException.
 */
package com.lorbevan.alcarerapp.app.QualityCareAssured.Services.Beacon;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ALBeaconService extends Service
{
    @Override
    public IBinder onBind(Intent intent)
    {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
