/*
 * Portal answer that holds the ServiceResponse envelope plus one visit log entry in params; each
 * field of the entry, times and status included, is kept as a String.
 */
package com.lorbevan.alcarerapp.app.User.ViewModel;

import com.lorbevan.alcarerapp.app.Core.ViewModel.ServiceResponse;

public class VisitLogDTO {
    public ServiceResponse serviceResponse;
    public VisitLogInfo params;

    public static class VisitLogInfo {
        public String id;
        public String from_user;
        public String to_user;
        public String start_time;
        public String end_time;
        public String status;
        public String comment;
    }
}
