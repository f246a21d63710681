/*
 * Declares the getter and setter pairs for a stored user-installation record, which ties a user_id
 * to an installation_id and carries the user's role, names, contact strings, image and gender.
 */
package io.realm;

public interface UserInstallationRealmProxyInterface {
    int realmGet$user_id();

    void realmSet$user_id(int user_id);

    int realmGet$installation_id();

    void realmSet$installation_id(int installation_id);

    String realmGet$firstname();

    void realmSet$firstname(String firstname);

    String realmGet$lastname();

    void realmSet$lastname(String lastname);

    String realmGet$displayname();

    void realmSet$displayname(String displayname);

    /**
     * role_id is an int, like user_id and installation_id. Every other field here is a String.
     */
    int realmGet$role_id();

    void realmSet$role_id(int role_id);

    String realmGet$email();

    void realmSet$email(String email);

    /**
     * skypeid and email are free strings with no format enforced by this interface.
     */
    String realmGet$skypeid();

    void realmSet$skypeid(String skypeid);

    String realmGet$image();

    void realmSet$image(String image);

    String realmGet$gender();

    void realmSet$gender(String gender);
}
