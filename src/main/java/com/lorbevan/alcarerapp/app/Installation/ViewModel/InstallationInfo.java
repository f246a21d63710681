/*
 * Pairs a ServiceResponse with the array of Installation records that came with it, as a plain
 * holder with a getter and setter for each.
 */
package com.lorbevan.alcarerapp.app.Installation.ViewModel;

import com.lorbevan.alcarerapp.app.Core.ViewModel.ServiceResponse;

public class InstallationInfo {

    private ServiceResponse serviceResponse;
    private Installation[] houses;


    public ServiceResponse getServiceResponse() {
        return serviceResponse;
    }

    public void setServiceResponse(ServiceResponse serviceResponse) {
        this.serviceResponse = serviceResponse;
    }

    public Installation[] getHouses() {
        return houses;
    }

    /**
     * The array reference is stored as given, so later changes to the caller's array show through
     * getHouses.
     */
    public void setHouses(Installation[] houses) {
        this.houses = houses;
    }
}
