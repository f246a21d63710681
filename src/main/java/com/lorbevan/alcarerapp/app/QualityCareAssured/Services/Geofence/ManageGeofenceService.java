/*
 * Re-registers geofences around carer installations each time the service is started, then stops
 * itself. onCreate builds a Google API client with this service as connection and result listener,
 * and onStartCommand empties the pending geofence list and connects. onConnected removes every
 * geofence tied to the shared broadcast PendingIntent. The removal callback then loads
 * installations, builds one circular geofence for each qualifying installation, and submits them
 * all in a single request. The service stops when that request returns, when there is nothing to
 * register, or when the connection fails or is suspended, and onDestroy disconnects and drops all
 * state.
 */
package com.lorbevan.alcarerapp.app.QualityCareAssured.Services.Geofence;

import android.Manifest;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.lorbevan.alcarerapp.app.Core.Helper.ALApplicationContext;
import com.lorbevan.alcarerapp.app.Installation.Model.InstallationManager;
import com.lorbevan.alcarerapp.app.Installation.ViewModel.Installation;
import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;

import java.util.ArrayList;
import java.util.List;

public class ManageGeofenceService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status>
{
    private static final String TAG = ManageGeofenceService.class.getSimpleName();

    /**
     * Built once for each service instance in createGoogleApi and set to null in onDestroy; every
     * geofencing call goes through it.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Filled by addGeofence and read by getGeofencingRequest; it is replaced with a new empty list
     * on each start, so geofences from an earlier start are not added twice.
     */
    private List<Geofence> mGeofenceList;
    private PendingIntent mGeofencePendingIntent;

    @Override
    public void onCreate()
    {
        super.onCreate();

        // create google api
        createGoogleApi();
    }

    // on start handler
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // initially an empty list
        mGeofenceList = new ArrayList<>();

        // A live or in-progress connection is left alone; an already-connected client gets no new
        // onConnected call from this start.
        if (!googleApiClient.isConnected() && !googleApiClient.isConnecting())
            // connect google api client
            googleApiClient.connect();

