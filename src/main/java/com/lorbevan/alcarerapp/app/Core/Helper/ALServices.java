/*
 * Integer codes 0 to 7 that name the service types from COMMON through COVID_19, each constant a
 * distinct value.
 */
package com.lorbevan.alcarerapp.app.Core.Helper;

public class ALServices {

    public static final int COMMON = 0;
    public static final int COMFORT = 1;
    public static final int FALL = 2;
    public static final int SLEEP = 3;
    public static final int QCA = 4;
    public static final int PANIC = 5;
    public static final int VOIP = 6; //Voice call
    public static final int COVID_19 = 7;
}
