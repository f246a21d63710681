/*
 * Response wrapper carrying only the service's type and message.
 */
package com.lorbevan.alcarerapp.app.QualityCareAssured.ViewModel;

import com.lorbevan.alcarerapp.app.Core.ViewModel.ServiceResponse;

public class PIPOResponse {
    public ServiceResponse serviceResponse;
}
