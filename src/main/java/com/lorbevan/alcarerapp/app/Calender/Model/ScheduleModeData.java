/*
 * Gson target for a schedule message's JSON, holding a value and a userId.
 */
package com.lorbevan.alcarerapp.app.Calender.Model;

public class ScheduleModeData {

    public int value;
    public int userId;

    public ScheduleModeData(){
        super();
    }
}
