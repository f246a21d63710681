/*
 * Response envelope of user profiles; each UserInfo defaults its names, image and gender to empty
 * strings rather than null.
 */
package com.lorbevan.alcarerapp.app.User.ViewModel;

import com.lorbevan.alcarerapp.app.Core.ViewModel.ServiceResponse;

public class UserDetails {
    public ServiceResponse serviceResponse;
    public UserInfo[] params;

    public static class UserInfo{
        public String firstname = "";
        public String lastname = "";
        public String image = "";
        public String gender ="";
    }
}
