/*
 * Response envelope holding a service response and a list of per-date sleep summaries.
 */
package com.lorbevan.alcarerapp.app.User.ViewModel;

import com.lorbevan.alcarerapp.app.Core.ViewModel.ServiceResponse;

import java.util.List;

public class SleepStatusDTO
{
    public ServiceResponse serviceResponse;
    public List< SleepSummaryInfo> params;
}
