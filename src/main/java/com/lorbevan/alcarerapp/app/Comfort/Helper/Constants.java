/*
 * Shared constants for the comfort feature: display formats, numeric ids for schedules and modes,
 * the setpoint temperature bounds, and the topic paths and key names used to read and write the
 * comfort mode and setpoint.
 */
package com.lorbevan.alcarerapp.app.Comfort.Helper;

public class Constants {

    public static final String TEMPERATURE_UNIT = "°C";
    public static final String SIMPLE_DATE_FORMAT = "E, dd MMM yyyy";
    /**
     * "hh" is the 12-hour clock, and "a" adds the AM/PM marker.
     */
    public static final String OUTPUT_DATE_FORMATE = "dd-MM-yyyy - hh:mm a";
    public static final int SCHEDULE_CARER = 1;
    public static final int SCHEDULE_HEAT = 2;
    public static final int SCHEDULE_SLEEP = 3;
    public static final int SCHEDULE_AWAY = 4;
    /**
     * Equals MAX_TEMPERATURE minus MIN_TEMPERATURE: 27.0 − 17.0 = 10.
     */
    public static final int TEMPERATURE_RANGE = 10;
    public static final String AWAY = "Away";
    public static final int AWAY_MODE = 1;
    public static final String DAY = "Day";
    public static final int DAY_MODE = 2;
    public static final String NIGHT = "Night";
    public static final int NIGHT_MODE = 3;
    public static final double MAX_TEMPERATURE = 27.0;
    public static final double MIN_TEMPERATURE = 17.0;
    /**
     * Each write topic is "/set" followed by the path of its read topic.
     */
    public static final String COMFORT_MODE_WRITE_TOPIC = "/set/obj/comfort/mode";
    public static final String COMFORT_MODE_READ_TOPIC = "obj/comfort/mode";
    public static final String COMFORT_SET_POINT_READ = "/obj/comfort/sp";
    public static final String COMFORT_SET_POINT_WRITE = "/set/obj/comfort/sp";
    public static final String HEATING_SP = "heating_sp";
    public static final String TEMPERATURE = "air_temperature";
    public static final String CLIMATEZONE = "climatezone";

}
