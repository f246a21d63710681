/*
 * Response shape for attendance requests: bindUI checks serviceResponse for an error, then pairs
 * each entry with a schedule.
 */
package com.lorbevan.alcarerapp.app.QualityCareAssured.ViewModel;

import com.lorbevan.alcarerapp.app.Core.ViewModel.ServiceResponse;

import java.util.List;

public class CarerAttendanceDTO {
    public ServiceResponse serviceResponse;
    public List<carer_attendance> attendance;

    /**
     * intime and outtime are parsed as yyyy-MM-dd HH:mm:ss in UTC; an empty outtime leaves the end
     * time unset.
     */
    public static class carer_attendance{

        public String user_name = "";
        public String intime = "";
        public String outtime = "";
        public int schedule_id;

    }
}
