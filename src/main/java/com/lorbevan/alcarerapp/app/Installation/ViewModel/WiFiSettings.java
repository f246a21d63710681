package com.lorbevan.alcarerapp.app.Installation.ViewModel;

import io.realm.RealmObject;

public class WiFiSettings extends RealmObject
{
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
}
