/*
 * Plain holder of a timestamp, an int value and a user id.
 */
package com.lorbevan.alcarerapp.app.QualityCareAssured.ViewModel;

public class CarerAttendance {
    public long timestamp;
    public int value;
    public int user_id;
}
