/*
 * Stores a Wi-Fi network name and password as a Realm object keyed by name. Both values are
 * reachable through ordinary getters and setters and through the realmGet$/realmSet$ methods of
 * WiFiSettingsRealmProxyInterface.
 */
package com.lorbevan.alcarerapp.app.Installation.ViewModel;

import io.realm.RealmObject;
import io.realm.WiFiSettingsRealmProxyInterface;
import io.realm.annotations.PrimaryKey;

public class WiFiSettings extends RealmObject implements WiFiSettingsRealmProxyInterface
{
    /**
     * As the primary key, name must be unique, so each network name maps to one stored entry.
     */
    @PrimaryKey
    private String name;
    private String password;

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * These interface methods read and write the same fields as the getters and setters, so either
     * path sees the same values.
     */
    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public void realmSet$name(String value) {
        name = value;
    }

    @Override
    public String realmGet$password() {
        return password;
    }

    @Override
    public void realmSet$password(String value) {
        password = value;
    }
}
