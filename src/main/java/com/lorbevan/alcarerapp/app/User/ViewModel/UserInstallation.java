/*
 * Realm-stored record of a user on an installation: installation, role and user ids, names,
 * display name, email, image, skype id and gender. It extends RealmObject and implements the Realm
 * proxy interface, whose realmGet$ and realmSet$ accessors here just read and write the plain
 * fields. For a managed object Realm's proxy subclass overrides these accessors to go through the
 * database, so code that may hold a managed instance should go through the accessors, not the
 * public fields.
 */
package com.lorbevan.alcarerapp.app.User.ViewModel;

import io.realm.RealmObject;
import io.realm.UserInstallationRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class UserInstallation extends RealmObject implements UserInstallationRealmProxyInterface {
    public int installation_id;
    public int role_id;
    public String displayname;
    public int user_id;
    public String firstname;
    public String lastname;
    public String email;
    public String image;
    public String skypeid;
    public String gender;

    public UserInstallation() {
        // When this instance is a Realm proxy, its object context is injected first so that the
        // setter call below runs against an initialised proxy.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // displayname defaults to an empty string; every other String field stays null and the
        // ints stay zero.
        realmSet$displayname("");
    }

    @Override
    public String realmGet$displayname() {
        return displayname;
    }

    @Override
    public String realmGet$email() {
        return email;
    }

    @Override
    public String realmGet$firstname() {
        return firstname;
    }

    @Override
    public String realmGet$gender() {
        return gender;
    }

    @Override
    public String realmGet$image() {
        return image;
    }

    @Override
    public int realmGet$installation_id() {
        return installation_id;
    }

    @Override
    public String realmGet$lastname() {
        return lastname;
    }

    @Override
    public int realmGet$role_id() {
        return role_id;
    }

    @Override
    public String realmGet$skypeid() {
        return skypeid;
    }

    @Override
    public int realmGet$user_id() {
        return user_id;
    }

    /**
     * Setter order does not matter; each accessor touches only its own field.
     */
    @Override
    public void realmSet$displayname(String displayname) {
        this.displayname = displayname;
    }

    @Override
    public void realmSet$email(String email) {
        this.email = email;
    }

    @Override
    public void realmSet$firstname(String firstname) {
        this.firstname = firstname;
    }

    @Override
    public void realmSet$gender(String gender) {
        this.gender = gender;
    }

    @Override
    public void realmSet$image(String image) {
        this.image = image;
    }

    @Override
    public void realmSet$installation_id(int installation_id) {
        this.installation_id = installation_id;
    }

    @Override
    public void realmSet$lastname(String lastname) {
        this.lastname = lastname;
    }

    @Override
    public void realmSet$role_id(int role_id) {
        this.role_id = role_id;
    }

    @Override
    public void realmSet$skypeid(String skypeid) {
        this.skypeid = skypeid;
    }

    @Override
    public void realmSet$user_id(int user_id) {
        this.user_id = user_id;
    }
}
