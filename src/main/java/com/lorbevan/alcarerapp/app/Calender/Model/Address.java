/*
 * Realm-stored contact record with an id plus address, zip, city, phone and mobile strings. Each
 * field has a realmGet$/realmSet$ pair that reads or writes the matching public field directly.
 */
package com.lorbevan.alcarerapp.app.Calender.Model;

import io.realm.AddressRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

import java.io.Serializable;

public class Address extends RealmObject implements AddressRealmProxyInterface, Serializable {
    /**
     * String key that nothing in this class fills, so it stays null until a caller or a load from
     * Realm sets it.
     */
    public String id;
    public String address, zip, city;
    public String phone, mobile;

    /**
     * When the object is a Realm proxy, its object context is injected before any field is used. A
     * plain unmanaged instance skips this step and starts with every field null.
     */
    public Address() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Override
    public String realmGet$address() {
        return address;
    }

    @Override
    public String realmGet$city() {
        return city;
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$mobile() {
        return mobile;
    }

    @Override
    public String realmGet$phone() {
        return phone;
    }

    @Override
    public String realmGet$zip() {
        return zip;
    }

    @Override
    public void realmSet$address(String address) {
        this.address = address;
    }

    @Override
    public void realmSet$city(String city) {
        this.city = city;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }

    @Override
    public void realmSet$mobile(String mobile) {
        this.mobile = mobile;
    }

    @Override
    public void realmSet$phone(String phone) {
        this.phone = phone;
    }

    @Override
    public void realmSet$zip(String zip) {
        this.zip = zip;
    }
}
