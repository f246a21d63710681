/*
 * Plain public-field holder for one reading: user, type, value, scale and integer timestamp.
 */
package com.lorbevan.alcarerapp.app.Comfort.ViewModel;

public class TemperatureData {
    public int userId;
    public String type;
    public float value;
    public String scale;
    public int timestamp;
}
