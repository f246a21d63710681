/*
 * Watches installations whose geofences the device has entered and turns location fixes into
 * punch-in and punch-out calls through PIPOController. onStartCommand reads the geofencing event
 * that GeoFenceBroadcastReceiver forwards. It adds entered installations to
 * triggeredGeofenceInstallations as PENDING, drops exited ones that are not IN, and then either
 * stops the service or starts 10-second fused location updates. onLocationChanged moves each
 * installation from PENDING or OUT to IN when the device is close enough, and from IN to OUT when
 * it is not. When the use_tablet_accuracy resource is true, accuracy comes from MQTT messages or
 * stored values instead of the device fix. In that mode, onDestroy saves the received values and
 * publishes a GPS update per installation.
 */
package com.lorbevan.alcarerapp.app.QualityCareAssured.Services.Geofence;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Core.Helper.ALApplicationContext;
import com.lorbevan.alcarerapp.app.Core.MqttBaseService;
import com.lorbevan.alcarerapp.app.Core.View.SplashActivity;
import com.lorbevan.alcarerapp.app.Installation.Model.InstallationManager;
import com.lorbevan.alcarerapp.app.Installation.ViewModel.Installation;
import com.lorbevan.alcarerapp.app.QualityCareAssured.Controller.PIPOController;
import com.lorbevan.alcarerapp.app.QualityCareAssured.Model.GeofenceManager;
import com.lorbevan.alcarerapp.app.QualityCareAssured.ViewModel.GPSAccuracy;
import com.lorbevan.alcarerapp.app.QualityCareAssured.ViewModel.PIPOResponse;
import com.lorbevan.alcarerapp.sdk.common.Helpers.ICallback;
import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;
import com.lorbevan.alcarerapp.sdk.connection.Mqtt.MQTTService;

import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Listen to the alert from GeoFence and process it to update in DB and publish on bus
 */
public class GeofenceTrasitionService extends MqttBaseService implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener
{
    /**
     * Also hashed into notification ids: TAG.hashCode() for sendNotification and TAG.hashCode() +
     * 1 for the foreground notification, so the two do not replace each other.
     */
    private static final String TAG = "GeofenceTrasitionService";
    /**
     * Published under a client id prefix, e.g. "C9/set/obj/GPS/UPDATE".
     */
    private static final String GPS_UPDATE = "set/obj/GPS/UPDATE";
    /**
     * Subscribed as "+/evt/action/GPS/accuracy"; the first topic segment of a received message is
     * read as the client id.
     */
    private static final String GPS_ACCURACY = "evt/action/GPS/accuracy";
    private static final String NOTIFICATION_MSG = "NOTIFICATION MSG";

    /**
     * GoogleApi Client
     */
    private GoogleApiClient googleApiClient;
    /**
     * GoogleApi Client update request interval
     */
    private final int UPDATE_INTERVAL = 10 * 1000;  /* 10 secs */
    /**
     * GoogleApi Client Fastest request interval
     */
    private final int FASTEST_INTERVAL = 9 * 1000; /* 9 secs */
    /**
     * Listen to all the Success as an Entry in Geofence to check for the exist
     */
    private ConcurrentHashMap<Installation, ATTENDENCE_STATUS> triggeredGeofenceInstallations = null;
    /**
     * Latest accuracy value per client id taken from MQTT messages, stored only for client ids of
     * tracked installations. It is compared against installation radius and distance in
     * onLocationChanged, and in onDestroy it is persisted through GeofenceManager.
     */
    private ConcurrentHashMap<String, Float> gpsAccuracy = null;


