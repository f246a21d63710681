/*
 * Declares the getter and setter pairs through which Realm reads and writes a mode target's stored
 * fields: six int identifiers and one parameters string.
 */
package io.realm;

public interface ModeTargetRealmProxyInterface {

    int realmGet$bbDeviceId();

    /**
     * The argument is named target, but the method sets bbDeviceId.
     */
    void realmSet$bbDeviceId(int target);

    int realmGet$serviceId();

    void realmSet$serviceId(int serviceId);

    String realmGet$parameters();

    void realmSet$parameters(String parameters);

    int realmGet$settingId();

    void realmSet$settingId(int settingId);

    int realmGet$modeId();

    void realmSet$modeId(int modeId);

    int realmGet$handlerId();

    void realmSet$handlerId(int handlerId);

    int realmGet$gatewayId();

    void realmSet$gatewayId(int gatewayId);
}
