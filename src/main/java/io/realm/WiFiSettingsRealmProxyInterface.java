/*
 * Declares paired getter and setter methods for a text name and password value.
 */
package io.realm;

public interface WiFiSettingsRealmProxyInterface {
    public String realmGet$name();
    public void realmSet$name(String value);
    public String realmGet$password();
    public void realmSet$password(String value);
}