    /**
     * Binding is not supported
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * Initializes the Google Api Client and subscribes to the GPS accuracy MQTT messages
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Both maps are created before the client connects and MQTT subscribes, so onConnected and
        // onMqttMessageReceived never see them unset once onCreate returns.
        triggeredGeofenceInstallations = new ConcurrentHashMap<>();
        gpsAccuracy = new ConcurrentHashMap<>();
        createGoogleApi();
        subscribeMqttMessage();
    }

    /**
     * Goes to the foreground when GeoFenceBroadcastReceiver started it so (extra "foreground"), then
     * reads the geofencing event the receiver passes as extra "intent": an entered
     * installation is watched by location updates (punch in/out in onLocationChanged); a left one
     * is dropped unless its carer is punched in, so that the next location punches out
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A service started with startForegroundService on Android 8+ must enter the foreground
        // promptly, so this runs before any event handling.
        if (intent != null && intent.getBooleanExtra("foreground", false))
        {
            // started by GeoFenceBroadcastReceiver with startForegroundService
            MQTTService.startInForeground(this, TAG.hashCode() + 1);
        }
        // The receiver nests its original broadcast intent as the parcelable extra "intent". A
        // start without it, or a restart with a null intent, skips the block below and leaves the
        // service running as it is.
        GeofencingEvent geofencingEvent = (intent != null && intent.hasExtra("intent")) ? GeofencingEvent.fromIntent((Intent) intent.getParcelableExtra("intent")) : null;
        if (geofencingEvent != null && !geofencingEvent.hasError() && geofencingEvent.getTriggeringGeofences() != null)
        {
            int geofenceTransition = geofencingEvent.getGeofenceTransition();
            // The installation id sits between "AL_" and the first '$' of the request id: for
            // "AL_17$Home$C9", indexOf('$') is 5, so substring(3, 5) gives "17".
            for (Geofence geofence : geofencingEvent.getTriggeringGeofences())
            {
                // request id "AL_<id>$<name>$<clientId>" (ManageGeofenceService.addGeofence)
                int installationId = Integer.parseInt(geofence.getRequestId().substring(3, geofence.getRequestId().indexOf('$')));
                Installation triggered = null;
                // Map keys are Installation objects, so an already tracked installation is found
                // by id rather than by containsKey; if several match, the last one wins.
                for (Installation installation : triggeredGeofenceInstallations.keySet())
                    if (installation.realmGet$id() == installationId)
                        triggered = installation;

                // Enter and dwell are handled alike: the installation is read fresh from
                // InstallationManager and added as PENDING only if not tracked yet, so a repeated
                // enter leaves an IN or OUT status unchanged.
                if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER || geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL)
                {
                    List<Installation> installations = new InstallationManager().GetInstallationList(new Integer[]{installationId});
                    // If no installation with that id exists, the event changes nothing.
                    if (triggered == null && installations != null && !installations.isEmpty())
                        triggeredGeofenceInstallations.put(installations.get(0), ATTENDENCE_STATUS.PENDING);
                }
                else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT && triggered != null
                        && triggeredGeofenceInstallations.get(triggered) != ATTENDENCE_STATUS.IN)
                {
                    // Exit drops PENDING and OUT entries; an IN entry stays, so the next fix out
                    // of range lets onLocationChanged punch out and mark it OUT.
                    triggeredGeofenceInstallations.remove(triggered);
                }
            }

            // With nothing tracked, the service stops. Otherwise updates are requested, which does
            // nothing until the client is connected; onConnected then requests them.
            if (triggeredGeofenceInstallations.isEmpty())
                stopSelf();
            else
                startLocationUpdates();
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Create Google API Client to use the service
     */
    private synchronized void createGoogleApi()
    {
        ALLogger.debug(TAG, "createGoogleApi()");

        if (googleApiClient == null)
        {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }

        // Connection is asynchronous; onConnected runs later and starts updates if installations
        // are already tracked.
        googleApiClient.connect();
    }

    public void subscribeMqttMessage()
    {
        // The "+" wildcard matches one topic level, so accuracy messages for every client id are
        // received and then filtered in onMqttMessageReceived.
        super.subscribeMqttMessage(new String[]{"+/" + GPS_ACCURACY});
    }

    public void unSubscribeMqttMessage()
    {
        super.unSubscribeMqttMessage(new String[]{"+/" + GPS_ACCURACY});
    }

