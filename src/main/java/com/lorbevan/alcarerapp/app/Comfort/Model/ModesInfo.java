/*
 * Realm-stored comfort mode of an installation (/api/comfortmodes): the mode id (1 Away, 2 Day,
 * 3 Night, ...), its name, its set value, whether the app shows it, and its colour as "#RRGGBB".
 */
package com.lorbevan.alcarerapp.app.Comfort.Model;

import io.realm.ModesInfoRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

public class ModesInfo extends RealmObject implements ModesInfoRealmProxyInterface {
    /**
     * The key copyToRealmOrUpdate matches on in CarerMode; mode_id is not the key, so many records
     * may share one mode_id.
     */
    @PrimaryKey
    public int id;
    public int installation_id;
    public int mode_id;
    public String mode;
    /**
     * Kept as an int flag, not a boolean.
     */
    public int showinapp;
    /**
     * CreateMode fills this with Double.parseDouble of the user's text.
     */
    public double mode_value;
    public String mode_color;

    /**
     * Context injection runs only for Realm's proxy subclass; plain new ModesInfo() objects stay
     * unmanaged.
     */
    public ModesInfo() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Plain field access for unmanaged copies, such as those CarerMode returns; a managed proxy
     * overrides each accessor.
     */
    @Override
    public int realmGet$id() {
        return id;
    }

    @Override
    public void realmSet$id(int id) {
        this.id = id;
    }

    @Override
    public int realmGet$installation_id() {
        return installation_id;
    }

    @Override
    public void realmSet$installation_id(int installation_id) {
        this.installation_id = installation_id;
    }

    @Override
    public int realmGet$mode_id() {
        return mode_id;
    }

    @Override
    public void realmSet$mode_id(int mode_id) {
        this.mode_id = mode_id;
    }

    @Override
    public String realmGet$mode() {
        return mode;
    }

    @Override
    public void realmSet$mode(String mode) {
        this.mode = mode;
    }

    @Override
    public int realmGet$showinapp() {
        return showinapp;
    }

    @Override
    public void realmSet$showinapp(int showinapp) {
        this.showinapp = showinapp;
    }

    @Override
    public double realmGet$mode_value() {
        return mode_value;
    }

    @Override
    public void realmSet$mode_value(double mode_value) {
        this.mode_value = mode_value;
    }

    @Override
    public String realmGet$mode_color() {
        return mode_color;
    }

    @Override
    public void realmSet$mode_color(String mode_color) {
        this.mode_color = mode_color;
    }
}
