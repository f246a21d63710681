package com.lorbevan.alcarerapp.app.Alert_Notifications.Model;

/**
 * VOIP Message layout for exchanging detail with MQTT Back end
 */
public class VOIPMessage {
    public long TS;
    public String type;
    public String sdp;
    public String sourcedeviceId;
    public String messageId;

}
