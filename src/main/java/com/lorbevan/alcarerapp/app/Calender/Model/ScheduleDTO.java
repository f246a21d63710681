/*
 * Data holder pairing a service response with a list of schedules; SaveScheduleList takes this as
 * its input.
 */
package com.lorbevan.alcarerapp.app.Calender.Model;

import com.lorbevan.alcarerapp.app.Core.ViewModel.ServiceResponse;

import java.util.List;

public class ScheduleDTO {
    public ServiceResponse serviceResponse;
    public List<ScheduleInfo> schedules;
}
