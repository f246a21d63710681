/*
 * Empty placeholder class with no fields or behaviour.
 */
package com.lorbevan.alcarerapp.app.Alert_Notifications.Model;

public class Notification_subscribtion_Adapter {

}
