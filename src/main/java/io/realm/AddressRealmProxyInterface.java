/*
 * Realm's realmGet$/realmSet$ accessor pairs for the six String fields of an address record: id,
 * address, zip, city, phone and mobile.
 */
package io.realm;

public interface AddressRealmProxyInterface {

    String realmGet$id();

    void realmSet$id(String id);

    String realmGet$address();

    void realmSet$address(String address);

    String realmGet$zip();

    void realmSet$zip(String zip);

    String realmGet$city();

    void realmSet$city(String city);

    String realmGet$phone();

    void realmSet$phone(String phone);

    String realmGet$mobile();

    void realmSet$mobile(String mobile);
}
