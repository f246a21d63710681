/*
 * Declares the getter and setter pairs for a stored service subscription: three int ids, covering
 * service, subscription and installation, and a name string.
 */
package io.realm;

public interface SubcribeServiceInfoRealmProxyInterface {

    int realmGet$service_id();

    void realmSet$service_id(int service_id);

    int realmGet$subscription_id();

    void realmSet$subscription_id(int subscription_id);

    int realmGet$installation_id();

    void realmSet$installation_id(int installation_id);

    String realmGet$name();

    void realmSet$name(String name);
}
