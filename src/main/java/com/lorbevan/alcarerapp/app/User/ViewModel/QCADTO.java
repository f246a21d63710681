/*
 * Holds one attendance record: a person's name with in and out times as long values.
 */
package com.lorbevan.alcarerapp.app.User.ViewModel;

public class QCADTO
{
    public long in_time;
    public long out_time;
    public String name;

    public QCADTO(int id, String name, long in_time, long out_time,String note)
    {
        this.in_time = in_time;
        this.out_time = out_time;
        this.name = name;
    }

    /**
     * Leaves both times at zero and name null.
     */
    public QCADTO()
    {

    }
}
