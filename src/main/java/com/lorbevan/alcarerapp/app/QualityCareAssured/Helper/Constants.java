/*
 * Holds a shared string constant for carer attendance and the integer codes 0 for out and 1 for
 * in.
 */
package com.lorbevan.alcarerapp.app.QualityCareAssured.Helper;

public class Constants {

    public static final String CARER_ATTENDENCE = "set/obj/house/hemma/pipo";

    public static final int CARER_PIPO_OUT  = 0;
    public static final int CARER_PIPO_IN   = 1;

}
