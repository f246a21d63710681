/*
 * Declares the getter and setter pairs for a stored task item, which the schedule info interface
 * holds in a RealmList.
 */
package io.realm;

public interface TaskItemsRealmProxyInterface {
    int realmGet$id();

    void realmSet$id(int id);

    String realmGet$name();

    void realmSet$name(String name);

    String realmGet$description();

    void realmSet$description(String description);

    String realmGet$package_name();

    void realmSet$package_name(String package_name);

    /**
     * checked is the item's only boolean field. id is an int and the rest are strings.
     */
    boolean realmGet$checked();

    void realmSet$checked(boolean checked);
}
