/*
 * Declares the getter and setter pairs through which Realm reaches a stored mode record: three int
 * ids, the mode text, a color string and an int showinapp value.
 */
package io.realm;

public interface ModesInfoRealmProxyInterface {

    int realmGet$id();

    void realmSet$id(int id);

    int realmGet$installation_id();

    void realmSet$installation_id(int installation_id);

    int realmGet$mode_id();

    void realmSet$mode_id(int mode_id);

    String realmGet$mode();

    void realmSet$mode(String mode);

    int realmGet$showinapp();

    void realmSet$showinapp(int showinapp);

    /**
     * mode_value is the only floating-point field here; every other number is an int.
     */
    double realmGet$mode_value();

    void realmSet$mode_value(double mode_value);

    String realmGet$mode_color();

    void realmSet$mode_color(String mode_color);
}
