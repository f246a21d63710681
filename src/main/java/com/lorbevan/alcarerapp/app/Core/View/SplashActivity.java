/*
 * Startup screen that gates entry on runtime permissions and then routes the user. onStart checks
 * a permission set chosen by API level and either proceeds or requests it;
 * onRequestPermissionsResult then continues or closes the app. MoveNext sends offline users to
 * OfflineActivity, users without a session token to LoginActivity, and the rest down a callback
 * chain: getUserDetails, getInstallation (which also starts the MQTT service),
 * callAndSaveSubcribeService and finally addRegionAndNavigate, which opens the Dashboard. Each
 * step starts only from the callback of the one before it. On API 33 and above, the notification
 * permission is asked for between the bulk permission check and MoveNext.
 */
package com.lorbevan.alcarerapp.app.Core.View;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Alert_Notifications.Services.Firebase.FirebaseRegistrationService;
import com.lorbevan.alcarerapp.app.Core.Controller.BaseController;
import com.lorbevan.alcarerapp.app.Core.Controller.ServiceController;
import com.lorbevan.alcarerapp.app.Core.Helper.ALApplicationContext;
import com.lorbevan.alcarerapp.app.Core.Helper.Constants;
import com.lorbevan.alcarerapp.app.Core.Model.SubcribeService;
import com.lorbevan.alcarerapp.app.Core.ViewModel.SubscribedServiceDTO;
import com.lorbevan.alcarerapp.app.Installation.Controller.InstallationController;
import com.lorbevan.alcarerapp.app.Installation.Model.InstallationManager;
import com.lorbevan.alcarerapp.app.Installation.ViewModel.Installation;
import com.lorbevan.alcarerapp.app.Installation.ViewModel.InstallationInfo;
import com.lorbevan.alcarerapp.app.User.Controller.UserDetailController;
import com.lorbevan.alcarerapp.app.QualityCareAssured.Services.Geofence.ManageGeofenceService;
import com.lorbevan.alcarerapp.app.User.View.Dashboard;
import com.lorbevan.alcarerapp.app.User.View.LoginActivity;
import com.lorbevan.alcarerapp.app.User.ViewModel.UserDetails;
import com.lorbevan.alcarerapp.sdk.common.Helpers.IActionCallback;
import com.lorbevan.alcarerapp.sdk.common.Helpers.TokenHelper;
import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;
import com.lorbevan.alcarerapp.sdk.connection.Mqtt.MQTTService;

import java.util.List;

/**
 * Splash screen activity that requests the required permissions and then navigates to the login or dashboard screen.
 */

public class SplashActivity extends BaseActivity {

