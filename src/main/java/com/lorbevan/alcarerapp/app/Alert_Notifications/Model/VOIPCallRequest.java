/*
 * Plain data holder for a VOIP call request; role defaults to an empty string.
 */
package com.lorbevan.alcarerapp.app.Alert_Notifications.Model;

public class VOIPCallRequest {

    public int callType ;
    public int sourceuserId ;
    public String role= "";
    public String clientId;
    public boolean audioCall;
    public String sourceUserName;
}
