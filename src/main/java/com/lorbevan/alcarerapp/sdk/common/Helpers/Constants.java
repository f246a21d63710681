/*
 * Shared constants: a broadcast action and its extra key for session status, the user role names,
 * a home-status topic and its occupied value, a module ID, and a geofence dwell time.
 */
package com.lorbevan.alcarerapp.sdk.common.Helpers;

//region #Class
public class Constants {
    public static String BB_BROADCAST_ACTION_SESSION_STATUS_NOTIFICATION = "com.secure.beanbag.clientsdk.action.sessionStatus";
    public static String KEY_SESSION_STATUS = "user_session_status";
    public static final String ROLE_CAREDFOR = "caredfor";
    public static final String ROLE_CARER = "carer";
    public static final String ROLE_CALLCENTER = "callcenter";
    public static final String ROLE_PRIMARY_RESPONDER = "primaryResponder";
    public static final String ROLE_SECONDARY_RESPONDER = "secondaryResponder";
    public static final String ROLE_MANAGER = "carermanager";
    public static String HOME_STATUS_TOPIC = "evt/system/house/occupied";
    public static int HOME_STATUS_OCCUPIED = 1;
    public static final int MODULE_ID = 3;
    /**
     * 5 * 60 * 1000 = 300000, so the value is in milliseconds.
     */
    public static final int GEOFENCE_DWELL_TIME = 5 * 60 * 1000;// 5 minutes
}
//endregion
