/*
 * Realm-stored task of a care visit: id, name, description, the name of the task package it
 * belongs to, and whether it is checked. ScheduleInfo keeps a visit's tasks in its taskList.
 */
package com.lorbevan.alcarerapp.app.Calender.ViewModel;

import io.realm.RealmObject;
import io.realm.TaskItemsRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.io.Serializable;

/**
 * Serializable, so a task can be written with Java serialization, for example inside an Intent
 * extra.
 */
public class TaskItems extends RealmObject implements TaskItemsRealmProxyInterface, Serializable {
    public int id;
    public String name;
    public String description;
    public String package_name;
    /**
     * False until set; the default for a new task.
     */
    public boolean checked;

    public TaskItems() {
        // Runs the context injection only when Realm builds its proxy subclass; a plain new
        // TaskItems() skips it and stays unmanaged.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Reads through realmGet$ rather than the field, so a managed proxy, which overrides these
     * accessors, returns the stored value.
     */
    public String getName() {
        return realmGet$name();
    }

    /**
     * Same rule as getName: the proxy's accessor, not the field, gives the stored package name.
     */
    public String getPackageName() {
        return realmGet$package_name();
    }

    /**
     * These accessors read and write the fields directly; that only holds for unmanaged objects,
     * since a managed proxy overrides them.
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
    public String realmGet$name() {
        return name;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public String realmGet$description() {
        return description;
    }

    @Override
    public void realmSet$description(String description) {
        this.description = description;
    }

    @Override
    public String realmGet$package_name() {
        return package_name;
    }

    @Override
    public void realmSet$package_name(String package_name) {
        this.package_name = package_name;
    }

    @Override
    public boolean realmGet$checked() {
        return checked;
    }

    @Override
    public void realmSet$checked(boolean checked) {
        this.checked = checked;
    }
}
