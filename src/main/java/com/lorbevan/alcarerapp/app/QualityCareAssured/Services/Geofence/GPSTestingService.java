/*
 * Loads every installation once, connects a Google API client with the location API and, once
 * connected, asks for high-accuracy fused location updates. Each update pairs the device position
 * with every installation and builds a message with the client id, distance and reported accuracy,
 * which goes to sendNotification. The client is created in onCreate and released in onDestroy, and
 * location updates only flow between onConnected and onDestroy.
 */
package com.lorbevan.alcarerapp.app.QualityCareAssured.Services.Geofence;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.lorbevan.alcarerapp.app.Core.View.SplashActivity;
import com.lorbevan.alcarerapp.app.Installation.Model.InstallationManager;
import com.lorbevan.alcarerapp.app.Installation.ViewModel.Installation;
import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;

import java.util.List;

/**
 * Reports the distance to each installation and the GPS accuracy on every location update
 */
public class GPSTestingService extends Service implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener
{
    private static final String NOTIFICATION_MSG = "NOTIFICATION MSG";
    private static final String TAG = GeofenceTrasitionService.class.getSimpleName();
    private GoogleApiClient googleApiClient;
    /**
     * Installations loaded when the service is created
     */
    private List<Installation> installations = null;

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        createGoogleApi();
        InstallationManager installationManager = new InstallationManager();
        // Loaded once per service instance, so installations added later are not seen until the
        // service is recreated; if this returns null, the loop in onLocationChanged throws and the
        // catch block logs it.
        installations = installationManager.GetInstallationList();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START_NOT_STICKY: the system does not recreate the service after killing it unless start
        // intents are still pending.
        return Service.START_NOT_STICKY;
    }

    /**
     * Create Google API Client to use the service
     */
    private synchronized void createGoogleApi()
    {
        ALLogger.debug(TAG, "createGoogleApi()");

        // An existing client is reused, but connect is called on every call; the connection
        // completes asynchronously through onConnected or onConnectionFailed.
        if (googleApiClient == null)
        {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }

        googleApiClient.connect();
    }

    @Override
    public void onDestroy()
    {
        if (googleApiClient != null)
        {
            // Updates are removed only from a connected client, because the fused location API
            // requires a connected client.
            if (googleApiClient.isConnected())
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            googleApiClient.disconnect();
            googleApiClient = null;
        }
        super.onDestroy();
    }

    public static Intent makeNotificationIntent(Context context, String msg)
    {
        Intent intent = new Intent(context, SplashActivity.class);
        intent.putExtra(NOTIFICATION_MSG, msg);
        return intent;
    }

    @Override
    public void onConnected(Bundle bundle)
    {
        ALLogger.info(TAG, "Connected");
        // Updates are requested here rather than in onCreate because startLocationUpdates does
        // nothing until the client reports it is connected.
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i)
    {
        ALLogger.info(TAG, "Connection suspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
        ALLogger.info(TAG, "Connection Failed");
    }

    @Override
    public void onLocationChanged(Location location)
    {
        try
        {
            for(Installation installation : installations)
            {
                // The provider name only labels this Location; distanceTo uses just its latitude
                // and longitude.
                Location installationLatLng = new Location("gps");
                installationLatLng.setLatitude(installation.getLatitude());
                installationLatLng.setLongitude(installation.getLongitude());

                float gpsAccuracy = location.getAccuracy();

                // Example message for client "C9" at 135.2 m with 12 m accuracy: "I : C9 D : 135.2
                // A : 12.0".
                sendNotification("I : " + installation.getClientId() +
                        " D : " + location.distanceTo(installationLatLng) + " A : " + gpsAccuracy);
            }
        }

        catch (Exception e)
        {
            ALLogger.error(TAG, e.getMessage());
        }
    }

    private void startLocationUpdates()
    {
        ALLogger.info(TAG, "startLocationUpdates()");

        // Both the interval and the fastest interval are 21600000 ms, which is 6 hours (6 × 60 ×
        // 60 × 1000), so updates arrive at most that often.
        LocationRequest mLocationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(21600000)
                .setFastestInterval(21600000);

        // Without a fine or coarse location permission, or before the client connects, no request
        // is made and no updates arrive.
        if (checkPermission())
            if(googleApiClient.isConnected())
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, mLocationRequest, this);
    }

    /**
     * check for GPS permission provided by user in Runtime
     * @return flag of True and False based on permission allowed or denied respectively
     */
    private boolean checkPermission()
    {
        // Either permission is enough; with only coarse granted, fixes may be less precise than
        // the high-accuracy priority asks for.
        return (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Notifications are currently not shown
     * @param msg in form of string
     */
    private void sendNotification(String msg)
    {
    }
}
