/*
 * Wraps the shared ServiceResponse status for a single call, with no payload.
 */
package com.lorbevan.alcarerapp.app.Alert_Notifications.ViewModel;

import com.lorbevan.alcarerapp.app.Core.ViewModel.ServiceResponse;

public class FirebaseResponse {
    public ServiceResponse serviceResponse;
}