    /**
     * Saves the received accuracy of the triggered installations, resets their GPS update flag,
     * stops listening to MQTT and disconnects the Google Api Client
     */
    @Override
    public void onDestroy()
    {
        // Accuracy saving and the GPS update publish happen only in tablet accuracy mode.
        if(getResources().getBoolean(R.bool.use_tablet_accuracy))
        {
            if (triggeredGeofenceInstallations != null && triggeredGeofenceInstallations.size() > 0)
            {
                Enumeration<Installation> enums = triggeredGeofenceInstallations.keys();
                GeofenceManager geofenceManager = new GeofenceManager();
                while (enums.hasMoreElements())
                {
                    Installation installation = enums.nextElement();

                    // A stored value is what GetInstallationAccuracy can return in
                    // onLocationChanged when no MQTT value has arrived for that client.
                    if (gpsAccuracy.containsKey(installation.getClientId()))
                        geofenceManager.SaveInstallationAccuracy(new GPSAccuracy(installation.getClientId(), gpsAccuracy.get(installation.getClientId())));

                    // Publishes "0" to "<clientId>/set/obj/GPS/UPDATE" for every installation
                    // still tracked when the service ends.
                    publishMqttMessage(installation.getClientId() + "/" + GPS_UPDATE, "0", true, 2);
                }
            }
        }
        // Unsubscribing uses the same wildcard filter as subscribeMqttMessage.
        unSubscribeMqttMessage();

        if (googleApiClient != null)
        {
            googleApiClient.disconnect();
            googleApiClient = null;
        }
        super.onDestroy();
    }

    @Override
    public void onMqttMessageReceived(String topic, String message)
    {
        // Messages on other topics are ignored.
        if(topic.contains(GPS_ACCURACY))
        {
            String[] parts = topic.split("/");
            // For "C9/evt/action/GPS/accuracy", split gives "C9" as the client id.
            String clientId = parts[0];

            if(triggeredGeofenceInstallations != null && !triggeredGeofenceInstallations.isEmpty())
            {
                boolean isExists = false;
                Set<Installation> installationSet = triggeredGeofenceInstallations.keySet();

                for(Installation installationItem : installationSet)
                {
                    // The client id is matched case-insensitively, but it is stored below exactly
                    // as spelled in the topic.
                    if(installationItem.getClientId().equalsIgnoreCase(clientId))
                    {
                        isExists = true;
                        break;
                    }
                }

                if(isExists)
                {
                    // A payload that is not a number makes parseFloat throw NumberFormatException;
                    // the latest value replaces any earlier one.
                    gpsAccuracy.put(clientId, Float.parseFloat(message));
                }
            }
        }
    }

    @Override
    public void onMqttConnectionStatusReceived(MQTTService.MQTTConnectionStatus connectionStatus, String errorType, String message)
    {
        // Subscribing again on every CONNECTED status keeps the accuracy topic subscribed after a
        // reconnect.
        if(connectionStatus == MQTTService.MQTTConnectionStatus.CONNECTED)
            subscribeMqttMessage();
    }

    @Override
    public void onMqttPublishedMessageStatusReceived(String type, MQTTService.PublishStatus publishStatus, String message) {
    }

    @Override
    public void onMqttSubscriptionStatusReceived(String[] type, MQTTService.SubscribeStatus subscribeStatus, String message) {
    }

    /**
     * Intent to call Splash Activity and send msg from server to app
     * @param context
     * @param msg
     * @return
     */
    public static Intent makeNotificationIntent(Context context, String msg)
    {
        // The message is carried under the NOTIFICATION_MSG extra key to SplashActivity.
        Intent intent = new Intent(context, SplashActivity.class);
        intent.putExtra(NOTIFICATION_MSG, msg);
        return intent;
    }