    private static final String TAG = "SplashActivity";
    /**
     * Request code for the single POST_NOTIFICATIONS request; its result always goes on to
     * MoveNext, whether or not it was granted.
     */
    private static final int POST_NOTIFICATION_CODE = 99;
    /**
     * Set in onCreate and used by MoveNext for the connectivity check, so onCreate must have run
     * before MoveNext is reached.
     */
    BaseController baseController;
    /**
     * Request code for the bulk request made in onStart; despite the name, it covers camera,
     * microphone, location and phone state as well as media or storage.
     */
    private static final int STORAGE_PERMISSION_REQUEST_CODE = 112;
    /**
     * Registered while the field is initialised, because an activity result launcher has to be
     * registered before the activity is started.
     */
    private ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    // FCM SDK (and your app) can post notifications.
                    MoveNext();
                } else {
                    // A refusal is not final: the request is sent again with
                    // POST_NOTIFICATION_CODE, and that result reaches MoveNext whatever the user
                    // chose.
                    askPermissionForPostNotification();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        baseController = new BaseController(this);
    }

    /**
     * Handles both request codes; the checks index grantResults directly, so they rely on one
     * result per requested permission, in the same order as the arrays built in onStart.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // From API 33 the bulk request holds eight permissions (indexes 0 to 7), so all eight
        // results must be granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (requestCode == STORAGE_PERMISSION_REQUEST_CODE) {
                //if storage permission is given, it'll show login screen else it'll close app
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED && grantResults[3] == PackageManager.PERMISSION_GRANTED && grantResults[4] == PackageManager.PERMISSION_GRANTED && grantResults[5] == PackageManager.PERMISSION_GRANTED && grantResults[6] == PackageManager.PERMISSION_GRANTED && grantResults[7] == PackageManager.PERMISSION_GRANTED) {
                    //reset the logger files now that the permissions are granted
                    ALLogger.resetBBLoggers(this);
                    // When a rationale is due, the request goes through
                    // askPermissionForPostNotification and code 99; otherwise it goes through the
                    // launcher. Both paths end in MoveNext.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
                        askPermissionForPostNotification();
                    } else {
                        requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                    }
                } else {
                    //if user denied storage permission from settings or while installing
                    Toast.makeText(this, "Please allow requested permissions", Toast.LENGTH_SHORT).show();
                    exitApp();
                }
            }
            // Here code 99 reaches MoveNext regardless of the result, so notifications never block
            // startup.
            if (requestCode == POST_NOTIFICATION_CODE) {
                // Notifications are optional: the app goes on either way
                MoveNext();
            }
        } else {
            // Below API 33 there is no runtime notification permission, so a full grant of the
            // seven permissions leads straight to MoveNext.
            if (requestCode == STORAGE_PERMISSION_REQUEST_CODE) {
                //if storage permission is given, it'll show login screen else it'll close app
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED && grantResults[3] == PackageManager.PERMISSION_GRANTED && grantResults[4] == PackageManager.PERMISSION_GRANTED && grantResults[5] == PackageManager.PERMISSION_GRANTED && grantResults[6] == PackageManager.PERMISSION_GRANTED) {
                    //reset the logger files now that the permissions are granted
                    ALLogger.resetBBLoggers(this);
                    MoveNext();
                } else {
                    //if user denied storage permission from settings or while installing
                    Toast.makeText(this, "Please allow requested permissions", Toast.LENGTH_SHORT).show();
                    exitApp();
                }
            }
        }
    }

    /**
     * Runs on every start, not only at creation, so the permission check repeats if the activity
     * is stopped and started again before it finishes.
     */
    @Override
    protected void onStart() {
        super.onStart();
        //Ask for the required runtime permissions

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Order matters: the result checks in onRequestPermissionsResult read the results by
            // these positions. The API 33 media permissions take the place of the storage
            // permissions used in the older branch.
            String[] arrayPermissions = new String[]{
                    Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE

            };
            //If storage permission is not available, it'll ask for permission
            if (ContextCompat.checkSelfPermission(getApplicationContext(), arrayPermissions[0]) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getApplicationContext(), arrayPermissions[1]) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getApplicationContext(), arrayPermissions[2]) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getApplicationContext(), arrayPermissions[3]) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getApplicationContext(), arrayPermissions[4]) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getApplicationContext(), arrayPermissions[5]) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getApplicationContext(), arrayPermissions[6]) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getApplicationContext(), arrayPermissions[7]) == PackageManager.PERMISSION_GRANTED) {
                //reset the logger files now that the permissions are granted
                ALLogger.resetBBLoggers(this);

                // If the notification permission was never refused, no rationale is due and
                // MoveNext runs without asking for it here. Only a rationale case, such as an
                // earlier refusal, asks again through code 99.
                if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                    SplashActivity.this.askPermissionForPostNotification();
                } else {
                    MoveNext();
                }
            } else {
                // The outcome arrives in onRequestPermissionsResult with
                // STORAGE_PERMISSION_REQUEST_CODE.
                ActivityCompat.requestPermissions(this, arrayPermissions, STORAGE_PERMISSION_REQUEST_CODE);
            }
        } else {
            // Seven permissions (indexes 0 to 6), matching the seven result checks in the pre-33
            // branch of onRequestPermissionsResult.
            String[] arrayPermissions = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE
            };
            //If storage permission is not available, it'll ask for permission
            if (ContextCompat.checkSelfPermission(getApplicationContext(), arrayPermissions[0]) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getApplicationContext(), arrayPermissions[1]) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getApplicationContext(), arrayPermissions[2]) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getApplicationContext(), arrayPermissions[3]) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getApplicationContext(), arrayPermissions[4]) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getApplicationContext(), arrayPermissions[5]) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getApplicationContext(), arrayPermissions[6]) == PackageManager.PERMISSION_GRANTED) {
                //reset the logger files now that the permissions are granted
                ALLogger.resetBBLoggers(this);
                MoveNext();
            } else {

                ActivityCompat.requestPermissions(this, arrayPermissions, STORAGE_PERMISSION_REQUEST_CODE);
            }
        }
    }

    /**
     * finishAffinity closes this activity together with the activities below it in the task that
     * share its affinity.
     */
    private void exitApp() {
        finishAffinity();

    }


    /**
     * Connectivity is checked first, so a user with a stored token who is offline still ends up on
     * OfflineActivity. A token counts as present only when it is non-null and non-empty.
     */
    private void MoveNext() {
       TokenHelper tokenHelper = new TokenHelper();
        if (!baseController.isConnectedToInternet()) {
            startActivity(new Intent(SplashActivity.this, OfflineActivity.class));
            finish();
        } else if (tokenHelper.retrieveSessionToken() != null && !tokenHelper.retrieveSessionToken().isEmpty()) {

            // This branch does not finish the activity here; finish happens at the end of the
            // chain, in addRegionAndNavigate.
            getUserDetails();
        } else {
            startActivity(new Intent(SplashActivity.this, LoginActivity.class));
            finish();
        }
    }


    public void requestPostNotificationPermission() {
        // Request permission from the user
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, POST_NOTIFICATION_CODE);
    }

    /**
     * Method will be called to ask for post notification permission
     */

    private void askPermissionForPostNotification() {
        //check permission for notification
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
            // Both branches send the same request with POST_NOTIFICATION_CODE, so the result
            // always lands in the code-99 case of onRequestPermissionsResult.
            requestPostNotificationPermission();
        } else {
            ActivityCompat.requestPermissions(SplashActivity.this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, POST_NOTIFICATION_CODE);
        }
    }


    // Get User Details
    private void getUserDetails() {

        TokenHelper tokenHelper = new TokenHelper();

        UserDetailController controller = new UserDetailController(getBaseContext());
        // Asks for the details of just the logged-in user, whose id is wrapped in a one-element
        // array.
        controller.getUserDetails(new int[]{tokenHelper.retrieveLoginUserID()}, new IActionCallback() {
            @Override
            public void onSuccess(Object model) {

                UserDetails userDetails = (UserDetails) model;
                //save user details in preference
                if (userDetails != null && userDetails.params != null && userDetails.params.length > 0) {
                    // Saves the session again with the same login id, token, role and user id, now
                    // adding the first and last names from the first returned entry.
                    tokenHelper.saveSessionToken(tokenHelper.retrieveLoginID(), tokenHelper.retrieveSessionToken(), tokenHelper.retrieveLoginRole(),
                            tokenHelper.retrieveLoginUserID(), userDetails.params[0].firstname, userDetails.params[0].lastname);
                    tokenHelper.setUserGender(userDetails.params[0].gender);
                    tokenHelper.setProfilePicture(userDetails.params[0].image);
                }
                // The chain goes on to getInstallation on success, and also on failure after a
                // toast, so a failed details fetch does not block startup.
                getInstallation();


            }

            @Override
            public void onFailure(String message) {
                Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();

                getInstallation();

            }
        });

    }

    private void getInstallation() {

        TokenHelper tokenHelper = new TokenHelper();

        // The MQTT service starts before installations are fetched. It uses the device id as the
        // username and the session token as the password.
        Intent i = new Intent(getBaseContext(), MQTTService.class);
        // The broker port comes from a string resource through Integer.parseInt, so the resource
        // has to hold a plain integer or this line throws NumberFormatException.
        i.putExtra("brokerHostName", getString(R.string.mqtt_broker_ip))
                .putExtra("brokerPortNumber", Integer.parseInt(getString(R.string.mqtt_broker_port)))
                .putExtra("username", ALApplicationContext.getInstance().getDeviceId_2())
                .putExtra("password", tokenHelper.retrieveSessionToken());

        startService(i);

        InstallationController controller = new InstallationController(this);
        controller.getInstallation("app", tokenHelper.retrieveSessionToken(), new IActionCallback() {
            @Override
            public void onSuccess(Object model) {
                // If the model is null, nothing else happens here and the user stays on the splash
                // screen.
                if (model != null) {
                    InstallationInfo installationInfo = (InstallationInfo) model;
                    InstallationManager manager = new InstallationManager();

                    // The house list is saved before it is checked; callAndSaveSubcribeService
                    // later reads the saved list back through InstallationManager.
                    manager.SaveInstallationList(installationInfo.getHouses(), new IActionCallback() {
                        @Override
                        public void onSuccess(Object model) {
                            // With no houses, the carer and carermanager roles still continue,
                            // while any other role sees an alert whose button logs out.
                            if (installationInfo.getHouses() == null || installationInfo.getHouses().length <= 0) {
                                if (new TokenHelper().retrieveLoginRole().equals("carer")
                                        || new TokenHelper().retrieveLoginRole().equals("carermanager")) {
                                    callAndSaveSubcribeService();
                                } else {
                                    showInfoAlert(getString(R.string.prompt_no_installation_logout), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            logout(true);
                                        }
                                    });
                                }


                            } else {
                                callAndSaveSubcribeService();
                            }

                        }

                        @Override
                        public void onFailure(String message) {
                            // A save failure only shows the message; navigation stops here.
                            showInfoAlert(message, null);
                        }

                    });
                }
            }

            @Override
            public void onFailure(String message) {
                // A fetch failure only shows the message, and the user stays on this screen.
                showInfoAlert(message, null);
            }
        });
    }


    public void callAndSaveSubcribeService() {
        InstallationManager installationManager = new InstallationManager();
        // Reads back the installations saved by getInstallation; subscribed services are fetched
        // only when at least one exists, and otherwise navigation goes ahead at once.
        List<Installation> houses = installationManager.GetInstallationList();

        if(houses!= null && houses.size() > 0){
            ServiceController controller = new ServiceController(this);
            controller.getSubscribedServices(new IActionCallback() {
                @Override
                public void onSuccess(Object model) {
                    SubscribedServiceDTO subscribedServiceDTO = (SubscribedServiceDTO) model;

                    // The response type is compared with Constants.ERROR ignoring case; an error
                    // shows the server's message and stops the chain.
                    if (!subscribedServiceDTO.serviceResponse.getType().equalsIgnoreCase(Constants.ERROR)) {
                        // An empty or missing service list skips the save and navigates straight
                        // away.
                        if (subscribedServiceDTO.params != null && subscribedServiceDTO.params.size() > 0) {
                            SubcribeService subcribeService = new SubcribeService();
                            //save subscribed services
                            subcribeService.SaveSubcribeServiceList(subscribedServiceDTO, new IActionCallback() {
                                @Override
                                public void onSuccess(Object model) {
                                    addRegionAndNavigate();
                                }

                                @Override
                                public void onFailure(String message) {
                                    showInfoAlert(message, null);
                                }
                            });
                        } else {
                            addRegionAndNavigate();
                        }

                    } else {
                        showInfoAlert(subscribedServiceDTO.serviceResponse.getMessage(), null);
                    }
                }

                @Override
                public void onFailure(String message) {
                    showInfoAlert(message, null);
                }
            }, houses);
        }else {
            addRegionAndNavigate();
        }


    }

    /**
     * Final step of the chain: starts the Firebase registration service and the geofence service,
     * then opens the Dashboard.
     */
    public void addRegionAndNavigate(){
        //check and register for firebase service
        startService(new Intent(this, FirebaseRegistrationService.class)
                .putExtra("isforceSync", getIntent().getBooleanExtra("isforceSync",false)));
        // geofences of the installations, for punching in and out
        startService(new Intent(this, ManageGeofenceService.class));
        Intent intent = new Intent(SplashActivity.this, Dashboard.class);


        // The int "type" extra is forwarded only when the incoming intent carries it, so Dashboard
        // can tell that it is missing rather than seeing a default 0.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("type")) {
            intent.putExtra("type",getIntent().getIntExtra("type",0));
        }

        // The incoming "alarmId" is forwarded under the key "alertId", together with its receive
        // time (0 if absent).
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("alarmId")) {
            intent.putExtra("alertId",getIntent().getIntExtra("alarmId",0));
            intent.putExtra("notification_receive_time", getIntent().getLongExtra("notification_receive_time", 0));
        }


        startActivity(intent);
        // Finishing removes the splash screen, so Back from the Dashboard does not return to it.
        finish();
    }

}
