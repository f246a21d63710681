/*
 * Declares the getter and setter pairs for stored user details, which a schedule info entry links
 * to as one object.
 */
package io.realm;

import com.lorbevan.alcarerapp.app.Calender.Model.Address;

public interface UserDetailRealmProxyInterface {

    /**
     * Unlike the int ids elsewhere, this id is a String.
     */
    String realmGet$id();

    void realmSet$id(String id);

    String realmGet$firstname();

    void realmSet$firstname(String firstname);

    String realmGet$lastname();

    void realmSet$lastname(String lastname);

    /**
     * A single link to an Address object.
     */
    Address realmGet$address();

    void realmSet$address(Address address);
}
