/*
 * Holds a user id, token string, first and last name, next step and role as public fields.
 */
package com.lorbevan.alcarerapp.app.Core.ViewModel;

public class Token {
    public int user_id;
    public String token;
    public String firstname;
    public String lastname;
    public String nextstep;
    public String role;
}