    /**
     * Send notification for the given messages
     * @param msg in form of string
     */
    private void sendNotification(String msg)
    {
        ALLogger.info(TAG, "sendNotification: " + msg);

        Intent notificationIntent = makeNotificationIntent(getApplicationContext(), msg);

        // Construct a task stack
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

        // Add the main Activity to the task stack as the parent
        stackBuilder.addParentStack(SplashActivity.class);
        // addParentStack adds the parent activities declared for SplashActivity before the content
        // intent, so Back from the notification goes through them.
        stackBuilder.addNextIntent(notificationIntent); //Push the content Intent onto the stack

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = getString(R.string.al_notification_channel_id_high);
        // On Android 8+ a notification needs a channel, so the channel is created the first time
        // it is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(channelId) == null)
            notificationManager.createNotificationChannel(new NotificationChannel(channelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        // The fixed id TAG.hashCode() makes each new message replace the previous notification
        // from this service instead of stacking.
        notificationManager.notify(TAG.hashCode(), ((ALApplicationContext) ALApplicationContext.getInstance()).createNotification(msg,
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE), false, getString(R.string.app_name), channelId));
    }

    @Override
    public void onConnected(Bundle bundle)
    {
        ALLogger.info(TAG, "Connected");
        // Updates start here only if onStartCommand already tracked an installation; whichever of
        // the two runs last makes the request.
        if(triggeredGeofenceInstallations != null && triggeredGeofenceInstallations.size() > 0)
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
            // keys() on a ConcurrentHashMap is weakly consistent, so status puts made during the
            // loop, including from PIPO callbacks, do not throw ConcurrentModificationException.
            Enumeration<Installation> enums = triggeredGeofenceInstallations.keys();
            {
                while (enums.hasMoreElements())
                {
                    // A failure for one installation is logged, and the loop goes on with the
                    // rest.
                    try
                    {

                        Installation installation = enums.nextElement();
                        Location installationLatLng = new Location("gps");
                        installationLatLng.setLatitude(installation.getLatitude());
                        installationLatLng.setLongitude(installation.getLongitude());

                        // In tablet mode the MQTT value comes first and the stored value second;
                        // otherwise the device fix's own accuracy is used.
                        float gpsAccuracy = 0;
                        if(getResources().getBoolean(R.bool.use_tablet_accuracy))
                        {
                            if (this.gpsAccuracy != null && this.gpsAccuracy.containsKey(installation.getClientId()))
                                gpsAccuracy = this.gpsAccuracy.get(installation.getClientId());
                            else
                                gpsAccuracy = new GeofenceManager().GetInstallationAccuracy(installation.getClientId());
                        }
                        else
                        {
                            gpsAccuracy = location.getAccuracy();
                        }

                        // Only when the accuracy is smaller than the installation radius is the
                        // fix precise enough to decide either way; otherwise no punch happens.
                        if (gpsAccuracy < installation.getRadius())
                        {
                            float distance = location.distanceTo(installationLatLng);
                            // Inside means distance minus accuracy is under 10: distance 25 with
                            // accuracy 20 gives 5, so inside; distance 40 with accuracy 20 gives
                            // 20, so the outside branch runs.
                            if (distance - gpsAccuracy < 10)
                            {
                                sendNotification("D : " + location.distanceTo(installationLatLng) + " TE : " + gpsAccuracy +
                                        " SA : " + location.getAccuracy());
                                // Only PENDING or OUT become IN, so repeated fixes in range do not
                                // punch in twice, and an OUT installation can punch in again.
                                if (triggeredGeofenceInstallations != null && triggeredGeofenceInstallations.containsKey(installation)
                                        && triggeredGeofenceInstallations.get(installation) != ATTENDENCE_STATUS.IN)
                                {
                                    // The status is set before the asynchronous PIPO call so that
                                    // fixes arriving meanwhile do not start a second punch-in; a
                                    // failed call leaves it IN.
                                    triggeredGeofenceInstallations.put(installation, ATTENDENCE_STATUS.IN);

                                    // true means punch in; the client id passed as the last
                                    // argument comes back as the callback's tag.
                                    new PIPOController(this).PIPO(true, installation.realmGet$id(), installation.getClientId(), new ICallback()
                                    {
                                        @Override
                                        public void onSuccess(Object response, Object tag)
                                        {
                                            PIPOResponse pipoResponse = (PIPOResponse) response;
                                            // ReturnCode 200 is treated as success; any other
                                            // code, or onFailure, asks the user to mark attendance
                                            // on the tablet.
                                            if(pipoResponse.serviceResponse.ReturnCode == 200)
                                            {
                                                String clientId = (String)tag;
                                                sendNotification("Welcome to " + clientId);
                                            }
                                            else
                                            {
                                                ALLogger.error(TAG, pipoResponse.serviceResponse.getMessage());
                                                sendNotification("GPS IN : Please mark pipo on tablet");
                                            }
                                        }

                                        @Override
                                        public void onFailure(String errorMessage, Object tag)
                                        {
                                            ALLogger.error(TAG, errorMessage);
                                            sendNotification("GPS IN : Please mark pipo on tablet");
                                        }
                                    }, installation.getClientId());
                                }
                            }
                            else
                            {
                                // Only an IN installation is punched out; PENDING ones out of
                                // range stay PENDING.
                                if (triggeredGeofenceInstallations != null && triggeredGeofenceInstallations.containsKey(installation)
                                        && triggeredGeofenceInstallations.get(installation) == ATTENDENCE_STATUS.IN)
                                {
                                    try
                                    {
                                        sendNotification("D : " + location.distanceTo(installationLatLng) + " TE : " + gpsAccuracy +
                                                " SA : " + location.getAccuracy());
                                        // OUT is set before the call for the same reason as IN
                                        // above; the installation stays in the map and can later
                                        // return to IN.
                                        triggeredGeofenceInstallations.put(installation, ATTENDENCE_STATUS.OUT);
                                        // false means punch out.
                                        new PIPOController(this).PIPO(false, installation.realmGet$id(), installation.getClientId(), new ICallback()
                                        {
                                            @Override
                                            public void onSuccess(Object response, Object tag)
                                            {
                                                PIPOResponse pipoResponse = (PIPOResponse) response;
                                                if(pipoResponse.serviceResponse.ReturnCode == 200)
                                                {
                                                    sendNotification("Bye bye");
                                                }
                                                else
                                                {
                                                    ALLogger.error(TAG, pipoResponse.serviceResponse.getMessage());
                                                    sendNotification("GPS OUT : Please mark pipo on tablet");
                                                }
                                            }

                                            @Override
                                            public void onFailure(String errorMessage, Object tag)
                                            {
                                                ALLogger.error(TAG, errorMessage);
                                                sendNotification("GPS OUT : Please mark pipo on tablet");
                                            }
                                        }, installation.getClientId());
                                    }
                                    catch (Exception e)
                                    {
                                        ALLogger.error(TAG, e.getMessage());
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        ALLogger.error(TAG, e.getMessage());
                    }
                }
            }
        }

        catch (Exception e)
        {
            ALLogger.error(TAG, e.getMessage());
        }
    }

    /**
     * Start Location update to get the acknowledgement of the device Location change
     */
    private void startLocationUpdates()
    {
        ALLogger.info(TAG, "startLocationUpdates()");

        // Updates are asked for every 10 s and accepted at most every 9 s, with high accuracy
        // priority.
        LocationRequest mLocationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(UPDATE_INTERVAL)
                .setFastestInterval(FASTEST_INTERVAL);

        // With neither permission granted, or with the client not yet connected, nothing is
        // requested.
        if (checkPermission())
            if(googleApiClient.isConnected())
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, mLocationRequest, this);
    }

    /**
     * Stop Location update to get the acknowledgement of the device Location change
     */
    private void stopLocationUpdates()
    {
        if(getResources().getBoolean(R.bool.use_tablet_accuracy))
        {
            if (triggeredGeofenceInstallations != null && triggeredGeofenceInstallations.size() > 0)
                return;
        }

        LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
    }

    /**
     * check for GPS permission provided by user in Runtime
     *
     * @return flag of True and False based on permission allowed or denied respectively
     */
    private boolean checkPermission()
    {
        // Either fine or coarse location permission is enough.
        return (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * GoogleApi Client error to dispaly required string in message
     *
     * @param errorCode
     * @return error in string format
     */
    private static String getErrorString(int errorCode)
    {
        switch (errorCode)
        {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return "GeoFence not available";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return "Too many GeoFences";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return "Too many pending intents";
            default:
                return "Unknown error.";
        }
    }

    /**
     * PENDING marks an entered installation not yet punched in, IN one punched in, and OUT one
     * punched out; the status is set before the PIPO call completes.
     */
    public enum ATTENDENCE_STATUS
    {
        PENDING,
        IN,
        OUT
    }
}
