/*
 * Response carrying the ServiceResponse status and an array of rejection codes.
 */
package com.lorbevan.alcarerapp.app.Alert_Notifications.ViewModel;

import com.lorbevan.alcarerapp.app.Core.ViewModel.ServiceResponse;

public class RejectionCodes {
    public ServiceResponse serviceResponse;
    public Codes[] params;

    /**
     * Each code defaults to id "0" and an empty name when the JSON omits them.
     */
    public static class Codes {
        public String id = "0";
        public String name  = "";
    }
}
