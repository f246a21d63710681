/*
 * Carries the list of subscribed service entries together with the service response status.
 */
package com.lorbevan.alcarerapp.app.Core.ViewModel;

import com.lorbevan.alcarerapp.app.Core.Model.SubcribeServiceInfo;

import java.util.List;

public class SubscribedServiceDTO {
    public List<SubcribeServiceInfo> params;
    public ServiceResponse serviceResponse;
}
