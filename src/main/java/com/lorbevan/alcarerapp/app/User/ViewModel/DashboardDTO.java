/*
 * Response envelope for a dashboard call: a service response plus DashboardDetail entries, each
 * tying a client and installation id to temperature functions and attendance records.
 */
package com.lorbevan.alcarerapp.app.User.ViewModel;

import com.lorbevan.alcarerapp.app.Core.ViewModel.ServiceResponse;
import com.lorbevan.alcarerapp.app.ViewModel.InstallationDetails;

public class DashboardDTO
{
    public ServiceResponse serviceResponse;
    public DashboardDetail[] params;

    public static class DashboardDetail
    {
        public String client_id;
        public int installation_id;

        public InstallationDetails.InstallationInformation.Function[] temprature_functions;
        public QCADTO[] carer_attendance;

        /**
         * Defaults to zero, an empty string and empty arrays, so a new detail can be iterated
         * without null checks.
         */
        public DashboardDetail()
        {
            this.installation_id = 0;
            this.client_id = "";
            this.temprature_functions = new InstallationDetails.InstallationInformation.Function[0];
            this.carer_attendance = new QCADTO[0];
        }
    }
}
