/*
 * Response envelope listing service users: each ServiceUsersInfo gives an id, names, gender, an
 * optional image and its linked installations, where each InstallationInfo pairs an installation
 * id with a client id, both held as strings.
 */
package com.lorbevan.alcarerapp.app.User.ViewModel;

import com.lorbevan.alcarerapp.app.Core.ViewModel.ServiceResponse;

public class ServiceUsersInfoDTO
{
    public ServiceResponse serviceResponse;
    public ServiceUsersInfo[] params;

    public static class InstallationInfo{
        /**
         * Both ids stay null until set through the setters or the public fields.
         */
        public String installation_id = null;
        public String client_id = null;

        public String getInstallation_id() {
            return installation_id;
        }

        public String getClient_id() {
            return client_id;
        }

        public void setInstallation_id(String installation_id) {
            this.installation_id = installation_id;
        }

        public void setClient_id(String client_id) {
            this.client_id = client_id;
        }
    }

    public static class ServiceUsersInfo {
        public String firstname;
        public String lastname;
        public String image = null;
        public String gender;
        public InstallationInfo[] installation_info;
        public int id;

    }
}
