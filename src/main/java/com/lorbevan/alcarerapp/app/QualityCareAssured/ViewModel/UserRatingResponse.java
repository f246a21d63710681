/*
 * Response wrapper holding only a ServiceResponse.
 */
package com.lorbevan.alcarerapp.app.QualityCareAssured.ViewModel;

import com.lorbevan.alcarerapp.app.Core.ViewModel.ServiceResponse;

public class UserRatingResponse {
    public ServiceResponse serviceResponse;

    /**
     * Leaves serviceResponse null.
     */
    public UserRatingResponse() {
    }
}
