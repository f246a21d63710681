/*
 * Realm row for one service subscription: a service id and an installation id under the primary
 * key subscription_id, plus a name. SubcribeService queries these rows by service_id and
 * installation_id and replaces them all at once.
 */
package com.lorbevan.alcarerapp.app.Core.Model;

import io.realm.RealmObject;
import io.realm.SubcribeServiceInfoRealmProxyInterface;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

public class SubcribeServiceInfo extends RealmObject implements SubcribeServiceInfoRealmProxyInterface {
    /**
     * Key that copyToRealmOrUpdate in SaveSubcribeServiceList matches on, so rows with the same
     * subscription_id overwrite one another.
     */
    @PrimaryKey
    public int subscription_id ;
    public String name ;
    public int service_id;
    public int installation_id;

    /**
     * Lets a Realm proxy subclass attach its object context; a plain instance needs no setup.
     */
    public SubcribeServiceInfo() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Override
    public int realmGet$installation_id() {
        return installation_id;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public int realmGet$service_id() {
        return service_id;
    }

    @Override
    public int realmGet$subscription_id() {
        return subscription_id;
    }

    @Override
    public void realmSet$installation_id(int installation_id) {
        this.installation_id = installation_id;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public void realmSet$service_id(int service_id) {
        this.service_id = service_id;
    }

    @Override
    public void realmSet$subscription_id(int subscription_id) {
        this.subscription_id = subscription_id;
    }

}
