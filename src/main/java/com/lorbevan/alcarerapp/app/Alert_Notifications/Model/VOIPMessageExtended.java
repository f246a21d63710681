package com.lorbevan.alcarerapp.app.Alert_Notifications.Model;

/**
 * VOIP Message layout for exchanging detail with MQTT Back end
 */
public class VOIPMessageExtended extends VOIPMessage{

    public int destinationuserId;
}