        // The system will not recreate the service after killing it, so the work is redone only on
        // the next explicit start.
        return START_NOT_STICKY;
    }

    // create google api client
    private synchronized void createGoogleApi()
    {
        ALLogger.debug(TAG, "createGoogleApi()");

        // The guard keeps an existing client from being replaced, and synchronized makes the check
        // and the assignment happen together.
        if (googleApiClient == null)
        {
            googleApiClient = new GoogleApiClient
                    .Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    // clear all geofences
    private void clearGeofence()
    {
        ALLogger.debug(TAG, "clearGeofence()");

        // Removal uses the same PendingIntent as registration, so every geofence added through it
        // is cleared before the fresh set is registered.
        LocationServices.GeofencingApi.removeGeofences(
                googleApiClient,
                // This is the same pending intent that was used in addGeofences().
                getGeofencePendingIntent()
        ).setResultCallback(new ResultCallback<Status>()
        {
            @Override
            public void onResult(Status status)
            {
                // add and create geofence
                if (status.isSuccess())
                {
                    // get list of installation
                    List<Installation> installationList = new InstallationManager().GetInstallationList();

                    // With no installations nothing is registered, so the geofences stay removed.
                    if (installationList.size() > 0)
                    {
                        // add geofence to create in bulk
                        addGeofence(installationList);

                        // create geofence
                        createGeofence();
                    }
                    else
                        stopSelf();
                }
                else
                {
                    // log the error
                    ALLogger.error(TAG, "geofence clear error\n" + status.getStatusMessage());

                    // get list of installation
                    List<Installation> installationList = new InstallationManager().GetInstallationList();

                    if (installationList.size() > 0)
                    {
                        // add geofence to create in bulk
                        addGeofence(installationList);

                        // create geofence
                        createGeofence();
                    }
                    else
                        stopSelf();
                }
            }
        });
    }

    // create a pending intent that sends a broadcast when a geofence transition occurs
    private PendingIntent getGeofencePendingIntent()
    {
        // reuse the pending intent if we already have it
        if (mGeofencePendingIntent != null)
        {
            // Reusing the instance keeps the add and remove calls tied to one PendingIntent.
            return mGeofencePendingIntent;
        }

        // Transitions are delivered as a broadcast with this action to GeoFenceBroadcastReceiver
        // (explicit, as manifest receivers get no implicit broadcasts); request code 0 and
        // FLAG_UPDATE_CURRENT make repeated calls resolve to a matching PendingIntent, which must be
        // mutable so that location services can add the geofencing event to it.
        final Intent intent = new Intent("geofence.ACTION_RECEIVE_GEOFENCE", null, ALApplicationContext.getInstance(), GeoFenceBroadcastReceiver.class);
        mGeofencePendingIntent =
                PendingIntent.getBroadcast(ALApplicationContext.getInstance(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        return mGeofencePendingIntent;
    }

    // create geofence
    private void createGeofence()
    {
        // Without fine location permission nothing is registered (and the service stops), as
        // addGeofences requires that permission.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            stopSelf();
            return;
        }

        // An empty list is skipped, since a GeofencingRequest must contain at least one geofence.
        if (mGeofenceList != null && !mGeofenceList.isEmpty())
        {
            LocationServices.GeofencingApi.addGeofences(googleApiClient, getGeofencingRequest(), getGeofencePendingIntent())
                    .setResultCallback(this);
        }
        else
            stopSelf();
    }

    private GeofencingRequest getGeofencingRequest()
    {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // INITIAL_TRIGGER_DWELL reports a device already inside a region as a dwell once the
        // loitering delay passes.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_DWELL);
        builder.addGeofences(mGeofenceList);
        return builder.build();
    }

    private void addGeofence(List<Installation> installationList)
    {
        // Only installations whose role equals "carer" (in any case) and whose radius is above 0.0
        // get a region. The id is "AL_" followed by id, name and client id joined by '$', so id 7,
        // name Home and client 3 give "AL_7$Home$3". Dwell fires after 5 × 60 × 1000 = 300000 ms
        // (five minutes) inside the circle, exit fires on leaving, alerts may lag by up to 10000
        // ms, and expiration NEVER_EXPIRE keeps the geofence until it is removed.
        for (Installation installation : installationList)
        {
            // only for carers and radius > 0.0
            if (installation.getInstallation_role().equalsIgnoreCase("carer") && installation.getRadius() > 0.0)
                mGeofenceList.add(new Geofence.Builder()
                        .setRequestId("AL_" + installation.realmGet$id() + "$" + installation.realmGet$name() + "$" + installation.getClientId())
                        .setCircularRegion(
                                installation.getLatitude(),
                                installation.getLongitude(),
                                installation.getRadius()
                        )
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_DWELL | Geofence.GEOFENCE_TRANSITION_EXIT)
                        .setLoiteringDelay(5 * 60 * 1000)
                        .setNotificationResponsiveness(10000)
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)
                        .build());
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // The service is only started, never bound.
        return null;
    }

    // on destroy handler
    @Override
    public void onDestroy()
    {
        // Nulling the client after disconnecting means a later onCreate builds a new one.
        if (googleApiClient != null)
        {
            googleApiClient.disconnect();
            googleApiClient = null;
        }

        if (mGeofencePendingIntent != null)
            mGeofencePendingIntent = null;

        if (mGeofenceList != null)
        {
            mGeofenceList.clear();
            mGeofenceList = null;
        }

        super.onDestroy();
    }

    // google api client on connected
    @Override
    public void onConnected(@Nullable Bundle bundle)
    {
        ALLogger.debug(TAG, "geofence Connected");
        // Geofence work begins only here, because the geofencing calls need a connected client.
        clearGeofence();
    }

    // google api client on connection suspended
    @Override
    public void onConnectionSuspended(int i)
    {
        ALLogger.debug(TAG, "geofence Connection suspended");
        // No retry is made; only a new start runs the work again.
        stopSelf();
    }

    // google api client on connection failed
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult)
    {
        ALLogger.debug(TAG, "geofence connection failed");
        // As with suspension, the service gives up without retrying.
        stopSelf();
    }

    // on result handler
    @Override
    public void onResult(@NonNull Status status)
    {
        ALLogger.debug(TAG, "geofence created successfully");
        // The service stops whatever status the add request returned.
        stopSelf();
    }
}
