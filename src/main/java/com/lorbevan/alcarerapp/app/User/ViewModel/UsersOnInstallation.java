/*
 * Response envelope: a service response plus an array of UserInstallation records.
 */
package com.lorbevan.alcarerapp.app.User.ViewModel;

import com.lorbevan.alcarerapp.app.Core.ViewModel.ServiceResponse;

public class UsersOnInstallation {
    public ServiceResponse serviceResponse;
    public UserInstallation[] params;
}
