/*
 * Data holder for a schedule change set. It carries rows to add, rows to update and ids to delete,
 * plus the client and installation they belong to and the service response.
 */
package com.lorbevan.alcarerapp.app.Calender.Model;

import com.lorbevan.alcarerapp.app.Core.ViewModel.ServiceResponse;

import java.util.List;

public class ScheduleBO {
    public ServiceResponse serviceResponse;
    public List<ScheduleInfo> add_schedule;
    public List<ScheduleInfo> update_schedule;
    public List<Integer> delete_schedule;
    public int client_id, installation_id;
}
