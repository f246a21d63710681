/*
 * Plain public-field holder pairing a user id with an integer value and float set point.
 */
package com.lorbevan.alcarerapp.app.Comfort.ViewModel;

public class ComfortModes {
    public int userId;
    public int value;
    public float set_point;
}
