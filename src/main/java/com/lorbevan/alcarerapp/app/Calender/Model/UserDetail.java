/*
 * Realm-stored user record with an id, first and last name, and a nested Address. Each field is
 * read and written through a realmGet$/realmSet$ pair over its public field.
 */
package com.lorbevan.alcarerapp.app.Calender.Model;

import io.realm.RealmObject;
import io.realm.UserDetailRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.io.Serializable;

public class UserDetail extends RealmObject implements UserDetailRealmProxyInterface, Serializable {
    public String id;
    public String firstname, lastname;
    public Address address;
    /**
     * New instances start with empty names and an empty Address instead of nulls, so firstname,
     * lastname and address can be read without a null check. Only id stays null.
     */
    public UserDetail(){
        super();
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$firstname("");
        realmSet$lastname("");
        realmSet$address(new Address());
    }

    @Override
    public Address realmGet$address() {
        return address;
    }

    @Override
    public String realmGet$firstname() {
        return firstname;
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$lastname() {
        return lastname;
    }

    @Override
    public void realmSet$address(Address address) {
        this.address = address;
    }

    @Override
    public void realmSet$firstname(String firstname) {
        this.firstname = firstname;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }

    @Override
    public void realmSet$lastname(String lastname) {
        this.lastname = lastname;
    }
}
