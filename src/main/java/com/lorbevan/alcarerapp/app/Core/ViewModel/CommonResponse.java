/*
 * Pairs an untyped params payload with the service response status.
 */
package com.lorbevan.alcarerapp.app.Core.ViewModel;

public class CommonResponse {
    public Object params;
    public ServiceResponse serviceResponse;
}
