/*
 * Portal answer that holds the ServiceResponse envelope plus an array of VoIP relay servers, each
 * given as an IP with a user name and password.
 */
package com.lorbevan.alcarerapp.app.User.ViewModel;

import com.lorbevan.alcarerapp.app.Core.ViewModel.ServiceResponse;

public class VoipRelayServerDetails {
    public ServiceResponse serviceResponse;
    public RelayServer[] params;

    public static class RelayServer {
        public String ip;
        public String username;
        public String password;
    }
}
