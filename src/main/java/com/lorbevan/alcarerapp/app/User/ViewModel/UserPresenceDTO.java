/*
 * Holds a single integer presence value, which defaults to zero.
 */
package com.lorbevan.alcarerapp.app.User.ViewModel;

public class UserPresenceDTO {

    public int value;
}
