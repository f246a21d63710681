/*
 * MQTT message that sets an installation's comfort mode (topic <clientId>/set/obj/comfort/mode),
 * also kept as the message of away-mode schedules: value is the mode id, userId who set it, and
 * status 1 for the start of an away period, 0 for its end.
 */
package com.lorbevan.alcarerapp.app.Comfort.Model;

public class ModeChangeMessage {
    public int value;
    public int userId;
    public int status;
}
