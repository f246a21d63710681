/*
 * Request body pairing installation ids with role names.
 */
package com.lorbevan.alcarerapp.app.QualityCareAssured.ViewModel;

public class UserOnInstallationRequest {
    public int[] installation_id;
    public String[] role_name;

    /**
     * Stores the given arrays by reference, without copying.
     */
    public UserOnInstallationRequest(int[] installation_id, String[] role_name) {
        this.installation_id = installation_id;
        this.role_name = role_name;
    }

    /**
     * Leaves both arrays null.
     */
    public UserOnInstallationRequest() {}
}
